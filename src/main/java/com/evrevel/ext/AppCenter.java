/*
 * Connects App Center crash reporting to native code. A listener attaches text supplied by native
 * code to each crash report, and the SDK is started with the given secret. Native minidump capture
 * is then pointed at the SDK's minidump directory, and details of any crash from the previous
 * session are handed to native code.
 */
package com.evrevel.ext;

import com.evrevel.Application;
import com.evrevel.Helper;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import java.util.Arrays;

public class AppCenter {
    final static String TAG = AppCenter.class.getSimpleName();

    public static boolean onCreate(String secret) {
        // Set before start so the listener is already in place when reports from earlier sessions
        // are sent.
        Crashes.setListener(new AbstractCrashesListener() {
            @Override
            public Iterable<ErrorAttachmentLog> getErrorAttachments (ErrorReport report) {
                String dump = getText();
                return Arrays.asList(ErrorAttachmentLog.attachmentWithText(dump, "crash.txt"));
            }
        });

        com.microsoft.appcenter.AppCenter.start(Application.instance, secret, Crashes.class);
        com.microsoft.appcenter.AppCenter.setUserId(Helper.getCrashUserId() + ":" + Helper.getCrashRealmId());

        // get() waits on the SDK's future, and the directory is only known once start has run.
        startBreakpad(Crashes.getMinidumpDirectory().get());

        ErrorReport report = Crashes.getLastSessionCrashReport().get();
        if (report != null) {
            // The crash time is converted from milliseconds to whole seconds, so 12345 ms becomes
            // 12.
            setCrash(
                report.getId(),
                com.microsoft.appcenter.AppCenter.getInstallId().get().toString(),
                (int)(report.getAppErrorTime().getTime() / 1000),
                report.getDevice().getAppVersion()
            );
            // Returning true tells the caller that the previous session ended in a crash.
            return true;
        }

        return false;
    }

    static native void startBreakpad(String path);
    static native void setCrash(String reportId, String installId, int appError, String version);
    static native String getText();
}
