/*
 * Starts BackgroundService in response to boot-completed, time-tick and user-present broadcasts,
 * but only when notifications are switched on. It reads the same "settings" file and keys that
 * MainActivity writes, so the settings switch controls this receiver as well. With debugging
 * enabled it shows a toast for each broadcast received, for unknown actions and for a caught
 * null-pointer failure.
 */
package org.zalmera.webclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

public class MyBroadcastReceiver extends BroadcastReceiver {
    public SharedPreferences preferences;
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent;
        // Stored before any toast can be shown, since showDebugToast reads this field.
        this.context = context;
        Resources resources = context.getResources();
        this.preferences = context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        boolean notificationsEnabled = this.preferences.getBoolean("enabledService", resources.getBoolean(R.bool.serviceEnabledDefault));
        boolean debuggingEnabled = this.preferences.getBoolean("enableDebugging", resources.getBoolean(R.bool.debuggingEnabledDefault));

        // A null intent or null action does nothing.
        if(intent != null) {
            String action = intent.getAction();

            if(action != null) {
                if(debuggingEnabled) showDebugToast("Zalmera: " + action + " broadcast received");
            } else return;

            try {
                // All three known actions check the notification preference first, then start the
                // same service.
                if(action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                    if(!notificationsEnabled) return;
                    serviceIntent = new Intent(context, BackgroundService.class);
                } else if(action.equalsIgnoreCase("android.intent.action.TIME_TICK")) {
                    if(!notificationsEnabled) return;
                    serviceIntent = new Intent(context, BackgroundService.class);
                } else if(action.equalsIgnoreCase("android.intent.action.USER_PRESENT")) {
                    if(!notificationsEnabled) return;
                    serviceIntent = new Intent(context, BackgroundService.class);
                } else {
                    if(debuggingEnabled) showDebugToast("Zalmera: unknown broadcast received - " + action);
                    return;
                }
                context.startService(serviceIntent);
            } catch(NullPointerException e) {
                if(debuggingEnabled) showDebugToast("Zalmera: Exception - " + e.getMessage());
            }
        }
    }

    /**
     * Shows at the top with a 150-pixel offset, using the context stored by onReceive.
     */
    public final void showDebugToast(String message) {
        Toast toast = Toast.makeText(this.context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, /*txt_coord_x*/0, /*txt_coord_y*/150);
        toast.show();
    }
}
