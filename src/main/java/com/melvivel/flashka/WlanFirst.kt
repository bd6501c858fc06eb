/*
 * Sorts interfaces whose names start with wlan before all others, because false orders before
 * true.
 */
package com.melvivel.flashka

import java.net.NetworkInterface

class WlanFirst : Comparator<NetworkInterface> {
    override fun compare(a: NetworkInterface, b: NetworkInterface) =
        compareValues(!a.name.startsWith("wlan"), !b.name.startsWith("wlan"))
}
