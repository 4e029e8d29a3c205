/*
 * Handles a WebView's page events. It keeps the shared history list MainActivity.recentItems with
 * the newest entry first, and copies the WebView's cookie into the "storage" preferences that
 * NotificationFetcher reads. shouldOverrideUrlLoading starts each link load itself, sends the
 * previous page as Referer and shows the loading image. onPageStarted clears three static flags,
 * and onPageCommitVisible and onPageFinished each set theirs. Load errors and SSL errors become
 * toasts, and SSL errors also cancel the load.
 */
package app.recent;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.zalmera.webclient.MainActivity;

/**
 * Обработчик событий {@link android.webkit.WebView}
 */
public class HistoryWebViewClient extends WebViewClient {
	
	/** Переход в главную активность */
	public MainActivity activity;
	
	/**
	 * These flags are static, so every instance of this client shares them; onPageStarted clears
	 * all three for each new page.
	 */
	public static boolean pageFinished = false;
	public static boolean pageCommitted = false;
	public static boolean pageReady = false;
	
	/**
	 * The loading image is hidden only when all three flags are true, and both page callbacks call
	 * this check because either one may arrive last.
	 */
	public void hideLoadingIfReady() {
		if (pageFinished && pageCommitted && pageReady) {
			activity.refreshImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Событие вызывается когда страница полностью загружена.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		pageFinished = true;
		hideLoadingIfReady();

		RecentEntry recentEntry = new RecentEntry();
		recentEntry.url = view.getUrl().replaceFirst("#.*", "");
		recentEntry.title = view.getTitle();
		
		/** Если текущая запись истории НЕ последняя */
		if (MainActivity.recentItems.size() <= 0 || !MainActivity.recentItems.get(0).isSameEntry(recentEntry)) {
			
			/**
			 * Добавляем запись в историю,
			 * если не задан пропуск очередной записи
			 */
			boolean addToHistory = !MainActivity.navigatingHistory;
			
			if (MainActivity.recentItems.size() > 0 && recentEntry.isSameEntry(MainActivity.recentItems.get(0))) {
				MainActivity.recentItems.set(0, recentEntry);
				addToHistory = false;
			}
			
			// addToHistory is false while MainActivity.navigatingHistory is set, so moving through
			// history does not push the revisited page again.
			if (addToHistory) {
				MainActivity.recentItems.add(0, recentEntry);
			}
			
			// The flag is cleared only when the finished page differs from the head entry, so it
			// skips exactly one new history insert.
			if (MainActivity.navigatingHistory)
				MainActivity.navigatingHistory = false;
		}

		/** Устанавливаем заголовок Активности (если это разрешено) */
		if (MainActivity.currentSection == 1) {
			// Only when currentSection is 1 does the page title replace defaultTitle and the
			// activity title.
			MainActivity.defaultTitle = recentEntry.title;
			activity.setTitle(recentEntry.title);
		}
		
		activity.invalidateOptionsMenu();

		/** Обрабатываем cookie */
		
		String baseUrl = view.getOriginalUrl();
		if (baseUrl != null) {
			// The same "storage" file that NotificationFetcher reads in its own thread.
			SharedPreferences preferences = view.getContext().getSharedPreferences("storage", Context.MODE_MULTI_PROCESS);

			/** Пытаемся получить cookie */
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.acceptCookie();
			// Gets the cookie header string the WebView holds for the page's original URL, or null
			// when it holds none.
			String cookie = cookieManager.getCookie(baseUrl);

			String cookieFromPreferences = preferences.getString("cookie", "");

			// The value is written only when it differs from the stored one; commit() writes it
			// before returning, so the other process sees the new cookie.
			if (cookie != null && cookieFromPreferences != null && !cookieFromPreferences.equals(cookie)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("cookie", cookie);

				editor.commit();
			}
		}
	}

	/**
	 * Событие вызывается при попытке перехода по ссылке.
	 * Здесь можно добавить заголовок Referer.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		HashMap<String, String> customHeaders = new HashMap<>();
		// Referer must be read before currentUrl is overwritten on the next line, otherwise it
		// would equal the new URL.
		customHeaders.put("Referer", MainActivity.currentUrl);
		MainActivity.currentUrl = url;
		MainActivity.scrollX = 0; // сбрасываем позицию пролистывания
		MainActivity.scrollY = 0;
		
		activity.refreshImage.setVisibility(View.VISIBLE);
		view.loadUrl(url, customHeaders);

		// Returning true stops the WebView's own navigation, so the loadUrl call above with the
		// extra header is the only load.
		return true;
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
		super.onPageCommitVisible(view, url);

		pageCommitted = true;
		hideLoadingIfReady();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		pageFinished = false;
		pageCommitted = false;
		pageReady = false;
	}

	/**
	 * Событие вызывается когда запрос на получение контента обернулся ошибкой.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		String text = "Portal: error " + errorCode + ": " + description;

		activity.showToast(text);
	}

	/**
	 * Событие вызывается когда запрос на получение контента обернулся ошибкой
	 * связанной с SSL.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
								   SslError error) {
		String text = "";
		switch (error.getPrimaryError()) {
			case SslError.SSL_DATE_INVALID:
				text = "SslError: сертификат больше не действителен.";
				break;
			case SslError.SSL_EXPIRED:
				text = "SslError: истёк срок действия сертификата";
				break;
			case SslError.SSL_IDMISMATCH:
				text = "SslError: несоответствие имени хоста сертификата.";
				break;
			case SslError.SSL_INVALID:
				text = "SslError: сертификат недействителен.";
				break;
			case SslError.SSL_NOTYETVALID:
				text = "SslError: сертификат еще не действителен.";
				break;
			case SslError.SSL_UNTRUSTED:
				text = "SslError: центр сертификации не является доверенным";
				break;
			default:
				text = "SslError: неизвестная ошибка SSL";
				break;
		}

		text = "Portal: " + text;
		
		activity.showToast(text);
		// cancel() aborts the request instead of proceeding past the certificate problem.
		handler.cancel();
	}

	/**
	 * Конструктор
	 * @param activity активность, для которой создаётся обработчик
	 */
	public HistoryWebViewClient(MainActivity activity) {
		// The callbacks dereference activity, so it must not be null.
		this.activity = activity;
	}
}
