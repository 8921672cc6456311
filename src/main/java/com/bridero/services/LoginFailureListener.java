/*
 * Logs a fixed message when the SMS retriever started in LoginTask.onPostExecute fails to start,
 * and keeps that task in a final field.
 */
package com.bridero.services;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

final class LoginFailureListener implements OnFailureListener {

    final Auth_Activity.LoginTask loginTask;

    LoginFailureListener(Auth_Activity.LoginTask loginTask1) {
        loginTask = loginTask1;
    }

    // Retriever could not be started
    @Override
    public final void onFailure(Exception param) {
        Log.i("failure ", "99999");
    }

}
