/*
 * Does nothing when a popup menu closes, and it does not keep the activity argument.
 */
package app.recent;

import android.widget.PopupMenu;

import org.zalmera.webclient.MainActivity;

public class RecentMenuDismissListener implements PopupMenu.OnDismissListener {
	
	@Override
	public void onDismiss(PopupMenu menu) {
	}
	
	public RecentMenuDismissListener(MainActivity activity) { }
}
