/*
 * Submits the payment when the keyboard's Done action fires on the attached field: it hides the
 * soft keyboard using the CVV layout's window token, then clicks payButton.
 */
package com.bridero.services;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class PaymentsActivity$19
    implements android.widget.TextView.OnEditorActionListener
{

    PaymentsActivity$19(PaymentsActivity paymentsactivity)
    {
        outer = paymentsactivity;
    }

    @Override
    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
    {
        // 6 is EditorInfo.IME_ACTION_DONE, and returning true consumes it. Any other action
        // returns false and gets the default handling.
        if(i == 6)
        {
            try
            {
                ((InputMethodManager)outer.getSystemService("input_method")).hideSoftInputFromWindow(outer.cvvLayout.getWindowToken(), 0);
                outer.payButton.performClick();
            }
            catch(Exception exception)
            {
                Log.e("error", "kb close");
            }
            return true;
        }
        return false;
    }

    final PaymentsActivity outer;
}
