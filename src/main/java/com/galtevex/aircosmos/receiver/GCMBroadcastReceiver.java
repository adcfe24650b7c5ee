package com.galtevex.aircosmos.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.ArticleDetailActivity;
import com.galtevex.aircosmos.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a push message into a notification that opens ArticleDetailActivity for the article named
 * in the message's data.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        try {
            Logger.l("NOTIFICATION REVEIVED");
            Gson gson = new Gson();
            // The "data" extra holds a JSON object, which is read for section_id and article_id. A
            // missing "data" extra or malformed JSON throws here and is caught below, so no
            // notification is shown. Numbers are read as their text, so a numeric id works too.
            Map<String,String> data = gson.fromJson(extras.get("data").toString(), new TypeToken<HashMap<String, String>>(){}.getType());
            String message = extras.getString("message");
            String section = data.get("section_id");
            String id = data.get("article_id");
            String title = context.getString(R.string.app_name);
            createNotif(context, section, id, title, message);
        } catch (Exception e) {
            Logger.l("NOTIFICATION REVEIVED ERROR "+e.getMessage());
            e.printStackTrace();
        }
    }

    private void createNotif(Context context, String section, String id, String title, String message) {
        // Every notification uses id 1, so a new push replaces the previous one instead of
        // stacking.
        int notificationId = 1;
        // Build intent for notification content
        Intent viewIntent = new Intent(context, ArticleDetailActivity.class);
        viewIntent.putExtra("EXTRA_SECTION", section);
        viewIntent.putExtra("EXTRA_ID", id);
        viewIntent.putExtra("EXTRA_FROM_NOTIF", true);

        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(context, 0, viewIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(viewPendingIntent)

                        .setAutoCancel(true);


        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        Notification notif = notificationBuilder.build();
        // Sound and vibration are added to the defaults of the built notification, keeping any
        // defaults the builder already set.
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        // Issue the notification with the notification manager.
        notificationManager.notify(notificationId, notif);
    }

}
