/*
 * Turns a resolved network service into a TvTarget whose name has the fixed prefix removed. It
 * stores the target by name on the UI thread, where the target is either selected automatically or
 * only triggers a redraw.
 */
package com.melvivel.flashka

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class ServiceResolveListener(private val activity: MainActivity) : NsdManager.ResolveListener {
    override fun onServiceResolved(r: NsdServiceInfo) {
        // Services that resolve without a host are dropped.
        val host = r.host?.hostAddress ?: return
        val name = r.serviceName.removePrefix("WiFi-флешка ").trim()
        val t = MainActivity.TvTarget(name, host, r.port)
        activity.ui.post {
            activity.naydeny[t.name] = t
            // Без выбранного ТВ при radarSam найденный выбирается сам.
            if (activity.target == null && activity.radarSam) activity.vybrat(t, true) else activity.obnovit()
        }
    }
    override fun onResolveFailed(i: NsdServiceInfo, err: Int) {}
}
