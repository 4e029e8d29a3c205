package app.recent;

/**
 * Запись в списке истории (заголовок + ссылка)
 */
public class RecentEntry {
	
	public String title;
	public String url;

	/**
	 * Matches only when both title and url are equal; throws if this entry's title or url is null.
	 */
	public boolean isSameEntry(RecentEntry recentEntry) {
		return this.title.equals(recentEntry.title) && this.url.equals(recentEntry.url);
	}
}
