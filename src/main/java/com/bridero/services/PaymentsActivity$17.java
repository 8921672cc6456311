/*
 * Formats card-number input and reacts to its first few characters, with all state kept on the
 * outer PaymentsActivity. afterTextChanged rewrites the text so that a dash follows each group of
 * four. beforeTextChanged uses where a change starts to do one of three things: reset the
 * dependent fields, pick a card layout, or start a type lookup. onTextChanged clears any error
 * shown on the field.
 */
package com.bridero.services;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;

final class PaymentsActivity$17
    implements TextWatcher
{

    PaymentsActivity$17(PaymentsActivity paymentsactivity, com.payu.a.b.c_2 lookup)
    {
        outer = paymentsactivity;
        binLookup = lookup;
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
        try
        {
            // Drop misplaced dashes, then put one after every group of four characters
            for(int i = 0; i < editable.length();)
                if('-' != editable.charAt(i) || (i + 1) % 5 == 0 && i + 1 != editable.length())
                    i++;
                else
                    editable.delete(i, i + 1);

            // The digit-or-X check stops a second dash when index j already holds one. For
            // example, "41111" gets a dash inserted at 4 and becomes "4111-1".
            for(int j = 4; j < editable.length(); j += 5)
                if("0123456789X".indexOf(editable.charAt(j)) >= 0)
                    editable.insert(j, "-");

        }
        catch(Exception exception)
        {
            Log.e("crash", "error on cardno after text change");
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        try
        {
            // i is where the change starts. Replacing the whole text, as setText does, starts at 0
            // and resets expiry, CVV, the icon and cardType. At start 7 the old text, for example
            // "4111-11", goes to lookupCardType without dashes as "411111".
            if(i == 0)
            {
                outer.expiryLayout.setVisibility(0);
                outer.cvvLayout.setVisibility(0);
                outer.expiryLayout.setHint("Expiry Month/Year (MM/YY)");
                outer.cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.creditcards, 0);
                outer.cvvLayout.getEditText().setText("");
                outer.expiryLayout.getEditText().setText("");
                outer.cardNoLayout.requestFocus();
                outer.cardType = "VISA";
                // A length of 19 fits sixteen digits plus three dashes.
                outer.cardNoLayout.getEditText().setFilters(new InputFilter[] {
                    new android.text.InputFilter.LengthFilter(19)
                });
            } else
            if(i == 3)
            {
                // In beforeTextChanged the sequence is still the old text, so a change starting at
                // 3 sees exactly the first three characters typed. "622" maps to "SMAE" directly,
                // and anything else goes through com.payu.a.b.c_2.c.
                if(charsequence.toString().equals("622"))
                    outer.savedCardMode = "SMAE";
                else
                    outer.savedCardMode = com.payu.a.b.c_2.c(charsequence.toString());
                PaymentsActivity.updateCardLayout(outer, outer.savedCardMode);
            } else
            if(i == 7)
                PaymentsActivity.lookupCardType(outer, charsequence.toString().replace("-", ""));
        } 
        catch(Exception exception)
        {
            Log.e("crash", "error on cardno text change before");
        }
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        try
        {
            // This runs on every edit, and the error is cleared only while cardNoLayout.b.g is
            // true.
            if(outer.cardNoLayout.b.g)
            {
                outer.cardNoLayout.setError(null);
                outer.cardNoLayout.setErrorEnabled(false);
            }
        }
        catch(Exception exception)
        {
            Log.e("crash", "error on cardno text change");
        }
    }

    final PaymentsActivity outer;
    final com.payu.a.b.c_2 binLookup;
}
