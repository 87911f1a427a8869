/*
 * Posts each matching broadcast as a notification that brings MainActivity forward when tapped.
 * After the action check, HTML tags are stripped from the text and a channel is registered. The
 * notification is then posted under the id held in notifyCnt.
 */
package net.velvatec.pipenotify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Turns the "net.velvatec.pipe.newMessage" broadcast into a notification, with "key" as the title
 * and "value" as the text.
 */
public class MyReceiver extends BroadcastReceiver {
    static final String TAG = "___PipeMyReceiver___";
    /**
     * Used as the notification id; posting under an id whose notification is still shown replaces
     * it.
     */
    static int notifyCnt = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "Broadcast received");
		if (intent.getAction().equals("net.velvatec.pipe.newMessage")) {
			Log.v(TAG, "it is my need");
			String sKey = intent.getExtras().getString("key");
			// The value then loses every run from '<' to the next '>', so "a<br />b" becomes "ab".
			String sValue = intent.getExtras().getString("value");
			// 有一些case，消息的内容包含html字符，全部清除
			sValue = sValue.replaceAll("<[^>]+>", "");
			Log.v(TAG, sKey + "/" + sValue);

			// 点击消息后的意图：把首页带到前台
			Intent intentMain = new Intent(context, MainActivity.class);
			// REORDER_TO_FRONT moves an existing MainActivity to the top instead of starting
			// another instance.
			intentMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pIntent = PendingIntent.getActivity(
					context, 0,
					intentMain,
					PendingIntent.FLAG_IMMUTABLE);

			// 给消息加单独的频道
			NotificationChannel channel = new NotificationChannel("pipe_channel_01", "PIPENOTIFY", NotificationManager.IMPORTANCE_DEFAULT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "pipe_channel_01")
					.setContentTitle(sKey)						// 标题
					.setContentText(sValue)						// 内容
					.setAutoCancel(true)						// 点击后自行消除
					.setContentIntent(pIntent)					// 点击消息后的意图
					.setSmallIcon(R.drawable.ic_launcher);		// 通知的小图标
			NotificationManager mNotifyMgr =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Registering the same channel id on later broadcasts does not add a second channel.
			mNotifyMgr.createNotificationChannel(channel);
			mNotifyMgr.notify(notifyCnt, mBuilder.build());
		}
	}
}
