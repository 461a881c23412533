package com.symeria.mojodroid.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.MojoNavActivity;

/**
 * Chat messages that arrive while the chat is closed share one notification; a tap opens the
 * main screen on the chat tab, which clears it.
 */
public class NotificationUtil {

  private static final int CHAT_NOTIFICATION_ID = 2;
  private static final String CHAT_CHANNEL_ID = "mojo.chat";

  public static void showChatNotification(Context context, FcmModel chat) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHAT_CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
    }

    Intent intent = new Intent(context, MojoNavActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("com.symeria.mojocorelib.extra.mojo_frag", MojoNavActivity.TAB_CHAT);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_speaker_notes_black_24dp)
        .setContentTitle(chat.authorName)
        .setContentText(chat.message)
        .setContentIntent(contentIntent)
        .setAutoCancel(true);
    NotificationManagerCompat.from(context).notify(CHAT_NOTIFICATION_ID, builder.build());
  }

  public static void clearChatNotifications(Context context) {
    NotificationManagerCompat.from(context).cancel(CHAT_NOTIFICATION_ID);
  }
}
