/*
 * Turns each incoming Firebase Cloud Messaging data payload into one system notification.
 * onMessageReceived wraps the payload map in a JSONObject and passes it to sendNotification.
 * sendNotification reads the required title and message and four optional fields, builds a
 * PendingIntent that reopens the main activity with the link and push type, downloads an optional
 * big picture and large icon, and posts the result. Image download failures only drop the image.
 * Any other exception is printed and no notification is shown.
 */
package com.mirabex.mobile.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mirabex.mobile.GameoneMainActivity;
import com.mirabex.mobile.R;
import com.mirabex.mobile.utils.FileUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class FcmMessagingService extends FirebaseMessagingService {
    private final String TAG = this.getClass().getSimpleName();
    public FcmMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSONObject data = null;

        try {
            // Each key of the message's data map becomes a field of the JSON object, with its
            // value as the field's string.
            data = new JSONObject(remoteMessage.getData());
            Log.d("Info", data.toString());
            sendNotification(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(JSONObject data) {
        try {
            /*
            data {title : , message : ,  imgUrl : , linkUrl : , picture : , pushType : }
             */
            String title = data.getString("title");
            // getString throws when title or message is missing, and the outer catch then drops
            // the whole notification. The four fields below use optString, which gives an empty
            // string when a field is absent.
            String message = data.getString("message");
            String imgUrl = data.optString("imgUrl");
            String linkUrl = data.optString("linkUrl");
            String picture = data.optString("picture");
            String pushType = data.optString("pushType");

            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
            String currentActivityName = runningTaskInfo.topActivity.getClassName();

            Intent intent = new Intent(this, GameoneMainActivity.class);
            intent.putExtra("linkUrl", linkUrl);
            intent.putExtra("pushType", pushType);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing main activity forward and closes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so
            // tapping any shown notification delivers only the newest linkUrl and pushType.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Bitmap img = null;
            // Firebase calls onMessageReceived off the main thread, so this blocking download is
            // allowed here. A failure leaves img null, and the notification then falls back to
            // plain text.
            if (imgUrl != null && !imgUrl.equals("")) {

                try {
                    URL url = new URL(imgUrl);
                    URLConnection conn = url.openConnection();
                    conn.connect();

                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    // decodeStream returns null when the bytes are not a decodable image, which
                    // also means no big picture.
                    img = BitmapFactory.decodeStream(bis);
                    bis.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_gameone)
                    .setColor(Color.parseColor("#eeeeee"))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);

            //Large Icon 생성
            try {
                // picture is never null because optString returned "" when it was absent.
                // getBitmapFromURL returns null on a network error, and every exception here is
                // swallowed, so a bad icon never blocks the notification.
                if (!picture.isEmpty()) {
                    notificationBuilder
                            .setLargeIcon(FileUtils.getBitmapFromURL(picture));
                }
            } catch (Exception e) {

            }

            // The expanded big-picture view hides the normal content text, so title and message
            // are repeated as its title and summary.
            if (img != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(img);
                notificationBuilder.setStyle(bigPictureStyle);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new notification replace the one shown before.
            notificationManager.notify(0, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
