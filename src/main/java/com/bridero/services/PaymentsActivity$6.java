/*
 * Background task that saves the current transaction as a favourite. It fills a c_2 through b with
 * txn_id, favourite_name and type "save", then sends its toString to Data/UpdateFavourites through
 * the ApiClient instance. The reply is kept in outer.txnResponse. On any exception it calls
 * resetFavourites and logs, and onPostExecute adds nothing beyond the superclass.
 */
package com.bridero.services;

import android.os.AsyncTask;
import android.util.Log;

import org.a.c_2;

final class PaymentsActivity$6 extends AsyncTask
{

    PaymentsActivity$6(PaymentsActivity paymentsactivity)
    {
        outer = paymentsactivity;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        try
        {
            c_2 jsonobject = new c_2();
            jsonobject.b("txn_id", outer.txnId);
            jsonobject.b("favourite_name", outer.favouriteName);
            jsonobject.b("type", "save");
            ApiClient apiclient = ApiClient.getInstance(outer);
            // This runs on the AsyncTask worker thread, so the blocking request does not hold up
            // the UI.
            outer.txnResponse = apiclient.requestJson("Data/UpdateFavourites", jsonobject.toString());
            outer.lastOperation = "update_favorites_executed";
        }
        catch(Exception exception1)
        {
            PaymentsActivity.resetFavourites(outer);
            Log.e("crash", "error updating favorites");
            outer.lastOperation = "update_favorites_executed";
            exception1.printStackTrace();
        }
        outer.lastOperation = "save_user_card_executed";
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        super.onPostExecute(obj);
    }

    final PaymentsActivity outer;
}
