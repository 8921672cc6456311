/*
 * Calls the PayU merchant post-service endpoint for two lists, the netbanking banks and the user's
 * saved cards, and keeps the results for the rest of the app. The constructor decrypts the
 * merchant key, salt and card variable from default SharedPreferences entries "check1" to
 * "check3", using the "loginid" value as KeyStore alias. Both fetch methods build a SHA-512
 * request hash from those fields. fetchBankList stores two aligned JSON lists of bank names and
 * codes in preferences, while fetchSavedCards fills BrideroAnalytics.pendingItems with card maps
 * and appends the list stored under "local_savelist". Both block on network I/O and only log their
 * errors, so Android requires them to run off the main thread.
 */
package com.bridero.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

final class PayuFetcher {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * command and the two hash-source strings are rewritten on each fetch; merchantKey, salt and
     * cardVar are set once by the constructor.
     */
    private String command = "", netbankingHashSource = "", cardsHashSource = "", unusedValue = "", salt = "", merchantKey = "", cardVar = "";

    public PayuFetcher(Context caller) {
        context = caller;
        prefs= PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String memail = prefs.getString("loginid", "");
            KeyStoreCipher ksc = new KeyStoreCipher(context);
            // A failed decryption leaves the field as an empty string rather than throwing, and
            // the requests are still built from it.
            merchantKey = ksc.decryptWithAlias(memail, prefs.getString("check1", ""));
            salt = ksc.decryptWithAlias(memail, prefs.getString("check2", ""));
            cardVar = ksc.decryptWithAlias(memail, prefs.getString("check3", ""));
        } catch (Exception e) {e.printStackTrace();}
    }

    public void fetchBankList(){
        try {
            // hash key|getNetbankingStatus|var1|SALT
            command = "getNetbankingStatus";
            // Field order must be key|command|var1|salt with the same values sent in the form;
            // e.g. key "K" and salt "S" give "K|getNetbankingStatus|default|S".
            netbankingHashSource = merchantKey+"|"+command+"|default|"+salt;
            okhttp3.FormBody.Builder formbuilder = new okhttp3.FormBody.Builder();
            formbuilder.add("key", merchantKey);
            formbuilder.add("command", command);
            // hexDigest returns lowercase hex, 128 characters for SHA-512.
            formbuilder.add("hash", hexDigest("SHA-512", netbankingHashSource));
            formbuilder.add("var1", "default");
            okhttp3.FormBody formBody = formbuilder.build();

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url("https://info.payu.in/merchant/postservice?form=2")
                    .method("POST", formBody)
                    .build();
            // The call is synchronous; any status other than 200 leaves the stored lists
            // untouched.
            okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute();
            if (response.code() == 200) {
                // The body is read as one object whose values are bank objects carrying
                // "ibibo_code" and "title".
                org.json.JSONObject jr = new org.json.JSONObject(response.body().string());
                Iterator jrKeys = jr.keys();
                ArrayList<String> bl = new ArrayList<>(), bc = new ArrayList<>();
                // Index 0 is a placeholder prompt paired with the string "null", keeping names and
                // codes aligned index for index.
                bl.add(context.getString(R.string.select_bank_name));
                bc.add("null");
                while(jrKeys.hasNext()) {
                    String curKey= (String) jrKeys.next();
                    try {
                        Object curObj = jr.get(curKey);
                        // The code is read before either list is changed, and a missing code or
                        // title throws before bc.add, so a bad entry is dropped from both lists
                        // together.
                        org.json.JSONObject datajr = new org.json.JSONObject(curObj.toString());
                        String bankCode = datajr.getString("ibibo_code");
                        bl.add(datajr.getString("title"));
                        bc.add(bankCode);
                    } catch (Exception csg) {
                        Log.e("error", "error pasrsing bank code");
                    }
                }
                Gson newGson = new Gson();
                SharedPreferences.Editor editor = (SharedPreferences.Editor) prefs.edit();
                editor.putString("local_banklist_name", newGson.toJson(bl));
                editor.putString("local_banklist_id", newGson.toJson(bc));
                // commit writes synchronously, so the lists are stored when this method returns.
                editor.commit();
                Log.e("bank","saved");
            }
        } catch (Exception e){
            Log.e("crash on bank prefetch", e.toString());
            e.printStackTrace();
        }
    }

    public void fetchSavedCards(){
        try {
            // initialize the list
            BrideroAnalytics.pendingItems = new ArrayList<>();
            BrideroAnalytics.pendingItems.clear();

            // hash key|get_user_cards|var1|SALT
            cardsHashSource = merchantKey+"|get_user_cards|"+cardVar+"|"+salt;

            long startTime = System.currentTimeMillis();
            // Jsoup posts the form and parses the reply as HTML; doc.text() gives back the body
            // text, which is then parsed as JSON, with a 60000 ms timeout.
            Document doc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                    .data("key", merchantKey)
                    .data("command", "get_user_cards")
                    .data("hash", hexDigest("SHA-512", cardsHashSource))
                    .data("var1", cardVar)
                    .timeout(60000)
                    .post();
            long endTime = System.currentTimeMillis();

            org.json.JSONObject jr = new org.json.JSONObject(doc.text());
            // getJSONObject throws when "user_cards" is missing or not an object, which ends the
            // method in the catch before the status is checked.
            org.json.JSONObject usstobj = jr.getJSONObject("user_cards");
            Iterator usstobjkeys = usstobj.keys();

            // Cards are added only when status is 1 and at least one card came back; the stored
            // list is merged only in this branch too.
            if (jr.optInt("status", 0) == 1 && usstobj.length() > 0){
                while(usstobjkeys.hasNext()) {
                    String curKey= (String) usstobjkeys.next();
                    Object curObj = usstobj.get(curKey);

                    //Make a hashmap item
                    org.json.JSONObject datajr = new org.json.JSONObject(curObj.toString());
                    HashMap<String, String> newCard = new HashMap<>();

                    //Set Card Type for GUI
                    newCard.put("card_type",
                            datajr.getString("card_brand").equals("VISA")        ?   String.valueOf(R.drawable.ic_visa) :
                                    datajr.getString("card_brand").equals("MASTERCARD")  ?   String.valueOf(R.drawable.ic_mastercard) :
                                            datajr.getString("card_brand").equals("DINERS")       ?   String.valueOf(R.drawable.ic_diner) :
                                                    datajr.getString("card_brand").equals("RUPAY")        ?   String.valueOf(R.drawable.ic_rupay) :
                                                            datajr.getString("card_brand").equals("SMAE") || datajr.getString("card_type").equals("MAES") ?   String.valueOf(R.drawable.ic_maestro) :
                                                                    String.valueOf(R.drawable.ic_credit_card)
                    );

                    //Set Card Token for Charge
                    newCard.put("card_token", datajr.getString("card_token"));

                    //Set Card Validity for GUI
                    newCard.put("card_validity", "Valid Till " + datajr.getString("expiry_month") + "/" + datajr.getString("expiry_year"));

                    //Set SpaceInterval for Card Number and give it to GUI
                    StringBuilder cardNumbersBuilder = new StringBuilder();
                    // Two spaces go before every fourth digit after the first, e.g.
                    // "5123456789012346" becomes "5123  4567  8901  2346".
                    for (int i = 0; i < datajr.getString("card_no").length(); i++) {
                        if (i != 0 && ((i % 4) == 0))
                            cardNumbersBuilder.append("  ");
                        cardNumbersBuilder.append(datajr.getString("card_no").charAt(i));
                    }
                    newCard.put("card_no", cardNumbersBuilder.toString());
                    // The ungrouped number is kept next to the display form.
                    newCard.put("original_card_no", datajr.getString("card_no"));
                    newCard.put("card_name", datajr.getString("card_name"));
                    newCard.put("card_mode", datajr.getString("card_mode"));
                    //Add element to main pending card array
                    BrideroAnalytics.pendingItems.add(newCard);
                }

                String savedCards = prefs.getString("local_savelist", "");
                // A stored string of 10 characters or fewer, such as an empty "[]", is not loaded.
                if (savedCards.length() > 10) {
                    Gson loadNewGson = new Gson();
                    Type listType = new com.google.gson.reflect.TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
                    // sentItems is replaced by the stored list, which is then appended after the
                    // fetched cards, so fetched cards come first and repeats are kept.
                    BrideroAnalytics.sentItems = new ArrayList<HashMap<String, String>>((Collection) loadNewGson.fromJson(savedCards, listType));
                    BrideroAnalytics.pendingItems.addAll(BrideroAnalytics.sentItems);
                }
            } else Log.e("error", "card store flag notadas");
        } catch (Exception e) {
            Log.e("error", "error on getting user cards "+e);
            e.printStackTrace();
        }
    }


    // Hex digest used for the PayU request hashes
    private static String hexDigest(String alg, String msg) {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] buffer = msg.getBytes();
        MessageDigest md5 = null;
        StringBuilder criptohash = new StringBuilder();
        try {
            md5 = MessageDigest.getInstance(alg);
            md5.reset();
            md5.update(buffer);
            byte[] messageDigest = md5.digest();

            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps negative bytes to 0..255, and single digits get a leading
                // zero so each byte yields two characters, e.g. 0x0A gives "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                if (h.length() == 1)
                    criptohash.append("0");
                criptohash.append(h);
            }
        } catch (NoSuchAlgorithmException ignored) { }
        return criptohash.toString();
    }
}
