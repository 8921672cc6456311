/*
 * Logs a fixed message when the SMS retriever started in LoginTask.onPostExecute reports success,
 * and keeps that task in a final field.
 */
package com.bridero.services;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

final class LoginSuccessListener implements OnSuccessListener {

    final Auth_Activity.LoginTask loginTask;

    LoginSuccessListener(Auth_Activity.LoginTask loginTask1) {
        loginTask = loginTask1;
    }

    // Retriever started; the SMS arrives as a broadcast
    @Override
    public final void onSuccess(Object param) {
        Log.i("success ", "34343");
    }

}
