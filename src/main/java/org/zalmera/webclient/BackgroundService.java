/*
 * Polls a server for notifications and shows them. When the service is started, onStartCommand
 * checks whether the refresh interval has passed and, if so, starts a low-priority
 * NotificationFetcher thread with this service. handleResponse takes a JSON reply: it registers
 * the listed notification channels, then shows each notification whose id has not been shown yet,
 * with sound on the first one only. Static state ties these calls together: the shown-id list and
 * the minute stamps of the last refresh and last notification. onCreate must run first, because it
 * sets the context and creates the id list that the other methods use without checks.
 */
package org.zalmera.webclient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.recent.NotificationFetcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundService extends Service
{
	/**
	 * Ids already shown since the last reset; it is recreated empty in each onCreate, so a new
	 * service instance can show the same ids again.
	 */
	public static List<Integer> shownNotificationIds;
	public Context context;

	public MyBroadcastReceiver timeTickReceiver;
	/**
	 * Both stamps count whole minutes since the epoch; starting at 0 makes the first refresh and
	 * reminder checks pass.
	 */
	public static long lastRefreshTime = 0;
	public static long lastNotifyTime = 0;

	public SharedPreferences preferences;
	/**
	 * Reopens the "settings" preferences on each call and also overwrites the preferences field.
	 */
	public final boolean getBooleanSetting(String name, boolean defaultValue)
	{
		preferences = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
		return preferences.getBoolean(name, defaultValue);
	}

	/**
	 * Static, but it reads and writes the static list and stamps and calls showToast and
	 * showNotification on the given instance, so that instance must already have run onCreate.
	 */
	public static void handleResponse(BackgroundService serviceObject, String jsonResponse)
	{
		Resources resources = serviceObject.getResources();

		boolean enableDebugging = serviceObject.getBooleanSetting
			("enableDebugging", resources.getBoolean(R.bool.debuggingEnabledDefault));

		int remindIntervalDefaultMinutes =
			resources.getInteger(R.integer.remindIntervalDefault);
		serviceObject.preferences =
			serviceObject.getSharedPreferences
			("settings", Context.MODE_MULTI_PROCESS);
		// The stored value is multiplied by 60 so it can be compared with minute counts; a stored
		// 2 becomes 120.
		int remindIntervalMinutes =
			serviceObject.preferences.getInt
			("remindInterval", remindIntervalDefaultMinutes) * 60;
		try
		{
			Calendar calendar =
				Calendar.getInstance
				(TimeZone.getTimeZone("GMT-00:00"));
			// Epoch milliseconds do not depend on the time zone, so this is just whole minutes
			// since the epoch.
			long timeMinutes =
				calendar.getTimeInMillis() / 1000 / 60;

			boolean canShowSound = true;
			// Once the reminder interval has passed since the last shown notification, the id list
			// is forgotten, so notifications still listed by the server are shown again; with
			// interval 120, last 1000 and now 1120, the list is cleared.
			if (timeMinutes - lastNotifyTime >= remindIntervalMinutes)
			{
				shownNotificationIds.clear();
			}

			// A malformed reply or any missing key throws here or below, jumping to the catch;
			// notifications shown before the failure stay recorded.
			JSONObject jsonObject = new JSONObject(jsonResponse);

			int status = jsonObject.getInt("status");
			switch (status)
			{
				case 0:
				{
					JSONArray channelJsonArray =
						jsonObject.getJSONArray("channels");
					for
					(
						int i = 0;
						i < channelJsonArray.length();
						i++
					)
					{
						JSONObject channelJsonObject =
							channelJsonArray.getJSONObject(i);

						String channelId =
							channelJsonObject.getString("id");
						String channelTitle =
							channelJsonObject.getString("name");
						String channelDescription =
							channelJsonObject.getString("description");
						int channelImportance =
							channelJsonObject.getInt("importance");

						// Below Android O the channel fields are still read, so a missing key
						// still aborts, but no channel is created.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							NotificationChannel channel =
								new NotificationChannel
								(
									/* id = */ channelId,
									/* name = */ channelTitle,
									/* importance = */ channelImportance
								);
							channel.setDescription(channelDescription);
							NotificationManager notificationManager =
								serviceObject.getSystemService
								(
									NotificationManager.class
								);
							notificationManager.createNotificationChannel(channel);
						}
					}

					JSONArray notificationJsonArray =
						jsonObject.getJSONArray("notifications");
					for
					(
						int i = 0;
						i < notificationJsonArray.length();
						i++
					)
					{
						JSONObject notificationJsonObject =
							notificationJsonArray.getJSONObject(i);

						int notificationId =
							notificationJsonObject.getInt("id");

						// Ids are compared by Integer equality; duplicates within one reply are
						// shown only once because each id is added right after showing.
						if
							(
								shownNotificationIds.indexOf
								(
									Integer.valueOf(notificationId)
								) == -1
							)
						{
							String notificationTitle =
								notificationJsonObject.getString("title");
							String notificationText =
								notificationJsonObject.getString("text");
							String notificationUrl =
								notificationJsonObject.getString("url");
							String notificationChannelId =
								notificationJsonObject.getString("channel");

							serviceObject.showNotification
							(
								notificationId,
								notificationTitle,
								notificationText,
								notificationUrl,
								notificationChannelId,
								canShowSound
							);
							// The reminder stamp moves only when something new is shown, not on
							// every response.
							lastNotifyTime = timeMinutes;
							// Only the first new notification in a response may play a sound.
							canShowSound = false;
							shownNotificationIds.add
								(Integer.valueOf(notificationId));
						}
					}
				}
				break;
				case 1:
				{
					serviceObject.showToast
					(
						"Zalmera: Произошла ошибка на стороне сервера"
					);
				}
				break;
				case 2:
				{
					serviceObject.showToast
					(
						"Zalmera: Сервер сообщил о некорректном запросе"
					);
				}
				break;
				case 3:
				{
					// If this key is missing, getString throws and the status message is not
					// shown.
					String androidAppUrl =
						jsonObject.getString("androidAppUrl");
					serviceObject.showToast
					(
						"Zalmera: Эта программа использует API, не поддерживаемый сервером\n" +
						"Актуальная версия: " + androidAppUrl
					);
				}
				break;
				default:
				{
					serviceObject.showToast
					(
						"Zalmera: Сервер прислал неизвестный код статуса"
					);
				}
				break;
			}
		}
		catch (Exception exception)
		{
			if (enableDebugging)
			{
				serviceObject.showToast
				(
					"Zalmera: Exception - " + exception.getMessage()
				);
			}
		}

		// Shown after every response, including failed ones, as a sign that polling is still
		// running.
		if (enableDebugging)
		{
			serviceObject.showToast
			(
				"Zalmera: BackgroundService is still working"
			);
		}
	}

	public final void showNotification
		(
			int notificationId,
			String notificationTitle,
			String notificationText,
			String notificationUrl,
			String notificationChannelId,

			boolean canShowSound
		)
	{
		Resources resources = getResources();

		boolean enableNotificationSound = getBooleanSetting
			("enableNotificationSound", resources.getBoolean(R.bool.notificationSoundEnabledDefault));
		boolean enableDebugging = getBooleanSetting
			("enableDebugging", resources.getBoolean(R.bool.debuggingEnabledDefault));

		// An explicit intent to MainActivity that carries the notification URL as its data.
		Intent actionIntent =
			new Intent
			(
				Intent.ACTION_VIEW,
				Uri.parse(notificationUrl),
				this.context,
				MainActivity.class
			);
		// The request code is the current time cut to int, so each notification gets its own
		// PendingIntent instead of matching an earlier one that FLAG_UPDATE_CURRENT would update.
		PendingIntent launchIntent =
			PendingIntent.getActivity
				(this, (int)System.currentTimeMillis(), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, notificationChannelId);
		notificationBuilder.setContentTitle(notificationTitle);
		notificationBuilder.setContentText(notificationText);
		notificationBuilder.setContentIntent(launchIntent);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(notificationText);
		notificationBuilder.setStyle(bigTextStyle);

		// Dismiss the notification once the user taps it
		notificationBuilder.setAutoCancel(true);

		// "Public" is the level of protection,
		// which means everybody can see the notification contents
		// on the lock screen, for instance
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		// Sound needs both the user setting and the caller's permission from handleResponse.
		if (enableNotificationSound && canShowSound)
		{
			Uri defaultSound =
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notificationBuilder.setSound(defaultSound);

			if (enableDebugging)
			{
				showToast
				(
					"Zalmera: notification uri is " + defaultSound.toString()
				);
			}
		}

		// Both branches set the same icon; the accent colour is applied only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			notificationBuilder.setSmallIcon(R.drawable.ic_zalmera_logo);
			notificationBuilder.setColor(this.context.getResources().getColor(R.color.colorNotificationIcon));
		}
		else
		{
			// TODO What to do below API 21?
			notificationBuilder.setSmallIcon(R.drawable.ic_zalmera_logo);
		}

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.context);
		// Notifying with an id that is already on screen replaces that notification instead of
		// adding another.
		notificationManagerCompat.notify(/* notification tag = */ null, notificationId, notificationBuilder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Resources resources = getResources();

		int refreshIntervalDefaultMinutes =
			resources.getInteger(R.integer.refreshIntervalDefault);
		preferences =
			getSharedPreferences
			("settings", Context.MODE_MULTI_PROCESS);
		int refreshIntervalMinutes =
			preferences.getInt
			("refreshInterval", refreshIntervalDefaultMinutes);

		boolean enableDebugging = getBooleanSetting
			("enableDebugging", resources.getBoolean(R.bool.debuggingEnabledDefault));

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-00:00"));
		long timeMinutes = calendar.getTimeInMillis() / 1000 / 60;

		// Integer form of "at least refreshIntervalMinutes since the last refresh": with interval
		// 5 and last 100, minute 104 gives 100, which is not above 100, while minute 105 gives 101
		// and starts a fetch.
		if (timeMinutes - refreshIntervalMinutes + 1 > lastRefreshTime)
		{
			lastRefreshTime = timeMinutes;

			if (enableDebugging)
			{
				showToast
				(
					"Zalmera: trying to receive data..."
				);
			}

			// Runs on its own thread at minimum priority, so the fetch stays off the thread that
			// calls onStartCommand.
			Thread notificationFetcher = new NotificationFetcher(this);
			notificationFetcher.setPriority(Thread.MIN_PRIORITY);
			notificationFetcher.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public final void showToast(String message)
	{
		// Uses the application context set in onCreate; before onCreate it is null.
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 150);
		toast.show();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		context = getApplicationContext();
		shownNotificationIds = new ArrayList<>();

		preferences =
			getSharedPreferences
			("settings", Context.MODE_MULTI_PROCESS);

		IntentFilter timeTickIntentFilter = new IntentFilter();
		timeTickIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		timeTickReceiver = new MyBroadcastReceiver();
		registerReceiver(timeTickReceiver, timeTickIntentFilter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes the time-tick receiver registered in onCreate so it does not outlive the
		// service.
		unregisterReceiver(timeTickReceiver);
	}
}
