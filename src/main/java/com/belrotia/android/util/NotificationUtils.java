/*
 * Posts a system notification for an incoming message: it returns without showing anything when
 * the message is empty, builds a PendingIntent that opens the given intent, and shows the
 * notification on the "messages" channel, creating that channel on Android O and later. The
 * no-argument constructor leaves mContext unset, while showNotificationMessage needs it for the
 * PendingIntent and the system service.
 */
package com.belrotia.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrotia.android.R;

public class NotificationUtils {
    private Context mContext;
    private String TAG = NotificationUtils.class.getSimpleName();

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    public NotificationUtils() {
    }

    public void showNotificationMessage(String title, String message, Intent intent) {
        // Null or empty text shows nothing; the title is not checked.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        int icon = R.drawable.push_icon;
        long when = System.currentTimeMillis();
        // The current time truncated to int serves as both the PendingIntent request code and the
        // notification id, so a later message gets its own PendingIntent and does not replace an
        // earlier notification.
        int id = (int) when;
        // The intent must be non-null. These flags reuse an existing instance of the target
        // activity at the top of the stack instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with those of this
        // intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel id passed here must match the one given to
        // the builder below, or the notification will not show on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("messages", title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Auto-cancel removes the notification when tapped, and the default notification sound is
        // set for versions that read sound from the notification itself.
        Notification notification = new NotificationCompat.Builder(this.mContext, "messages").setSmallIcon(icon).setTicker(title).setWhen(0L).setAutoCancel(true).setContentTitle(title).setGroupSummary(false).setContentIntent(resultPendingIntent).setSound(alarmSound).setContentText(message).build();
        notificationManager.notify(id, notification);
    }
}
