/*
 * Payment-browser callback for a running PaymentTask. Ready and page-start events are only logged.
 * Completion and abort each report the outcome to GodelTracker, close the browser, write status
 * fields on the task's activity, and start a new PaymentTask whose only argument is the activity's
 * nextAction. Those fields are all assigned before execute is called, and each outcome starts a
 * fresh task instance rather than reusing the current one.
 */
package com.bridero.services;

import android.util.Log;
import android.webkit.WebView;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import org.a.c_2;

final class PaymentsActivity$PaymentTask$3 extends BrowserCallback {
    /**
     * Enclosing task; every callback that acts reads its executeAction or writes its activity's
     * fields.
     */
    final PaymentsActivity.PaymentTask paymentTask;

    PaymentsActivity$PaymentTask$3(PaymentsActivity.PaymentTask paymentTask) {
        super();
        this.paymentTask = paymentTask;
    }

    @Override
    public final void onWebViewReady(WebView webView) {
        Log.i("wb ", "ready");
    }

    @Override
    public final void onPageStarted(WebView webView, String url) {
        Log.i("wb ", "started " + url);
    }

    @Override
    public final void endUrlReached(WebView webView, c_2 data) {
        GodelTracker.getInstance().trackPaymentStatus(this.paymentTask.executeAction, GodelTracker.SUCCESS);
        DortarixSafeBrowser.exit();
        this.paymentTask.activity.paymentStatus = "Pending";
        this.paymentTask.activity.progressMessage = this.paymentTask.activity.getString(R.string.async_process_txn);
        // Only these five categories and "scannpay" start a follow-up task; any other category
        // keeps the Pending status, but nothing is executed. For example, "Vouchers" leads to
        // "transaction_main".
        if (this.paymentTask.activity.category.equals("Recharge") || this.paymentTask.activity.category.equals("Bill Payments") || this.paymentTask.activity.category.equals("TicketBooking") || this.paymentTask.activity.category.equals("Vouchers") || this.paymentTask.activity.category.equals("Remittance")) {
            this.paymentTask.activity.nextAction = "transaction_main";
            this.paymentTask.activity.new PaymentTask().execute(new String[]{this.paymentTask.activity.nextAction});
        } else if (this.paymentTask.activity.category.equals("scannpay")) {
            this.paymentTask.activity.nextAction = "scannpay_main";
            this.paymentTask.activity.new PaymentTask().execute(new String[]{this.paymentTask.activity.nextAction});
        }
    }

    @Override
    public final void onTransactionAborted(c_2 data) {
        Log.i("wb ", "abort");
        GodelTracker.getInstance().trackPaymentStatus(this.paymentTask.executeAction, GodelTracker.FAILURE);
        DortarixSafeBrowser.exit();
        this.paymentTask.activity.paymentStatus = "Failed";
        this.paymentTask.activity.paymentMode = "DC";
        this.paymentTask.activity.paymentId = "None";
        this.paymentTask.activity.progressMessage = "Processing Payment..";
        // Unlike the success path, every category except "scannpay" falls back to
        // "transaction_main", so an abort always starts a follow-up task.
        this.paymentTask.activity.nextAction = "scannpay".equals(this.paymentTask.activity.category) ? "scannpay_main" : "transaction_main";
        this.paymentTask.activity.new PaymentTask().execute(new String[]{this.paymentTask.activity.nextAction});
    }
}
