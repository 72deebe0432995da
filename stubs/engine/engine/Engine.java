/*
 * Robolectric shadows give the game's classes plain Java bodies for their native methods. Each
 * callback goes through record, which writes "Class.method(arg, ...)" into entries, keeps the raw
 * arguments at the same index in arguments, and prints the line; nested arrays are expanded, while
 * Surface and ProductDetails show only their simple class name. last walks entries from the
 * newest, matching the name plus "(", so last("Store.onGetProducts") skips
 * "Store.onGetProductsError(...)" entries and returns null when there is none. Each query returns
 * a public static field that a test may set; reset empties both lists under one lock and restores
 * the defaults, so a test calls it before launching. startModules calls the private static
 * onCreate of Share, Google, Apple and Facebook by reflection, in that order, and wraps any
 * reflection failure in IllegalStateException.
 */
package engine;

import android.view.Surface;

import com.evrevel.Activity;
import com.evrevel.Application;
import com.evrevel.Browser;
import com.evrevel.GLSurfaceView;
import com.evrevel.Helper;
import com.evrevel.Loading;
import com.evrevel.MessageView;
import com.evrevel.Notifications;
import com.evrevel.Share;
import com.evrevel.Store;
import com.evrevel.TextView;
import com.evrevel.Video;
import com.evrevel.ext.AppCenter;
import com.evrevel.ext.Apple;
import com.evrevel.ext.Facebook;
import com.evrevel.ext.Google;

import com.android.billingclient.api.ProductDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's native engine (libclient), which is not in this repository: Robolectric
 * shadows of the project's native methods, registered in robolectric.properties. Each callback
 * native appends one readable entry to {@link #entries} (and its arguments to {@link #arguments})
 * and prints it; each query native answers a value held here that a test may set. It does nothing
 * on its own: whoever plays the engine calls the bridge's static methods, as the engine would.
 */
public final class Engine {
    public static final List<String> entries = Collections.synchronizedList(new ArrayList<>());
    public static final List<Object[]> arguments = Collections.synchronizedList(new ArrayList<>());

    // Answers of the query natives.
    public static boolean isFinal, isStaging, isQA, lagging;
    public static boolean featureEnabled = true, portrait = true;
    public static int currentExtractedBytes, totalExtractedBytes;
    public static long crashRealmId, crashUserId;
    public static String crashText = "";

    /** Forgets the entries and restores the query answers. */
    public static void reset() {
        synchronized (entries) {
            entries.clear();
            arguments.clear();
        }
        isFinal = isStaging = isQA = lagging = false;
        featureEnabled = portrait = true;
        currentExtractedBytes = totalExtractedBytes = 0;
        crashRealmId = crashUserId = 0;
        crashText = "";
    }

    /**
     * The engine's module start-up, which it performs while the activity is being created (after
     * onCreate, before onStart). The methods are package-private: JNI ignores access.
     */
    public static void startModules() {
        try {
            for (Class<?> module : new Class<?>[] {Share.class, Google.class, Apple.class, Facebook.class}) {
                Method onCreate = module.getDeclaredMethod("onCreate");
                onCreate.setAccessible(true);
                onCreate.invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The arguments of the last entry of that method ("Store.onGetProducts"), or null. */
    public static Object[] last(String method) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).startsWith(method + "(")) return arguments.get(i);
            }
        }
        return null;
    }

    static void record(String method, Object... args) {
        StringBuilder entry = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) entry.append(", ");
            format(entry, args[i]);
        }
        String text = entry.append(')').toString();
        synchronized (entries) {
            entries.add(text);
            arguments.add(args);
        }
        System.out.println("engine: " + text);
    }

    static void format(StringBuilder out, Object value) {
        if (value != null && value.getClass().isArray()) {
            out.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) out.append(", ");
                format(out, Array.get(value, i));
            }
            out.append(']');
        } else if (value instanceof Surface || value instanceof ProductDetails) {
            // Objects without a readable form of their own show their kind.
            out.append(value.getClass().getSimpleName());
        } else {
            out.append(value);
        }
    }

    @Implements(Activity.class)
    public static class ShadowGameActivity extends ShadowActivity {
        @Implementation protected static void setRelativeMargin(int left, int top, int right, int bottom) { record("Activity.setRelativeMargin", left, top, right, bottom); }
        @Implementation protected static void openURL(String url, int id) { record("Activity.openURL", url, id); }
        @Implementation protected static void onFocusChanged(boolean hasFocus) { record("Activity.onFocusChanged", hasFocus); }
        @Implementation protected static void pruneMemory(boolean inMainThread) { record("Activity.pruneMemory", inMainThread); }
    }

    @Implements(Application.class)
    public static class ShadowGameApplication extends ShadowApplication {
        @Implementation protected static boolean isFinal() { return isFinal; }
        @Implementation protected static boolean isStaging() { return isStaging; }
        @Implementation protected static boolean isQA() { return isQA; }
        @Implementation protected static void onDialogCallback(int result) { record("Application.onDialogCallback", result); }
    }

    @Implements(com.evrevel.client.Application.class)
    public static class ShadowClientApplication extends ShadowApplication {
        @Implementation protected static boolean isFeatureEnabled(int feature) { return featureEnabled; }
    }

    @Implements(Helper.class)
    public static class ShadowHelper {
        @Implementation protected static void isConnectedChanged(int state) { record("Helper.isConnectedChanged", state); }
        @Implementation protected static void setAdid(String adid) { record("Helper.setAdid", adid); }
        @Implementation protected static long getCrashRealmId() { return crashRealmId; }
        @Implementation protected static long getCrashUserId() { return crashUserId; }
        @Implementation protected static void onGetEmailContacts(long callback, String[] names, String[] emails) { record("Helper.onGetEmailContacts", callback, names, emails); }
        @Implementation protected static void onGetPhoneContacts(long callback, String[] names, String[] phoneNumbers) { record("Helper.onGetPhoneContacts", callback, names, phoneNumbers); }
    }

    @Implements(Notifications.class)
    public static class ShadowNotifications extends ShadowService {
        @Implementation protected static void setToken(String token) { record("Notifications.setToken", token); }
    }

    @Implements(Store.class)
    public static class ShadowStore {
        @Implementation protected static void onGetProducts(long continuation, ProductDetails[] products, String[] ids, String[] priceStrs, long[] priceUnits, String[] priceCurrencyCodes) { record("Store.onGetProducts", continuation, products, ids, priceStrs, priceUnits, priceCurrencyCodes); }
        @Implementation protected static void onGetProductsError(long continuation, int errorCode) { record("Store.onGetProductsError", continuation, errorCode); }
        @Implementation protected static void onPurchase(long continuation, String token, String orderId, String info, String signature) { record("Store.onPurchase", continuation, token, orderId, info, signature); }
        @Implementation protected static void onPurchaseCancelled(long continuation) { record("Store.onPurchaseCancelled", continuation); }
        @Implementation protected static void onPurchaseError(long continuation, int errorCode) { record("Store.onPurchaseError", continuation, errorCode); }
        @Implementation protected static void purchaseSucceeded(String productID, String token, String orderId, String info, String signature) { record("Store.purchaseSucceeded", productID, token, orderId, info, signature); }
    }

    @Implements(TextView.class)
    public static class ShadowTextView {
        @Implementation protected void enterKey(int id) { record("TextView.enterKey", id); }
        @Implementation protected void changed(int acquireId, String s) { record("TextView.changed", acquireId, s); }
    }

    @Implements(GLSurfaceView.class)
    public static class ShadowGLSurfaceView extends ShadowSurfaceView {
        @Implementation protected static void start() { record("GLSurfaceView.start"); }
        @Implementation protected static void destroy() { record("GLSurfaceView.destroy"); }
        @Implementation protected static void createSurface(Surface surface, int width, int height) { record("GLSurfaceView.createSurface", surface, width, height); }
        @Implementation protected static void destroySurface() { record("GLSurfaceView.destroySurface"); }
        @Implementation protected static void run() { record("GLSurfaceView.run"); }
        @Implementation protected static void suspend() { record("GLSurfaceView.suspend"); }
        @Implementation protected static void resume() { record("GLSurfaceView.resume"); }
        @Implementation protected static void becomeActive() { record("GLSurfaceView.becomeActive"); }
        @Implementation protected static void resignActive() { record("GLSurfaceView.resignActive"); }
        @Implementation protected static void beginTouch(int id, float x, float y) { record("GLSurfaceView.beginTouch", id, x, y); }
        @Implementation protected static void moveTouches(int[] id, float[] x, float[] y) { record("GLSurfaceView.moveTouches", id, x, y); }
        @Implementation protected static void endTouch(int id, float x, float y) { record("GLSurfaceView.endTouch", id, x, y); }
        @Implementation protected static void cancelTouches(int[] id, float[] x, float[] y) { record("GLSurfaceView.cancelTouches", id, x, y); }
        @Implementation protected static void back() { record("GLSurfaceView.back"); }
        @Implementation protected static int currentExtractedBytes() { return currentExtractedBytes; }
        @Implementation protected static int totalExtractedBytes() { return totalExtractedBytes; }
        @Implementation protected static boolean isPortrait() { return portrait; }
    }

    @Implements(Browser.class)
    public static class ShadowBrowser {
        @Implementation protected static void onShown() { record("Browser.onShown"); }
        @Implementation protected static void onHide() { record("Browser.onHide"); }
        @Implementation protected static void onHidden(long continuation) { record("Browser.onHidden", continuation); }
        @Implementation protected static void onError(long continuation, int errorCode) { record("Browser.onError", continuation, errorCode); }
    }

    @Implements(Video.class)
    public static class ShadowVideo {
        @Implementation protected static void onShow(long continuationID) { record("Video.onShow", continuationID); }
        @Implementation protected static void onHide() { record("Video.onHide"); }
    }

    @Implements(Loading.class)
    public static class ShadowLoading extends ShadowView {
        @Implementation protected static boolean isLagging() { return lagging; }
    }

    @Implements(MessageView.class)
    public static class ShadowMessageView {
        @Implementation protected static void onClose(long id) { record("MessageView.onClose", id); }
    }

    @Implements(Share.class)
    public static class ShadowShare {
        @Implementation protected static void onShared(long continuation) { record("Share.onShared", continuation); }
        @Implementation protected static void onCancelled(long continuation) { record("Share.onCancelled", continuation); }
    }

    @Implements(AppCenter.class)
    public static class ShadowAppCenter {
        @Implementation protected static void startBreakpad(String path) { record("AppCenter.startBreakpad", path); }
        @Implementation protected static void setCrash(String reportId, String installId, int appError, String version) { record("AppCenter.setCrash", reportId, installId, appError, version); }
        @Implementation protected static String getText() { return crashText; }
    }

    @Implements(Apple.class)
    public static class ShadowApple {
        @Implementation protected static void onGetProfile(long callback, String id, String firstName, String lastName, String email) { record("Apple.onGetProfile", callback, id, firstName, lastName, email); }
        @Implementation protected static void onGetProfileError(long callback) { record("Apple.onGetProfileError", callback); }
        @Implementation protected static void onLogIn(long callback, String id, String token) { record("Apple.onLogIn", callback, id, token); }
        @Implementation protected static void onLogInError(long callback, int error) { record("Apple.onLogInError", callback, error); }
        @Implementation protected static void onLogInCancelled(long callback) { record("Apple.onLogInCancelled", callback); }
        @Implementation protected static void onLogOut(long callback) { record("Apple.onLogOut", callback); }
    }

    @Implements(Google.class)
    public static class ShadowGoogle {
        @Implementation protected static void onGetProfile(long callback, String id, String firstName, String lastName, String email) { record("Google.onGetProfile", callback, id, firstName, lastName, email); }
        @Implementation protected static void onGetProfileError(long callback) { record("Google.onGetProfileError", callback); }
        @Implementation protected static void onLogIn(long callback, String id, String token) { record("Google.onLogIn", callback, id, token); }
        @Implementation protected static void onLogInError(long callback, int error) { record("Google.onLogInError", callback, error); }
        @Implementation protected static void onLogInCancelled(long callback) { record("Google.onLogInCancelled", callback); }
        @Implementation protected static void onLogOut(long callback) { record("Google.onLogOut", callback); }
    }

    @Implements(Facebook.class)
    public static class ShadowFacebook {
        @Implementation protected static void onGetProfile(long callback, String id, String firstName, String lastName, String email) { record("Facebook.onGetProfile", callback, id, firstName, lastName, email); }
        @Implementation protected static void onGetProfileCancelled(long callback) { record("Facebook.onGetProfileCancelled", callback); }
        @Implementation protected static void onGetProfileError(long callback, int error) { record("Facebook.onGetProfileError", callback, error); }
        @Implementation protected static void onLogIn(long callback, String id, String token) { record("Facebook.onLogIn", callback, id, token); }
        @Implementation protected static void onLogInError(long callback, int error) { record("Facebook.onLogInError", callback, error); }
        @Implementation protected static void onLogInCancelled(long callback) { record("Facebook.onLogInCancelled", callback); }
        @Implementation protected static void onLogOut(long callback) { record("Facebook.onLogOut", callback); }
    }
}
