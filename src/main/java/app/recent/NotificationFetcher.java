package app.recent;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.zalmera.webclient.BackgroundService;
import org.zalmera.webclient.R;

/**
 * Выполняет фоновый запрос (НЕ в UI потоке) и отдает ответ в {@link org.zalmera.webclient.BackgroundService}
 */
public class NotificationFetcher extends Thread {
	
	public final BackgroundService service; /** Переход в сервис */
	
	@Override
	public void run() {
		// prepare() gives this background thread its own message queue, which shows its toasts;
		// loop() at the end runs it for ten seconds, time for its toasts (two short ones at most),
		// then quits, so the thread ends.
		Looper.prepare();
		
		Resources res = service.getResources();
		boolean enableLog = service.getBooleanSetting("enableDebugging", res.getBoolean(R.bool.debuggingEnabledDefault));
		
		// This store is also written by HistoryWebViewClient, which copies the WebView session
		// cookie into it under the key "cookie".
		service.preferences = service.getSharedPreferences("storage", Context.MODE_MULTI_PROCESS);
		String cookie = service.preferences.getString("cookie", "");

		try {
			AbstractHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(service.preferences.getString("notificationApiUrl", "https://portal.example/index.php?v=NotificationApi&version=4"));

			if (cookie != null)
				httpGet.setHeader("Cookie", cookie);

			HttpResponse httpResponse = httpClient.execute(httpGet);

			HttpEntity resEntity = httpResponse.getEntity();

			String response = EntityUtils.toString(resEntity);

			// An empty body is never passed to the service.
			if (response != null && response.length() > 0) {
				BackgroundService.handleResponse(service,response);
			}
		} catch (Exception ex) {
			// Failures are shown only when debugging is enabled; otherwise they are dropped.
			if (enableLog)
				service.showToast("Portal: Exception - " + ex.toString());
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Looper.myLooper().quitSafely();
			}
		}, 10000);
		Looper.loop();
	}
	
	/**
	 * Конструктор
	 * @param service сервис уведомлений для вызова методов в UI потоке.
	 */
	public NotificationFetcher(BackgroundService service) {
		super();
		this.service = service;
	}
}
