/*
 * Keeps the share server's notification in the foreground. A "Server_Starting" intent makes the
 * service go foreground and registers it as a listener on the shared ShareServer instance. A
 * "Stop_Server" intent, sent by the notification's stop button, asks that server to stop. When the
 * server later reports it is not running, the service drops its notification and stops itself, and
 * onDestroy unregisters the listener. The notification builder is made once in onCreate and reused
 * for each foreground start.
 */
package com.fenvivan.dockandshare.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.ServerStatusActivity;
import com.fenvivan.dockandshare.server.ShareServer;

public class SharedDeviceService extends Service implements ShareServer.StateListener
{

	private ShareServer serverManager = null;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		serverManager = ShareServer.getInstance(getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationBuilder = buildNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = "";
		// A sticky restart can deliver a null intent, and the empty action then matches no case,
		// so nothing happens.
		if (intent != null && intent.getAction() != null)
			action = intent.getAction();

		switch (action)
		{
			case "Stop_Server":
				serverManager.stop();
				break;
			case "Server_Starting":
				onServerStateChanged(true);
			default:
				break;
		}
		return START_STICKY;
	}

	@Override public void onDestroy()
	{
		serverManager.removeListener(this);
		super.onDestroy();
	}

	private NotificationCompat.Builder buildNotification()
	{

		// Request codes 0 and 1 keep the open-status and stop PendingIntents apart, so
		// FLAG_CANCEL_CURRENT on one never cancels the other.
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), ServerStatusActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
		Intent stopIntent = new Intent(getApplicationContext(), SharedDeviceService.class)
				.setAction("Stop_Server");
		PendingIntent stopPI = PendingIntent.getService(getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		return new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.notification_title_share))
				.setContentText(getString(R.string.notification_subtitle_share))
				.setContentIntent(pending)
				.setOngoing(true)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_on))
				.setSmallIcon(R.drawable.ic_share_on)
				.addAction(R.drawable.ic_clear, getResources().getString(R.string.notification_action_stop_share), stopPI);
	}

	@Override public void onServerStateChanged(boolean serverIsRunning)
	{
		if (serverIsRunning)
		{
			// Id 100 pairs this notification with the later stopForeground. The listener is added
			// only here, so server state changes reach this service only after it has gone
			// foreground.
			startForeground(100, notificationBuilder.build());
			serverManager.addListener(this);
		}
		else
		{
			stopForeground(true);
			stopSelf();
		}
	}

	@Override public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override public void onClientStateChanged(boolean connected)
	{

	}
}
