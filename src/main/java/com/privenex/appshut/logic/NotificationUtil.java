/*
 * Builds, posts and cancels the app's notification through the system NotificationManager. Both
 * build methods share createNotificationBuilder, which on Android O and later first ensures a
 * minimal-importance channel exists, then creates a minimum-priority notification titled with the
 * app name; only the clickable variant attaches a PendingIntent opening MainActivity. Callers post
 * a built notification with updateNotification, and cancelNotification without an argument removes
 * the one posted under NOTIFICATION_ID.
 */
package com.privenex.appshut.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.privenex.appshut.App;
import com.privenex.appshut.MainActivity;
import com.privenex.appshut.R;
import com.privenex.taflib.helpers.LogHelper;

public class NotificationUtil {
    public static String TAG = NotificationUtil.class.getSimpleName();
    /**
     * Default id used by cancelNotification() with no argument.
     */
    public static final int NOTIFICATION_ID=10;
    /**
     * The content PendingIntent uses this base plus 2, so request code 1002.
     */
    static int REQUEST_CODE_BASE=1000;

    public static Notification buildNotification(){
        return createNotificationBuilder(true).build();
    }

    public static Notification buildEmptyNotification(){
       return createNotificationBuilder(false).build();
    }

    public static void cancelAll(){
        NotificationManager nm=(NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Channels persist on the device under this id, so changing it creates a separate channel
     * rather than renaming the existing one.
     */
    private static final String CHANNEL_ID="my_channel_01";


    /**
     * Channel APIs need Android O; the only caller checks the SDK level first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannel() {
        Context context = App.getContext();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(CHANNEL_ID);

        // Looking the channel up first leaves an existing channel and any settings the user
        // changed as they are.
        if(notificationChannel == null){
            // The user-visible name of the channel.
            CharSequence name = context.getResources().getString(R.string.app_name);

            // Minimum importance with no badge, lights or vibration keeps the notification as
            // quiet as the system allows.
            notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Register the channel with the system.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    /**
     * clickable decides whether tapping opens MainActivity; any exception while building is logged
     * and the method returns null.
     */
    private static NotificationCompat.Builder createNotificationBuilder( boolean clickable) {
        Context context = App.getContext();
        NotificationCompat.Builder builder = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel();
            }

            Intent activityIntent = new Intent(App.getContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity on top of the stack instead
            // of stacking a new copy.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code
            // rather than creating another.
            PendingIntent contentIntent = PendingIntent.getActivity(App.getContext(),
                    REQUEST_CODE_BASE + 2, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new NotificationCompat.Builder(App.getContext(), CHANNEL_ID);
            // Priority applies on versions before O, where channels do not exist; autoCancel false
            // keeps the notification after a tap.
            builder.setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(clickable ? contentIntent : null)
                    .setContentTitle(App.getContext().getResources().getString(R.string.app_name))
                    .setColor(ContextCompat.getColor(context,R.color.lightTheme_accent))
                    .setAutoCancel(false);

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return builder;
    }


    /**
     * Removes only the notification posted with the given id.
     */
    public static void cancelNotification(int id){
        NotificationManager nm=(NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
    public static void cancelNotification(){
        NotificationManager nm=(NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Update notification.
     */
    public static void updateNotification(int ID, Notification notification) {
        // Posting with an id already shown replaces that notification in place.
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ID, notification);
    }

}
