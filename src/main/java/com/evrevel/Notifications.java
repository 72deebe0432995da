/*
 * Posts and schedules the app's Android notifications, and keeps small files so they can be
 * grouped or cancelled later. A scheduled local notification becomes an alarm broadcast to
 * AlarmReceiver that carries title, body, sound path and id as extras. Work queued through
 * runIntentInService reaches onHandleWork, which picks the local or push handler by action; both
 * build from the shared channel builder. Local notifications can merge into one inbox summary
 * through group_notify.txt and the title and text saved in shared preferences. Each scheduled
 * alarm is logged as a line in local_notifications.txt, so one or all can be rebuilt and
 * cancelled.
 */
package com.evrevel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.ClientInfo;
import com.evrevel.client.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Notifications extends JobIntentService implements
	MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener
{
	static final String TAG = Notifications.class.getSimpleName();
	// Set on the work thread and released on the main thread, both under this service's lock.
	private MediaPlayer m_MediaPlayer; // used for notification sound
	/**
	 * The grouped summary is posted under this id, so a local notify_id equal to it would replace
	 * the summary.
	 */
	public final static int GROUP_NOTIFICATION_ID = 1337;
	/**
	 * Keys in the "push_notifications" preferences, written by setupGroupNotification; an empty
	 * title turns grouping off in groupLocalNotifications.
	 */
	public final static String PREF_GROUP_TITLE = "group_title";
	public final static String PREF_GROUP_TEXT = "group_text";
	/**
	 * Channel id given to every builder on Android O and later.
	 */
	public static final String IUGO_NOTIFICATION_CHANNEL = "IUGO_NotificationChannel";
	private static final String PREF_PUSH_NOTIFICATIONS = "push_notifications";
	/**
	 * Job id passed to enqueueWork; JobIntentService needs the same id for every enqueue of this
	 * class.
	 */
	static final int ID = 45689;
	/**
	 * Extra key that scheduleLocalNotification sets to 1 on every alarm intent.
	 */
	public static final String IUGO_HANDLED_NOTIFICATION = "com.evrevel";

	// The wake lock, if held, is released once the work has been handled.
	private static final Object LOCK = Notifications.class;
	/**
	 * Checked for null and isHeld before release, so release never runs on a lock that is absent
	 * or already let go.
	 */
	private static PowerManager.WakeLock sWakeLock;

	/**
	 * Replaces the intent's target class with className, then queues it; onHandleWork later
	 * receives it on a background thread.
	 */
	public static void runIntentInService(Context context, Intent intent, String className) {
		intent.setClassName(context, className);
		enqueueWork(context, Notifications.class, ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// The finally block runs even when a handler throws, so the wake lock is not left held.
		try {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					// An intent with a null or unknown action is ignored, but the wake lock is
					// still released.
					if (action.equals(ClientInfo.notification_push)) {
						handlePushNotification(intent);
					} else if (action.equals(ClientInfo.notification)) {
						handleLocalNotification(intent);
					}
				}
			}
		} finally {
			synchronized (LOCK) {
				if (sWakeLock != null && sWakeLock.isHeld()) {
					sWakeLock.release();
				}
			}
		}
	}

	/**
	 * Reads the extras that scheduleLocalNotification put on the alarm intent. A missing can_group
	 * defaults to true, so only notifications scheduled with a uri skip grouping.
	 */
	protected synchronized void handleLocalNotification(Intent intent) {
		String title = intent.getExtras().getString("notify_title");
		String msg = intent.getExtras().getString("notify_body");
		String sound = intent.getExtras().getString("notify_sound_path");
		int badge = intent.getExtras().getInt("notify_badge_number");
		long time_stamp = intent.getExtras().getLong("time_stamp");
		int notify_id = intent.getExtras().getInt("notify_id");
		boolean canGroup = intent.getExtras().getBoolean("can_group", true);
		Uri notificationUri = intent.getData();
		Helper.log(TAG, msg);
		// With canGroup false, groupLocalNotifications is never called, so the notification is not
		// recorded in group_notify.txt. When it returns true the summary is already posted and no
		// standalone notification is built.
		if (!canGroup || !groupLocalNotifications(notify_id, msg)) {
			NotificationCompat.Builder builder = CreateNotificationBuilder();
			builder.setContentTitle(title);
			builder.setContentText(msg);
			// getInt returns 0 for a missing extra, so an absent badge and a badge of 0 both leave
			// the number unset.
			if (badge != 0) {
				builder.setNumber(badge);
			}
			builder.setSmallIcon(R.drawable.notification);
			// time_stamp is in seconds and setWhen takes milliseconds, e.g. 90 becomes 90000.
			builder.setWhen(time_stamp * 1000);
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
			Intent newIntent = new Intent(this, Activity.class);
			newIntent.setData(notificationUri);
			newIntent.putExtra("notify_id", notify_id);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Extras play no part in PendingIntent matching, so notify_id is the request code:
			// each notification keeps its own PendingIntent and its own notify_id.
			builder.setContentIntent(PendingIntent.getActivity(this,
					notify_id,
					newIntent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			Notification notification = builder.build();
			// Assignment replaces every flag the builder set, leaving only auto-cancel, so a tap
			// dismisses the notification.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notify_id, notification);
		}

		// Play notification sound, if required.
		if (!sound.equals("null") && m_MediaPlayer == null) {
			m_MediaPlayer = new MediaPlayer();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				m_MediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build());
			} else {
				m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			}
			try {
				m_MediaPlayer.setDataSource(this, Uri.parse("file://" + sound));
			} catch (Exception e) {
				e.printStackTrace();
				m_MediaPlayer.release();
				m_MediaPlayer = null;
				return;
			}
			m_MediaPlayer.setOnPreparedListener(this);
			m_MediaPlayer.setOnCompletionListener(this);
			m_MediaPlayer.setOnErrorListener(this);
			// prepareAsync returns at once; onPrepared starts playback, and onCompletion or
			// onError releases the player and clears the field for the next sound.
			m_MediaPlayer.prepareAsync();
		}
	}

	// Here we implement three listeners (OnPreparedListener,
	// OnCompletionListener, and OnErrorListener).
	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
	}

	@Override
	public synchronized void onCompletion(MediaPlayer player) {
		// The null check keeps completion and error callbacks from releasing the same player
		// twice.
		if (m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer player, int what, int extra) {
		Helper.log(TAG, "error: " + what + ", " + extra);
		if (m_MediaPlayer != null) {
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		// Returning false tells MediaPlayer the error was not handled, so it also calls
		// onCompletion, which then finds the field already null.
		return false;
	}

	/**
	 * Create notification builder according to the SDK version
	 *
	 * @return notification builder
	 */
	private NotificationCompat.Builder CreateNotificationBuilder() {
		// The channel is created on every call. For an existing id, createNotificationChannel only
		// updates name and description, so lights and vibration keep the values from the first
		// creation. IMPORTANCE_LOW channels make no sound, so any sound comes from the MediaPlayer
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)
					this.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelName = "General";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(IUGO_NOTIFICATION_CHANNEL,
					channelName,
					importance);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.notification));
			notificationChannel.setVibrationPattern(new long[]{
					100, 200, 300, 400, 500, 400, 300, 200, 400});
			notificationManager.createNotificationChannel(notificationChannel);
			return new NotificationCompat.Builder(getApplicationContext(), IUGO_NOTIFICATION_CHANNEL);
		} else {
			return new NotificationCompat.Builder(getApplicationContext());
		}
	}

	/**
	 * Group local notifications
	 * <p>
	 * This method'll check the saved notifications and, if needed, group the group_notify.txt
	 *
	 * @param id         notification id
	 * @param newMessage notification message
	 * @return true if there have been more than one notification, false otherwise
	 */
	private boolean groupLocalNotifications(int id, String newMessage) {
		// Reads group_notify.txt as pairs of int id and modified-UTF message, as written by the
		// loop below. Each listed standalone notification is cancelled before the summary replaces
		// it. The TreeMap orders lines by id, and a repeated id replaces its older message.
		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		boolean grouped = false;
		SharedPreferences preferences = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
		String title = preferences.getString(PREF_GROUP_TITLE, "");
		// Grouping is off: the new message is not recorded and the caller posts it alone.
		if (title.isEmpty()) {
			return grouped;
		}
		String text = preferences.getString(PREF_GROUP_TEXT, "");
		Map<Integer, String> notifications = new TreeMap<Integer, String>();
		try {
			File file = new File(getFilesDir(), "group_notify.txt");
			DataInputStream stream = new DataInputStream(new FileInputStream(file));
			try {
				// Reading stops at the EOFException, after which the file is deleted. A missing
				// file throws FileNotFoundException, caught below, and the map stays empty.
				while (true) {
					int currentid = stream.readInt();
					String currentMessage = stream.readUTF();
					notificationManager.cancel(currentid);
					notifications.put(currentid, currentMessage);
				}
			} catch (EOFException exc) {
				stream.close();
				file.delete();
			}
		} catch (IOException e) {
		}
		// Example: the file holds ids 5 and 9 and id 7 arrives, giving {5, 7, 9}, size 3, a
		// summary numbered 3 with lines in id order. With no file the size is 1, so no summary is
		// made, but id 7 is still saved for the next call to group.
		notifications.put(id, newMessage);
		// Group notifications - there need to be more than one notification.
		if (notifications.size() > 1) {
			NotificationCompat.Builder builder = CreateNotificationBuilder();
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setNumber(notifications.size());
			builder.setSmallIcon(R.drawable.notification);
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for (String message : notifications.values()) {
				inboxStyle.addLine(message);
			}
			inboxStyle.setSummaryText(text);
			builder.setStyle(inboxStyle);
			Intent newIntent = new Intent(this, Activity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this,
					0,
					newIntent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			Notification notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// The fixed id makes each new summary replace the previous one.
			notificationManager.notify(GROUP_NOTIFICATION_ID, notification);
		}
		// Rewrites the file from scratch (append false) with all entries, including the new one,
		// so the list grows until cancelLocalNotifications deletes it.
		try {
			DataOutputStream stream = new DataOutputStream(
					new FileOutputStream(
							new File(getFilesDir(),
									"group_notify.txt"), false));
			for (Map.Entry<Integer, String> entry : notifications.entrySet()) {
				stream.writeInt(entry.getKey());
				stream.writeUTF(entry.getValue());
			}
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			Helper.log(TAG, "failed to create/open group_notify.txt");
		} catch (IOException e) {
		}
		return (notifications.size() > 1);
	}

	/**
	 * Uses Activity.instance, so it must run after that is set. apply() writes asynchronously.
	 * Passing an empty title turns grouping off.
	 */
	public static void setupGroupNotification(String grouppedTitle, String grouppedText) {
		SharedPreferences preferences = Activity.instance.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_GROUP_TITLE, grouppedTitle);
		editor.putString(PREF_GROUP_TEXT, grouppedText);
		editor.apply();
	}

	/**
	 * Schedule a local notification.
	 * <p>
	 * Add the notification to the alarm manager and to the stored local_notifications file.
	 *
	 * @param id                  notification id
	 * @param cachedUntil         notification timestamp in seconds
	 * @param notificationTitle   notification title
	 * @param notificationMessage notification message
	 * @param count               badge number
	 * @param soundFileName       sound file path, or "null"
	 * @param notificationUri     notification uri, or "null"
	 */
	public static void scheduleLocalNotification(
			int id,
			long cachedUntil,
			String notificationTitle,
			String notificationMessage,
			int count,
			String soundFileName,
			String notificationUri) {
		// Action, target class, data, category and request code must be rebuilt the same way in
		// cancelLocalNotification and cancelLocalNotifications, since PendingIntent matching uses
		// them and ignores extras.
		Intent intent = new Intent(ClientInfo.notification);
		intent.setClass(Activity.instance, AlarmReceiver.class);
		if (!notificationUri.equals("null")) {
			intent.setData(Uri.parse(notificationUri));
			intent.putExtra("can_group", false);
		}
		intent.putExtra("notify_title", notificationTitle);
		intent.putExtra("notify_body", notificationMessage);
		intent.putExtra("notify_sound_path", soundFileName);
		intent.putExtra("notify_badge_number", count);
		intent.putExtra("notify_id", id);
		intent.putExtra("time_stamp", cachedUntil);
		intent.putExtra(IUGO_HANDLED_NOTIFICATION, 1);
		// The request code is the timestamp cast to int. Categories take part in PendingIntent
		// matching, so the id's category keeps alarms for the same second and data apart.
		intent.addCategory(Integer.toString(id));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				Activity.instance,
				(int) cachedUntil,
				intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// The entry is logged before the alarm is set, so it stays listed even if set throws.
		LogTimeStampAndURI(cachedUntil, notificationUri, id); // store timestamp, along with its uri and id, so it can be cancelled
		try {
			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device, e.g. cachedUntil 90
			// fires at 90000.
			Helper.alarmManager.set(AlarmManager.RTC_WAKEUP,
					cachedUntil * 1000,
					pendingIntent);
		} catch (Exception exc) {
			Helper.log(TAG, exc.getMessage());
		}
	}

	/**
	 * Cancel local notification by existing id and cachedUntil timestamp
	 *
	 * @param id          notification id
	 * @param cachedUntil notification timestamp
	 * @param uri         notification uri
	 * @return always true
	 */
	public static boolean cancelLocalNotification(int id, long cachedUntil, String uri) {
		// Rebuilds the scheduling intent without extras, which matching ignores. With
		// FLAG_UPDATE_CURRENT a PendingIntent is created if none exists, and it is then cancelled
		// below.
		Intent intent = new Intent(ClientInfo.notification);
		if (!uri.equals("null")) {
			intent.setData(Uri.parse(uri));
			intent.putExtra("can_group", false);
		}
		intent.setClass(Activity.instance, AlarmReceiver.class);
		intent.addCategory(Integer.toString(id));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				Activity.instance,
				(int) cachedUntil,
				intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancels the alarm, then the PendingIntent, dismisses any posted notification with this
		// id, and drops the matching log line.
		Helper.alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
		Helper.notificationManager.cancel(id);
		RemoveTimeStamp(cachedUntil, uri, id);
		return true;
	}

	/**
	 * Cancel the local notifications listed in the local_notifications.txt file. Then delete
	 * the file.
	 */
	public static void cancelLocalNotifications() {
		// The old file is migrated first, so its timestamps are cancelled in this same pass.
		UpdateOld_local_notify();
		try {
			File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String lineText;
				while (true) {
					lineText = reader.readLine();
					if (lineText == null) {
						break;
					} else if (lineText == "") {
						throw new EOFException();
					}
					// Entries written with an id end with it after a space. Older ones have none.
					int idIndex = lineText.indexOf(' ');
					String category = (idIndex >= 0) ? lineText.substring(idIndex + 1) : null;
					lineText = (idIndex >= 0) ? lineText.substring(0, idIndex) : lineText;
					int delimIndex = lineText.indexOf(',');
					int lineTextLength = lineText.length();
					Long timestamp;
					try {
						timestamp = (delimIndex >= 0) ? Long.valueOf(lineText.substring(0, delimIndex)) : Long.valueOf(lineText);
					} catch (NumberFormatException exc) {
						// Lines whose timestamp part is not a number are skipped.
						continue;
					}
					String uri = (delimIndex >= 0) ? lineText.substring(delimIndex + 1, lineTextLength) : "";
					Helper.log(TAG, "removing: " + Long.toString(timestamp) + ", uri: " + uri);
					Intent intent = new Intent(ClientInfo.notification);
					intent.setClass(Activity.instance, AlarmReceiver.class);
					// An empty uri comes from lines without one, so no data is set, matching how
					// scheduleLocalNotification built those intents.
					if (!uri.equals("null") && !uri.equals("")) {
						intent.setData(Uri.parse(uri));
						intent.putExtra("can_group", false);
					}
					if (category != null) {
						intent.addCategory(category);
					}
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							Activity.instance,
							timestamp.intValue(),
							intent,
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					Helper.alarmManager.cancel(pendingIntent);
					pendingIntent.cancel();
				}
			} catch (EOFException exc) {
				Helper.log(TAG, "end of file reached");
			}
			// The file is deleted only after a full read; on an IOException it is kept.
			reader.close();
			file.delete();
		} catch (IOException e) {
		}
		// Clears every notification this app has posted, push ones included; the group file is
		// then removed so grouping starts empty.
		Helper.notificationManager.cancelAll();
		try {
			new File(Activity.instance.getFilesDir(), "group_notify.txt").delete();
		} catch (NullPointerException exc) {
		}
	}

	/**
	 * Keep a local_notifications.txt file that stores all current pending notifications
	 *
	 * @param cachedUntil notification timestamp
	 * @param notificationUri notification uri
	 * @param id notification id
	 */
	private static void LogTimeStampAndURI(long cachedUntil, String notificationUri, int id) {
		// Appends one line per scheduled notification in LogEntry's format, which
		// cancelLocalNotifications parses back.
		try {
			File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
			// save (cachedUntil, url, id) info in text file
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
			writer.write(LogEntry(cachedUntil, notificationUri, id));
			writer.newLine();
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			Helper.log(TAG, "failed to create/open local_notifications.txt");
		} catch (IOException e) {
			Helper.log(TAG, "failed to add int to data stream");
		}
	}

	/**
	 * The local_notifications.txt line for a notification: its timestamp, then ",uri" unless the
	 * uri is "null", then " id".
	 */
	private static String LogEntry(long cachedUntil, String notificationUri, int id) {
		// Example: (120, "null", 7) gives "120 7"; (120, "scheme:x", 7) gives "120,scheme:x 7".
		return cachedUntil + (notificationUri.equals("null") ? "" : "," + notificationUri) + " " + id;
	}

	/**
	 * Remove the notification's entry from the local_notifications.txt file.
	 * <p>
	 * Copies every other line, including other entries for the same second, to a temporary file,
	 * which then replaces the original.
	 *
	 * @param timestamp notification timestamp
	 * @param uri notification uri
	 * @param id notification id
	 */
	private static void RemoveTimeStamp(long timestamp, String uri, int id) {
		// Only a line equal to this exact string is dropped, so lines without an id, such as
		// migrated ones, are never removed here.
		String entry = LogEntry(timestamp, uri, id);
		try {
			File file = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			File tempFile = new File(Activity.instance.getFilesDir(), "local_notifications_temp.txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
			try {
				while (true) {
					String lineText = reader.readLine();
					if (lineText == null) {
						break;
					}
					if (!lineText.equals(entry)) {
						writer.write(lineText);
						writer.newLine();
					}
				}
			} catch (EOFException exc) {
			}
			reader.close();
			writer.flush();
			writer.close();
			// The temporary file is renamed over the original, replacing it.
			tempFile.renameTo(file);
		} catch (FileNotFoundException e) {
			Helper.log(TAG, "failed to create/open local_notifications.txt");
		} catch (IOException e) {
			Helper.log(TAG, "failed to add int to data stream");
		}
	}

	/**
	 * Update the old local_notify.txt file
	 * <p>
	 * Overwrite timestamps to new local_notifications.txt + delete old
	 */
	private static void UpdateOld_local_notify() {
		// The old file holds binary longs. Each becomes a text line with no uri or id, appended to
		// local_notifications.txt, and the old file is deleted once EOF is reached. If the old
		// file is missing, nothing changes.
		Helper.log(TAG, "Updating the old notification file");
		try {
			File file = new File(Activity.instance.getFilesDir(), "local_notify.txt");
			DataInputStream stream = new DataInputStream(new FileInputStream(file));
			try {
				File notificationsFile = new File(Activity.instance.getFilesDir(), "local_notifications.txt");
				BufferedWriter writer = new BufferedWriter(new FileWriter(notificationsFile, true));
				try {
					while (true) {
						long timestamp = stream.readLong();
						Helper.log(TAG, "removing: " + Long.toString(timestamp));
						writer.write(Long.toString(timestamp));
						writer.newLine();
					}
				} catch (EOFException exc) {
					stream.close();
					file.delete();
					writer.flush();
					writer.close();
				}
			} catch (FileNotFoundException e) {
				Helper.log(TAG, "Unable to create/open local_notifications.txt");
			}
		} catch (FileNotFoundException exc) {
			Helper.log(TAG, "Unable to create/open -> No need to update: local_notify.txt");
		} catch (IOException e) {
			Helper.log(TAG, "failed to read or write data");
		}
	}

	/**
	 * Receives the Firebase instance-id token in native code.
	 */
	public static native void setToken(String token);

	/**
	 * Reflects whether the user allows notifications for the app; needs Application.instance set.
	 */
	public static boolean isEnabled() {
		return NotificationManagerCompat.from(Application.instance).areNotificationsEnabled();
	}

	/**
	 * initializeApp returns null when no Firebase options can be loaded, and then no token is
	 * requested. The token arrives later through the success listener; a failed request triggers
	 * no callback.
	 */
	public static void _onCreate() {
		FirebaseApp firebaseApp = FirebaseApp.initializeApp(Application.instance);
		if (firebaseApp != null) {
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult ->
					setToken(instanceIdResult.getToken()));
		}
	}

	/**
	 * Handles only bundles holding a RemoteMessage under "remote_message"; its data map supplies
	 * title, alert, badge, notify_id and action as strings.
	 */
	private void handlePushNotification(Intent intent) {
		Bundle messageBundle = intent.getExtras();
		if (!messageBundle.isEmpty() && messageBundle.containsKey("remote_message")) {
			Map<String, String> data = ((RemoteMessage) messageBundle.getParcelable("remote_message")).getData();
			String title = data.get("title");
			String alert = data.get("alert");
			Helper.log(TAG, alert);
			// Integer.parseInt throws NumberFormatException for null as well, so a missing or
			// non-numeric badge stays 0.
			int badge = 0;
			try {
				badge = Integer.parseInt(data.get("badge"));
			} catch (NumberFormatException e) {
			}
			int notify_id;
			try {
				notify_id = Integer.parseInt(data.get("notify_id"));
				// Example: 5 becomes 1005 and -3 becomes 997; 1000 and above are kept.
				if (notify_id < 1000) {
					notify_id += 1000;
				}
			} catch (NumberFormatException e) {
				// Fall back to the current time in seconds.
				notify_id = (int) (System.currentTimeMillis() / 1000);
			}
			NotificationCompat.Builder builder = CreateNotificationBuilder();
			builder.setContentTitle(title);
			builder.setContentText(alert);
			if (badge != 0) {
				builder.setNumber(badge);
			}
			builder.setSmallIcon(R.drawable.notification);
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
			Intent newIntent;
			String action = data.get("action");
			// An action starting with the app's scheme opens that uri with ACTION_VIEW; anything
			// else opens Activity.
			if (action != null && action.startsWith(ClientInfo.notification_action_scheme)) {
				newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
			} else {
				newIntent = new
						Intent(this, Activity.class);
			}
			newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Every push uses request code 0, so with FLAG_UPDATE_CURRENT, matching intents share
			// one PendingIntent that is updated each time.
			builder.setContentIntent(PendingIntent.getActivity(this,
					0,
					newIntent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			Notification notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			// A repeated notify_id replaces the notification already shown under it.
			notificationManager.notify(notify_id, notification);
		}
	}
}
