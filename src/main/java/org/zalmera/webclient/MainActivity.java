/*
 * Runs a single-activity web client whose screen switches between three sections: a WebView for
 * browsing, a list of recently visited entries, and a settings panel. Settings live in the shared
 * preferences file "settings". onCreate reads them into static fields, and the switch and seek-bar
 * listeners write them back; turning notifications on also starts BackgroundService. The current
 * URL, scroll offsets and section are static, so they outlive the activity instance, and the save
 * and restore callbacks also carry them and the WebView history through a Bundle. initViews must
 * run before anything touches the view fields. showSection sets which views are visible and which
 * options menu onCreateOptionsMenu inflates.
 */
package org.zalmera.webclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.recent.RecentAdapter;
import app.recent.RecentEntry;
import app.recent.RecentLinkMenuListener;
import app.recent.RecentMenuDismissListener;
import app.recent.HistoryWebViewClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {
    static {
        // Runs once when the class loads, before any activity inflates a layout, so vector
        // drawables referenced from resources can be inflated by the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    
    public TextView emptyText;
    public ImageView refreshImage;
    public ScrollView settingsScroll;
    public WebView webView;
    public HistoryWebViewClient webViewClient;
    public Context context;
    public ListView recentList;
    public TextView popupAnchor;
    public RecentAdapter recentAdapter;
    /**
     * Time of the last back press that reached the exit check. It starts at 0, so the first such
     * press is always far outside the window and only shows the toast.
     */
    public long lastBackPressTime = 0L;

    public static boolean notificationsEnabled;
    public static boolean debuggingEnabled;
    public static boolean notificationSoundEnabled;
    /**
     * Stored as seek-bar progress plus 1, so the smallest value is 1, never 0.
     */
    public static int refreshInterval;
    public static int remindInterval;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Shared by every static helper below; it stays null until onCreate assigns it, so
     * getIntPreference and getBooleanPreference must not run earlier.
     */
    public static SharedPreferences preferences;
    /**
     * Static list behind recentAdapter, so its entries outlive the activity instance; the
     * clear-recent menu item empties it.
     */
    public static ArrayList<RecentEntry> recentItems = new ArrayList<>();
    public static String defaultTitle = "Zalmera";
    /**
     * Page loaded when no new VIEW intent applies; openUrl, list clicks, VIEW intents and restored
     * state all overwrite it.
     */
    public static String currentUrl = "https://zalmera.org/index.php?v=Diary";
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Window in milliseconds within which a second back press exits the app.
     */
    public static int backExitInterval = 3000;
    public static boolean fieldsInitialized = false;
    /**
     * Set true just before each goBack or goForward call, which marks the next load as a step
     * through history.
     */
    public static boolean navigatingHistory = false;
    /**
     * 1 is the web view, 2 the recent list, 3 settings. It is static so the section survives
     * recreation, and onCreateOptionsMenu reads it to pick a menu.
     */
    public static int currentSection = 1;

    /**
     * Shared by both interval seek bars. Every change updates the static value and its label at
     * once, but preferences are written only when the drag ends.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean user) {
            switch (bar.getId()) {
                case R.id.seekBarRefreshInterval:
                    // Progress is zero-based, so a bar at 0 gives an interval of 1, and the label
                    // shows that number with a unit suffix.
                    refreshInterval = progress + 1;
                    ((TextView)MainActivity.this.findViewById(R.id.textRefreshIntervalProgress))
                        .setText(refreshInterval + "м.");
                    break;
                case R.id.seekBarRemindInterval:
                    remindInterval = progress + 1;
                    ((TextView)MainActivity.this.findViewById(R.id.textRemindIntervalProgress))
                        .setText(remindInterval + "ч.");
                    break;
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // persist only the value of the bar that was moved
            switch (seekBar.getId()) {
                case R.id.seekBarRefreshInterval:
                    saveIntervalPreference(MainActivity.this, seekBar, refreshInterval);
                    break;
                case R.id.seekBarRemindInterval:
                    saveIntervalPreference(MainActivity.this, seekBar, remindInterval);
                    break;
            }
        }
    };

    /**
     * Chooses the key from the bar's id and writes synchronously with commit. The value passed in
     * is already offset, so a bar at progress 4 stores 5, and onCreate subtracts 1 again to put
     * the bar back at 4. An unknown bar id writes no key and shows an error toast.
     */
    public static void saveIntervalPreference(MainActivity activity, SeekBar bar, int progress) {
        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        String key;
        switch(bar.getId()) {
            case R.id.seekBarRefreshInterval: {
                key = "refreshInterval";
                editor.putInt(key, progress);
                break;
            }
            case R.id.seekBarRemindInterval: {
                key = "remindInterval";
                editor.putInt(key, progress);
                break;
            }
            default: {
                activity.showToast("В настройках что-то сломалось");
                break;
            }
        }
        editor.commit();
    }

    /**
     * Maps each switch id to its preference key and static field. Turning notifications on also
     * starts BackgroundService and asks for the battery exemption; turning it off only stores
     * false. The key "enabledService" is the one MyBroadcastReceiver reads to decide whether to
     * start the service.
     */
    public static void saveSwitchPreference(MainActivity activity, CompoundButton button, boolean checked) {
        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        switch (button.getId()) {
            case R.id.switchEnableDebugging: {
                editor.putBoolean("enableDebugging", checked);
                MainActivity.debuggingEnabled = checked;
                break;
            }
            case R.id.switchEnableNotifications: {
                editor.putBoolean("enabledService", checked);
                MainActivity.notificationsEnabled = checked;
                if (checked) {
                    activity.context.startService(new Intent(activity.context, BackgroundService.class));
                    activity.requestBatteryExemption();
                }
                break;
            }
            case R.id.switchNotificationSound: {
                editor.putBoolean("enableNotificationSound", checked);
                MainActivity.notificationSoundEnabled = checked;
                break;
            }
            default: {
                activity.showToast("В настройках что-то сломалось");
                break;
            }
        }
        // apply writes in the background, unlike the commit used for the intervals.
        editor.apply();
    }

    /**
     * Wraps the text in a plain-text ACTION_SEND intent and opens the system chooser with no
     * title, letting the user pick the target app.
     */
    public static void shareText(MainActivity activity, String str) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", str);
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void onBackPressed() {
        // Only differences between these timestamps matter, and both come from the same clock.
        long backTime = Calendar.getInstance(TimeZone.getTimeZone("GMT-00:00")).getTimeInMillis();

        // In the web section with back history, a press steps back and shows the refresh indicator
        // instead of counting toward exit.
        if (currentSection == 1 && webView.canGoBack()) {
            navigatingHistory = true;
            refreshImage.setVisibility(View.VISIBLE);
            webView.goBack();
        } else {
            // Double-press rule. Presses at 10000 and 12500 ms differ by 2500, which is within
            // 3000, so the app exits. Presses at 10000 and 14000 ms differ by 4000, so the toast
            // is shown again.
            if (backTime - lastBackPressTime <= backExitInterval) {
                AppExit.exit();
            } else {
                showToast(getResources().getString(R.string.textDoubleBackToExit));
            }
            // Updated after either outcome, so every press starts a new window.
            lastBackPressTime = backTime;
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and logged at info level instead of propagating out
        // of onCreate.
        try {
            boolean firstAppRunning;
            super.onCreate(savedInstanceState);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            setContentView(R.layout.activity_main);

            context = getApplicationContext();
            // initViews has to come first: layoutForScreen and all code below use the view fields
            // and the inflated layout.
            initViews();
            layoutForScreen();
            Resources resources = getResources();
            // Assigned before any getXPreference call, since those helpers read this static field.
            MainActivity.preferences = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
            MainActivity.notificationsEnabled = getBooleanPreference("enabledService", resources.getBoolean(R.bool.serviceEnabledDefault));
            MainActivity.notificationSoundEnabled = getBooleanPreference("enableNotificationSound", resources.getBoolean(R.bool.notificationSoundEnabledDefault));
            MainActivity.debuggingEnabled = getBooleanPreference("enableDebugging", resources.getBoolean(R.bool.debuggingEnabledDefault));
            getIntPreference("swipeSensitivity", resources.getInteger(R.integer.swipeSensitivityDefault));
            // Defaults to true, so the very first launch asks once for the battery exemption; the
            // flag is then stored as false below.
            firstAppRunning = getBooleanPreference("firstAppRunning", true);
            MainActivity.refreshInterval = getIntPreference("refreshInterval", resources.getInteger(R.integer.refreshIntervalDefault));
            MainActivity.remindInterval = getIntPreference("remindInterval", resources.getInteger(R.integer.remindIntervalDefault));

            // The battery settings button is enabled only on API 23 and later, where
            // openBatterySettings can open the system screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6.0 | API 23
                Button openBatterySettings = findViewById(R.id.buttonOpenBatterySettings);
                ((TextView)findViewById(R.id.textBatterySettings)).setText(R.string.textBatterySettings);
                openBatterySettings.setEnabled(true);
            }

            Switch enableNotifications = findViewById(R.id.switchEnableNotifications);
            Switch notificationSound = findViewById(R.id.switchNotificationSound);
            Switch enableDebugging = findViewById(R.id.switchEnableDebugging);

            // The switches are set before their listeners are attached, so restoring saved values
            // does not call saveSwitchPreference or start the service again.
            enableNotifications.setChecked(MainActivity.notificationsEnabled);
            notificationSound.setChecked(MainActivity.notificationSoundEnabled);
            enableDebugging.setChecked(MainActivity.debuggingEnabled);

            SeekBar refreshInterval = findViewById(R.id.seekBarRefreshInterval);
            SeekBar remindInterval = findViewById(R.id.seekBarRemindInterval);
            TextView refreshProgress = findViewById(R.id.textRefreshIntervalProgress);
            TextView remindProgress = findViewById(R.id.textRemindIntervalProgress);

            // The bars hold the interval minus 1. A saved refreshInterval of 5 puts the bar at
            // progress 4 with the label showing 5. No listener is attached yet, so nothing is
            // written back.
            refreshInterval.setProgress(MainActivity.refreshInterval - 1);
            refreshProgress.setText(MainActivity.refreshInterval + "м.");
            remindInterval.setProgress(MainActivity.remindInterval - 1);
            remindProgress.setText(MainActivity.remindInterval + "ч.");

            enableNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    saveSwitchPreference(MainActivity.this, button, checked);
                }
            });

            notificationSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    saveSwitchPreference(MainActivity.this, button, checked);
                }
            });

            enableDebugging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    saveSwitchPreference(MainActivity.this, button, checked);
                }
            });

            refreshInterval.setOnSeekBarChangeListener(MainActivity.this.seekBarListener);
            remindInterval.setOnSeekBarChangeListener(MainActivity.this.seekBarListener);

            // Runs once per install: the exemption request and then a synchronous commit of false,
            // so later launches skip it.
            if (firstAppRunning) {
                requestBatteryExemption();

                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.putBoolean("firstAppRunning", false);
                editor.commit();
            }
            // Starts the service on every create while notifications are on, not only when the
            // switch is turned on.
            if (MainActivity.notificationsEnabled) {
                startService(new Intent(getApplicationContext(), BackgroundService.class));
            }
            ((BottomNavigationView)findViewById(R.id.bottom_navigation)).setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_home: {
                            return selectSection(MainActivity.this, 1);
                        }
                        case R.id.action_places: {
                            return selectSection(MainActivity.this, 2);
                        }
                        case R.id.action_settings: {
                            return selectSection(MainActivity.this, 3);
                        }
                        default: {
                            return true;
                        }
                    }
                }
            });
            // The adapter wraps the static recentItems list, so showSection(2) only needs
            // notifyDataSetChanged to show changes.
            recentAdapter = new RecentAdapter(this, MainActivity.recentItems);
            recentList.setAdapter(recentAdapter);
            recentList.setOnItemLongClickListener(recentItemLongClickListener);
            recentList.setOnItemClickListener(recentItemClickListener);
            webView.setHapticFeedbackEnabled(false);
            // Restoring here, before the scroll and load below, means currentUrl and the scroll
            // offsets come from the saved Bundle. The framework also calls onRestoreInstanceState
            // itself later in the lifecycle.
            if (savedInstanceState != null) {
                onRestoreInstanceState(savedInstanceState);
            }
            webView.scrollTo(scrollX, scrollY);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // At 100 percent progress the page is marked ready, and webViewClient gets the chance
            // to hide the loading indicator.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int progress) {
                    super.onProgressChanged(webView, progress);
                    if (progress == 100) {
                        HistoryWebViewClient.pageReady = true;
                        MainActivity.this.webViewClient.hideLoadingIfReady();
                    }
                }
            });
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Hardware layer from KitKat on, software layer on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Applies the static section, so a recreated activity reopens on the section that was
            // showing.
            showSection(MainActivity.currentSection);
            Intent intent = getIntent();
            // With a launch intent present, onNewIntent chooses between the intent's URL and
            // currentUrl.
            if (intent == null) {
                openUrl(currentUrl);
                if (webView.getUrl().equals(MainActivity.currentUrl)) {
                    webView.reload();
                } else {
                    openUrl(currentUrl);
                }
            } else {
                onNewIntent(intent);
            }
        } catch (Exception e) {
            Log.i("Zalmera/MainActivity", "onCreate", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.action_about: {
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            }
            case R.id.action_clear_recent: {
                // Clears both the WebView back/forward history and the recent list, then re-shows
                // section 2 so the empty message appears.
                webView.clearHistory();
                recentItems.clear();
                showToast(getResources().getString(R.string.textRecentCleared));
                return showSection(2);
            }
            case R.id.action_forward: {
                // Same history marker and indicator as the back path in onBackPressed.
                navigatingHistory = true;
                refreshImage.setVisibility(View.VISIBLE);
                webView.goForward();
                return true;
            }
            case R.id.action_refresh: {
                refreshImage.setVisibility(View.VISIBLE);
                webView.reload();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Static bridge that lets the bottom navigation listener switch sections and return the result
     * to the framework.
     */
    public static boolean selectSection(MainActivity activity, int section) {
        return activity.showSection(section);
    }

    /**
     * Reads from the static preferences, so onCreate must have assigned them first.
     */
    public static int getIntPreference(String name, int defaultValue) {
        return preferences.getInt(name, defaultValue);
    }

    public static boolean getBooleanPreference(String name, boolean defaultValue) {
        return preferences.getBoolean(name, defaultValue);
    }

    /**
     * Records the URL as currentUrl before loading, so it is the page reloaded after recreation or
     * a plain intent.
     */
    public final void openUrl(String url) {
        refreshImage.setVisibility(View.VISIBLE);
        currentUrl = url;
        webView.loadUrl(currentUrl);
    }

    /**
     * Each case sets the action bar icon, the visibility of the four content views, the title and
     * currentSection. An unknown number changes nothing and returns false, but the menu is still
     * invalidated.
     */
    public final boolean showSection(int section) {
        boolean shown = true;
        switch (section) {
            case 1: {
                setActionBarIcon(R.drawable.ic_home);
                webView.setVisibility(View.VISIBLE);
                recentList.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                settingsScroll.setVisibility(View.GONE);
                setTitle(defaultTitle);
                currentSection = 1;
                break;
            }
            case 2: {
                setActionBarIcon(R.drawable.ic_recent);
                recentAdapter.notifyDataSetChanged();
                webView.setVisibility(View.GONE);
                // An empty list is hidden and the centred text shows a no-items message instead.
                if (recentItems.size() > 0) {
                    recentList.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                } else {
                    recentList.setVisibility(View.GONE);
                    emptyText.setText(getResources().getString(R.string.textRecentNoItems));
                    emptyText.setVisibility(View.VISIBLE);
                }
                settingsScroll.setVisibility(View.GONE);
                setTitle(getResources().getString(R.string.textSectionRecent));
                currentSection = 2;
                break;
            }
            case 3: {
                setActionBarIcon(R.drawable.ic_settings);
                webView.setVisibility(View.GONE);
                recentList.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                settingsScroll.setVisibility(View.VISIBLE);
                setTitle(getResources().getString(R.string.textSectionSettings));
                currentSection = 3;
                break;
            }
            default: {
                shown = false;
                break;
            }
        }
        // Makes the framework call onCreateOptionsMenu again, so the menu matches the new section.
        invalidateOptionsMenu();
        return shown;
    }

    /**
     * On API 23 and later it opens the system prompt to exempt this package, addressed by a
     * package: URI; on older versions it does nothing.
     */
    public final void requestBatteryExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6.0 Marshmallow | API 23
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Sets both icon and logo; it does nothing when the activity has no support action bar.
     */
    public final void setActionBarIcon(int iconRes) {
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setIcon(iconRes);
            supportActionBar.setLogo(iconRes);
        }
    }

    /**
     * Width is in pixels and replaces any layout width; the view must already have layout params,
     * so it must be in an inflated layout.
     */
    public final void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Sizes controls from the display width in pixels. On a 1080-pixel-wide screen, 1080 * 7 / 10
     * gives 756 for each seek bar and 1080 / 10 gives 108 for each label. The popup anchor is
     * placed a third of the way across and down.
     */
    public final void layoutForScreen() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        int dpWidth = Math.round(screenWidth / outMetrics.density);
        int dpHeight = Math.round(outMetrics.heightPixels / outMetrics.density);

        final SeekBar refreshInterval = findViewById(R.id.seekBarRefreshInterval);
        final SeekBar remindInterval = findViewById(R.id.seekBarRemindInterval);
        final TextView popupMenuAnchor = findViewById(R.id.textPopupMenuAnchor);

        // Multiplying before dividing keeps precision in integer math: 1080 * 7 = 7560, then / 10
        // = 756.
        setViewWidth(refreshInterval, screenWidth * 7/10);
        setViewWidth(remindInterval, screenWidth * 7/10);

        final TextView refreshProgress = findViewById(R.id.textRefreshIntervalProgress);
        final TextView remindProgress = findViewById(R.id.textRemindIntervalProgress);

        setViewWidth(refreshProgress, screenWidth/10);
        setViewWidth(remindProgress, screenWidth/10);

        popupMenuAnchor.setX(screenWidth/3.0F);
        popupMenuAnchor.setY(screenHeight/3.0F);
    }

    /**
     * Position of the last ACTION_DOWN on the recent list, in the list's own coordinates; the
     * long-click handler reads it.
     */
    public int touchX = 0;
    public int touchY = 0;
    
    // remembers where the list was touched so the popup menu can be placed there
    public View.OnTouchListener recentTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = Math.round(event.getX());
                touchY = Math.round(event.getY());
            }
            // Returning false leaves the event to the list, so clicks and long clicks still fire.
            return false;
        }
    };

    /**
     * A tap loads the tapped entry's URL as the new currentUrl and switches to the web section.
     */
    public AdapterView.OnItemClickListener recentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String url = ((RecentEntry)MainActivity.this.recentAdapter.getItem(position)).url;
            refreshImage.setVisibility(View.VISIBLE);
            currentUrl = url;
            webView.loadUrl(url);
            MainActivity.this.showSection(1);
        }
    };

    public AdapterView.OnItemLongClickListener recentItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The hidden anchor view is moved to the last touch point so the popup opens where the
            // finger is.
            popupAnchor.setX(touchX);
            popupAnchor.setY(touchY);
            PopupMenu popupMenu = new PopupMenu(MainActivity.this, MainActivity.this.popupAnchor);
            popupMenu.inflate(R.menu.menu_recent_popup);
            // The link comes from the row view's tag, so each row must carry a non-null tag.
            final String link = view.getTag().toString();
            popupMenu.setOnMenuItemClickListener(new RecentLinkMenuListener(MainActivity.this, link));
            popupMenu.setOnDismissListener(new RecentMenuDismissListener(MainActivity.this));
            popupMenu.show();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * Uses the application context and places the toast 250 pixels above the bottom edge.
     */
    public void showToast(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, /*txt_coord_x*/0, /*txt_coord_y*/250);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        switch (currentSection) {
            case 1: {
                inflater.inflate(R.menu.menu_home, menu);
                // Forward is shown only while the WebView has forward history. showSection
                // rebuilds the menu, so this is checked again on every section change.
                menu.findItem(R.id.action_forward).setVisible(webView.canGoForward());
                break;
            }
            case 2: {
                inflater.inflate(R.menu.menu_recent, menu);
                break;
            }
            case 3: {
                inflater.inflate(R.menu.menu_settings, menu);
                break;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            boolean loadCurrentUrl = true;
            if (intent != null) {
                Uri url = intent.getData();
                String action = intent.getAction();
                int creationTime = intent.getIntExtra("notificationCreationTime", 0);
                if (action != null && url != null && action.equals("android.intent.action.VIEW") && creationTime != 1 && isWebUri(url)) {
                    loadCurrentUrl = false;
                    // A fresh intent has no extra and reads as 0, so it loads; once it is set to
                    // 1, the check above skips it.
                    intent.putExtra("notificationCreationTime", 1);
                    currentUrl = url.toString();
                    // A new external link starts at the top of the page instead of the saved
                    // offsets.
                    scrollX = 0;
                    scrollY = 0;
                    webView.loadUrl(currentUrl);
                    showSection(1);
                }
            }
            if (loadCurrentUrl) {
                webView.loadUrl(currentUrl);
            }
        } catch (Exception e) {
            if (debuggingEnabled) {
                showToast("Zalmera: Exception - " + e.getMessage());
            }
        }
    }

    /**
     * Compares the scheme ignoring case; a URI with no scheme gives false, since equalsIgnoreCase
     * returns false for null.
     */
    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Reads back the keys written in onSaveInstanceState; getString returns null if the url
        // key is missing.
        currentUrl = bundle.getString("url");
        scrollX = bundle.getInt("scrollX");
        scrollY = bundle.getInt("scrollY");
        webView.restoreState(bundle);
        layoutForScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the original URL, the one requested before any redirects, along with the WebView's
        // history and scroll offsets.
        bundle.putString("url", webView.getOriginalUrl());
        webView.saveState(bundle);
        bundle.putInt("scrollX", webView.getScrollX());
        bundle.putInt("scrollY", webView.getScrollY());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Click handler taking the tapped view. NEW_TASK is added because the activity is started from
     * the application context. Below API 23 only a not-supported toast appears.
     */
    public void openBatterySettings(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent);
        } else {
            showToast(getResources().getString(R.string.textBatteryOptimizationNotSupported));
        }
    }

    /**
     * Must run after setContentView, because every lookup here searches the inflated layout. The
     * touch listener is attached here so that touch points are recorded before any long click.
     */
    public final void initViews() {
        if (!fieldsInitialized) {
            fieldsInitialized = true;
        }
        webViewClient = new HistoryWebViewClient(this);
        recentList = findViewById(R.id.recentListView);
        recentList.setOnTouchListener(recentTouchListener);
        emptyText = findViewById(R.id.textCenter);
        refreshImage = findViewById(R.id.imageRefresh);
        settingsScroll = findViewById(R.id.settingsScroll);
        webView = findViewById(R.id.webView);
        popupAnchor = findViewById(R.id.anchor);
    }
}
