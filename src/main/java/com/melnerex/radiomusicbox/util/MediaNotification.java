package com.melnerex.radiomusicbox.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import com.melnerex.radiomusicbox.R;
import com.melnerex.radiomusicbox.activity.MainActivity;
import com.melnerex.radiomusicbox.events.PlayerCommand;
import com.melnerex.radiomusicbox.event.adapter.BroadcastToEventAdapter;
import com.melnerex.radiomusicbox.model.Station;

/**
 * Builds and posts the single playback notification (id 1) and rebuilds it from scratch on every
 * change. Station, optional subtext and play state are held in fields, and each setter stores its
 * value and then calls updateNotification, which picks the text, adds one play or pause control
 * and reposts. On Lollipop and newer it uses MediaStyle tied to the media session, and older
 * versions use a custom RemoteViews layout. Play, pause and dismiss are delivered as broadcasts to
 * BroadcastToEventAdapter, while tapping the body opens MainActivity.
 */
public class MediaNotification {

    /**
     * PLAY means playback is running, so the pause control is shown and the notification is
     * ongoing.
     */
    private PlayerCommand playState = PlayerCommand.PLAY;

    /**
     * Empty placeholder so the notification built in the constructor has a non-null name and URL
     * before setStation.
     */
    private Station station = new Station("", "");

    private Context context;
    private Notification notification;
    /**
     * Null means the station URL is shown as the content text.
     */
    private String subtext;

    private MediaSessionCompat mediaSession;
    private NotificationManager notificationManager;
    private PendingIntent playIntent;
    private PendingIntent pauseIntent;
    private PendingIntent dismissIntent;
    private PendingIntent openIntent;

    public MediaNotification(Context context, MediaSessionCompat mediaSession) {
        this.context = context;
        this.mediaSession = mediaSession;

        playIntent = createActionIntent("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_PLAY");
        pauseIntent = createActionIntent("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_PAUSE");
        dismissIntent = createActionIntent("com.melnerex.radiomusicbox.ACTION_NOTIFICATION_DISMISS");
        openIntent = PendingIntent.getActivity(
                this.context,
                0,
                new Intent(this.context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = 	(NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted as soon as the object is built, showing the empty placeholder
        // station.
        updateNotification();
    }

    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(context, BroadcastToEventAdapter.class);
        intent.setAction(action);
        // All three broadcasts share request code 1 but remain separate pending intents because
        // their actions differ.
        return PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void updateNotification() {
        // With subtext "Artist - Song" that text is shown, and after clearSubtext the station URL
        // is shown.
        String text = subtext != null ? subtext : station.url;

        // Shared settings for both API paths: the body tap opens the app, and swiping the
        // notification away fires the dismiss broadcast.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_radio)
                .setContentTitle(station.name)
                .setContentText(text)
                .setContentIntent(openIntent)
                .setDeleteIntent(dismissIntent)
                .setWhen(0)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The compat token is unwrapped to the framework MediaSession.Token that
            // Notification.MediaStyle needs. Index 0 is the only action added below.
            Notification.MediaStyle style = new Notification.MediaStyle()
                    .setMediaSession((MediaSession.Token) mediaSession.getSessionToken().getToken())
                    .setShowActionsInCompactView(0);

            // While playing the notification is ongoing and cannot be swiped away. When paused it
            // becomes dismissible, so a swipe can trigger dismissIntent.
            if (playState == PlayerCommand.PLAY) {
                builder.addAction(R.drawable.ic_pause, context.getString(R.string.pause), pauseIntent)
                        .setOngoing(true);
            } else {
                builder.addAction(R.drawable.ic_play, context.getString(R.string.play), playIntent)
                        .setOngoing(false);
            }
            builder.setStyle(style)
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setShowWhen(false);

        } else {
            // Before Lollipop the play/pause button lives in a custom layout, so its icon and
            // click intent are set on the view.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_playback_controls);
            remoteViews.setTextViewText(R.id.title, station.name);
            remoteViews.setTextViewText(R.id.extra_info, text);

            if (playState == PlayerCommand.PLAY) {
                remoteViews.setImageViewResource(R.id.play_pause, R.drawable.ic_pause);
                remoteViews.setOnClickPendingIntent(R.id.play_pause, pauseIntent);
                builder.setOngoing(true);
            } else {
                remoteViews.setImageViewResource(R.id.play_pause, R.drawable.ic_play);
                remoteViews.setOnClickPendingIntent(R.id.play_pause, playIntent);
                builder.setOngoing(false);
            }
            builder.setContent(remoteViews);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "playback";
            // The channel is created only when absent, at low importance, so repeated updates
            // reuse it.
            if (notificationManager.getNotificationChannel(channelID) == null) {
                String channelName = context.getString(R.string.channel);
                NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
            // From Android O a notification without a channel is not shown.
            builder.setChannelId(channelID);
        }

        // The last built notification is kept so getNotification can return it.
        this.notification = builder.build();
        // Reusing id 1 replaces the previous notification instead of adding a new one.
        notificationManager.notify(1, notification);
    }

    public void clearSubtext() {
        this.subtext = null;
        updateNotification();
    }

    public Notification getNotification() {
        return notification;
    }

    public int getNotificationId() {
        // Must match the id passed to notify and cancel.
        return 1;
    }

    public void cancelNotification() {
        notificationManager.cancel(1);
    }

    public void setSubtext(String text) {
        this.subtext = text;
        updateNotification();
    }

    public void setPlayState(PlayerCommand playState) {
        this.playState = playState;
        updateNotification();
    }

    public void setStation(Station station) {
        this.station = station;
        updateNotification();
    }
}
