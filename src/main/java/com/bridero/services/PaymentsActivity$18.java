/*
 * Drives the expiry field. beforeTextChanged saves the current length in outer.retryCount, and
 * onTextChanged compares the new length with it to decide what happens. It can add "/" after the
 * month, move focus to CVV at five characters, or send focus back to the card number when the
 * field is emptied. Any error is also cleared while expiryLayout.b.g is true.
 */
package com.bridero.services;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

final class PaymentsActivity$18
    implements TextWatcher
{

    PaymentsActivity$18(PaymentsActivity paymentsactivity)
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
        // This runs before each edit, so retryCount holds the length from just before the change
        // that onTextChanged then handles.
        outer.retryCount = outer.expiryLayout.getEditText().getText().length();
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        try
        {
            if(outer.expiryLayout.b.g)
            {
                outer.expiryLayout.setError(null);
                outer.expiryLayout.setErrorEnabled(false);
            }
            if(outer.expiryLayout.getEditText().getText().toString().length() == 0)
            {
                outer.cardNoLayout.getEditText().requestFocus();
            } else
            {
                // Append the month/year separator after two digits, unless the text was three characters long before
                if(outer.expiryLayout.getEditText().getText().length() == 2 && outer.retryCount != 3)
                {
                    // Typing "1" then "2" goes from one to two characters and becomes "12/".
                    // Deleting the "/" from "12/" goes from three to two, so nothing is re-added.
                    // The setText here re-enters this watcher at length 3, which matches no
                    // branch.
                    outer.expiryLayout.getEditText().setText((new StringBuilder()).append(outer.expiryLayout.getEditText().getText().toString()).append("/").toString());
                    outer.expiryLayout.getEditText().setSelection(3);
                    return;
                }
                // Five characters is a complete "MM/YY", so focus moves on to CVV.
                if(outer.expiryLayout.getEditText().getText().length() == 5)
                {
                    outer.cvvLayout.getEditText().requestFocus();
                    return;
                }
            }
        }
        catch(Exception exception)
        {
            Log.e("crash", "error on cardno text change");
        }
    }

    final PaymentsActivity outer;
}
