/*
 * Callback for the PayU custom browser opened by PaymentTask. It installs the PayU web clients
 * with the merchant key and turns each browser outcome into the next PaymentTask step. A confirmed
 * back press marks the payment Cancelled and starts transaction_main or scannpay_main. Success and
 * failure both copy id, Error_Message, unmappedstatus and mode from the payload, then start
 * transaction_update or scannpay_main. Categories outside the listed ones start nothing.
 */
package com.bridero.services;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.payu.custombrowser.Bank;
import com.payu.custombrowser.PayUCustomBrowserCallback;
import com.payu.custombrowser.PayUWebChromeClient;
import com.payu.custombrowser.PayUWebViewClient;

import java.util.HashMap;

import org.a.c_2;

final class PaymentsActivity$PaymentTask$2 extends PayUCustomBrowserCallback
{

    PaymentsActivity$PaymentTask$2(PaymentsActivity.PaymentTask paymenttask, com.payu.a.a.b_2 request)
    {
        paymentTask = paymenttask;
        payuRequest = request;
    }

    @Override
    public final void setCBProperties(WebView webview, Bank bank)
    {
        webview.setWebChromeClient(new PayUWebChromeClient(bank));
        // Both clients get the bank object, and the web view client also gets the merchant key.
        webview.setWebViewClient(new PayUWebViewClient(bank, paymentTask.outer.payuKey));
    }

    @Override
    public final void onBackButton(android.app.AlertDialog.Builder builder)
    {
        super.onBackButton(builder);
    }

    @Override
    public final void onBackApprove()
    {
        // Status and message are set before the next PaymentTask starts, so they are already in
        // place when it runs.
        paymentTask.outer.paymentStatus = "Cancelled";
        paymentTask.outer.progressMessage = paymentTask.outer.getString(R.string.async_cancel_txn);
        // Five categories share the transaction flow, and "scannpay" has its own step. Any other
        // category ends the cancel with no follow-up task.
        if(paymentTask.outer.category.equals("Recharge") || paymentTask.outer.category.equals("Bill Payments") || paymentTask.outer.category.equals("TicketBooking") || paymentTask.outer.category.equals("Vouchers") || paymentTask.outer.category.equals("Remittance"))
        {
            paymentTask.outer.nextAction = "transaction_main";
            // A new PaymentTask is created each time because an AsyncTask instance can be executed
            // only once.
            paymentTask.outer.new PaymentTask().execute(new String[] {
                paymentTask.outer.nextAction
            });
        } else
        if(paymentTask.outer.category.equals("scannpay"))
        {
            paymentTask.outer.nextAction = "scannpay_main";
            paymentTask.outer.new PaymentTask().execute(new String[] {
                paymentTask.outer.nextAction
            });
        }
    }

    @Override
    public final void onPaymentFailure(String s, String s1)
    {
        try
        {
            try
            {
                // If s fails to parse, the catch only logs it and the fields keep their previous
                // values, yet the follow-up step still runs.
                c_2 jsonobject = new c_2(s);
                paymentTask.outer.paymentId = jsonobject.h("id");
                paymentTask.outer.extraId = jsonobject.h("Error_Message");
                paymentTask.outer.paymentStatus = jsonobject.h("unmappedstatus");
                // remarks is set to the literal text "NULL", not to a null reference.
                paymentTask.outer.remarks = "NULL";
                paymentTask.outer.paymentMode = jsonobject.h("mode");
            }
            catch(org.a.b_2 parseException)
            {
                parseException.printStackTrace();
            }
            paymentTask.outer.progressMessage = paymentTask.outer.getString(R.string.async_process_txn);
            if(paymentTask.outer.category.equals("Recharge") || paymentTask.outer.category.equals("Bill Payments") || paymentTask.outer.category.equals("TicketBooking") || paymentTask.outer.category.equals("Vouchers") || paymentTask.outer.category.equals("Remittance"))
                paymentTask.outer.new PaymentTask().execute(new String[] {
                    "transaction_update"
                });
            else
            if(paymentTask.outer.category.equals("scannpay"))
                paymentTask.outer.new PaymentTask().execute(new String[] {
                    "scannpay_main"
                });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public final void onPaymentSuccess(String s, String s1)
    {
        try
        {
            try
            {
                // This matches onPaymentFailure, so the recorded status comes from unmappedstatus
                // in the payload rather than from which callback fired.
                c_2 jsonobject = new c_2(s);
                paymentTask.outer.paymentId = jsonobject.h("id");
                paymentTask.outer.extraId = jsonobject.h("Error_Message");
                paymentTask.outer.paymentStatus = jsonobject.h("unmappedstatus");
                paymentTask.outer.remarks = "NULL";
                paymentTask.outer.paymentMode = jsonobject.h("mode");
            }
            catch(org.a.b_2 parseException)
            {
                parseException.printStackTrace();
            }
            paymentTask.outer.progressMessage = paymentTask.outer.getString(R.string.async_process_txn);
            if(paymentTask.outer.category.equals("Recharge") || paymentTask.outer.category.equals("Bill Payments") || paymentTask.outer.category.equals("TicketBooking") || paymentTask.outer.category.equals("Vouchers") || paymentTask.outer.category.equals("Remittance"))
                paymentTask.outer.new PaymentTask().execute(new String[] {
                    "transaction_update"
                });
            else
            if(paymentTask.outer.category.equals("scannpay"))
                paymentTask.outer.new PaymentTask().execute(new String[] {
                    "scannpay_main"
                });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public final void initializeMagicRetry(Bank bank, WebView webview, com.payu.magicretry.a_2 magicRetry)
    {
        // This replaces the client set in setCBProperties with one that also takes magicRetry.
        webview.setWebViewClient(new PayUWebViewClient(bank, magicRetry, paymentTask.outer.payuKey));
        HashMap hashmap = new HashMap();
        // The map links the payment endpoint URL to payuRequest.a and is handed to
        // bank.setMagicRetry.
        hashmap.put("https://secure.payu.in/_payment", payuRequest.a);
        bank.setMagicRetry(hashmap);
    }

    final PaymentsActivity.PaymentTask paymentTask;
    final com.payu.a.a.b_2 payuRequest;
}
