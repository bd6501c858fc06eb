/*
 * Stand-in for the Tracer SDK's manifest interface (crash reporting; no registry here serves it):
 * the build metadata that TracerApplicationManifest supplies.
 */
package ru.ok.tracer.manifest;

public interface TracerManifest {
    String applicationId();

    String namespace();

    String versionName();

    String appToken();

    String environment();

    String buildUuid();

    boolean isDisabled();

    long longVersionCode();
}
