/*
 * Watches the CVV field. Each edit clears its error while cvvLayout.b.g is true, and emptying the
 * field moves focus back to expiry. This mirrors the expiry watcher, which moves focus on to CVV
 * at five characters.
 */
package com.bridero.services;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

final class PaymentsActivity$3
    implements TextWatcher
{

    PaymentsActivity$3(PaymentsActivity paymentsactivity)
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
            if(outer.cvvLayout.b.g)
            {
                outer.cvvLayout.setError(null);
                outer.cvvLayout.setErrorEnabled(false);
            }
            // Focus moves back only when a card number is present; with an empty card-number field
            // the CVV keeps focus.
            if(outer.cvvLayout.getEditText().getText().toString().length() == 0 && outer.cardNoLayout.getEditText().getText().length() != 0)
                outer.expiryLayout.getEditText().requestFocus();
        }
        catch(Exception exception)
        {
            Log.e("crash", "error on cardno text change");
        }
    }

    final PaymentsActivity outer;
}
