/*
 * Process-wide application object. It initialises Firebase and gives static access to the app's
 * storage paths and to build flags read from native code.
 */
package com.evrevel;

import com.google.firebase.FirebaseApp;

public class Application extends com.evrevel.client.Application
{
    public static Application instance;

    public static boolean isFinal;
    public static boolean isStaging;
    public static boolean isQA;

    public static void init()
    {
        // Calls native methods, so it runs only after Activity.onCreate has loaded the native
        // libraries.
        isFinal = isFinal();
        isStaging = isStaging();
        isQA = isQA();
    }

    public void onCreate()
    {
        // Set before super.onCreate; every static path getter below dereferences it.
        instance = this;

        super.onCreate();

        FirebaseApp.initializeApp(getApplicationContext());
    }

    public static String getApkPath()
    {
        return instance.getApplicationInfo().sourceDir;
    }

    public static String getFilesPath()
    {
        // getDir creates a private directory if needed, unlike getFilesDir used by
        // getDocumentsPath. Every path ends in "/" so callers can append file names directly.
        return instance.getDir("files", MODE_PRIVATE).getAbsolutePath() + "/";
    }

    public static String getDocumentsPath() {
        return instance.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getLibraryPath()
    {
        return instance.getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/";
    }

    public static String getCachePath()
    {
        return instance.getCacheDir().getAbsolutePath() + "/";
    }

    static native boolean isFinal();
    static native boolean isStaging();
    static native boolean isQA();

    static native void onDialogCallback(int result);
}
