package com.melravo.sdk.providers.common;

public class SdkNames {
    /**
     * The VERSION_NAME constant of a network SDK's BuildConfig class.
     */
    public static String getVersion(Class<?> buildConfig) {
        try {
            return (String) buildConfig.getField("VERSION_NAME").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No version in " + buildConfig.getName(), e);
        }
    }
}
