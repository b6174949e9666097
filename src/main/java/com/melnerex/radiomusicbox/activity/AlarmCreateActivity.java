/*
 * Creates an alarm for the station passed in the launching intent. The screen shows the station
 * with a time picker and a weekday picker. Saving inserts a row into comments_table, then
 * schedules a broadcast to AlarmReceiver that carries the station extras, using the new row's _id
 * as the PendingIntent request code. Afterwards it returns to the alarm list.
 */
package com.melnerex.radiomusicbox.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmCreateActivity extends AppCompatActivity
{
	/**
	 * Taken from the launching intent; stored in the row and copied into the receiver intent.
	 */
	String name;
	String url;
	String icon;
	AlarmDatabaseHelper dbHelper;
	SQLiteDatabase database;
	TimePicker timePicker;
	WeekdaysPicker weekdaysPicker;
	/**
	 * Comma-separated selected day numbers, rebuilt by the weekday listener and again in
	 * saveAlarm.
	 */
	String days;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ThemeUtils.applyTheme(this);
		setContentView(R.layout.activity_create_alarm);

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

		Intent intent = this.getIntent();

		this.name = intent.getStringExtra(getString(R.string.alarm_key_name));
		this.url = intent.getStringExtra(getString(R.string.alarm_key_url));
		this.icon = intent.getStringExtra(getString(R.string.alarm_key_icon));


		((TextView) findViewById(R.id.name)).setText(this.name);
		((TextView) findViewById(R.id.url)).setText(this.url);
		// The station layout's playback and favourite controls are hidden, so only the name, URL
		// and icon show.
		findViewById(R.id.artist).setVisibility(View.INVISIBLE);
		findViewById(R.id.song).setVisibility(View.INVISIBLE);
		findViewById(R.id.icon_buffering).setVisibility(View.INVISIBLE);
		findViewById(R.id.icon_playing).setVisibility(View.INVISIBLE);
		findViewById(R.id.favorite_gone_padding).setVisibility(View.INVISIBLE);
		findViewById(R.id.favorite_button).setVisibility(View.INVISIBLE);
		ImageLoader.loadImage(this, findViewById(R.id.icon), icon);

		this.timePicker = this.findViewById(R.id.timePicker);
		this.timePicker.setVisibility(View.VISIBLE);

		this.weekdaysPicker = this.findViewById(R.id.weekdays);
		// Joins the selected days with commas, e.g. {2, 4, 6} gives "2,4,6"; saveAlarm rebuilds
		// the same string from the picker, so the saved value never depends on this listener
		// having fired.
		this.weekdaysPicker.setOnWeekdaysChangeListener((view, clickedDayNumber, daySet) -> {
				AlarmCreateActivity.this.days = "";
				for (int i = 0; i < daySet.size(); i++) {
					if (i == daySet.size() - 1) {
						AlarmCreateActivity.this.days += daySet.get(i).toString();
					} else {
						AlarmCreateActivity.this.days += daySet.get(i).toString() + ",";
					}
				}
			}
		);

		FloatingActionButton addAlarm = this.findViewById(R.id.saveAlarm);
		// Saving must finish first, so the list that opens afterwards already contains the new
		// row.
		addAlarm.setOnClickListener(view -> {
			saveAlarm();
			Intent intentList = new Intent(AlarmCreateActivity.this, AlarmActivity.class);
			// Returns to an alarm list already in the back stack, finishing the screens above it,
			// so the list does not pile up.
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

	private void saveAlarm()
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", this.name);
		contentValues.put("url", this.url);
		contentValues.put("icon", this.icon);

		// The calendar is cleared so that only hour, minute and second matter. The 24-hour picker
		// value goes into the HOUR field; in the lenient default calendar, 14 with the cleared AM
		// marker still gives 14:00.
		Calendar time = Calendar.getInstance();
		time.clear();
		time.set(Calendar.HOUR, this.timePicker.getCurrentHour());
		time.set(Calendar.MINUTE, this.timePicker.getCurrentMinute());
		time.set(Calendar.SECOND, 0);

		// The stored text is split at ":" below and on the edit screen, so this pattern must give
		// hour and minute as its first two colon-separated parts.
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.alert_hour_minutes), Locale.US);
		String alertTime = sdf.format(new Date(time.getTimeInMillis()));

		contentValues.put("time",alertTime);

		// The days come straight from the picker, e.g. [1, 7] gives "1,7" and no selection gives
		// "".
		List<Integer> daysList = this.weekdaysPicker.getSelectedDays();
		this.days = "";
		for(int i = 0; i < daysList.size(); i++)
		{
			if (i == daysList.size() - 1) {
				this.days+= daysList.get(i).toString();
			} else {
				this.days+= daysList.get(i).toString() + ",";
			}
		}

		contentValues.put("days", this.days);

		// The new row's _id becomes the PendingIntent request code below, which ties the scheduled
		// alarm to this row for later edit or delete.
		long id = database.insert("comments_table", null, contentValues);

		// Alarm manager
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// Starts from now and keeps today's date with the chosen hour and minute;
		// AlarmTimeCalculator turns this and the day list into the trigger time in milliseconds.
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

		// AlarmActivity cancels with an equal intent and the row's _id as request code, so the two
		// must stay in step.
		PendingIntent operation = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);

		// From Lollipop the alarm-clock API is used, with the same broadcast as its show intent.
		// KitKat needs setExact because set became inexact there. Older releases fire set exactly.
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
