/*
 * Runs API requests on the IntentService worker thread, one intent at a time, and reports each
 * outcome as a broadcast. onHandleIntent reads the method name and request values from the intent,
 * calls ApiClient, and hands the JSON reply to that method's handler. The handler stores results
 * in the default SharedPreferences and sets the shared status field, which is then mapped to a
 * STATUS code and broadcast on the com.bridero.service.receiver action. handleDataUpdate also
 * moves the user's messaging topic and starts two prefetch threads, while handleTxnResult posts a
 * notification that opens SummaryActivity.
 */
package com.bridero.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Download_Service extends IntentService {
    private final String tag;


    private SharedPreferences prefs;
    private PayuFetcher prefetcher;
    private Context context;
    /**
     * response and status are set anew for each intent and read by the handler methods, so the
     * handlers must run after requestJson within the same call.
     */
    private  JSONObject response;
    private int status;
    DateFormat dateFormat ;
    public Download_Service()  {
        super(Download_Service.class.getName());
        tag="DownloadService";
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        response=null;
        // 100 is the fallback code that reaches receivers when no handler leaves a forwarded
        // value.
        status=100;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag,"Service Started!");
        // Reset for each intent because the service instance, and with it this field, persists
        // across queued intents.
        status = 100;
        long activityStartTime=System.currentTimeMillis();
        context=getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A null method_name makes the switch below throw, which ends in status 2.
        String methodname = intent.getStringExtra("method_name");
        String values = intent.getStringExtra("request_values");
        try {
            response = ApiClient.getInstance(context).requestJson(methodname,values);

            // A method name with no case runs no handler and leaves status at 100.
            switch(methodname)
            {
                case "Data/UpdateInfo":
                    handleDataUpdate();
                    break;
                case "Txn/PerformTxn":
                    handleTxnResult();
                    break;
                case "Data/UpdateGcmtoken":
                {
                    // getInt throws when flag is missing, and a missing data object makes
                    // data.getString throw; both land in the catch and broadcast 2.
                    int flag = response.getInt("flag");
                    if (flag == 1) {
                        status = 10;
                        JSONObject data = response.optJSONObject("data");
                        SharedPreferences.Editor editor=prefs.edit();
                        editor.putString("banner_images", data.getString("banner_images"));
                        editor.apply();
                    }
                    break;
                }

            }
            // Only 1, 3, 10 and 15 are passed through; any other value, such as 21 after a
            // notified transaction or a raw flag of 0, is sent as 100.
            if(status==1)
            {
                sendStatus(1);
            }
            else if(status==3)
            {
                sendStatus(3);
            }
            else if(status==10)
            {
                sendStatus(10);
            }
            else if(status==15) {
                sendStatus(15);
            }
            else
            {
                sendStatus(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 2 marks any exception thrown by the request or by the switch and its handlers.
            sendStatus(2);

        }

        long activityTime= System.currentTimeMillis()-activityStartTime;
        Log.d(tag,"Download elapsed "+String.valueOf(activityTime));
        Log.d(tag,"Service Stopping!");


    }

    private void sendStatus(int status)
    {
        // Receivers register for this action string and read the code from the STATUS extra.
        Intent resultIntent = new Intent("com.bridero.service.receiver");
        resultIntent.putExtra("STATUS", status);
        sendBroadcast(resultIntent);
    }

    /**
     * Posts a notification only when the reply's code is 200, then clears temp_data and sets
     * status to 21. Any other code is left in status and returned, and an exception while building
     * the notification leaves status at 200.
     */
    private int handleTxnResult()
    {
        //for summary screen
        if(response.has("code"))
        {
            // Without a code key, status keeps the 100 set in onHandleIntent and no notification
            // is shown.
            status = response.optInt("code",0);
        }
        if(status==200) {
            try {
                Intent intent = new Intent(context, SummaryActivity.class);
                // SummaryActivity receives the raw reply together with the temp_data saved before
                // the transaction.
                intent.putExtra("txn_out", response.toString());
                intent.putExtra("txn_data", prefs.getString("temp_data", "").toString());
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
                // its extras, so a tap opens the latest transaction.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                new NotificationCompat.BigPictureStyle();
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                // The channel id Payments matches the channel created below for API 26 and later.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Payments");
                mBuilder.setSmallIcon(R.drawable.bridero_logo);

                mBuilder.setAutoCancel(true);
                mBuilder.setContentTitle("Payment Status Update");
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setContentText("Transaction Complete ! Tap here for more information !!");
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setChannelId("Payments");

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist only from API 26, and creating one with an existing id does not
                // add a second channel.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    NotificationChannel mChannel = new NotificationChannel("Payments", "Payment Status", NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableLights(true);
                    // Configure the notification channel.
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{1000, 1000});
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                // Sound and vibration set on the builder apply below API 26; from API 26 the
                // channel's settings govern.
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                mBuilder.setStyle(bigText);

                long[] pattern = {1000, 1000};
                mBuilder.setVibrate(pattern);
                // The fixed id 0 makes each payment notification replace the previous one instead
                // of stacking.
                mNotificationManager.notify(0, mBuilder.build());

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("temp_data");
                // commit writes synchronously, so temp_data is gone before the status is returned.
                editor.commit();

                // 21 is not among the forwarded codes, so the broadcast becomes 100.
                status = 21;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return status;

    }

    /**
     * Maps the reply's flag into status and, when the flag is 1, copies the data object into
     * preferences. For example, flag 99 or status_msg "Account not found" gives 3, flag 1 with
     * service_sync_needed gives 15, and a missing flag leaves 100.
     */
    private int handleDataUpdate()
    {

        try {

            if(response.has("flag"))
            {
                status = response.optInt("flag",0);
            }

            if(status!=1)
            {
                if (response.optString("status_msg","").equals("Account not found"))
                {
                    status=3;
                }
                if(status==99)
                {
                    status=3;
                }
            }
            else
            {
                try {
                    JSONObject data = response.optJSONObject("data");
                    SharedPreferences.Editor  editor=prefs.edit();

                    // getString and getInt throw on a missing key, which jumps to the catch before
                    // apply, so none of this block's edits are saved and status becomes 100.
                    editor.putString("main_balance", data.getString("balance"));
                    editor.putString("loyalty_points", data.getString("loyalty_points"));
                    editor.putString("username", data.getString("username"));
                    editor.putString("email", data.getString("email"));
                    editor.putString("uid", data.getString("share_id"));
                    editor.putString("rid", data.getString("referer_id"));
                    editor.putString("customer_id", data.getString("customer_id"));
                    editor.putString("flight_charges", String.valueOf(data.getInt("flight_charges")));
                    editor.putString("preferences", data.getString("preferences"));


                    if(data.has("check1"))
                    {
                        // Each check value is Base64-decoded and then passed through
                        // KeyStoreCipher.encryptWithAlias, with the alias stored under key_name,
                        // before it is stored.
                        String key = prefs.getString("key_name", "");
                        new KeyStoreCipher(context);

                        editor.putString("check1", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check1", ""))));
                        editor.putString("check2", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check2", ""))));
                        editor.putString("check3", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check3", ""))));
                        editor.putString("check4", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check4", ""))));
                        editor.putString("check5", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check5", ""))));
                        editor.putString("check6", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check6", ""))));
                        editor.putString("check7", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check7", ""))));
                        editor.putString("check8", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("check8", ""))));

                        // key1 and key2 are stored as received, without decoding or encryption.
                        editor.putString("key1", (data.optString("key1", "")));
                        editor.putString("key2", (data.optString("key2", "")));

                        editor.putString("amazon_access_key_id", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("amazon_access_key_id", ""))));
                        editor.putString("amazon_secret_key", KeyStoreCipher.encryptWithAlias(key, decodeBase64(data.optString("amazon_secret_key", ""))));

                    }

                    editor.putString("amazon_affiliate_keyword",data.optString("amazon_affiliate_keyword",""));
                    editor.putString("card_store_flag",data.getString("card_store_flag"));
                    editor.putString("username", data.getString("username"));
                    editor.putString("email", data.getString("email"));

                    editor.putString("nw_operator_data", data.getString("nw_operator_data"));
                    editor.putString("notification", data.getString("notification"));
                    editor.putString("lapp_version", data.getString("lapp_version"));
                    editor.putString("customer_id", data.getString("customer_id"));

                    editor.putBoolean("isoffer_avail",data.getBoolean("isoffer_avail"));
                    // optBoolean defaults upi_enabled to false when it is absent, whereas a
                    // missing isoffer_avail throws.
                    editor.putBoolean("upi_enabled", data.optBoolean("upi_enabled", false));

                    editor.putString("offer_url",data.getString("offer_url"));
                    editor.putInt("referral_benefit", data.getInt("referral_benefit"));
                    editor.putInt("referral_receiver_benefit", data.getInt("referral_receiver_benefit"));
                    editor.putString("user_type", data.optString("user_type",""));

                    // store agent status only if present
                    if(data.has("agent_status"))
                    {
                        editor.putString("agent_status", data.optString("agent_status",""));
                    }

                    editor.putString("sync_date", data.getString("sync_date"));
                    editor.putString("update_sync_date", data.getString("update_sync_date"));
                    editor.putString("banner_images", data.getString("banner_images"));

                    // parse_otp is set to true only the first time, so an existing value is kept.
                    if(!prefs.contains("parse_otp")) {
                        editor.putBoolean("parse_otp", true);
                    }

                    // Read before apply, so this is the previous user_type (USR when none), which
                    // lets the service leave that topic before joining the new one.
                    String oldUserType = prefs.getString("user_type","USR");
                    editor.apply();

                    // Leaves the previous user type's topic, then subscribes to the topic for the
                    // type in this reply.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(oldUserType);
                    FirebaseMessaging.getInstance().subscribeToTopic(data.optString("user_type",""));

                    if (data.getBoolean("service_sync_needed"))
                    {
                        status=15;
                    }

                    // prefetcher is assigned only on this path; the threads below use whatever
                    // instance the field holds when they run.
                    prefetcher = new PayuFetcher(context);
                }
                catch(Exception e)
                {
                    Log.e(tag,"error in update results");
                    status = 100;
                    e.printStackTrace();
                }
            }

            try
            {

                // Both threads start whatever the flag was and are not joined, so their outcome
                // never reaches status; failures inside them are only logged.
                Thread bankfetch =new Thread() {
                    public void run() {
                        try {
                            prefetcher.fetchBankList();
                        } catch(Exception e) {
                            Log.d(tag,"crash on bank prefetch "+e.toString());
                            e.printStackTrace();
                        }
                    }
                };

                Thread cardfetch =new Thread() {

                    public void run() {

                        // apply has already updated the in-memory preferences, so this reads the
                        // card_store_flag from this reply.
                        if (prefs.getString("card_store_flag", "").equals("1")) {
                            try {
                                prefetcher.fetchSavedCards();
                            } catch(Exception e) {
                                Log.d(tag,"crash on card prefetch "+e.toString());
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(tag, "no cards available");

                        }
                    }
                };

                bankfetch.start();
                cardfetch.start();
            }
            catch(Exception e)
            {
                Log.e("crash","error in update codes");
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            Log.e(tag,"error in call "+e.toString());
            // Any other failure in the handler maps to 100.
            status = 100;
            e.printStackTrace();
        }

        return status;
    }


    /**
     * Decodes with Base64.DEFAULT and builds the string in the platform default charset; malformed
     * input throws IllegalArgumentException, which the caller's catch turns into status 100.
     */
    private static String decodeBase64(String coded){
        return new String(Base64.decode(coded, Base64.DEFAULT));
    }


}
