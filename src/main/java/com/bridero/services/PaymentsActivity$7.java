/*
 * Looks up details for a card number. doInBackground posts a hashed check_isDomestic request,
 * stores the parsed reply in settingsJson and copies its cardCategory into paymentMode.
 * onPostExecute then runs on the UI thread, applies the returned card type and recalculates
 * amounts. If the request fails, paymentMode falls back to "CC".
 */
package com.bridero.services;

import android.os.AsyncTask;
import android.util.Log;

import org.a.c_2;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

final class PaymentsActivity$7 extends AsyncTask
{

    PaymentsActivity$7(PaymentsActivity paymentsactivity, String s)
    {
        activity = paymentsactivity;
        cardNo = s;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        try
        {
            String s = cardNo;
            // command is set before the hash input is built and is also sent as the command
            // parameter, so the two stay the same.
            activity.command = "check_isDomestic";
            PaymentsActivity paymentsactivity = activity;
            // Request hash: key|command|card number|salt, hashed with SHA-512
            String s1 = (new StringBuilder()).append("").append(activity.payuKey).append("|").append("check_isDomestic").append("|").append(s).append("|").append(activity.payuVar2).toString();
            paymentsactivity.payuHashInput = s1;
            // digestHex turns payuHashInput into the hash parameter, and var1 carries the card
            // number. The 40000 ms timeout bounds how long the worker thread waits.
            Document document = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2").data("key", activity.payuKey).data("command", activity.command).data("hash", PaymentsActivity.digestHex("SHA-512", activity.payuHashInput)).data("var1", s).timeout(40000).post();
            activity.settingsJson = new c_2(document.text());
            activity.paymentMode = activity.settingsJson.h("cardCategory");
        }
        catch(Exception exception1)
        {
            // The fallback leaves a mode in place for the updateAmounts call in onPostExecute.
            activity.paymentMode = "CC";
            Log.e("error", "opening connection");
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        super.onPostExecute(obj);
        try
        {
            // A type of "Unknown" leaves cardType as it was, for example the "VISA" default set
            // when the number field is reset.
            if(!activity.settingsJson.h("cardType").equalsIgnoreCase("Unknown"))
                activity.cardType = activity.settingsJson.h("cardType");
            // Only RUPAY changes the UI here: it gets its own icon, the CVV is cleared, and expiry
            // and CVV are shown (0 is View.VISIBLE).
            if(activity.cardType.equals("RUPAY"))
            {
                activity.cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_rupay, 0);
                activity.cvvLayout.getEditText().setText("");
                activity.cardNoLayout.requestFocus();
                activity.expiryLayout.setVisibility(0);
                activity.cvvLayout.setVisibility(0);
            }
        }
        catch(Exception exception)
        {
            Log.e("error", "cannot get card info 0");
        }
        // This has its own try block, so amounts are still updated when reading settingsJson
        // throws above.
        try
        {
            activity.updateAmounts();
        }
        catch(Exception exception)
        {
            Log.e("error", "cannot get card info");
            exception.printStackTrace();
        }
    }

    final PaymentsActivity activity;
    final String cardNo;
}
