package com.melnerex.radiomusicbox.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.database.AlarmDatabaseHelper;
import com.melnerex.radiomusicbox.util.AlarmTimeCalculator;

import java.util.Calendar;

/** A BroadcastReceiver that sets alarm on device startup.
 *
 *  <p> When device is rebooted, this receiver receives a
 *  {@link Intent#ACTION_BOOT_COMPLETED BOOT_COMPLETED} broadcast. On receiving
 *  which, this reads all alarms set from the {@link AlarmDatabaseHelper}. For
 *  each alarm with an upcoming trigger time, an alarm is set again with the
 *  {@link AlarmManager}.
 *
 *  Since the {@link AlarmManager} service is cleared at every boot, this
 *  receiver is necessary to recreate all alarms.
 */
public class AlarmRebootReceiver extends BroadcastReceiver
{
    AlarmDatabaseHelper databaseHelper;
    SQLiteDatabase database;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action is ignored. Alarms are rebuilt only after a boot.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Set the alarm here.
            databaseHelper = new AlarmDatabaseHelper(context);
            database = databaseHelper.getWritableDatabase();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Only name, url, time, days and icon are read below. If a column is missing,
            // getColumnIndex returns -1, the read throws, and that row is skipped.
            String[] projections = {"_id", "name", "url", "time", "days", "icon"};

            Cursor c = database.query("comments_table", projections, null, null, null, null, null);
            if (c == null)
                return;

            if (c.moveToFirst()) {
                do {
                    // A failing row is skipped and the loop goes on with the next one. Examples
                    // are a time without ":" or with non-numeric parts.
                    try
                    {
                        String name = c.getString(c.getColumnIndex("name"));
                        String url = c.getString(c.getColumnIndex("url"));
                        String icon =  c.getString(c.getColumnIndex("icon"));
                        String time = c.getString(c.getColumnIndex("time"));
                        String days = c.getString(c.getColumnIndex("days"));

                        Calendar calendar = Calendar.getInstance();

                        // The time is expected as "H:mm" in 24-hour form. For example, "07:30"
                        // gives hour 7 and minute 30 on today's date.
                        String[] tabTime = time.split(":");

                        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(tabTime[0]));
                        calendar.set(Calendar.MINUTE, Integer.valueOf(tabTime[1]));
                        // The base moment passed on is hh:mm:01.000, e.g. 07:30:01.000.
                        calendar.set(Calendar.SECOND, 1);
                        calendar.set(Calendar.MILLISECOND, 0);

                        long newTime = AlarmTimeCalculator.getNextAlarmTime(calendar, days);

                        // A result of zero or less means there is no upcoming trigger, so nothing
                        // is scheduled for this row.
                        if (newTime > 0) {
                            Intent myIntent = new Intent(context, AlarmReceiver.class);

                            myIntent.putExtra(context.getString(R.string.alarm_key_name), name);
                            myIntent.putExtra(context.getString(R.string.alarm_key_url), url);
                            myIntent.putExtra(context.getString(R.string.alarm_key_icon), icon);

                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) c.getLong(c.getColumnIndex("_id")), myIntent, 0);

                            // The scheduling call depends on the API level: setAlarmClock from 21,
                            // setExact on 19 and 20, and a daily repeating alarm before that.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(newTime, pendingIntent);
                                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, newTime, pendingIntent);
                            } else {
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, newTime,
                                        AlarmManager.INTERVAL_DAY, pendingIntent);
                            }
                        }
                    } catch (Exception exception ) {
                        // Skip this alarm and continue with the next one
                    }

                } while (c.moveToNext()) ;
            }

            // Reached after every row, failed ones included. The early return above had no cursor
            // to close.
            c.close();
            databaseHelper.close();
        }
    }
}
