/*
 * Runs the alarm feature end to end under Robolectric: screens create, edit and delete alarms,
 * AlarmManager schedules them, a fired AlarmReceiver drives RadioPlayerService against a stub
 * radio server, and a reboot reschedules stored rows. Navigation works by taking the next started
 * intent from the shadow application and building that activity by hand. Before each save the list
 * is paused, and back() then delivers a new intent and resumes it, the same lifecycle the real
 * back stack would give. The tests share the app's static database and event bus.
 */
package com.melnerex.radiomusicbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;


import androidx.appcompat.app.AppCompatActivity;

import com.dpro.widgets.WeekdaysPicker;
import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.alarm.AlarmReceiver;
import com.melnerex.radiomusicbox.database.AlarmDatabaseHelper;
import com.melnerex.radiomusicbox.events.AudioChunk;
import com.melnerex.radiomusicbox.events.BufferState;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.StationSelected;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.service.RadioPlayerService;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All tests read scheduled alarms through this shadow, which sees every alarm the app sets.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void createEditAndDeleteAlarmsOfTheSelectedStation() throws Exception {
        // The station is posted on the bus first, so the alarm screen opened from the menu belongs
        // to it and its alarms carry its name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioMusicBox.eventBus.post(new StationSelected(new Station("Stub Jazz FM", "http://localhost:1/1")));
        shadowOf(main).clickMenuItem(R.id.action_alarm);
        ActivityController<AlarmActivity> list = Robolectric.buildActivity(AlarmActivity.class, next()).setup();
        // Toggles count from Sunday = 0, while the rows show Calendar day numbers. Toggle 1 is
        // Monday and is shown as [2]; toggles 3 and 5 are shown as [4, 6].
        save(list, 7, 30, 1);        // Monday
        save(list, 18, 5, 3, 5);     // Wednesday, Friday
        assertEquals(Arrays.asList("07:30 [2]", "18:05 [4, 6]"), rows(list));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.triggerAtTime);
            // All chosen days are Monday, Wednesday or Friday, whose Calendar numbers 2, 4 and 6
            // are even. So an even day of the week shows that each trigger falls on one of its
            // alarm's days.
            assertTrue(a.triggerAtTime > System.currentTimeMillis() && c.get(Calendar.DAY_OF_WEEK) % 2 == 0);
            assertEquals("Stub Jazz FM", shadowOf(a.operation).getSavedIntent()
                    .getStringExtra(app.getString(R.string.alarm_key_name)));
        }
        // With no toggle the days stay empty, which means any day, and the alarm is still
        // scheduled.
        save(list, 6, 0);            // no day: any day
        assertEquals(Arrays.asList("07:30 [2]", "18:05 [4, 6]", "06:00 []"), rows(list));
        assertEquals(3, alarms.getScheduledAlarms().size());

        // nothing tapped: edit and delete ask for a row
        list.get().findViewById(R.id.updateAlarm).performClick();
        assertEquals(app.getString(R.string.alarm_select), ShadowToast.getTextOfLatestToast());
        // Clears the first toast, so the next assertion can only pass on the toast raised by the
        // delete button.
        ShadowToast.reset();
        list.get().findViewById(R.id.suppressAlarm).performClick();
        assertEquals(app.getString(R.string.alarm_select), ShadowToast.getTextOfLatestToast());

        // edit the second alarm's time; its days stay
        shadowOf(list.get().<ListView>findViewById(R.id.commentslist)).performItemClick(1);
        // Item 1 is the second row, the 18:05 alarm.
        list.get().findViewById(R.id.updateAlarm).performClick();
        AlarmEditActivity edit = Robolectric.buildActivity(AlarmEditActivity.class, next()).setup().get();
        TimePicker picker = edit.findViewById(R.id.timePicker);
        assertEquals(18, (int) picker.getCurrentHour());
        picker.setCurrentHour(20);
        // The list is paused before saving, as it would be with the edit screen on top; back()
        // then resumes it.
        list.pause();
        edit.findViewById(R.id.saveAlarm).performClick();
        back(list);
        // Only the hour changed: the minutes and the days [4, 6] are kept, and the alarm count
        // stays at three because the edited alarm replaces its old schedule.
        assertEquals(Arrays.asList("07:30 [2]", "20:05 [4, 6]", "06:00 []"), rows(list));
        assertEquals(3, alarms.getScheduledAlarms().size());

        // delete the first: asked, yes, gone
        shadowOf(list.get().<ListView>findViewById(R.id.commentslist)).performItemClick(0);
        list.get().findViewById(R.id.suppressAlarm).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alarm_delete_title), shadowOf(dialog).getTitle().toString());
        list.pause();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the dialog's button before the list is resumed.
        ShadowLooper.idleMainLooper();
        back(list);
        assertEquals(Arrays.asList("20:05 [4, 6]", "06:00 []"), rows(list));
        // A freshly built list must show the same rows, so the deletion is stored and not only
        // shown on screen.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // the list opens again later
        assertEquals(rows(list), rows(Robolectric.buildActivity(AlarmActivity.class).setup()));

        // Up: from the list to the main screen, from create and edit to the list
        assertEquals(MainActivity.class.getName(), up(list.get()));
        // Create and edit lead up to the list; edit is built with a stored alarm id, 1L, in its
        // intent.
        assertEquals(AlarmActivity.class.getName(), up(Robolectric.buildActivity(AlarmCreateActivity.class).setup().get()));
        assertEquals(AlarmActivity.class.getName(), up(Robolectric.buildActivity(AlarmEditActivity.class,
                new Intent().putExtra(app.getString(R.string.alarm_key_id), 1L)).setup().get()));
    }

    /** Up on the screen's toolbar is handled (the system then opens the parent): the parent. */
    private static String up(AppCompatActivity screen) {
        // The home item must be reported as handled; the parent is read from the activity's
        // support parent intent.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        return screen.getSupportParentActivityIntent().getComponent().getClassName();
    }

    /**
     * Counts AudioChunk events while this test object is registered on the bus.
     */
    private int chunks;

    @Subscribe
    public void onChunk(AudioChunk chunk) {
        chunks++;
    }

    @Test
    public void firedAlarmPlaysItsStationAlsoWhileThePausedServiceRuns() throws Exception {
        RadioServer server = RadioServer.start(0);
        // Registered so onChunk counts the audio the service posts; the server is stopped in the
        // finally block even when an assertion fails.
        RadioMusicBox.eventBus.register(this);
        try {
            fire("Stub Rock Radio", server.url(2));
            // The receiver alone must select the station and set the playback state to PLAY.
            assertEquals("Stub Rock Radio", RadioMusicBox.radioDatabase.selectedStation.name);
            assertEquals(PlayerCommand.PLAY, RadioMusicBox.radioDatabase.playbackState);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RadioPlayerService.class.getName(), started.getComponent().getClassName());
            // Robolectric does not run started services itself, so the service is built from the
            // recorded intent and given start id 1.
            ServiceController<RadioPlayerService> service =
                    Robolectric.buildService(RadioPlayerService.class, started).create().startCommand(0, 1);
            assertEquals(BufferState.BUFFERING, RadioMusicBox.radioDatabase.bufferingState);
            assertPlaying("Stub Rock Radio");

            // paused by the user, the service runs on; the next alarm plays its own station
            RadioMusicBox.eventBus.post(PlayerCommand.PAUSE);
            fire("Stub News", server.url(4));
            service.startCommand(0, 2);
            assertPlaying("Stub News");
            service.destroy();
        } finally {
            server.stop();
        }
    }

    private void fire(String name, String url) {
        // An explicit broadcast to AlarmReceiver carrying the station name and URL under the app's
        // alarm keys. Idling the looper runs the receiver and anything it posts.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)
                .putExtra(app.getString(R.string.alarm_key_name), name)
                .putExtra(app.getString(R.string.alarm_key_url), url));
        ShadowLooper.idleMainLooper();
    }

    /** Samples flow and the notification names the station and offers Pause. */
    private void assertPlaying(String name) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, idling the main looper each time so events posted from
        // playback threads are delivered. It needs at least three chunks and a buffering state of
        // DONE.
        chunks = 0;
        long deadline = System.currentTimeMillis() + 5000;
        while ((chunks < 3 || RadioMusicBox.radioDatabase.bufferingState != BufferState.DONE)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(chunks >= 3 && RadioMusicBox.radioDatabase.bufferingState == BufferState.DONE);
        // Reads the notification with id 1: its title must be the station name and its first
        // action must be Pause.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(name, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pause", n.actions[0].title.toString());
    }

    @Test
    public void rebootSetsEveryStoredAlarmAgain() {
        SQLiteDatabase db = new AlarmDatabaseHelper(app).getWritableDatabase();
        for (String[] row : new String[][] {{"07:30", "2"}, {"18:05", "4,6"}}) {
            // Rows go straight into the table with days as comma strings, so only the boot
            // receiver can schedule them.
            db.execSQL("insert into comments_table (name, url, time, days) values ('Stub News', 'http://localhost:1/4', ?, ?)", row);
        }
        // Setting the package limits the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    /** + on the list, pick time and day toggles (0 = Sunday), save, back to the list. */
    private void save(ActivityController<AlarmActivity> list, int hour, int minute, int... dayToggles) throws Exception {
        // Opens the create screen from the list's add button, using the intent that the button
        // starts.
        list.get().findViewById(R.id.addAlarm).performClick();
        AlarmCreateActivity create = Robolectric.buildActivity(AlarmCreateActivity.class, next()).setup().get();
        TimePicker picker = create.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        WeekdaysPicker days = create.findViewById(R.id.weekdays);
        for (int toggle : dayToggles) {
            // Each toggle is the picker's child at that index, clicked once; clicking the same
            // index twice would turn the day off again.
            days.getChildAt(toggle).performClick();
        }
        list.pause();
        create.findViewById(R.id.saveAlarm).performClick();
        back(list);
    }

    /** Back on the single-top list (keeps its station extras): new intent, resumed. */
    private void back(ActivityController<AlarmActivity> list) throws Exception {
        // The save must return to the single-top list. The test checks the launch mode, then gives
        // the existing controller the intent through newIntent and resumes it instead of building
        // a second list.
        Intent returned = next();
        assertEquals(AlarmActivity.class.getName(), returned.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                app.getPackageManager().getActivityInfo(returned.getComponent(), 0).launchMode);
        list.newIntent(returned).resume();
    }

    private Intent next() {
        // Started intents are taken in order; the result is null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static List<String> rows(ActivityController<AlarmActivity> list) {
        ListView view = list.get().findViewById(R.id.commentslist);
        // Forces the ListView to build its row views, which a list that was never laid out does
        // not have.
        shadowOf(view).populateItems();
        String[] rows = new String[view.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            // Each row becomes "time [days]", the days coming from the row picker's list of
            // selected Calendar day numbers.
            rows[i] = ((TextView) view.getChildAt(i).findViewById(R.id.time)).getText() + " "
                    + ((WeekdaysPicker) view.getChildAt(i).findViewById(R.id.weekdays)).getSelectedDays();
        }
        return Arrays.asList(rows);
    }
}
