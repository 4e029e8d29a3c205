package org.zalmera.webclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import b.b.k.h;
import b.b.k.k;
import b.b.k.s;
import b.b.k.v;

public class AboutActivity extends h {

	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_about);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		// Устанавливаем тулбар в качестве action bar
		k delegate = (k) o();
		// Throws IllegalStateException when the window decor already supplies an action bar, as
		// the message explains.
		if (delegate.d instanceof Activity) {
			delegate.F();
			b.b.k.a_2 previousActionBar = delegate.i_2;
			if (previousActionBar instanceof v) {
				throw new IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
			}
			delegate.j_2 = null;
			if (previousActionBar != null) {
				previousActionBar.h();
			}
			Window window;
			Window.Callback callback;
			// With a toolbar, a new s built from it becomes i_2 and supplies the window callback.
			// Without one, i_2 is cleared and g_3 becomes the callback again.
			if (toolbar != null) {
				Object host = delegate.d;
				s toolbarActionBar = new s(toolbar, host instanceof Activity ? ((Activity) host).getTitle() : delegate.k, delegate.g_3);
				delegate.i_2 = toolbarActionBar;
				window = delegate.f_2;
				callback = toolbarActionBar.c;
			} else {
				delegate.i_2 = null;
				window = delegate.f_2;
				callback = delegate.g_3;
			}
			window.setCallback(callback);
			delegate.g();
		}
		
		b.b.k.a_2 actionBar = p();
		if (actionBar != null){
			actionBar.m(true);
			actionBar.n(true);
		}
		
		TextView textAbout = (TextView) findViewById(R.id.textAbout);
		// Appends the version to the layout text. The text is inflated fresh in each onCreate, so
		// the version appears only once.
		textAbout.setText(textAbout.getText().toString() + "\n\nВерсия: 2.5\norg.zalmera.webclient");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// The home button closes the screen, and the item is still passed to super.
		if (id == android.R.id.home)
			finish();
		
		return super.onOptionsItemSelected(item);
	}
}
