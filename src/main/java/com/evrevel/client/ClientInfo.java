/*
 * Builds intent action names by prefixing the application ID, plus a deep-link URI scheme prefix.
 */
package com.evrevel.client;

public final class ClientInfo {
    public static String notification = BuildConfig.APPLICATION_ID+".NOTIFICATION";
    public static String notification_push = BuildConfig.APPLICATION_ID+".PUSH_NOTIFICATION";
    public static String notification_action_scheme = "mafia.city://";
}
