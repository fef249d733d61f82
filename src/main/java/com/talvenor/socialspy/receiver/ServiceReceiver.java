/*
 * Schedules a repeating wake-up alarm on boot or on a schedule request, and when that alarm fires
 * decides from preferences and current connectivity whether to start UpdateService. The schedule
 * branch sets an alarm whose broadcast comes back to this same receiver with the START_UPDATE
 * action. The two branches therefore form a loop: scheduling arms the alarm, the alarm delivers
 * START_UPDATE here, and that branch launches the service.
 */
package com.talvenor.socialspy.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talvenor.socialspy.service.UpdateService;
import com.talvenor.socialspy.ui.Program;

import java.util.Calendar;

/**
 * Handles all services broadcasts such as boot completed, alarm ...
 *
 */
public class ServiceReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "com.talvenor.socialspy.action.SCHEDULE_UPDATE".equals(action))
        {
            // The preference holds minutes as a string, so the default 240 gives 1000*60*240 =
            // 14,400,000 ms, four hours. A non-numeric value makes parseInt throw, and values
            // above 35,791 minutes exceed int range.
            int interval = 1000 * 60 * Integer.parseInt(Program.prefs.getString("updateInterval", "240"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MILLISECOND, interval);

            Intent alarmIntent = new Intent(context, ServiceReceiver.class);
            alarmIntent.setAction("com.talvenor.socialspy.action.START_UPDATE");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching PendingIntent.
            // Rescheduling therefore replaces the existing alarm rather than adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first trigger is one interval from now, and the alarm then repeats every
            // interval.
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
        }
        else if ("com.talvenor.socialspy.action.START_UPDATE".equals(action))
        {
            boolean update = false;

            if (Program.prefs.getBoolean("autoUpdate", true))
            {
                update = true;

                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no active network there is no update, whatever the other settings say.
                if (conMgr.getActiveNetworkInfo() == null)
                    update = false;
                else
                {
                    // With wifiOnly set, only a Wi-Fi connection allows the update, and any other
                    // network type leaves update false.
                    if (Program.prefs.getBoolean("wifiOnly", false))
                        update = (conMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
                }
            }

            if (update)
            {
                Intent i = new Intent(context, UpdateService.class);
                i.setAction("com.talvenor.socialspy.action.START_UPDATE");
                context.startService(i);
            }
        }
    }
}
