/*
 * Receives the asynchronous result of the invite-data request that InviteFragment starts, and
 * applies it back to that fragment. On a flag of 1 it copies share_id and referer_id into the
 * fragment's uid and rid fields and its preferences, along with both benefit values. It then moves
 * to the UI thread to stop the refresh spinner and fill in the code, referrer and benefit views.
 * On failure it only stops the spinner. Both paths log the time elapsed since the start time the
 * fragment passed in.
 */
package com.bridero.services;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fragment and the request start time in milliseconds. The fragment's swipeLayout, text
 * views and prefs are set in its onCreateView before the request is sent, so they exist when a
 * result arrives.
 */
final class InviteCallback implements Callback {
    final InviteFragment fragment;
    final long time;

    InviteCallback(InviteFragment initialFragment, long startTime) {
        this.fragment = initialFragment;
        this.time = startTime;
    }

    /**
     * OkHttp calls this on a background thread, so the spinner is switched off through
     * runOnUiThread. Any exception thrown while posting is only printed.
     */
    public final void onFailure(Call call, IOException e2) {
        try {
            this.fragment.getActivity().runOnUiThread(new Runnable() {
                public final void run() {
                    InviteCallback.this.fragment.swipeLayout.setRefreshing(false);
                    Log.d("getprofie okhttp", String.valueOf(System.currentTimeMillis() - InviteCallback.this.time));
                }
            });
            call.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onResponse(Call call, Response response) throws IOException {
        final JSONObject json;
        // The body can be read only once, so the text is kept in s and reused for both parsing and
        // the logging at the end.
        String s = response.body().string();
        try {
            json = new JSONObject(s);

        // Fields and preferences are written here on the background thread before the UI post, so
        // the Runnable reads the new uid and rid. A missing referral_benefit or
        // referral_receiver_benefit makes getInt throw, which lands in the JSONException catch and
        // skips the UI update below.
        if (json.getInt("flag") == 1) {
            JSONObject data = json.optJSONObject("data");
            this.fragment.uid = data.optString("share_id", "");
            this.fragment.rid = data.optString("referer_id", "");
            SharedPreferences.Editor editor = this.fragment.prefs.edit();
            editor.putString("uid", data.optString("share_id", ""));
            editor.putString("rid", data.optString("referer_id", ""));
            editor.putInt("referral_benefit", data.getInt("referral_benefit"));
            editor.putInt("referral_receiver_benefit", data.getInt("referral_receiver_benefit"));
            editor.apply();
        }

        final android.app.Activity activity = this.fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    InviteCallback.this.fragment.swipeLayout.setRefreshing(false);
                    try {
                        // json is final, so the Runnable works on the same parsed object and
                        // checks the flag again.
                        if (json.getInt("flag") == 1) {
                            InviteCallback.this.fragment.uidTextView.setText(InviteCallback.this.fragment.uid);
                            // "NON" marks that no referrer is set, and the enter-code button then
                            // stays enabled. Any other value locks the button to show that
                            // referrer.
                            if(!InviteCallback.this.fragment.rid.equals("NON")) {
                                InviteCallback.this.fragment.enterCodeButton.setText(InviteCallback.this.fragment.getString(R.string.referred_by) + InviteCallback.this.fragment.rid);
                                InviteCallback.this.fragment.enterCodeButton.setEnabled(false);
                            }

                            // optInt falls back to 0 when the key is absent, unlike the getInt
                            // calls used for the stored values.
                            InviteCallback.this.fragment.benefitTextView.setText(""+json.optJSONObject("data").optInt("referral_benefit",0));
                            InviteCallback.this.fragment.receiverTextView.setText(""+json.optJSONObject("data").optInt("referral_receiver_benefit",0));


                            Toast.makeText(InviteCallback.this.fragment.getActivity(), json.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(InviteCallback.this.fragment.getActivity(), json.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These logs run whether or not parsing succeeded. The body text is printed only for a
        // successful status.
        Log.d("Time invite okhttp", String.valueOf(System.currentTimeMillis() - this.time));
        Log.i("Headr", response.headers().toString());
        if (response.isSuccessful()) {
            Log.i("resp ", s);
            System.out.println("Response 1 response:          " + s);
            System.out.println("Response 1 cache response:    " + response.cacheResponse());
            System.out.println("Response 1 network response:  " + response.networkResponse());
        }
    }
}
