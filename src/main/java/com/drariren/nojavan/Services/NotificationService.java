/*
 * Turns incoming Firebase data messages into custom-layout notifications and decides which screen
 * a tap opens. onMessageReceived parses the data map as JSON and branches on its "type" value. For
 * "message" it opens MyMessagesActivity. For "content" it asks getContentIntent for a viewer
 * chosen from RouterActivity.getViewType of "contentType", and also fetches a picture from the
 * server address. Both branches fill the R.layout.notif views with "title" and HTML "desc", attach
 * the tap PendingIntent, and post on Variables.CHANNEL_ID only when notification permission
 * allows. Every message, handled or not, is then logged.
 */
package com.drariren.nojavan.Services;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.drariren.nojavan.activities.MyMessagesActivity;
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.drariren.nojavan.activities.RouterActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class NotificationService extends FirebaseMessagingService {
    String TAG = "NotificationService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Notification-only messages carry an empty data map, so they skip building and are only
        // logged below.
        if (remoteMessage.getData().size() > 0) {
            ShowLog.show("Service", "## ----> " + remoteMessage.getData());
            try {
                // Wrapping the Map in JSONObject lets string values be read with getInt;
                // getInt("id") parses a numeric string such as "42" into 42 and throws on a
                // non-number, which lands in the catch and drops the notification.
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                // A missing "type", or any value other than "message" or "content", builds
                // nothing.
                if (jsonObject.has("type") && jsonObject.getString("type").equals("message")) {
                    Intent intent = new Intent(this, MyMessagesActivity.class);
                    intent.putExtra("notifId", jsonObject.getInt("id"));
                    // CLEAR_TASK only takes effect together with NEW_TASK, so the tap replaces
                    // whatever task the app had with a fresh MyMessagesActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The message id is both the PendingIntent request code and, below, the
                    // notification id. Two messages with different ids stay separate, while a
                    // repeated id replaces the earlier notification and FLAG_UPDATE_CURRENT swaps
                    // in the new extras.
                    PendingIntent pIntent = PendingIntent.getActivity(this, jsonObject.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notif);
                    remoteViews.setTextViewText(R.id.notifTitle, jsonObject.getString("title"));
                    // From API 24 fromHtml takes a mode flag; older releases only have the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        remoteViews.setTextViewText(R.id.notifText, Html.fromHtml(jsonObject.getString("desc"), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        remoteViews.setTextViewText(R.id.notifText, Html.fromHtml(jsonObject.getString("desc")));
                    }
                    // The click is bound to R.id.item inside the custom layout rather than to the
                    // notification as a whole.
                    remoteViews.setOnClickPendingIntent(R.id.item, pIntent);
                    // setAutoCancel removes the notification once it is tapped.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Variables.CHANNEL_ID)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setCustomContentView(remoteViews)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    // On API 33 and later posting needs the POST_NOTIFICATIONS runtime permission;
                    // without it the notification is simply not shown, and nothing is requested
                    // here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(jsonObject.getInt("id"), builder.build());
                    }
                } else if (jsonObject.has("type") && jsonObject.getString("type").equals("content")) {

                    // The content id is read with getInt for the request code but passed as a
                    // string to the viewer intent, so it must be a numeric string; its numeric
                    // value also becomes the notification id below.
                    PendingIntent pIntent = PendingIntent.getActivity(this, jsonObject.getInt("contentId"), getContentIntent(RouterActivity.getViewType(jsonObject.getString("contentType")),jsonObject.getString("contentId")), PendingIntent.FLAG_UPDATE_CURRENT);
                    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notif);
                    remoteViews.setTextViewText(R.id.notifTitle, jsonObject.getString("title"));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        remoteViews.setTextViewText(R.id.notifText, Html.fromHtml(jsonObject.getString("desc"), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        remoteViews.setTextViewText(R.id.notifText, Html.fromHtml(jsonObject.getString("desc")));
                    }
                    remoteViews.setOnClickPendingIntent(R.id.item, pIntent);
                    // Picasso's get() blocks until the bitmap is loaded, which onMessageReceived
                    // allows because it runs off the main thread. A failed load throws into the
                    // catch and nothing is posted.
                    remoteViews.setImageViewBitmap(R.id.notifIcon,Picasso.with(this).load(Variables.getServerAddress()+jsonObject.getString("pic")).get());
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Variables.CHANNEL_ID)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setCustomContentView(remoteViews)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(jsonObject.getInt("contentId"), builder.build());
                    }
                }
            } catch (Exception ex) {
                // Missing keys, bad JSON values and image failures all end here, logged through
                // ShowLog, with no notification shown.
                ShowLog.show(TAG, "" + ex);
            }
        }
        // Runs after the branch for every message, including ones whose data could not be used.
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token: " + token);
    }

    /**
     * Maps a view-type constant to the matching viewer activity. The video and audio players
     * receive the id under "contentId", and the other four viewers receive it under "id". Any
     * other type returns null.
     */
    Intent getContentIntent(int type,String id) {
        if (type == RouterActivity.VIDEO_TYPE) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("contentId", id);
            return intent;
        } else if (type == RouterActivity.AUDIO_TYPE) {
            Intent intent = new Intent(this, AudioPlayerActivity.class);
            intent.putExtra("contentId", id);
            return intent;
        } else if (type == RouterActivity.TEXT_TYPE) {
            Intent intent = new Intent(this, TextContentViewActivity.class);
            intent.putExtra("id", id);
            return intent;
        } else if (type == RouterActivity.MEETING_TYPE) {
            Intent intent = new Intent(this, MeetingContentViewActivity.class);
            intent.putExtra("id", id);
            return intent;
        } else if (type == RouterActivity.PIC_TYPE) {
            Intent intent = new Intent(this, PicContentViewActivity.class);
            intent.putExtra("id", id);
            return intent;
        } else if (type == RouterActivity.GRAPHIC_TYPE) {
            Intent intent = new Intent(this, GraphicContentViewActivity.class);
            intent.putExtra("id", id);
            return intent;
        }
        return null;
    }
    /**
     * Returns a fixed Persian label for each of the same six view types, or null for any other
     * type.
     */
    String getPersian(int type) {
        if (type == RouterActivity.VIDEO_TYPE) {
            return "تماشایی";
        } else if (type == RouterActivity.AUDIO_TYPE) {
            return "شنیدنی";
        } else if (type == RouterActivity.TEXT_TYPE) {
            return "خواندنی";
        } else if (type == RouterActivity.MEETING_TYPE) {
            return "دیدار";
        } else if (type == RouterActivity.PIC_TYPE) {
            return "قاب";
        } else if (type == RouterActivity.GRAPHIC_TYPE) {
            return "دیدنی";
        }
        return null;
    }
}
