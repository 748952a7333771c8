/*
 * Posts a status-bar notification when the reminder alarm fires, telling the user how many
 * reminded goods go on sale in five minutes. Tapping the notification opens KQTXAct. The count
 * comes from the "acount" extra that UpdateAlarm puts on each alarm intent.
 */
package com.syverel.app.hybrid.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.ui.KQTXAct;

public class AlarmReceiver extends BroadcastReceiver {

    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Falls back to 1 when the broadcast carries no count extra.
        int acount = intent.getIntExtra("acount", 1);
        Intent playIntent = new Intent(context, KQTXAct.class);
        // Request code 1 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent, and its contents are refreshed each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("金折800")
                .setContentText("您设置提醒的"+acount+"个商品，将在5分钟之后开抢啦，赶快去看看吧")
                .setSmallIcon(R.drawable.icon_small_3x)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The fixed id 1 makes a later alarm replace the earlier notification rather than add a
        // second one.
        mNotificationManager.notify(1, builder.getNotification());
    }
}
