package com.evrevel;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evrevel.client.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static bridge between the native client and Android services. Call init() before any method that
 * uses the manager fields, packageName or the stored ids.
 */
public class Helper {
	static final String TAG = "Helper";
	
	/**
	 * Button sets are bit flags, and the combined values are their ORs: OK_CANCEL 6 = 2|4,
	 * YES_NO_CANCEL 28 = 8|16|4, ABORT_RETRY_IGNORE 224 = 64|32|128, SUPPORT_QUIT 768 = 256|512.
	 * ERROR (-1) is not a flag.
	 */
	public static final int DIALOG_BUTTON_ERROR             = -1;
	public static final int DIALOG_BUTTON_NONE              = 0;
	public static final int DIALOG_BUTTON_OK                = 2;
	public static final int DIALOG_BUTTON_CANCEL            = 4;
	public static final int DIALOG_BUTTON_OK_CANCEL         = 6;
	public static final int DIALOG_BUTTON_YES               = 8;
	public static final int DIALOG_BUTTON_NO                = 16;
	public static final int DIALOG_BUTTON_YES_NO            = 24;
	public static final int DIALOG_BUTTON_YES_NO_CANCEL     = 28;
	public static final int DIALOG_BUTTON_RETRY             = 32;
	public static final int DIALOG_BUTTON_RETRY_CANCEL      = 36;
	public static final int DIALOG_BUTTON_ABORT             = 64;
	public static final int DIALOG_BUTTON_ABORT_IGNORE      = 192;
	public static final int DIALOG_BUTTON_ABORT_RETRY_IGNORE  = 224;
	public static final int DIALOG_BUTTON_IGNORE            = 128;
	public static final int DIALOG_BUTTON_QUIT              = 256;
	public static final int DIALOG_BUTTON_SUPPORT           = 512;
	public static final int DIALOG_BUTTON_SUPPORT_QUIT      = 768;

	/**
	 * Null until networkCreate() runs. networkIsListening keeps networkOnResume/networkOnPause
	 * from touching a receiver that was never created.
	 */
	static BroadcastReceiver networkReceiver;
	static boolean networkIsListening;

	public static ActivityManager activityManager;
	public static PackageManager  packageManager;
	public static AudioManager    audioManager;
	public static AlarmManager    alarmManager;
	public static NotificationManager notificationManager;
	public static ConnectivityManager connectivityManager;
	public static TelephonyManager telephonyManager;
	public static ClipboardManager clipboardManager;

	/**
	 * Same values are passed to isConnectedChanged() and returned by getConnectionType().
	 */
	public static final int INTERNET_NO_CONNECTION = 0;
	public static final int INTERNET_WIFI          = 1;
	public static final int INTERNET_MOBILE        = 2;

	/**
	 * Values for getDate(). Unknown values fall back to DATE_FORMAT_SHORT_AND_TIME, and
	 * NO_DATE_AND_TIME formats the time only.
	 */
	public static final int DATE_FORMAT_SHORT_AND_TIME  = 0;
	public static final int DATE_FORMAT_SHORT           = 1;
	public static final int DATE_FORMAT_MEDIUM_AND_TIME = 2;
	public static final int DATE_FORMAT_MEDIUM          = 3;
	public static final int DATE_FORMAT_LONG_AND_TIME   = 4;
	public static final int DATE_FORMAT_LONG            = 5;
	public static final int NO_DATE_AND_TIME            = 6;
	
	public static boolean accelerometerEnabled;
	
	static native void isConnectedChanged(int state);

	/**
	 * Nothing is logged when Application.isFinal is set.
	 */
	public static void log(String tag, String message) {
		if (!Application.isFinal)
			Log.d(tag, message);
	}

	public static void log(String tag, Exception e) {
		if (!Application.isFinal) {
			String message = e.getMessage();
			// getMessage() can be null, so it is logged as an empty string.
			Log.d(tag, message != null ? message : "");
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs both Application.instance and Activity.instance. The uuid is created once and
	 * persisted. ssaid is only stored once it passes the checks below, so a rejected value stays
	 * null and is read again on the next init. adid is only read back here; updateIds() refreshes
	 * it.
	 */
	public static void init() {
		packageName = Application.instance.getApplicationInfo().packageName;
		activityManager = (ActivityManager) Application.instance.getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = Activity.instance.getPackageManager();
		audioManager = (AudioManager) Application.instance.getSystemService(Context.AUDIO_SERVICE);
		alarmManager = (AlarmManager) Activity.instance.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) Activity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		connectivityManager = (ConnectivityManager) Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) Application.instance.getSystemService(Context.TELEPHONY_SERVICE);
		clipboardManager = (ClipboardManager) Application.instance.getSystemService(Context.CLIPBOARD_SERVICE);

		SharedPreferences shared = Application.instance.getSharedPreferences("Ids", Context.MODE_PRIVATE);

		uuid = shared.getString(UUID_PREF_KEY, null);
		if (uuid == null) {
			uuid = createUuid();
			shared.edit().putString(UUID_PREF_KEY, uuid).apply();
		}

		ssaid = shared.getString(SSAID_PREF_KEY, null);
		if (ssaid == null) {
			String androidId = Settings.Secure.getString(Application.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Rejects null, one fixed value, and any id shorter than 15 characters.
			if (androidId != null && !androidId.equals("9774d56d682e549c") && androidId.length() >= 15) {
				ssaid = androidId;
				shared.edit().putString(SSAID_PREF_KEY, ssaid).apply();
			}
		}

		adid = shared.getString(ADID_PREF_KEY, null);
	}

	public static final String SSAID_PREF_KEY = "Ssaid";

	public static String ssaid;

	/**
	 * Returns ssaid, which is null when ANDROID_ID was rejected.
	 */
	public static String getUdid() {
		return ssaid;
	}

	public static final String UUID_PREF_KEY = "Uuid";

	public static String uuid;

	public static String getUuid() {
		return uuid;
	}

	public static final String ADID_PREF_KEY = "Adid";

	public static String adid;

	public static String getAdid() {
		return adid;
	}

	/**
	 * Runs the lookup on its own thread because getAdvertisingIdInfo blocks and must not run on
	 * the main thread. Any failure leaves adid as it was. A changed, non-null id goes to native
	 * code first, then to preferences.
	 */
	public static void updateIds() {
		final SharedPreferences shared = Application.instance.getSharedPreferences("Ids", Context.MODE_PRIVATE);
		new Thread(TAG + ".updateIds") { public void run() {
			AdvertisingIdClient.Info info;
			try {
				info = AdvertisingIdClient.getAdvertisingIdInfo(Application.instance);
			}
			catch (Exception e) { return; }
			String id = info.getId();
			if (id != null && !id.equals(adid)) {
				adid = id;
				setAdid(adid);  // Update native client
				shared.edit().putString(ADID_PREF_KEY, adid).apply();
			}
		}}.start();
	}

	static native void setAdid(String adid);

	public static String packageName;
	
	public static String getPackageName() {
		return packageName;
	}

	public static String getAppName() throws NameNotFoundException {
		ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
		return (String) packageManager.getApplicationLabel(info);
	}

	public static long getVersionCode() throws NameNotFoundException {
		PackageInfo info = packageManager.getPackageInfo(packageName, 0);
		return PackageInfoCompat.getLongVersionCode(info);
	}

	/**
	 * Drops the last dot-separated part of versionName: "1.4.2" gives "1.4", and "3" stays "3".
	 */
	public static String getAppVersion() throws NameNotFoundException {
		PackageInfo info = packageManager.getPackageInfo(packageName, 0);
		String version = info.versionName;
		int index = version.lastIndexOf('.');
		return index != -1 ? version.substring(0, index) : version;
	}

	public static boolean isLowMemory() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.lowMemory;
	}

	/**
	 * availMem and totalMem are in bytes.
	 */
	public static long getAvailableMemory() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	public static long getTotalMemory() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		Log.d(TAG, Long.toString(memoryInfo.totalMem));
		return memoryInfo.totalMem;
	}

	/**
	 * Private dirty memory of this process, in kB rather than bytes like the two methods above.
	 */
	public static long getUsedMemory() {
		int[] myMemPid = new int[] { android.os.Process.myPid() };
		Debug.MemoryInfo[] myMemInfo = activityManager.getProcessMemoryInfo(myMemPid);
		return myMemInfo[0].getTotalPrivateDirty();
	}
	
	/**
	 * The intent's data URI wins. Without one, the "URL" extra is used, and null is returned when
	 * neither exists.
	 */
	public static String getOpenURL() {
		Intent intent = Activity.instance.getIntent();
		Uri uri = intent.getData();
		if (uri == null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null)
				return bundle.getString("URL");
		}
		else
			return uri.toString();
		return null;
	}
	
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * Before API 24 the list holds only the default locale.
	 */
	public static String[] getLocaleList() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localeList = LocaleList.getDefault();
			String locales[] = new String[localeList.size()];
			for (int i = 0; i < localeList.size(); ++i)
				locales[i] = localeList.get(i).toString();
			return locales;
		}
		else {
			return new String[] { Helper.getLocale() };
		}
	}

	/**
	 * Always returns a printable ASCII char. A no-break space becomes a plain space, and anything
	 * else outside 32..126 falls back to '.'.
	 */
	public static char getDecimalSeparator() {
		DecimalFormat format = new DecimalFormat();
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		char c = symbols.getDecimalSeparator();
		if (c == 160)  // NO-BREAK SPACE
			c = ' ';
		else if (c < 32 || c > 126) { // outside printable ASCII
			log(TAG, "Unhandled locale decimal separator: " + c);
			c = '.';
		}
		return c;
	}

	/**
	 * Same mapping as getDecimalSeparator, but the fallback is ','.
	 */
	public static char getGroupingSeparator() {
		DecimalFormat format = new DecimalFormat();
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		char c = symbols.getGroupingSeparator();
		if (c == 160)  // NO-BREAK SPACE
			c = ' ';
		else if (c < 32 || c > 126) { // outside printable ASCII
			log(TAG, "Unhandled locale decimal separator: " + c);
			c = ',';
		}
		return c;
	}

	/**
	 * time is milliseconds since the epoch. The *_AND_TIME formats append " " plus the locale's
	 * time format.
	 */
	public static String getDate(long time, int dateFormat) {
		Date date = new Date(time);
		DateFormat format;
		boolean addTime = false;
		switch (dateFormat) {
			case DATE_FORMAT_SHORT:
				format = android.text.format.DateFormat.getDateFormat(Application.instance);
				break;
			case DATE_FORMAT_MEDIUM_AND_TIME:
				format = android.text.format.DateFormat.getMediumDateFormat(Application.instance);
				addTime = true;
				break;
			case DATE_FORMAT_MEDIUM:
				format = android.text.format.DateFormat.getMediumDateFormat(Application.instance);
				break;
			case DATE_FORMAT_LONG_AND_TIME:
				format = android.text.format.DateFormat.getLongDateFormat(Application.instance);
				addTime = true;
				break;
			case DATE_FORMAT_LONG:
				format = android.text.format.DateFormat.getLongDateFormat(Application.instance);
				break;
			case NO_DATE_AND_TIME:
				return android.text.format.DateFormat.getTimeFormat(Application.instance).format(date);
			case DATE_FORMAT_SHORT_AND_TIME:
			default:
				format = android.text.format.DateFormat.getDateFormat(Application.instance);
				addTime = true;
				break;
		}
		String dateAndTime = format.format(date);
		if (addTime)
			dateAndTime += " " + android.text.format.DateFormat.getTimeFormat(Application.instance).format(date);
		return dateAndTime;
	}

	/**
	 * Returns 24 labels, one per hour, in the user's time format. Date(-rawOffset) shows local
	 * 00:00. For an offset that is not a whole hour it is rounded up to the next whole UTC hour,
	 * so +5:30 gives labels 00:30, 01:30 and so on. Adding 86400000 keeps the % operand positive,
	 * since Java's % keeps the sign of a negative operand.
	 */
	public static String[] getTimeList() {
		long timeZoneOffset = -TimeZone.getDefault().getRawOffset();
		long timeRemainder = (timeZoneOffset + 86400000) % 3600000; // part of the offset past a whole hour
		long timeOffset = timeZoneOffset;
		if (timeRemainder > 0)
			timeOffset += 3600000 - timeRemainder; // round up to the next whole hour
		// The labels are formatted at dates near the epoch. If DST was in effect then, local time
		// would read an hour later, so the start is moved back.
		if (TimeZone.getDefault().inDaylightTime(new Date(0)))
			timeOffset -= 3600000;
		String[] timeList = new String[24];
		int index = 0;
		DateFormat format = android.text.format.DateFormat.getTimeFormat(Application.instance);
		while (index < 24) {
			timeList[index++] = format.format(new Date(timeOffset));
			timeOffset += 3600000;
		}
		return timeList;
	}
	
	public static String getDeviceName() {
		return Build.DEVICE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceHardware() {
		return Build.HARDWARE;
	}

	public static String getDeviceVendor() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceCarrier() {
		return telephonyManager.getNetworkOperatorName();
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Standard-time (non-DST) name, always in English.
	 */
	public static String getShortTimeZone() {
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
	}

	public static String getLongTimeZone() {
		return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
	}

	public static String getTimeZoneDetails() {
		// Raw offset in seconds, without DST.
		return TimeZone.getDefault().getID() + " (" + Helper.getShortTimeZone() + ") offset " + (TimeZone.getDefault().getRawOffset() / 1000);
	}

	/**
	 * Offset in seconds including DST when it applies now. For example, raw +3600 with 3600 DST in
	 * summer gives 7200.
	 */
	public static int getTimeZoneOffset() {
		// Daylight saving time needs to be handled separately because we need a single time offset value
		TimeZone timeZone = TimeZone.getDefault();
		if (!timeZone.useDaylightTime() || !timeZone.inDaylightTime(new Date())) // check if disabled or not daylight savings
			return timeZone.getRawOffset() / 1000;
		else // dst applies, add dst to the raw offset
			return (timeZone.getRawOffset() + timeZone.getDSTSavings()) / 1000;
	}

	/**
	 * DST amount in seconds when it applies now, otherwise 0.
	 */
	public static int getDaylightSavingsOffset() {
		TimeZone timeZone = TimeZone.getDefault();
		if (!timeZone.useDaylightTime() || !timeZone.inDaylightTime(new Date()))
			return 0;
		else
			return timeZone.getDSTSavings() / 1000;
	}
	
	public static String createUuid() {
		return UUID.randomUUID().toString();
	}

	public static native long getCrashRealmId();
	public static native long getCrashUserId();

	/**
	 * Returns false when no activity can handle a mailto: view. EXTRA_TEXT always gets the message
	 * rendered through fromHtml. The raw HTML is added only when isHtml is set.
	 */
	public static boolean sendEmail(String[] addresses, String subject, String message, boolean isHtml) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("mailto:"));  // to limit activities that respond
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, fromHtml(message));
		if (isHtml)
			intent.putExtra(Intent.EXTRA_HTML_TEXT, message);
		try {
			Activity.instance.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static boolean hasSmsSupport() {
		return false;
	}

	public static native void onGetEmailContacts(long callback, String[] names, String[] emails);
	public static native void onGetPhoneContacts(long callback, String[] names, String[] phoneNumbers);

	/** Two columns of a contacts table as parallel arrays, one entry a row. */
	static String[][] queryContacts(Uri uri, String nameColumn, String valueColumn) {
		Cursor cursor = Application.instance.getContentResolver().query(uri, new String[] {nameColumn, valueColumn}, null, null, null);
		String[][] columns = new String[2][cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); ++i) {
			columns[0][i] = cursor.getString(0);
			columns[1][i] = cursor.getString(1);
		}
		cursor.close();
		return columns;
	}

	public static void getEmailContacts(long callback) {
		// Email.DISPLAY_NAME is the address's own label (data4), not the contact's name.
		String[][] contacts = queryContacts(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
			ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS);
		onGetEmailContacts(callback, contacts[0], contacts[1]);
	}

	public static void getPhoneContacts(long callback) {
		String[][] contacts = queryContacts(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER);
		onGetPhoneContacts(callback, contacts[0], contacts[1]);
	}

	public static void sendDialogResults(int buttonId) {
		Application.onDialogCallback(buttonId);
	}

	public static boolean sendSms(String[] phoneNumbers, String message) {
		return true;
	}

	/**
	 * Creates the receiver and registers it at once. Connected networks other than mobile or Wi-Fi
	 * are reported as INTERNET_NO_CONNECTION.
	 */
	public static void networkCreate() {
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo networkInfo = intent.getParcelableExtra(
					ConnectivityManager.EXTRA_NETWORK_INFO);
				int state = INTERNET_NO_CONNECTION;
				if (networkInfo != null && networkInfo.isConnected()) {
					switch (networkInfo.getType()) {
						case ConnectivityManager.TYPE_MOBILE:
							state = INTERNET_MOBILE;
							break;
						case ConnectivityManager.TYPE_WIFI:
							state = INTERNET_WIFI;
							break;
						default:
							break;
					}
				}
				isConnectedChanged(state);
			}
		};
		networkIsListening = true;
		networkOnResume();
	}

	public static void networkOnResume() {
		if (networkIsListening) {
			try {
				Activity.instance.registerReceiver(networkReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (IllegalArgumentException e) {}
		}
	}

	public static void networkOnPause() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so an unmatched pause is ignored.
		if (networkIsListening) {
			try {
				Activity.instance.unregisterReceiver(networkReceiver);
			} catch (IllegalArgumentException e) {}
		}
	}

	/**
	 * Connected networks other than mobile or Wi-Fi report INTERNET_NO_CONNECTION.
	 */
	public static int getConnectionType() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					return INTERNET_MOBILE;
				case ConnectivityManager.TYPE_WIFI:
					return INTERNET_WIFI;
				default:
					break;
			}
		}
		return INTERNET_NO_CONNECTION;
	}

	/**
	 * Can be called from any thread; the move itself is posted to the UI thread.
	 */
	public static void moveTaskToBackground() {
		Activity.instance.runOnUiThread(new Runnable() {
			public void run() {
				Activity.instance.moveTaskToBack(true);
			}});
	}

	/**
	 * The parameter hides the packageName field, so any package can be checked.
	 */
	public static boolean isAppInstalled(String packageName) {
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Does nothing when no activity can handle the URI.
	 */
	public static void startActionView(String uri) {
		try {
			Activity.instance.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
		}
		catch (android.content.ActivityNotFoundException e) {}
	}

	public static void openSettings() {
		Activity.instance.openSettings();
	}

	/**
	 * Only works off the main thread. On the main thread it returns without showing anything,
	 * because waiting there would block the thread that has to show the dialog. wait() releases
	 * the monitor, so the button handler can take it to notify.
	 */
	public static void showModal(final boolean isAssert, final String title, final String message) {
		// Block the calling thread until the dialog on the UI thread is dismissed
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			synchronized (Activity.instance) {
				Activity.instance.runOnUiThread(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);
					builder.setCancelable(false).setTitle(isAssert ? "ASSERT" : "ERROR").setMessage(title + "\n" + message);
					builder.setNegativeButton(isAssert ? "ABORT" : "IGNORE", (dialog, id) -> {synchronized (Activity.instance) {Activity.instance.notify();}});
					builder.create().show();
				});
				try {
					Activity.instance.wait();
				}
				catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Returns the pressed button index. 0 is buttons[0] (negative). 1 is buttons[1], shown as
	 * positive when there are two buttons and as neutral when there are three or more. 2 is
	 * buttons[2]. Entries after the third are ignored. buttons needs at least one entry, and on
	 * the main thread 0 is returned without showing a dialog.
	 */
	public static int showModal(final String title, final String[] buttons, final String message, final String message2) {
		// A one-element array so the click lambdas can write the result.
		final int[] results = new int[1];
		// Block the calling thread until the dialog on the UI thread is dismissed
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			synchronized (Activity.instance) {
				Activity.instance.runOnUiThread(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);
					builder.setCancelable(false).setTitle(title).setMessage(message + "\n" + message2);
					builder.setNegativeButton(buttons[0], (dialog, id) -> {results[0] = 0;synchronized (Activity.instance) {Activity.instance.notify();}});
					if (buttons.length == 2)
						builder.setPositiveButton(buttons[1], (dialog, id) -> {results[0] = 1;synchronized (Activity.instance) {Activity.instance.notify();}});
					else  if (buttons.length >= 3) {
						builder.setNeutralButton(buttons[1], (dialog, id) -> {results[0] = 1;synchronized (Activity.instance) {Activity.instance.notify();}});
						builder.setPositiveButton(buttons[2], (dialog, id) -> {results[0] = 2;synchronized (Activity.instance) {Activity.instance.notify();}});
					}
					builder.create().show();
				});
				try {
					Activity.instance.wait();
				}
				catch (InterruptedException e) {}
			}
		}
		return results[0];
	}

	/**
	 * apply() writes in the background.
	 */
	public static void setSharedPreference(String file, String key, String value) {
		Application.instance.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static String getSharedPreference(String file, String key) {
		return Application.instance.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

    /**
     * Only the first clip item is read. Returns null when the clipboard is empty.
     */
    public static String clipboardGetText() {
		ClipData clip = clipboardManager.getPrimaryClip();
		String text = null;
		if (clip != null) {
			ClipData.Item item = clip.getItemAt(0);
			text = item.coerceToText(Application.instance).toString();
		}
		return text;
	}

	/**
	 * The clip is set on the UI thread, so this can be called from any thread.
	 */
	public static void clipboardSetText(final String text) {
		Activity.instance.runOnUiThread(new Runnable() {
			public void run() {
				clipboardManager.setPrimaryClip(new ClipData(
					new ClipDescription("plain text", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}),
					new ClipData.Item(text)));
			}});
	}

	public static Spanned fromHtml(String html) {
		// FROM_HTML_MODE_LEGACY matches the behaviour of the single-argument call used on older
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // Android 7.0 API level 24
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(html);
	}

	public static void javaCrash() {
		// Thrown on the UI thread, so nothing catches it and the process crashes.
		Activity.instance.runOnUiThread(() -> {
			throw new RuntimeException("debug test");
		});
	}

	/**
	 * Patterns are always case-insensitive.
	 */
	public static Pattern regexCompile(String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	}

	public static String regexReplace(Pattern pattern, String source, String replacement) {
		return pattern.matcher(source).replaceAll(replacement);
	}

	/**
	 * Uses find(), so a match anywhere counts: "ab" matches "xABy".
	 */
	public static boolean regexMatches(Pattern pattern, String source) {
		return pattern.matcher(source).find();
	}

	/**
	 * Returns null when the bytes cannot be decoded as an image.
	 */
	public static Bitmap decompressImage(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
