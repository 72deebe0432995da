/*
 * Hosts the native client's Android screen. It builds a FrameLayout stack of keyboard input, GL
 * surface, splash, video and an inflated main view, then passes lifecycle, focus, back, memory,
 * link and dialog events to those views and to native methods. The lifecycle callbacks share the
 * flags hasFocus, isStarted, isActive and isPaused. Views resume only after onCreateView has built
 * them and while the activity is both resumed and focused, and onCreateView waits until every
 * listed required permission is granted. The activity is also a Runnable that reposts itself to
 * refresh the loading and extracting views.
 */
package com.evrevel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evrevel.client.R;

public class Activity extends com.evrevel.client.Activity implements Runnable, ActivityCompat.OnRequestPermissionsResultCallback 
{
	public static final String TAG = Activity.class.getSimpleName();
	
	/**
	 * High bit added to permission request codes so onRequestPermissionsResult can pick out its
	 * own requests; the permission index sits in the low bits, e.g. index 0 gives code 0x8000.
	 */
	private static final int REQUIRED_PERMISSION_FLAG = 0x8000;
	private static final String DENIED_PERMISSIONS_FILE_KEY = "DENIED_PERMISSIONS_FILE";
	private static final String sRequiredPermissions[] = {
			};
	private static final String sRequiredPermissionDefaultNames[] = {
				"Storage",
			};
	private static final int WRITE_EXTERNAL_STORAGE_INDEX = 0;
	/**
	 * Grant state per entry of sRequiredPermissions, in the same order, as PERMISSION_GRANTED or
	 * PERMISSION_DENIED from checkSelfPermission.
	 */
	private int mRequiredPermissionStates[] = new int[sRequiredPermissions.length];
	/**
	 * Per permission, whether it has already been asked for; loaded from the
	 * DENIED_PERMISSIONS_FILE preferences and set again whenever a request is made.
	 */
	private boolean mRequiredPermissionRequested[] = new boolean[sRequiredPermissions.length];
	
	/**
	 * Set in onCreate; the static helpers below dereference it, so they must not run before the
	 * activity has been created.
	 */
	public static Activity instance;
	public GLSurfaceView glSurfaceView;
	private TextView m_textView;
	public FrameLayout mainLayout;	
	public boolean m_blockSplashScreen;
	public SplashView splashView;
	public Video videoView;
	public View mainView;
	public Loading loadingView;
	public Extracting extractingView;
	/**
	 * Real display size and horizontal dpi taken once in onCreate; onConfigurationChanged
	 * refreshes only isPortrait, so these keep their creation values after a rotation.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static float screenPpi;
	public static boolean isPortrait;
	boolean hasFocus;
	boolean isStarted;
	boolean isActive;
	boolean isPaused;

	private AudioHelper m_AudioHelper;
	private AlertDialog m_AlertDialog;

	/// <exclude />
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A notification extra "notify_id" defaults to 0, so an intent with no data and notify_id
		// 7 calls openURL(null, 7), and one with neither does nothing.
		if (intent != null)
		{
			Uri url = intent.getData();

			Bundle extras = intent.getExtras();
			int pushId = (extras == null) ? 0 : extras.getInt("notify_id");
			if (url != null || pushId != 0)
			{
				openURL(url != null ? url.toString() : null, pushId);
			}
		}
	}

	public void openSettings()
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// NEW_TASK lets the settings screen open as its own task; the package URI selects this
		// app's details page.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}

	public static int getScreenWidth() { return screenWidth; }
	public static int getScreenHeight() { return screenHeight; }
	public static float getScreenPpi() { return screenPpi; }
	/**
	 * Ignores both arguments and always returns the full screen size.
	 */
	public static Point getCorrectedVideoSize(MediaPlayer mp, boolean retry) {
		return new Point(screenWidth, screenHeight);
	}

	public static void disableDeviceSleep(final boolean disable)
	{
		// setKeepScreenOn is a view call, so it is posted to the UI thread; it does nothing before
		// onCreateView has created the GL view.
		instance.runOnUiThread(() -> {
			if (instance.glSurfaceView != null)
			{
				instance.glSurfaceView.setKeepScreenOn(disable);
			}
		});
	}

	public static void vibrateDevice(final int duration)
	{
		Vibrator v = (Vibrator)instance.getSystemService(Context.VIBRATOR_SERVICE);
		// API 26 and later need a VibrationEffect; older versions take the duration in
		// milliseconds directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			v.vibrate(duration);
		}
	}

	/// <exclude />
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so code run during base initialisation can already reach the
		// static instance.
		instance = this;
		super.onCreate(savedInstanceState);

		int orientation = getResources().getConfiguration().orientation;
		isPortrait = (orientation != Configuration.ORIENTATION_LANDSCAPE);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		// getRealMetrics includes the system bar areas, so the size is the full physical display
		// in the current orientation.
		getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		screenPpi = displayMetrics.xdpi;

		m_blockSplashScreen = false;
		isPaused = true;
		m_AlertDialog = null;
		m_AudioHelper = new AudioHelper(this);

		Helper.init();

		// The native libraries must be loaded before Application.init, which calls the native
		// isFinal, isStaging and isQA.
		System.loadLibrary("OpenAL");
		System.loadLibrary("client");
		Application.init();
		Helper.log(TAG, "onCreate");
		Helper.updateIds();
		// Passing true also reloads the stored "already requested" flags from preferences.
		populateRequiredPermissionStates(true);

		// Without the permissions no view is built here; onStart requests them and builds the view
		// once they are granted.
		if (requiredPermissionsGranted()) {
			onCreateView();
		}
	}

	/// <exclude />
	protected void onDestroy()
	{
		Helper.log(TAG, "onDestroy");
		// A non-null mainLayout means onCreateView has run, so the video and GL views exist.
		if (mainLayout != null)
		{
			videoView.onDestroy();
			glSurfaceView.onDestroy();
			glSurfaceView = null;
		}

		super.onDestroy();
	}

	/// <exclude />
	protected void onStart()
	{
		Helper.log(TAG, "onStart");
		super.onStart();
		isStarted = true;
		// Restarts the GL view and the refresh loop; removing first keeps a second copy of the
		// Runnable from being queued.
		if (mainLayout != null)
		{
			glSurfaceView.onStart();
			mainLayout.removeCallbacks(this);
			mainLayout.post(this);
		}

		if (!requiredPermissionsGranted()) {
			// Re-reads the grant states without the stored flags, since the user may have granted
			// access in system settings while away.
			populateRequiredPermissionStates(false);
			 if (!requiredPermissionsGranted()) {
				requestRequiredPermissions();
			} else {
				// isStarted is already true here, so onCreateView also starts the GL view and the
				// refresh loop.
				onCreateView();
			}
		}
	}

	/// <exclude />
	protected void onStop()
	{
		Helper.log(TAG, "onStop");
		if (mainLayout != null)
		{
			mainLayout.removeCallbacks(this);
			glSurfaceView.onStop();
		}

		super.onStop();
		isStarted = false;
	}

	/// <exclude />
	protected void onResume()
	{
		Helper.log(TAG, "onResume");
		super.onResume();
		Helper.networkOnResume();
		Store.onResume();
		// isActive stays false until permissions are granted, so onAppReactivation cannot resume
		// views that do not exist yet.
		if (!requiredPermissionsGranted()) {
			return;
		}
		isActive = true;

		m_AudioHelper.onResume();
		onAppReactivation();
	}

	/// <exclude />
	protected void onPause()
	{
		Helper.log(TAG, "onPause");
		if (mainLayout != null)
		{
			if (splashView != null)
			{
				splashView.onPause();
			}
			videoView.onPause();
			glSurfaceView.onPause();
		}

		Helper.networkOnPause();
		super.onPause();
		isActive = false;
		
		// A dialog dismissed by a pause reports DIALOG_BUTTON_NONE, the same result as the lone
		// "Ignore" button. Clearing the field first means that result is sent once.
		if (m_AlertDialog != null && m_AlertDialog.isShowing())
		{
			m_AlertDialog.dismiss();
			m_AlertDialog = null;
			Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
		}
		m_AudioHelper.onPause();
		// Marks the views paused so the next resume with focus restarts them exactly once.
		isPaused = true;
	}

	/// <exclude />
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Helper.log(TAG, "onWindowFocusChanged:hasFocus:" + (hasFocus ? "true" : "false"));
		super.onWindowFocusChanged(hasFocus);
		this.hasFocus = hasFocus;

		if (hasFocus) {
			// Focus is regained after dialogs or other windows, which can bring the system bars
			// back, so immersive mode is set again.
			setImmersiveSticky(); 
		}

		onAppReactivation();
	}

	void setImmersiveSticky()
	{
        // Returns early unless Application.isFeatureEnabled(1) is true.
        if (!Application.isFeatureEnabled(1)) {
            return;
        }
		Window w = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			// API 30 and later hide the bars through WindowInsetsController; older versions use
			// the system UI visibility flags below for the same sticky full-screen effect.
			w.setDecorFitsSystemWindows(false);
			final WindowInsetsController controller = w.getInsetsController();
			if (controller != null)
			{
				controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		}
		else
		{
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	/**
	 * Receives the display cutout's safe insets in pixels from the insets listener in
	 * onCreateView.
	 */
	static native void setRelativeMargin(int left, int top, int right, int bottom);

	/// <exclude />
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Helper.log(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		// Only the orientation flag is updated; screenWidth and screenHeight keep their onCreate
		// values.
		isPortrait = (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
	}

	/// <exclude />
	@Override
	public void onBackPressed()
	{
		Helper.log(TAG, "onBackPressed");
		// Back is ignored until the view exists and while the splash or a video is showing.
		if (mainLayout == null || splashView != null || videoView.isVisible())
		{
			return;
		}
		// The browser gets the first chance to consume back; only otherwise does the GL view
		// receive it.
		if (Browser.onBackButton())
		{
			return;
		}
		glSurfaceView.onBack();
	}

	/// <exclude />
	@Override
	public void onTrimMemory (int level)
	{
		// Only the running-level trim levels prune memory; background levels are ignored. The
		// argument tells native code whether it is called on the main thread.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL ||
			level == TRIM_MEMORY_RUNNING_LOW ||
			level == TRIM_MEMORY_RUNNING_MODERATE)
		{
			pruneMemory(Looper.getMainLooper().getThread() == Thread.currentThread());
		}
	}
	
	/**
	 * Called from both onResume and onWindowFocusChanged because either event can arrive last;
	 * work happens only once isActive and hasFocus are both true.
	 */
	protected void onAppReactivation()
	{
		if (isActive && hasFocus)
			onFocusChanged(true);
		
		// isPaused makes the views resume once per pause. With m_blockSplashScreen set, the splash
		// is skipped one time and the flag is cleared.
		if (isPaused && isActive && hasFocus && mainLayout != null)
		{
			videoView.onResume();
			if (splashView != null && !m_blockSplashScreen)
			{
				splashView.onResume();
			}
			else
			{
				m_blockSplashScreen = false;
			}
			glSurfaceView.onResume();
			isPaused = false;
		}
		else if (!hasFocus)
		{
			onFocusChanged(false);
		}
	}
	
	public void editTextOnBackKey()
	{
		if (mainLayout != null)
		{
			glSurfaceView.requestFocus();
		}
	}

	/**
	 * Multiplies a view tree's explicit sizes, margins, padding and text size by s.
	 */
	static void scaleView(View v, float s)
	{
		// Scale the layout params
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		// MATCH_PARENT and WRAP_CONTENT are negative markers and must keep their meaning, so only
		// explicit sizes are scaled.
		if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT)
			layoutParams.width *= s;
		if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT)
			layoutParams.height *= s;
		
		if (layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginParams.leftMargin *= s;
			marginParams.topMargin *= s;
			marginParams.rightMargin *= s;
			marginParams.bottomMargin *= s;
		}
		
		// Setting the params again makes the view apply the changed values on the next layout.
		v.setLayoutParams(layoutParams);
		
		// Manually scale components that are related to text size
		v.setPadding((int)(v.getPaddingLeft() * s), (int)(v.getPaddingTop() * s), (int)(v.getPaddingRight() * s), (int)(v.getPaddingBottom() * s));
		
		if (v instanceof android.widget.TextView)
		{
			android.widget.TextView tv = (android.widget.TextView)v;
			// The size is read and set in pixels so that scaling is not applied twice through the
			// density.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * s);
		}
		
		// Recurse if the view is a layout (can have children)
		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)v;
			for (int i = 0; i < vg.getChildCount(); i++)
			{
				scaleView(vg.getChildAt(i), s);
			}
		}
	}

    /**
     * Builds the view stack once permissions are granted. FrameLayout draws later children above
     * earlier ones, so the keyboard layout sits at the bottom and mainView on top.
     */
    public void onCreateView()
    {
		LayoutInflater inflater = LayoutInflater.from(this);
		mainLayout = new FrameLayout(this);  
		
		// Initialize the main layout  
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,  
			ViewGroup.LayoutParams.MATCH_PARENT  
		));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Notch / Cut-out
			mainLayout.setOnApplyWindowInsetsListener(
					(View v, WindowInsets windowInsets) -> {
						DisplayCutout cutout = windowInsets .getDisplayCutout();
						if (cutout != null) {
							// Forwards the cutout's safe insets to native code; a null cutout
							// means there is no notch and nothing is sent.
							setRelativeMargin(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
						}
						// Returning the view's own inset handling keeps the default behaviour
						// after reading the cutout.
						return v.onApplyWindowInsets(windowInsets);
					});
			// Asks for an insets pass so the listener runs for the current window.
			mainLayout.requestApplyInsets();
		}
		// Initialize the main text view and add it (this is the keyboard)  
		m_textView = new TextView(this);
		mainLayout.addView(m_textView.m_keyboardLayout);  

		// Add the OpenGL view
		glSurfaceView = new GLSurfaceView(this);
		mainLayout.addView(glSurfaceView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			glSurfaceView.setDefaultFocusHighlightEnabled(false);
		}
		splashView = new SplashView(this);
		mainLayout.addView(splashView);

		videoView = new Video(this);
		mainLayout.addView(videoView.layout);

		// Inflate main view  
		mainView = inflater.inflate(R.layout.main, null);
		mainLayout.addView(mainView);

		extractingView = mainView.findViewById(R.id.extractingView);  
		loadingView = mainView.findViewById(R.id.loadingView);  
		// Sizes in the main layout are scaled so that 360 maps to the chosen screen side: the
		// width when the two orientation flags differ, otherwise the height. For example, a height
		// of 1080 gives 3.0, so a 20 pixel margin becomes 60.
		float scale = (GLSurfaceView.isPortrait() ^ isPortrait) ? screenWidth / 360.0f : screenHeight / 360.0f;
		scaleView(mainView, scale);
		// Start showing main view  
		setContentView(mainLayout);  

		// Covers the case where the view is built after onStart, for example when permissions
		// arrive later, because onStart skipped this while mainLayout was null.
		if (isStarted)
		{
			glSurfaceView.onStart();
			mainLayout.post(this);
		}
    }

	public void showDialogOnUiThread(final String title, final String message, final int buttons)
	{
		runOnUiThread(() -> showDialog(title, message, buttons));
	}

	public void showDialog(String title, String message, int buttons)
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.material_dialog);  
		builder.setTitle(title);  
		builder.setMessage(message);   
		// Not cancelable, so the dialog closes only through a button or through onPause.
		builder.setCancelable(false);

		// DIALOG_BUTTON_NONE gives one "Ignore" button that reports DIALOG_BUTTON_NONE. Otherwise
		// each of the positive, negative and neutral slots shows at most one button, and the first
		// bit checked wins. For example, DIALOG_BUTTON_YES_NO shows Yes and No.
		if (buttons == Helper.DIALOG_BUTTON_NONE)
		{
			builder.setNeutralButton("Ignore", (dialog, id) -> {
				Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
				m_AlertDialog = null;
			});
		}
		else
		{
			if ((buttons & Helper.DIALOG_BUTTON_OK) != 0)
			{
				builder.setPositiveButton("Ok", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_OK);
					m_AlertDialog = null;
				});
			}
			else if ((buttons & Helper.DIALOG_BUTTON_YES) != 0)
			{
				builder.setPositiveButton("Yes", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_YES);
					m_AlertDialog = null;
				});
			}
			else if ((buttons & Helper.DIALOG_BUTTON_RETRY) != 0)
			{
				builder.setPositiveButton("Retry", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_RETRY);
					m_AlertDialog = null;
				});
			}
			else if ((buttons & Helper.DIALOG_BUTTON_QUIT) != 0)
			{
				// "Quit" ends the process without sending a result or clearing m_AlertDialog.
				builder.setPositiveButton("Quit", (dialog, id) -> android.os.Process.killProcess(android.os.Process.myPid()));
			}
				
			if ((buttons & Helper.DIALOG_BUTTON_NO) != 0)
			{
				builder.setNegativeButton("No", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_NO);
					m_AlertDialog = null;
				});
			}
			else if ((buttons & Helper.DIALOG_BUTTON_ABORT) != 0)
			{
				builder.setNegativeButton("Abort", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_ABORT);
					m_AlertDialog = null;
				});
			}
			else if ((buttons & Helper.DIALOG_BUTTON_SUPPORT) != 0)
			{
				// "Support" reports DIALOG_BUTTON_SUPPORT and then ends the process.
				builder.setNegativeButton("Support", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_SUPPORT);
					android.os.Process.killProcess(android.os.Process.myPid());
				});
			}
				
			if ((buttons & Helper.DIALOG_BUTTON_CANCEL) != 0)
			{
				builder.setNeutralButton("Cancel", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_CANCEL);
					m_AlertDialog = null;
				});
			}
			else if ((buttons & Helper.DIALOG_BUTTON_IGNORE) != 0)
			{
				builder.setNeutralButton("Ignore", (dialog, id) -> {
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_IGNORE);
					m_AlertDialog = null;
				});
			}
		}
	
		// Kept so onPause can dismiss it; each button that returns a result clears it, so onPause
		// does not report a second result.
		m_AlertDialog = builder.create();  
		m_AlertDialog.show();  
	}

	/**
	 * Fills mRequiredPermissionStates from the current grant state, and with true also loads
	 * mRequiredPermissionRequested from preferences; it returns without change when the list is
	 * empty.
	 */
	public void populateRequiredPermissionStates(boolean skipRequested) {
		for (int i = 0; i < mRequiredPermissionStates.length; i++) {
			final String permission = sRequiredPermissions[i];
			mRequiredPermissionStates[i] = ContextCompat.checkSelfPermission(this, permission);
			if (skipRequested) {
				// Remember whether we already requested the permission
				SharedPreferences sharedPreferences = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, MODE_PRIVATE);
				mRequiredPermissionRequested[i] = sharedPreferences.getBoolean(permission, false);
			}
		}
	}

	/**
	 * True when no entry is PERMISSION_DENIED, including when the list is empty.
	 */
	public boolean requiredPermissionsGranted() {
		for (int state : mRequiredPermissionStates) {
			if (state == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks for the first denied permission, so the caller must have seen
	 * requiredPermissionsGranted return false.
	 */
	public void requestRequiredPermissions() {
		String permission = null;
		int permissionIndex = 0;
		for (; permissionIndex < mRequiredPermissionStates.length; permissionIndex++) {
			if (mRequiredPermissionStates[permissionIndex] == PackageManager.PERMISSION_DENIED) {
				permission = sRequiredPermissions[permissionIndex];
				break;
			}
		}
		// Storage that has not been asked for before first gets an explanation dialog, and the
		// system request follows its OK button; every other case goes straight to the system
		// dialog.
		if (permissionIndex == WRITE_EXTERNAL_STORAGE_INDEX && !mRequiredPermissionRequested[permissionIndex]) {
			final Resources resources = getResources();
			Spanned spanned = Helper.fromHtml(resources.getString(R.string.permissions_required_message_storage, resources.getString(R.string.app_display_name)));
			final int mask = permissionIndex | REQUIRED_PERMISSION_FLAG;
			new AlertDialog.Builder(this, R.style.material_dialog)
					.setCancelable(false)
					.setTitle(R.string.permissions_required_title)
					.setMessage(spanned)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						ActivityCompat.requestPermissions(this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, mask);
						mRequiredPermissionRequested[WRITE_EXTERNAL_STORAGE_INDEX] = true;
					})
					.show();
		} else {
			// Show system request dialog
			mRequiredPermissionRequested[permissionIndex] = true;
			ActivityCompat.requestPermissions(this, new String[] { permission }, permissionIndex | REQUIRED_PERMISSION_FLAG);
		}
	}

	private void onRequestRequiredPermissionResult(int permissionIndex, String[] permissions,
									   int[] grantResults) {
		Log.i(TAG, "onRequestPermissionResult handling permission " + sRequiredPermissions[permissionIndex]);
		// An empty result array, which the platform sends when the request is interrupted, counts
		// as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (granted) {
			SharedPreferences sharedPreferences = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Clearing the stored flag lets a later denial show the explanation dialog again.
			editor.putBoolean(sRequiredPermissions[permissionIndex], false);
			editor.apply();
			mRequiredPermissionStates[permissionIndex] = PackageManager.PERMISSION_GRANTED;
			// Partially granted, still some to ask for
			if (!requiredPermissionsGranted()) {
				requestRequiredPermissions();
			} else {
				onCreateView();
			}
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.material_dialog);
			builder.setCancelable(false);
			Spanned message;
			final Resources resources = getResources();
			String appDisplayName = resources.getString(R.string.app_display_name);
			// No rationale after a denial means the user chose not to be asked again. The flag is
			// stored and the dialog points to app settings, because a new request would fail
			// without asking.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, sRequiredPermissions[permissionIndex])) {
				SharedPreferences sharedPreferences = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(sRequiredPermissions[permissionIndex], true);
				editor.apply();
				DialogInterface.OnClickListener onClickListener = (dialog, which) -> openSettings();
				PackageManager packageManager = getPackageManager();
				CharSequence permissionGroupLabel = sRequiredPermissionDefaultNames[permissionIndex];
				try {
					// The permission group's label is used when it can be found; otherwise the
					// default name from sRequiredPermissionDefaultNames stays.
					permissionGroupLabel = packageManager.getPermissionGroupInfo(
							packageManager.getPermissionInfo(sRequiredPermissions[permissionIndex], 0).group, 0)
							.loadLabel(packageManager);
				} catch (PackageManager.NameNotFoundException e) {
					Log.w(TAG, "Permission name not found for " + sRequiredPermissions[permissionIndex] + ", using \"" + permissionGroupLabel + "\" instead");
				}
				message = Helper.fromHtml(resources.getString(R.string.permissions_denied_final, appDisplayName, permissionGroupLabel));
				builder.setTitle(R.string.permissions_denied_title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.create().show();
			} else {
				// Retry asks again with the same flagged request code, so its result comes back to
				// this method.
				DialogInterface.OnClickListener onClickListener = (dialog, which) -> ActivityCompat.requestPermissions(Activity.this, new String[]{sRequiredPermissions[permissionIndex]}, permissionIndex | REQUIRED_PERMISSION_FLAG);
				message = Helper.fromHtml(resources.getString(R.string.permissions_rationale_message_storage, appDisplayName));
				builder.setTitle(R.string.permissions_rationale_title)
						.setMessage(message)
						.setPositiveButton(R.string.permissions_denied_retry, onClickListener)
						.create().show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if ((requestCode & REQUIRED_PERMISSION_FLAG) == REQUIRED_PERMISSION_FLAG) {
			// Clears the flag bit to recover the index, e.g. 0x8000 gives index 0.
			onRequestRequiredPermissionResult(requestCode & (~REQUIRED_PERMISSION_FLAG), permissions, grantResults);
		}
	}

	/// <exclude />
	public void run() 
	{
		// Runs every 50 ms while started; onStop removes the pending callback to end the loop.
		loadingView.refresh();
		if (extractingView != null && !extractingView.refresh())
		{
			// Once extracting reports false, the view is dropped and never refreshed again.
			extractingView = null;  
		}
		mainLayout.postDelayed(this, 50); 
	} 

	public static native void openURL(String url, int id);
	static native void onFocusChanged(boolean hasFocus);
	static native void pruneMemory(boolean inMainThread);
}
