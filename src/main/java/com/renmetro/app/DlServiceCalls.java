/*
 * Passes each call straight to the Android method or constructor of that name and adds nothing.
 * NotificationChannel and the channel-id Builder exist only from API 26, startForeground with a
 * type from 29 and stopForeground with flags from 24, so callers must check the SDK level first.
 */
package com.renmetro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class DlServiceCalls {
    public static NotificationChannel channel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder builder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void startForeground(DlService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void stopForeground(DlService service, int flags) {
        service.stopForeground(flags);
    }
}
