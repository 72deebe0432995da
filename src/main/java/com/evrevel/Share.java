/*
 * Lets native code open Android's share chooser for text or a link and learn the outcome. onCreate
 * must register the launcher before text or link is used. Each share stores the native
 * continuation handle; the result callback hands it to onShared or onCancelled once and resets it
 * to 0. Only one pending share is tracked, so a second share overwrites the first handle.
 */
package com.evrevel;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class Share {

	static native void onShared(long continuation);

	static native void onCancelled(long continuation);

	static ActivityResultLauncher<Intent> activityResultLauncher;
	static long continuation;

	static void onCreate() {
		activityResultLauncher = Activity.instance.registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// The handle is copied and cleared before the native call, so it is passed on
					// only once.
					long savedContinuation = continuation;
					continuation = 0;
					// RESULT_OK counts as shared; any other result code counts as cancelled.
					if (result.getResultCode() == android.app.Activity.RESULT_OK) {
						onShared(savedContinuation);
					} else {
						onCancelled(savedContinuation);
					}
				});
	}

	static void text(long continuation, String text) {
		Share.continuation = continuation;
		activityResultLauncher.launch(Intent.createChooser(new Intent()
						.setAction(Intent.ACTION_SEND)
						.putExtra(Intent.EXTRA_TEXT, text)
						.setType("text/plain"),
				null
		));
	}

	static void link(long continuation, String subject, String text) {
		Share.continuation = continuation;
		activityResultLauncher.launch(Intent.createChooser(new Intent()
						.setAction(Intent.ACTION_SEND)
						.putExtra(Intent.EXTRA_SUBJECT, subject)
						.putExtra(Intent.EXTRA_TEXT, text)
						.setType("text/plain"),
				null
		));
	}
}
