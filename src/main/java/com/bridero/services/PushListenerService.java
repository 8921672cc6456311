/*
 * Receives Firebase data messages, reads title, message, url and url_action from the nested
 * "message" JSON object, and branches on the title. The titles "user_upgrade" and "sync" only send
 * an app broadcast. Any other title is stored as a row in the local notifications table, triggers
 * a background recount of unread rows into shared preferences, and is then posted as a system
 * notification that opens MainpageActivity. Parsed values live in instance fields that each call
 * overwrites, and the image URL is fetched separately for the preview field, the stored PNG and
 * the notification picture.
 */
package com.bridero.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PushListenerService extends FirebaseMessagingService {

    /**
     * Sentinel compared with url: when they are equal, the message carries no image. The same
     * value is written to the image and data1 columns when no bytes are stored.
     */
    private final String placeholder = "";

    private String messageId = "";
    private Bitmap image = null;
    /**
     * Notification id, post-incremented for each posted notification, so calls on the same service
     * instance get 0, 1, 2 and so on.
     */
    private int notificationCounter = 0;
    private String message = "";
    private String title = "";
    private String url = "";
    private String urlAction = "";
    
    public PushListenerService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("full msg", remoteMessage.toString());
        try {
            // The data map's string form is parsed as JSON; if the "message" object or any of the
            // four keys is missing, getString throws and the outer catch drops the whole message.
            JSONObject payload = new JSONObject(remoteMessage.getData().toString()).getJSONObject("message");
            title = payload.getString("title");
            message = payload.getString("message");
            url = payload.getString("url");
            urlAction = payload.getString("url_action");
            messageId = remoteMessage.getMessageId();
            try {
                // Titles are matched ignoring case. Both control titles broadcast to the same
                // action and differ only in STATUS (101 for user_upgrade, 103 for sync), and
                // neither stores a row nor shows a notification.
                if (title.equalsIgnoreCase("user_upgrade")) {
                    try {
                        Log.i("trigger", "synce");
                        Intent intent = new Intent("com.bridero.service.receiver");
                        intent.putExtra("STATUS", 101);
                        sendBroadcast(intent);

                    } catch (Exception e) {
                        Log.e("crash", "service call " + e.toString());
                        e.printStackTrace();
                    }
                } else if (title.equalsIgnoreCase("sync")) {
                    try {
                        Log.i("trigger", "synce");
                        Intent intent = new Intent("com.bridero.service.receiver");
                        intent.putExtra("STATUS", 103);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        Log.e("crash", "service call " + e.toString());
                        e.printStackTrace();
                    }

                } else {
                    // Opened read-write and closed after the insert; the unread count below is
                    // read through the content provider, not through this handle.
                    SQLiteDatabase db = this.getApplicationContext().openOrCreateDatabase("mobilecodes_db", SQLiteDatabase.OPEN_READWRITE, null);
                    db.enableWriteAheadLogging();
                    Calendar c = Calendar.getInstance();
                    // The pattern gives day and abbreviated month, then a 24-hour time followed by
                    // an AM/PM marker.
                    SimpleDateFormat df = new SimpleDateFormat("dd-MMM HH:mm a");
                    if (!url.equals(placeholder)) {
                        try {
                            InputStream is = (InputStream) new URL(url).getContent();
                            image = BitmapFactory.decodeStream(is);
                        } catch (Exception e1) {
                            Log.e("No Image", " available");
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("timestamp", df.format(c.getTime()));
                    values.put("msg_id", messageId);
                    values.put("title", title);
                    values.put("message", message);
                    values.put("action", urlAction);
                    // The stored image is PNG bytes from a fresh download; if the fetch fails or
                    // decodeStream returns null, the resulting exception lands in this catch and
                    // the placeholder is stored instead.
                    try {
                        if (!url.equals(placeholder)) {
                            InputStream is2 = (InputStream) new URL(url).getContent();
                            Bitmap bitmap = BitmapFactory.decodeStream(is2);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                            values.put("image", stream.toByteArray());
                        } else {
                            values.put("image", placeholder);
                        }
                    } catch (Exception e2) {
                        Log.e("crash ", "catch");
                        values.put("image", placeholder);
                    }

                    values.put("data1", placeholder);
                    // insert reports failure through its return value, which is ignored, so the
                    // notification is still posted when the row was not written.
                    db.insert("notifications", null, values);
                    // Refresh the stored count of unread notifications
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows whose status_read equals "0" count as unread; the count is
                            // stored as a string, and an empty cursor yields "0". The thread runs
                            // independently, so the preference may be updated after the
                            // notification appears.
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PushListenerService.this.getApplicationContext());
                            String[] args = {"0"};
                            Uri uri = Uri.parse("content://com.bridero.services.provider/notifications");
                            Cursor c = PushListenerService.this.getApplicationContext().getContentResolver().query(uri, null, "status_read=?", args, null);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            if (c.moveToFirst()) {
                                editor.putString("notification_count", String.valueOf(c.getCount()));
                            } else {
                                editor.putString("notification_count", "0");
                            }
                            editor.apply();
                            Log.i("count is ", String.valueOf(c.getCount()));
                            c.close();
                        }
                    }).start();
                    db.close();
                    Context context = this.getApplicationContext();
                    Intent resultIntent = new Intent(context, MainpageActivity.class);
                    resultIntent.setAction("com.bridero.services.Notify");
                    resultIntent.putExtra("data", message);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                    // PendingIntent, so its data extra is replaced by the latest message and
                    // tapping an older notification delivers the newest text.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    // Only IOException, which includes a malformed URL, is caught here; any other
                    // exception skips to the outer catch after the row is already stored, so no
                    // notification is shown.
                    try {
                        InputStream is3 = (InputStream) new URL(url).getContent();
                        image = BitmapFactory.decodeStream(is3);
                        bigPictureStyle.bigPicture(image);
                    } catch (IOException e3) {
                        Log.e("No Image", " available");
                    }
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    String channelId = "Offers";
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
                    mBuilder.setSmallIcon(R.drawable.bridero_logo);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentTitle(title);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setContentText(message);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    mBuilder.setChannelId(channelId);

                    NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The channel id must match the channelId given to the builder; recreating an
                    // existing channel on each message does not reset the importance, lights or
                    // vibration the user may have changed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("Offers", "Payment and Recharge Offers", NotificationManager.IMPORTANCE_HIGH);
                        channel.enableLights(true);
                        channel.setLightColor(android.graphics.Color.GREEN);
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{1000L, 1000L});
                        mManager.createNotificationChannel(channel);
                    }

                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // With no url the big-text style is used; otherwise the picture style shows
                    // whatever the last fetch decoded, which may be nothing if it failed.
                    if (url.equals(placeholder)) {
                        mBuilder.setStyle(bigText);
                    } else {
                        mBuilder.setStyle(bigPictureStyle);
                    }

                    mBuilder.setVibrate(new long[]{1000L, 1000L});

                    Notification notification = mBuilder.build();
                    mManager.notify(notificationCounter++, notification);
                }
            } catch (Exception e4) {
                Log.e("exception", "error inserting noti " + e4.toString());
                e4.printStackTrace();
            }
        } catch (Exception e5) {
            Log.e("crash", "data receive");
            e5.printStackTrace();
        }

    }

}
