/*
 * OkHttp callback for a balance request. OkHttp delivers both callbacks off the main thread, so
 * every view change is posted with runOnUiThread. onFailure only stops the refresh indicator.
 * onResponse reads and closes the body, returns early when response.a() is false, and otherwise
 * re-enables walletCheckBox and parses the body on the UI thread. A flag of 1 shows and stores the
 * balance and pops the back stack; any other flag shows status_msg as a toast.
 */
package com.bridero.services;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import org.a.c_2;

final class PaymentsActivity$9
    implements Callback
{

    PaymentsActivity$9(PaymentsActivity paymentsactivity, long l)
    {
        activity = paymentsactivity;
        startTime = l;
    }

    @Override
    public final void onFailure(Call call, IOException ioexception)
    {
        try
        {
            // The spinner is stopped on the UI thread because this callback arrives on a
            // background thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    activity.refreshLayout.setRefreshing(false);
                }
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        long l = System.currentTimeMillis();
        call.c();
    }

    @Override
    public final void onResponse(Call call, Response response)
        throws IOException
    {
        long l = System.currentTimeMillis();
        // The body is read into a final String on this thread before the runnable is posted,
        // because it is closed on the next line.
        final String body = response.g.d();
        response.g.close();
        // This returns before anything is posted, so neither the refresh indicator nor
        // walletCheckBox changes on this path.
        if(!response.a())
            return;
        try
        {
            activity.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    activity.refreshLayout.setRefreshing(false);
                    activity.walletCheckBox.setEnabled(true);
                    try
                    {
                        c_2 jsonobject = new c_2(body);
                        try
                        {
                            if(jsonobject.d("flag") == 1)
                            {
                                try
                                {
                                    // An empty or non-numeric balance, such as the "" default,
                                    // makes parseDouble throw. The inner catch only logs it, so
                                    // the back stack is still popped.
                                    String s = jsonobject.n("data").a("balance", "");
                                    activity.walletBalance = activity.paymentFormat.format(Double.parseDouble(s));
                                    activity.balanceText.setText(activity.walletBalance);
                                    SharedPreferences.Editor editor = activity.prefs.edit();
                                    // main_balance stores the formatted text produced by
                                    // paymentFormat, not the raw number.
                                    editor.putString("main_balance", activity.walletBalance);
                                    editor.apply();
                                }
                                catch(Exception exception)
                                {
                                    exception.printStackTrace();
                                }
                                activity.getFragmentManager().popBackStack();
                            } else
                            {
                                // 0 is Toast.LENGTH_SHORT.
                                Toast.makeText(activity, jsonobject.h("status_msg"), 0).show();
                            }
                        }
                        catch(Exception exception1)
                        {
                            exception1.printStackTrace();
                        }
                    }
                    catch(Exception exception2)
                    {
                        Log.e("error", (new StringBuilder()).append("error on history post execute\n").append(exception2.toString()).toString());
                        exception2.printStackTrace();
                    }
                }
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    final PaymentsActivity activity;
    final long startTime;
}
