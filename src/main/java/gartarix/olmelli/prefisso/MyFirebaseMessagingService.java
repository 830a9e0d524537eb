/*
 * Turns each incoming data message into a system notification that opens the notifica activity
 * with the message's body and url. onMessageReceived reads both values from the data payload, and
 * shownotification builds the notification on the "default" channel, creating that channel first
 * on Android 8 and later.
 */
package gartarix.olmelli.prefisso;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A missing key gives null, which is passed on unchanged.
        String messageBody = remoteMessage.getData().get("body");

        String url= remoteMessage.getData().get("url");


        shownotification(messageBody,url);
        

    }

    private void shownotification(String messageBody,String url) {
        Intent intent = new Intent(this,notifica.class);
        intent.putExtra("messaggio",messageBody);
        intent.putExtra("url",url);

        // NEW_TASK is required to start an activity from a service, and CLEAR_TASK empties that
        // task so the notification screen opens on its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and replaces its extras with
        // this message's body and url.
        PendingIntent pendingIntent =PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"default")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcherbig))
                .setContentTitle("4146 Prefisso")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelName = "4146 Prefisso";
            // Creating a channel whose id already exists leaves that channel unchanged, so this
            // can run on every message.
            NotificationChannel notificationChannel = new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0,builder.build());

    }
}
