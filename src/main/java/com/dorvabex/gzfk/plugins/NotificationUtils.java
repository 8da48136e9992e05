package com.dorvabex.gzfk.plugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    public static boolean isNotifyEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Creates the app's notification channel, named after the app.
     */
    public static void createNotification(Context context) {
        NotificationChannel channel = new NotificationChannel(context.getPackageName(),
                ClipBoardUtil.getAppName(context), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
