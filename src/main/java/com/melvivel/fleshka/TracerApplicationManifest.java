/*
 * Supplies fixed build metadata to the Tracer library through its TracerManifest interface: the
 * application id, version name and version code come from BuildConfig, while the namespace, token,
 * environment and disabled flag are literals.
 */
package com.melvivel.fleshka;

import ru.ok.tracer.manifest.TracerManifest;

public final class TracerApplicationManifest implements TracerManifest {

    @Override
    public String applicationId() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String namespace() {
        return "com.melvivel.fleshka";
    }

    @Override
    public String versionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String appToken() {
        return "YOUR_TRACER_APP_TOKEN";
    }

    @Override
    public String environment() {
        return "release";
    }

    @Override
    public String buildUuid() {
        return null;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public long longVersionCode() {
        // The int VERSION_CODE, 26, is widened to long here.
        return BuildConfig.VERSION_CODE;
    }
}
