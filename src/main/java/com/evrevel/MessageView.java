package com.evrevel;

import android.app.AlertDialog;

import com.evrevel.client.R;

public class MessageView {
	/**
	 * Does nothing without an Activity. The dialog can only close through its button, which
	 * reports id to native code.
	 */
	public static void show(final long id, String title, String message, String closeButtonText) {
		if (Activity.instance != null)
			new AlertDialog.Builder(Activity.instance, R.style.material_dialog)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(closeButtonText, (dialog, which) -> onClose(id))
			.show();
	}

	/**
	 * The arguments are resource ids. The only button kills the process, and the dialog cannot be
	 * cancelled any other way.
	 */
	public static void showError(int title, int message, int buttonText) {
		if (Activity.instance != null)
			new AlertDialog.Builder(Activity.instance, R.style.material_dialog)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(buttonText, (dialog, which) -> android.os.Process.killProcess(android.os.Process.myPid()))
			.show();
	}

	public static void showOutOfSpace() {
		showError(R.string.error_title, R.string.out_of_space_message, R.string.quit_button);
	}

	public static void showGpuUnsupported() {
		showError(R.string.error_title, R.string.gpu_unsupported_message, R.string.quit_button);
	}

	static native void onClose(long id);
}
