package com.renmetro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * Static forwarders, one per platform call. Each passes its arguments straight to one constructor
 * or service method and adds no checks or version tests of its own.
 */
public final /* synthetic */ class Dl$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ void m(DlService dlService, int i, Notification notification, int i2) {
        dlService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void m(DlService dlService, int i) {
        dlService.stopForeground(i);
    }
}
