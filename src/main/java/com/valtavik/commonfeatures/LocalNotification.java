/*
 * Android service that posts one notification when started by an intent whose GAIA_NOTIF boolean
 * extra is true, then stops. The notification text and ticker come from GAIA_NOTIF_MSG, the title
 * from the app name, and the id from GAIA_NOTIF_ID.
 */
package com.valtavik.commonfeatures;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import jp.telrolix.snoopy.Downhill.android.R;
import com.pelnera.eveX.MainActivity;

public class LocalNotification extends Service {

    /**
     * Extra keys the starting intent must carry; without GAIA_NOTIF set to true nothing is shown.
     */
    static public String GAIA_NOTIF = "com.valtavik.commonfeatures.notification";
    static public String GAIA_NOTIF_ID = "com.valtavik.commonfeatures.id";
    static public String GAIA_NOTIF_MSG = "com.valtavik.commonfeatures.msg";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if(intent.getBooleanExtra(GAIA_NOTIF, false)) // Check if intent is a Local Notification
        {
            Intent notifIntent = new Intent(this, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);

            // Build notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(intent.getStringExtra(GAIA_NOTIF_MSG))
                    .setSmallIcon(R.drawable.push_notification_icon)
                    .setContentTitle(this.getResources().getString(R.string.app_name))
                    .setContentIntent(pIntent)
                    .setContentText(intent.getStringExtra(GAIA_NOTIF_MSG));

            NotificationManager mNotificationMngr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id defaults to 0, and posting again with the same id replaces the earlier
            // notification.
            int mID = intent.getIntExtra(GAIA_NOTIF_ID, 0);
            mNotificationMngr.notify(mID, mBuilder.build());
        }

        // Passing startId stops the service only if no later start request has arrived, so a
        // pending notification is not cut off.
        stopSelf(startId);
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }
}
