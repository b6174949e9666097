package com.melnerex.radiomusicbox.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.RadioMusicBox;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.events.StationSelected;
import com.melnerex.radiomusicbox.model.Station;
import com.melnerex.radiomusicbox.service.RadioPlayerService;

/**
 * Alarm Triggered Receiver.
 *
 */
public class AlarmReceiver extends BroadcastReceiver
{

    /** Selects the alarm's station, starts playback and starts the player service.
     *
     * @param context context instance.
     * @param intent Intent by the Alarm Manager.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The extras use the same resource keys that AlarmRebootReceiver writes. A missing extra
        // yields null for that field.
        Station station = new Station(intent.getStringExtra(context.getString(R.string.alarm_key_name)),
                                      intent.getStringExtra(context.getString(R.string.alarm_key_url)));
        station.IconUrl = intent.getStringExtra(context.getString(R.string.alarm_key_icon));

        // The alarm's station is selected before PLAY is sent. The player service is started last.
        RadioMusicBox.eventBus.post(new StationSelected(station));
        RadioMusicBox.eventBus.post(PlayerCommand.PLAY);
        context.startService(new Intent(context, RadioPlayerService.class));
    }
}
