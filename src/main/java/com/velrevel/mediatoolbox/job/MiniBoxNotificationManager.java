/*
 * Shows the downloader service's foreground notification and listens for its stop action.
 * startNotification builds the notification, registers this receiver for the stop_downloading
 * broadcast and moves the service to the foreground. updateProgress rewrites that same
 * notification, and stopNotification cancels it and unregisters the receiver. The foreground flag
 * keeps start and stop from running twice in a row.
 */
package com.velrevel.mediatoolbox.job;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.R;

public class MiniBoxNotificationManager extends BroadcastReceiver{

    private final DownloaderService service;

    private final NotificationManagerCompat notificationManager;
    private final PendingIntent stopIntent;
    private  NotificationCompat.Builder builder;
    private boolean foreground;
    public MiniBoxNotificationManager(final DownloaderService service){
        this.service = service;
        final String packageName = this.service.getPackageName();
        notificationManager = NotificationManagerCompat.from(this.service);
        // The action sends a broadcast limited to this app's package, which onReceive handles;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 100.
        stopIntent = PendingIntent.getBroadcast(this.service, 100, new Intent("stop_downloading").setPackage(packageName), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationManager.cancelAll();// clear all old notification
        foreground = false;

    }

    public void stopNotification(){
        if(foreground){
            foreground = false;
            notificationManager.cancelAll();
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                service.unregisterReceiver(this);
            } catch (final IllegalArgumentException e) {
                // pass
            }
        }
    }

    /**
     * Does nothing while already in the foreground, so the receiver is registered at most once per
     * start.
     */
    public void startNotification(int code){
        if (!foreground){
            final Notification notification = buildNotification(code);
            if (notification != null) {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("stop_downloading");
                service.registerReceiver(this, intentFilter);
                // updateProgress reuses notification id 212, so its updates replace this
                // notification.
                service.startForeground(212, notification);
                foreground = true;
            }
        }

    }

    private Notification buildNotification(int code){


        builder = new NotificationCompat.Builder(service);
        String stop = "";
        // Code 500 labels the stop action for a download; any other code labels it for recording.
        if(code==500){
            stop=service.getString(R.string.notif_stop_download);
        }else {
            stop=service.getString(R.string.notif_stop_record);
        }

        builder.setContentTitle("Save to file")
                .setContentText("Starting... 0%")
                .setOngoing(true)
                .addAction(R.drawable.ic_clear_white_24dp,stop,stopIntent)
                .setSmallIcon(R.drawable.ic_cloud_download_white_24dp);

        return builder.build();

    }


    /**
     * Must follow startNotification, since builder is created only in buildNotification. With a
     * total, 45 of 180 shows 25.00%; with a total of 0 it shows elapsed time, so 3725 shows
     * 01:02:05.
     */
    public void updateProgress(int currtime, int totaltime){
        if(totaltime>0) {
            double percentage = currtime * 100.0 / totaltime;
            builder.setContentText(String.format("Downloading... %.2f",percentage)+"%")
                    .setProgress(totaltime, currtime, false);
        }else {

            builder.setContentText(String.format("Recording... %02d:%02d:%02d",(currtime /3600), (currtime /60) % 60,currtime%60));
        }

        notificationManager.notify(212,builder.build());
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.debug(this,"Received intent with action "+action);
        // The stop action asks the service to stop its job; any other action is ignored.
        switch (action) {
            case "stop_downloading":
                if (service != null) {
                    service.stopJob();
                }
                break;
            default:
                //nothing to do.
        }

    }
}
