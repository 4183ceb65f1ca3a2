/*
 * Turns incoming push messages into one status-bar notification and keeps the list of messages
 * shown so far. onHandleIntent runs on the service's worker thread and passes a data message
 * through processNotification to processAccountNotification. That method appends the message to
 * the JSON array kept by GcmUtils and rebuilds notification NOTIFICATION_ID from the whole array.
 * Dismissing the notification fires the delete intent, which starts this same service with
 * DELETE_INTENT_ARGUMENT set, and that path clears the stored array. Each path ends by releasing
 * the receiver's wake lock.
 */
package com.braberen.manageitapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	/**
	 * A single fixed id, so each notify call replaces the earlier notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Extra set only on the intent built by createDeleteIntent; when it is true, onHandleIntent
	 * treats the intent as the user dismissing the notification.
	 */
	private static final String DELETE_INTENT_ARGUMENT = "gcmNotificationsCleared";

    public GcmIntentService() {
        // The name labels the worker thread that IntentService creates.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);

       if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
           // Only data messages are processed; anything else, including the delete intent, falls
           // through to the delete check below.
           if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	           try {
		           processNotification(extras);
	           } catch (JSONException e) {
		           // A malformed stored array drops only this message, and the wake lock is still
		           // released below.
		           e.printStackTrace();
	           }
           }else if(extras.getBoolean(DELETE_INTENT_ARGUMENT)){
	           // Empties the stored list so the next notification starts over with one message
	           // instead of the dismissed history.
	           GcmUtils.clearStoredNotifications(this);
           }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
	
	private void processNotification(Bundle message) throws JSONException {
        // Push data arrives as strings. A missing type reads as "0", which equals
        // accountNotification, so a message without a type is handled as an account notification.
        int type = Integer.parseInt(message.getString(NotificationKeys.TYPE, "0"));	
		
		// Any other type value is ignored.
		if (type == PushNotificationTypes.accountNotification)
			processAccountNotification(message);
	}

	private void processAccountNotification(Bundle message) throws JSONException {
		// Nothing is stored or shown while MainActivity is in the foreground.
		if(!MainActivity.foreground) {
			String notificationMessage = message.getString(NotificationKeys.MESSAGE);
			String notificationId = message.getString(NotificationKeys.ID);
			String accountId = message.getString(NotificationKeys.ACCOUNT_ID);
			String modelId = message.getString(NotificationKeys.AFFECTED_MODELS);

			// A message with no text is dropped and not stored.
			if (notificationMessage != null && notificationMessage.length() > 0) {
				JSONObject notificationJSONMessage = new JSONObject();
				notificationJSONMessage.put(NotificationKeys.MESSAGE, notificationMessage);
				notificationJSONMessage.put(NotificationKeys.ID, notificationId);
				notificationJSONMessage.put(NotificationKeys.ACCOUNT_ID, accountId);
				notificationJSONMessage.put(NotificationKeys.AFFECTED_MODELS, modelId);

				// Loads the messages already shown so the new one can be appended and the whole
				// set shown again.
				JSONArray pendingNotifications = GcmUtils.getNotifications(this);
				// Shown only when the message's account matches the one stored through GcmUtils; a
				// message with no accountId never matches.
				boolean shouldShowNotification = GcmUtils.getCurrentAccountId(this).equals(accountId);

				// The new entry is saved before the notification is built, so the length check
				// below already counts it.
				if (!isNotificationDuplicate(pendingNotifications, notificationJSONMessage) && shouldShowNotification) {
					pendingNotifications.put(notificationJSONMessage);
					GcmUtils.saveNotifications(this, pendingNotifications);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
					builder.setDefaults(Notification.DEFAULT_ALL);
					builder.setSmallIcon(R.drawable.notification_icon);
					builder.setContentTitle(getResources().getText(R.string.app_name));
					builder.setTicker(notificationMessage);
					// Dismissing the notification starts this service with the delete flag, which
					// clears the stored list.
					builder.setDeleteIntent(createDeleteIntent());

					// Example: one earlier entry plus this one gives length 2, so an inbox list of
					// both messages is shown; with a single entry the plain text opens
					// MainActivity at that model.
					if (pendingNotifications.length() > 1) {
						buildInboxStyleNotification(builder, pendingNotifications);
					} else {
						builder.setContentText(notificationMessage);
						builder.setContentIntent(createMainActivityIntent(modelId));
					}

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(NOTIFICATION_ID, builder.build());
				}
			}
		}
	}

	/**
	 * Compares only the id field, and stored entries that fail to read are logged and skipped; if
	 * the payload had no id, the put with null left no key, so getString throws and the message is
	 * dropped in onHandleIntent.
	 */
	private boolean isNotificationDuplicate(JSONArray pendingNotifications, JSONObject notificationJSONMessage) throws JSONException {
		String notificationId = notificationJSONMessage.getString(NotificationKeys.ID);

		for (int i = 0; i < pendingNotifications.length(); i++){
			try {
				String oldId = pendingNotifications.getJSONObject(i).getString(NotificationKeys.ID);
				if(notificationId.equals(oldId))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Lists every stored message in the order stored and shows their count; tapping opens
	 * MainActivity's notifications dialog instead of one model.
	 */
	private void buildInboxStyleNotification(NotificationCompat.Builder builder, JSONArray pendingNotifications) {
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		for(int i = 0; i < pendingNotifications.length(); i++) {
			try {
				String message = pendingNotifications.getJSONObject(i).getString(NotificationKeys.MESSAGE);
				inboxStyle.addLine(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		inboxStyle.setSummaryText("You have new notifications.");
		builder.setContentText("You have new notifications.");
		builder.setNumber(pendingNotifications.length());
		builder.setStyle(inboxStyle);
		builder.setContentIntent(createMainActivityIntent(null));
	}

	/**
	 * A non-null modelId sends MainActivity straight to that object; null asks it to open the
	 * notifications dialog.
	 */
	private PendingIntent createMainActivityIntent(String modelId) {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		if(modelId != null)
			notificationIntent.putExtra(MainActivity.Parameters.GO_TO_OBJ, modelId);
		else
			notificationIntent.putExtra(MainActivity.Parameters.SHOW_NOTIFICATIONS_DLG, true);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so only the latest target applies.
		return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createDeleteIntent() {
		Intent deleteIntent = new Intent(this, GcmIntentService.class);
		deleteIntent.putExtra(DELETE_INTENT_ARGUMENT, true);

		// Same reuse as above, so every notification shares one delete intent.
		return PendingIntent.getService(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Keys shared by the push payload bundle and the stored JSON entries.
	 */
	private static final class NotificationKeys {
		public static final String TYPE = "type";
		public static final String MESSAGE = "message";
		public static final String ID = "id";
		public static final String ACCOUNT_ID = "accountId";
		public static final String AFFECTED_MODELS = "affectedModels";
	}

	private static final class PushNotificationTypes {
		/**
		 * Matches the "0" default used when the payload has no type.
		 */
		public static final int accountNotification = 0;
	}
}
