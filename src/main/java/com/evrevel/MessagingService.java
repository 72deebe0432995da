package com.evrevel;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.ClientInfo;

/**
 * Receives push messages and hands them to the Notifications job service, which posts the
 * notification.
 */
public class MessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Intent intent = new Intent(ClientInfo.notification_push);
		intent.putExtra("remote_message", message);
		Notifications.runIntentInService(this, intent, Notifications.class.getName());
	}
}
