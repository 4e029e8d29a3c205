/*
 * Handles the popup menu for one history link. The URL fixed at construction is either passed to
 * MainActivity.shareText or copied to the clipboard as plain text, followed by a confirmation
 * toast.
 */
package app.recent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.zalmera.webclient.MainActivity;
import org.zalmera.webclient.R;

public class RecentLinkMenuListener implements PopupMenu.OnMenuItemClickListener {
	
	public final MainActivity activity;
	
	public final String url;
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.action_recent_link_share:
				MainActivity.shareText(activity, url);
				return true;
			case R.id.action_recent_link_copy:
				
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("url", url);
				clipboard.setPrimaryClip(clip);
				
				activity.showToast(activity.getResources().getString(R.string.textUrlCopy));
				
				return true;
			default:
				// Returning false reports that other menu items were not handled here.
				return false;
		}
	}
	
	public RecentLinkMenuListener(MainActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
}
