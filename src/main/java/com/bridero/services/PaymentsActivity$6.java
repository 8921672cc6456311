package com.bridero.services;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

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
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("txn_id", outer.txnId);
            jsonobject.put("favourite_name", outer.favouriteName);
            jsonobject.put("type", "save");
            ApiClient apiclient = ApiClient.getInstance(outer);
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
