/*
 * Shows the about screen under a toolbar used as the action bar. It appends a version line and the
 * package name to the layout's text, and closes when the up arrow is pressed.
 */
package org.zalmera.webclient;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_about);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		
		// Устанавливаем тулбар в качестве action bar
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		TextView textAbout = findViewById(R.id.textAbout);
		// The line is added after two newlines to whatever text the layout already defines.
		textAbout.setText(textAbout.getText().toString() + "\n\nВерсия: 2.5\norg.zalmera.webclient");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// The up arrow reports android.R.id.home, and finish() returns to the previous screen.
		if (id == android.R.id.home)
			finish();
		
		return super.onOptionsItemSelected(item);
	}
}
