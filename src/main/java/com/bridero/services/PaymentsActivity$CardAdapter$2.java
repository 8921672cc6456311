/*
 * Fills the payment form from a tapped saved entry, with its card_mode choosing the path. "NB"
 * opens net banking and selects the saved bank. "UPI" opens UPI and fills in the saved ID.
 * Anything else opens the card form with the saved number and token, hides expiry and focuses CVV.
 * Every path hides saveCardCheckBox and the saved list, sets paymentMode and calls updateAmounts.
 */
package com.bridero.services;

import android.util.Log;
import android.view.View;

final class PaymentsActivity$CardAdapter$2
    implements android.view.View.OnClickListener
{

    PaymentsActivity$CardAdapter$2(PaymentsActivity.CardAdapter cardadapter, int i)
    {
        adapter = cardadapter;
        position = i;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            // 8 is View.GONE; this applies to all three paths.
            adapter.outer.saveCardCheckBox.setVisibility(8);
            String s = adapter.cards.get(position).get("card_mode");
            switch(s)
            {
            case "NB":
                PaymentsActivity.hideLayout(adapter.outer.savedCardLayout);
                PaymentsActivity.showLayout(adapter.outer.netBankingLayout);
                adapter.outer.netBankingRadioGroup.setVisibility(8);
                // The spinner position comes from where original_card_no sits in bankNames.
                adapter.outer.bankSpinner.setSelection(adapter.outer.bankNames.indexOf(adapter.cards.get(position).get("original_card_no")), true);
                adapter.outer.paymentMode = adapter.cards.get(position).get("card_mode");
                adapter.outer.updateAmounts();
                break;
            case "UPI":
                PaymentsActivity.hideLayout(adapter.outer.savedCardLayout);
                PaymentsActivity.showLayout(adapter.outer.upiLayout);
                adapter.outer.upiRadioButton.setChecked(true);
                adapter.outer.upiIdLayout.getEditText().setText(adapter.cards.get(position).get("original_card_no"));
                adapter.outer.paymentMode = adapter.cards.get(position).get("card_mode");
                adapter.outer.updateAmounts();
                break;
            default:
                PaymentsActivity.hideLayout(adapter.outer.savedCardLayout);
                PaymentsActivity.showLayout(adapter.outer.cardFormLayout);
                adapter.outer.cardNoLayout.getEditText().setText(adapter.cards.get(position).get("original_card_no"));
                // card_type holds a drawable resource id as text. parseInt throws if it is not a
                // number, and the catch below only logs that.
                adapter.outer.cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, Integer.parseInt(adapter.cards.get(position).get("card_type")), 0);
                // These run after the number is filled in, so they win over anything a watcher on
                // the number field changes during setText.
                adapter.outer.expiryLayout.setVisibility(8);
                adapter.outer.cardToken = adapter.cards.get(position).get("card_token");
                adapter.outer.cvvLayout.requestFocus();
                // updateAmounts runs while paymentMode still holds the card's own mode, with a
                // copy kept in tempPaymentMode, and only afterwards does paymentMode become "SC".
                adapter.outer.paymentMode = adapter.cards.get(position).get("card_mode");
                adapter.outer.tempPaymentMode = adapter.outer.paymentMode;
                adapter.outer.updateAmounts();
                adapter.outer.paymentMode = "SC";
                break;
            }
        }
        catch(Exception exception)
        {
            Log.e("crash", "error on main fragment");
            exception.printStackTrace();
        }
    }

    final PaymentsActivity.CardAdapter adapter;
    final int position;
}
