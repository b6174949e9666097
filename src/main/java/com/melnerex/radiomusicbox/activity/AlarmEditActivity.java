/*
 * Edits a saved alarm whose _id arrives as an intent extra. onCreate loads the row into the name,
 * URL, time and weekday views and keeps the station fields and day list in fields. Saving writes
 * the picker values back to the same row and schedules the AlarmReceiver broadcast again under the
 * same request code, which replaces the earlier alarm for that row. Afterwards it returns to the
 * alarm list.
 */
package com.melnerex.radiomusicbox.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dpro.widgets.WeekdaysPicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.alarm.AlarmReceiver;
import com.melnerex.radiomusicbox.database.AlarmDatabaseHelper;
import com.melnerex.radiomusicbox.util.AlarmTimeCalculator;
import com.melnerex.radiomusicbox.util.ImageLoader;
import com.melnerex.radiomusicbox.util.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmEditActivity extends AppCompatActivity
{
	String name;
	String url;
	String icon;
	AlarmDatabaseHelper dbHelper;
	SQLiteDatabase database;
	TimePicker timePicker;
	WeekdaysPicker weekdaysPicker;
	/**
	 * Comma-separated day numbers; loaded from the row and then kept current by the weekday
	 * listener.
	 */
	String days;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ThemeUtils.applyTheme(this);
		setContentView(R.layout.activity_edit_alarm);

		Toolbar toolbar = this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

		// Get a support ActionBar corresponding to this toolbar
		ActionBar ab = getSupportActionBar();

		// Enable the Up button
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		CoordinatorLayout coordinatorLayout = this.findViewById(R.id.root_layout);
		ThemeUtils.setupRootLayout(coordinatorLayout);

		dbHelper = new AlarmDatabaseHelper(this);
		database = dbHelper.getWritableDatabase();

		this.timePicker = this.findViewById(R.id.timePicker);

		this.weekdaysPicker = this.findViewById(R.id.weekdays);
		// Builds the comma-separated day list, e.g. {1, 7} gives "1,7". Loading the alarm below sets
		// the days field too.
		this.weekdaysPicker.setOnWeekdaysChangeListener((view, clickedDayNumber, daySet) -> {
					AlarmEditActivity.this.days = "";
					for (int i = 0; i < daySet.size(); i++) {
						if (i == daySet.size() - 1) {
							AlarmEditActivity.this.days += daySet.get(i).toString();
						} else {
							AlarmEditActivity.this.days += daySet.get(i).toString() + ",";
						}
					}
				}
		);

		Intent intent = this.getIntent();
		// getLong returns 0 if the extra is missing, and the query below then finds no row for
		// that id.
		final long id = intent.getExtras().getLong(getString(R.string.alarm_key_id));

		// Reads the single row whose _id matches the selected alarm.
		final Cursor cursor = database.rawQuery("select * from comments_table where _id=" + id, null);

		if(cursor != null ) {
			// If no row matches, the fields stay null and the views keep their layout defaults.
			if  (cursor.moveToFirst()) {
				this.name = cursor.getString(cursor.getColumnIndex("name"));
				this.url = cursor.getString(cursor.getColumnIndex("url"));
				this.icon = cursor.getString(cursor.getColumnIndex("icon"));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				String days = cursor.getString(cursor.getColumnIndex("days"));
				// Kept, so that saving without touching the weekdays keeps them.
				this.days = days;

				((TextView) findViewById(R.id.name)).setText(this.name);
				((TextView) findViewById(R.id.url)).setText(this.url);
				this.timePicker.setVisibility(View.VISIBLE);

				// The stored time must hold hour and minute as the first two ":"-separated parts,
				// as written by the save code.
				String[] tabTime = time.split(":");
				this.timePicker.setCurrentHour(Integer.valueOf(tabTime[0]));
				this.timePicker.setCurrentMinute(Integer.valueOf(tabTime[1]));

				// Parts that are not numbers are skipped: "" splits into one empty part and gives
				// an empty list, and "1,x,7" gives [1, 7].
				String[] dayTab = days.split(",");
				List<Integer> daysList = new ArrayList();
				for(String dayString : dayTab) {
					try {
						daysList.add(Integer.valueOf(dayString));
					} catch(Exception e) {
					}
				}
				this.weekdaysPicker.setSelectedDays(daysList);


				findViewById(R.id.artist).setVisibility(View.INVISIBLE);
				findViewById(R.id.song).setVisibility(View.INVISIBLE);
				findViewById(R.id.icon_buffering).setVisibility(View.INVISIBLE);
				findViewById(R.id.icon_playing).setVisibility(View.INVISIBLE);
				findViewById(R.id.favorite_gone_padding).setVisibility(View.INVISIBLE);
				findViewById(R.id.favorite_button).setVisibility(View.INVISIBLE);
				ImageLoader.loadImage(this, findViewById(R.id.icon), this.icon);
			}

			// The cursor is closed here because all the values it held were copied into fields and
			// views above.
			cursor.close();
		}

		FloatingActionButton addAlarm = this.findViewById(R.id.saveAlarm);
		// Updating finishes before the list opens, so the list shows the new time and days.
		addAlarm.setOnClickListener(view -> {
			updateAlarm();
			Intent intentList = new Intent(this, AlarmActivity.class);
			intentList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentList);
		});

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dbHelper.close();
	}

	private void updateAlarm()
	{
		// Read from the intent again; it is the same id used to load the row.
		final long id = this.getIntent().getExtras().getLong(getString(R.string.alarm_key_id));

		ContentValues contentValues = new ContentValues();
		contentValues.put("name", this.name);
		contentValues.put("url", this.url);
		contentValues.put("icon", this.icon);

		// Built the same way as in AlarmCreateActivity, so the stored text keeps the format that
		// onCreate splits.
		Calendar time = Calendar.getInstance();
		time.clear();
		time.set(Calendar.HOUR, this.timePicker.getCurrentHour());
		time.set(Calendar.MINUTE, this.timePicker.getCurrentMinute());
		time.set(Calendar.SECOND, 0);

		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.alert_hour_minutes), Locale.US);
		String alertTime = sdf.format(new Date(time.getTimeInMillis()));

		contentValues.put("time",alertTime);

		// Either the loaded value or the one the weekday listener built, so leaving the days
		// untouched keeps them.
		contentValues.put("days", this.days);

		// Overwrites only this alarm's row, matched by _id.
		database.update("comments_table", contentValues,"_id=" + id, null);

		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// Today's date with the new hour and minute, second 1; AlarmTimeCalculator picks the next
		// trigger from it and the day list.
		Calendar calendar = Calendar.getInstance();
		String[] tabTime = alertTime.split(":");

		calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(tabTime[0]));
		calendar.set(Calendar.MINUTE, Integer.valueOf(tabTime[1]));
		calendar.set(Calendar.SECOND, 1);
		calendar.set(Calendar.MILLISECOND, 0);

		long alarmTime = AlarmTimeCalculator.calculateAlarmTime(calendar, this.days);

		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra(getString(R.string.alarm_key_name), this.name);
		intent.putExtra(getString(R.string.alarm_key_url), this.url);
		intent.putExtra(getString(R.string.alarm_key_icon), this.icon);

		// AlarmManager replaces any alarm already set with an equal PendingIntent. This one equals
		// the intent AlarmCreateActivity used for this row, since extras are not compared.
		PendingIntent operation = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);

		// The same API branches as when creating: the alarm-clock API from Lollipop, setExact on
		// KitKat, and plain set before that, where it is exact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, operation), operation);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, operation);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, operation);
			}
		}
	}
}
