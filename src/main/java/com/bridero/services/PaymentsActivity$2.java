/*
 * Clears the UPI ID field's error on each edit while upiIdLayout.b.g is true. The before and after
 * callbacks do nothing, and any exception is only logged.
 */
package com.bridero.services;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

final class PaymentsActivity$2
    implements TextWatcher
{

    PaymentsActivity$2(PaymentsActivity paymentsactivity)
    {
        outer = paymentsactivity;
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        try
        {
            if(outer.upiIdLayout.b.g)
            {
                outer.upiIdLayout.setError(null);
                outer.upiIdLayout.setErrorEnabled(false);
            }
        }
        catch(Exception exception)
        {
            Log.e("crash", "error on cardno text change");
        }
    }

    final PaymentsActivity outer;
}
