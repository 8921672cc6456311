package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher activity, with the backend stand-in listening, runs until the home
 * screen shows its service grid; a picture of it goes to target/start.png and its texts are printed.
 * Then, logged in, a start shows the update dialog ("Version 2.0 is available. Update now?", Yes /
 * Later) while the store has a newer version, else the offer popup while an offer is out.
 * `mvn -q test -Dtest=StartTest` runs just this.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startReachesTheHomeScreenWithTheServiceTilesAndLoggedInTheUpdateOrOfferDialog() throws Exception {
        Host host = new Host();
        MainpageActivity home = host.launch().runUntil(MainpageActivity.class, activity -> {
            RecyclerView grid = activity.findViewById(R.id.mainpage_recyclerview);
            return grid != null && grid.getChildCount() > 3;
        }, 30000);
        Host.savePng(home, "target/start.png");
        List<String> texts = Host.visibleTexts(home);
        System.out.println("Home screen texts: " + texts);
        // tiles from the app's own service_codes data
        assertTrue(texts.toString(), texts.contains("DTH"));
        assertTrue(texts.toString(), texts.contains("Broadband"));

        Host.logIn(host, "9811100011");
        try {
            backend.BackendServer.releaseAppVersion(2.0);
            AlertDialog update = (AlertDialog) afterAStart(host, d -> Host.find(d.getWindow().getDecorView(), "Update available") != null);
            assertEquals("Version 2.0 is available. Update now?", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Yes", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Later", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(host.top()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.bridero.services", store.getDataString());

            backend.BackendServer.releaseAppVersion(0);
            backend.BackendServer.publishOffer("https://cdn.mobile-app.example/img/offers/weekend.png");
            afterAStart(host, d -> d.findViewById(R.id.imageView2) != null);
        } finally {
            backend.BackendServer.releaseAppVersion(0);
            backend.BackendServer.publishOffer("");
        }
    }

    /** Starts the app again and returns the dialog of the kind given once the new home shows it. */
    private static Dialog afterAStart(Host host, Predicate<Dialog> kind) {
        Activity before = host.top();
        host.launch().runUntil(MainpageActivity.class, a -> a != before && shown(kind) != null, 30000);
        return shown(kind);
    }

    private static Dialog shown(Predicate<Dialog> kind) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && kind.test(d)) {
                return d;
            }
        }
        return null;
    }
}
