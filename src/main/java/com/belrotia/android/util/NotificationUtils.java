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
        if (TextUtils.isEmpty(message)) {
            return;
        }
        int icon = R.drawable.push_icon;
        long when = System.currentTimeMillis();
        int id = (int) when;
        intent.setFlags(603979776);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.mContext, id, intent, 134217728);
        Uri alarmSound = RingtoneManager.getDefaultUri(2);
        NotificationManager notificationManager = (NotificationManager) this.mContext.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("messages", title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(this.mContext, "messages").setSmallIcon(icon).setTicker(title).setWhen(0L).setAutoCancel(true).setContentTitle(title).setGroupSummary(false).setContentIntent(resultPendingIntent).setSound(alarmSound).setContentText(message).build();
        notificationManager.notify(id, notification);
    }
}
