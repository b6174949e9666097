/*
 * Lists the saved alarms and lets the user add, edit or delete one. Rows are read from
 * comments_table through a shared writable database and shown with a cursor adapter; a custom
 * binder fills the icon and weekday views. Tapping a row records its _id, which the delete and
 * edit buttons need before they act. Deleting removes the row, cancels the broadcast scheduled
 * under that _id, and opens the list again. The station name, URL and icon from the launching
 * intent are forwarded to the create screen.
 */
package com.melnerex.radiomusicbox.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dpro.widgets.WeekdaysPicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.alarm.AlarmReceiver;
import com.melnerex.radiomusicbox.database.AlarmDatabaseHelper;
import com.melnerex.radiomusicbox.util.ImageLoader;
import com.melnerex.radiomusicbox.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends AppCompatActivity
{
	/**
	 * Opened once in onCreate and shared by loadAlarms and the delete handler; the helper is
	 * closed in onDestroy.
	 */
	AlarmDatabaseHelper dbHelper;
	SQLiteDatabase database;
	ListView alarmList;
	/**
	 * Set by the row click listener and cleared in onResume; the delete and edit buttons only act
	 * while it is true, and selectedAlarmId stays -1 until a row is tapped.
	 */
	private boolean itemSelected = false;
	private long selectedAlarmId = -1;
	/**
	 * Station extras from the launching intent, handed on to the create screen and to the intent
	 * used for cancelling.
	 */
	private String al_name;
	private String al_url;
	private String al_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ThemeUtils.applyTheme(this);
		setContentView(R.layout.activity_alarm);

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

		Intent intent = this.getIntent();
		this.al_name = intent.getStringExtra(getString(R.string.alarm_key_name));
		this.al_url = intent.getStringExtra(getString(R.string.alarm_key_url));
		this.al_icon = intent.getStringExtra(getString(R.string.alarm_key_icon));

		this.itemSelected = false;

		alarmList = this.findViewById(R.id.commentslist);

		dbHelper = new AlarmDatabaseHelper(this);
		database = dbHelper.getWritableDatabase();

		// The database and alarmList must be assigned before this call, because loadAlarms queries
		// the one and sets an adapter on the other.
		this.loadAlarms();

		FloatingActionButton addAlarm = this.findViewById(R.id.addAlarm);

		// Forwards the station this screen was opened with, so the new alarm stores and plays that
		// station.
		addAlarm.setOnClickListener(view -> {
			Intent intentCreate = new Intent(this, AlarmCreateActivity.class);
			intentCreate.putExtra(getString(R.string.alarm_key_name), this.al_name) ;
			intentCreate.putExtra(getString(R.string.alarm_key_url), this.al_url);
			intentCreate.putExtra(getString(R.string.alarm_key_icon), this.al_icon);
			startActivity(intentCreate);
		});

		FloatingActionButton suppressAlarm = this.findViewById(R.id.suppressAlarm);
		suppressAlarm.setOnClickListener(view -> {
			if(AlarmActivity.this.itemSelected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this);
				builder.setTitle(getString(R.string.alarm_delete_title))
						.setMessage(getString(R.string.alarm_delete_mess))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(getString(R.string.alarm_yes), (dialog, id) -> {
							// Removes only the selected row, matched by its _id.
							database.delete("comments_table", "_id" + "=" + AlarmActivity.this.selectedAlarmId, null);

							// Alarm manager
							AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
							Intent intentR = new Intent(AlarmActivity.this, AlarmReceiver.class);

							intentR.putExtra(getString(R.string.alarm_key_name), AlarmActivity.this.al_name) ;
							intentR.putExtra(getString(R.string.alarm_key_url), AlarmActivity.this.al_url);
							intentR.putExtra(getString(R.string.alarm_key_icon), AlarmActivity.this.al_icon);

							// Extras are not compared when PendingIntents are matched, so this
							// matches the broadcast scheduled by AlarmCreateActivity and
							// AlarmEditActivity with the same receiver and the row's _id as request
							// code, whichever station it carries.
							PendingIntent operation = PendingIntent.getBroadcast(AlarmActivity.this, (int) AlarmActivity.this.selectedAlarmId,
									intentR, 0);

							alarmManager.cancel(operation);

							// Starts a new instance of this screen, whose onCreate reloads the
							// list without the deleted row.
							startActivity(new Intent(AlarmActivity.this, AlarmActivity.class));
						})
						.setNegativeButton(getString(R.string.alarm_no), null);
				builder.show();
			} else {
				Toast.makeText(AlarmActivity.this, this.getResources().getString(R.string.alarm_select), Toast.LENGTH_SHORT).show();
			}
		});

		FloatingActionButton updateAlarm = this.findViewById(R.id.updateAlarm);
		updateAlarm.setOnClickListener(view -> {
			if(AlarmActivity.this.itemSelected) {
				Intent intentEdit = new Intent(AlarmActivity.this, AlarmEditActivity.class);
				// Only the row id is passed; the edit screen reads everything else from the
				// database.
				intentEdit.putExtra(getString(R.string.alarm_key_id), AlarmActivity.this.selectedAlarmId);
				startActivity(intentEdit);
			} else {
				Toast.makeText(AlarmActivity.this, this.getResources().getString(R.string.alarm_select), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A reload builds fresh rows with no highlight, so the selection is cleared to match and
		// the buttons cannot act on an id that is no longer shown as chosen.
		this.itemSelected = false;
		this.loadAlarms();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dbHelper.close();
	}

	private void loadAlarms()
	{
		String[] headers = new String[] {"name", "url", "time", "days", "icon"};
		// The _id column is needed by the cursor adapter, which reports its value as the item id
		// on click; it is left out of headers, so it is never shown.
		final String[] columns = new String[] {"_id", "name", "url", "time", "days", "icon"};
		final int[] to = new int[] { R.id.name, R.id.url, R.id.time, R.id.weekdays, R.id.icon};

		final Cursor cursor = database.query("comments_table", columns, null, null, null, null, null);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.alarm_list_view, cursor, headers, to, 0);
		// Returning true means the binder filled the view itself; returning false leaves the view
		// to the adapter's default binding.
		adapter.setViewBinder((view, cursor1, columnIndex) -> {
			if(view.getId() == R.id.icon)
			{
				// Index 5 is icon in the columns order above; a null icon leaves the image view as
				// it is.
				String iconLocation = cursor.getString(5);
				if(iconLocation != null)
				{
					ImageLoader.loadImage(this, (ImageView) view, iconLocation);
				}

				return true;
			} else if(view.getId() == R.id.weekdays)
			{
				String days = cursor.getString(4);
				// The stored text is comma-separated day numbers, e.g. "1,7" gives [1, 7], while
				// an empty string gives no days.
				String[] dayTab = days.isEmpty() ? new String[0] : days.split(",");
				List<Integer> daysList = new ArrayList();
				for(String dayString : dayTab) {
					try {
                        daysList.add(Integer.valueOf(dayString));
                    } catch(Exception e) {
						// A part that is not a number stops custom binding, and the view falls
						// back to the adapter.
						return false;
					}
				}

				final WeekdaysPicker w = (WeekdaysPicker) view;
				w.setSelectedDays(daysList);
				// The list only displays the days; they are changed on the edit screen.
				w.setEditable(false);

				return true;
			}


			return false;
		});

		// The previous adapter's cursor is closed once the new adapter has replaced it.
		Cursor previous = alarmList.getAdapter() == null ? null : ((SimpleCursorAdapter) alarmList.getAdapter()).getCursor();
		alarmList.setAdapter(adapter);
		if (previous != null) {
			previous.close();
		}

		alarmList.setOnItemClickListener((parent, view, position, id) -> {

			// Only the visible child views are reset, since the list reuses row views while
			// scrolling.
			for (int i = 0, e = parent.getChildCount(); i < e; i++) {
				ThemeUtils.resetItemBackground(parent.getChildAt(i));
			}

			view.setBackgroundColor(getResources().getColor(R.color.design_default_color_primary_dark));
			AlarmActivity.this.itemSelected = true;
			// For a cursor adapter this id is the row's _id, the value the delete and edit actions
			// use.
			AlarmActivity.this.selectedAlarmId = id;
		});
	}
}
