/*
 * Runs background downloads on one worker thread that starts only after the service has entered
 * the foreground, and keeps a single notification up to date. onStartCommand builds an
 * indeterminate notification with note, promotes the service, and starts the worker if no live one
 * exists. The worker repeats Dl.work until Dl.holding() reports false or the Dl.list snapshot has
 * no queued entry, then removes the notification and stops the service. progress lets holders of
 * this instance refresh the same notification through note.
 */
package com.renmetro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

//* Keeps the app in the foreground (as a "data sync" foreground service) while background
//* downloads run, and publishes a progress notification. If going to the foreground is
//* denied, the service stops itself without starting the download worker.

public class DlService extends Service {

      private static final String CHANNEL_ID = "downloads";
    /**
     * startForeground and progress both use this id, so each progress update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 41;

    private Thread worker;
    /**
     * Time in ms of the last posted progress update; starting at 0 means the first call always
     * posts.
     */
    private long lastNote = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean fg = false;
        try {
            // A pct of -1 makes note build an indeterminate bar.
            Notification n = note("web4player", -1);
            // On API 29 and above the three-argument overload declares the data-sync foreground
            // type.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            fg = true;
        } catch (Throwable ex) {
            fg = false;
        }
        if (!fg) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start command while the worker is still alive reuses it instead of starting
        // another thread.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new Runnable() {
                public void run() {
                    try {
                      while (true) {
                        Dl.work(getApplicationContext(), DlService.this);
                        // After each pass the loop ends unless Dl.holding() is true; if it is, the
                        // thread waits 5 s before checking again.
                        if (!Dl.holding()) break;
                        try { Thread.sleep(5000); } catch (InterruptedException ie) { break; }
                        // Released while sleeping: run the queue again right away
                        if (!Dl.holding()) continue;
                        // The snapshot is searched as text for a queued state; if none is found,
                        // nothing is left to run and the loop ends.
                        String snap = Dl.list(getApplicationContext());
                        if (!snap.contains("\"state\":\"queued\"")) break;
                      }
                    } catch (Throwable t) {}
                    try {
                        // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the
                        // boolean form, which also removes the notification.
                        if (Build.VERSION.SDK_INT >= 24) stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        else stopForeground(true);
                    } catch (Throwable t) {}
                    stopSelf();
                }
            });
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification note(String title, int pct) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created once at low importance; later calls find it and skip
            // creation.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
            }
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle(title)
         .setOngoing(true)
         .setOnlyAlertOnce(true);
        // A pct of 0 or more gives a bar out of 100 with text such as "40%"; negative values give
        // an indeterminate bar.
        if (pct >= 0) b.setProgress(100, pct, false).setContentText(pct + "%");
        else b.setProgress(0, 0, true);
        return b.build();
    }

    void progress(String title, int pct) {
        long now = System.currentTimeMillis();
        // Calls within 3000 ms of the last posted update are dropped: a call 1000 ms after one is
        // skipped, while one 3500 ms after posts.
        if (now - lastNote < 3000) return;
        lastNote = now;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, note(title, pct));
        } catch (Throwable ignore) {}
    }
}
