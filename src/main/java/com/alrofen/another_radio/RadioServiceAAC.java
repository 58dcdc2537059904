/*
 * Plays the stream URL passed in each start intent through RadioPlayer. As its PlaybackListener,
 * the service turns player events into local broadcasts: started, buffering percent, track title,
 * and stopped, which carries an error message when playback failed. It keeps app.playing in step
 * with those events and holds a foreground notification only while a stream plays. A phone state
 * listener stops playback when a call rings or is answered, and restarts the same URL when the
 * line goes idle.
 */
package com.alrofen.another_radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import radio.stream.meta.StreamMetadata;

public class RadioServiceAAC extends Service implements PlaybackListener {
	private final int notificationId = 1;
	private App app;
	private String streamUrl;
	private PhoneStateListener phoneListener;
	private TelephonyManager telephonyManager;
	/**
	 * Set only when a call interrupted playback that was running. An idle state after a call the
	 * user was not listening through therefore does nothing.
	 */
	private boolean resumeAfterCall = false;

	private void showNotification() {
		// Clears any earlier foreground notification before the new one is posted.
		hideNotification();
		String stationName;
		if (app.currentPreset == null) {
			stationName = "Another Radio";
		} else {
			stationName = app.currentPreset.name;
		}
		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.notifacation_view);
		rv.setCharSequence(R.id.notifacation_station, "setText", stationName);

		Intent mainIntent = new Intent(this, MainActivity.class);
		// Both PendingIntents target the same activity and differ only in extras, which
		// PendingIntent matching ignores. The separate request codes 0 and 1 keep them distinct,
		// so FLAG_UPDATE_CURRENT on the close intent does not overwrite the open intent.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		rv.setOnClickPendingIntent(
				R.id.notifacation_main,
				PendingIntent.getActivity(this, 0, mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		Intent closeIntent = new Intent(this, MainActivity.class);
		closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		closeIntent.putExtra("close", true);
		rv.setOnClickPendingIntent(
				R.id.notifacation_close,
				PendingIntent.getActivity(this, 1, closeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		Notification notification = new NotificationCompat.Builder(this,
				"com.alrofen.another_radio")
				.setSmallIcon(R.drawable.notifacation_icon)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(stationName).setContent(rv)
				.setSound(null).setPriority(NotificationCompat.PRIORITY_MIN)
				.build();

		// The fixed id 1 means each call replaces the same notification rather than adding
		// another.
		startForeground(notificationId, notification);
	}

	private void hideNotification() {
		stopForeground(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (App) getApplication();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Stops playback during a call and restarts the stream once the call ends.
			phoneListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						if (resumeAfterCall) {
							resumeAfterCall = false;
							if (!TextUtils.isEmpty(streamUrl)) {
								RadioPlayer.play(streamUrl, RadioServiceAAC.this);
							}
						}
						break;

					case TelephonyManager.CALL_STATE_RINGING:
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// Only a stream that is actually playing is stopped and remembered.
						// onEnded(0) is called here so receivers get the stopped broadcast and the
						// notification is removed.
						if (app.playing) {
							resumeAfterCall = true;
							RadioPlayer.stop();
							onEnded(0);
						}
						break;
					default:
						break;
					}
				}
			};
			telephonyManager.listen(phoneListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		streamUrl = intent.getStringExtra("url");
		// A start intent with no url is a stop request: the player is stopped and the stopped
		// broadcast is sent.
		if (TextUtils.isEmpty(streamUrl)) {
			RadioPlayer.stop();
			onEnded(0);
		} else {
			RadioPlayer.play(streamUrl, this);
		}
		// START_NOT_STICKY means that if the system kills the service, it is not recreated until
		// another start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onReady() {
		app.playing = true;
		Log.d("RadioServiceAAC", "playerStarted");
		Intent startedIntent = new Intent("com.alrofen.another_radio.PLAYER_STARTED");
		LocalBroadcastManager.getInstance(RadioServiceAAC.this).sendBroadcast(startedIntent);
		showNotification();
	}

	@Override
	public void onBuffering(int percent) {
		Log.d("RadioServiceAAC", "onBuffering:" + percent);
		Intent intent = new Intent("com.alrofen.another_radio.PLAYER_BUFFERING");
		intent.putExtra("buffer", percent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		if (metadata != null) {
			String artist = metadata.getArtist();
			String title = metadata.getTitle();
			String songTitle = "";
			// With both parts present the title is "artist - title", for example "A - B". A single
			// part is used as it is, and with neither part an empty title is still broadcast.
			if (artist != null && title != null) {
				songTitle = artist + " - " + title;
			} else if (artist != null) {
				songTitle = artist;
			} else if (title != null) {
				songTitle = title;
			}
			Intent metaIntent = new Intent(
					"com.alrofen.another_radio.PLAYER_TITLE");
			metaIntent.putExtra("title", songTitle);
			LocalBroadcastManager.getInstance(this).sendBroadcast(metaIntent);
		}
	}

	@Override
	public void onEnded(int reason) {
		app.playing = false;
		Log.d("RadioServiceAAC", "playerStopped");
		Intent stoppedIntent = new Intent("com.alrofen.another_radio.PLAYER_STOPPED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(stoppedIntent);
		hideNotification();
	}

	@Override
	public void onError(Throwable e) {
		Log.d("RadioServiceAAC", "playerException:" + e);
		app.playing = false;
		Intent failIntent = new Intent(
				"com.alrofen.another_radio.PLAYER_STOPPED");
		// The msg extra lets receivers tell a failure from a normal stop. If the exception has no
		// message, the extra is null, and the broadcast then looks like an ordinary stop.
		failIntent.putExtra("msg", e.getMessage());
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				failIntent);
		hideNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (telephonyManager != null) {
			// Detaching the call listener keeps a later idle-state event from restarting playback
			// once the service is gone.
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		RadioPlayer.stop();
		onEnded(0);
	}

}
