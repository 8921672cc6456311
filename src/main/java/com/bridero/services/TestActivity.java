/*
 * Inflates a layout holding a WebView and starts a BackgroundTask whose background step returns an
 * empty string and whose post-execute step does nothing with it.
 */
package com.bridero.services;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {
    private final String nullText = null;
    private WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        webView = findViewById(R.id.webView);

        BackgroundTask task = new BackgroundTask();
        task.execute(new String[]{""});
    }

    /**
     * Raw AsyncTask: the String array passed to execute arrives as params, and the returned "" is
     * handed to onPostExecute on the main thread.
     */
    private final class BackgroundTask extends AsyncTask {
        private final String label = "";
        @Override
        protected final Object doInBackground(final Object[] params) {
            return "";
        }

        @Override
        protected final void onPostExecute(final Object result) {


        }

    }
}
