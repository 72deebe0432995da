package com.evrevel.client;

/**
 * Base of com.evrevel.Application. The native engine answers which of its features are enabled.
 */
public class Application extends android.app.Application
{
    public static native boolean isFeatureEnabled(int feature);
}
