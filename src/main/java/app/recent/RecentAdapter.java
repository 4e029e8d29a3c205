/*
 * Supplies the rows of a list of browsing history. The count and the items are read directly from
 * MainActivity.recentItems, so row 0 is the newest entry and each row shows its title and URL.
 */
package app.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.zalmera.webclient.MainActivity;
import org.zalmera.webclient.R;

/**
 * Reads the static MainActivity.recentItems list; the list passed to the constructor is ignored.
 */
public class RecentAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only re-filled; recent_item is inflated only for new rows.
		View v = convertView;
		if (v == null)
			v = inflater.inflate(R.layout.recent_item, parent, false);
		
		RecentEntry recentEntry = (RecentEntry) getItem(position);
		
		TextView textTitle = v.findViewById(R.id.textTitle);
		TextView textUrl = v.findViewById(R.id.textUrl);

		textTitle.setText(recentEntry.title);
		textUrl.setText(recentEntry.url);
		
		// The row view carries its URL as its tag, readable later with getTag().
		v.setTag(recentEntry.url);
		
		this.notifyDataSetChanged();
		
		return v;
	}
	
	@Override
	public int getCount() {
		return MainActivity.recentItems.size();
	}

	@Override
	public Object getItem(int position) {
		return MainActivity.recentItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever an entry is inserted at the front.
		return position;
	}
	
	public RecentAdapter(Context context, ArrayList<RecentEntry> data) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
