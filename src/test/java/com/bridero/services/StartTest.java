package com.bridero.services;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity, with the backend stand-in listening, runs until the home
 * screen shows its service grid; a picture of it goes to target/start.png and its texts are printed.
 * `mvn -q test -Dtest=StartTest` runs just this.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startReachesTheHomeScreenWithTheServiceTiles() throws Exception {
        MainpageActivity home = new Host().launch().runUntil(MainpageActivity.class, activity -> {
            RecyclerView grid = activity.findViewById(R.id.mainpage_recyclerview);
            return grid != null && grid.getChildCount() > 3;
        }, 30000);
        Host.savePng(home, "target/start.png");
        List<String> texts = Host.visibleTexts(home);
        System.out.println("Home screen texts: " + texts);
        // tiles from the app's own service_codes data
        assertTrue(texts.toString(), texts.contains("DTH"));
        assertTrue(texts.toString(), texts.contains("Broadband"));
    }
}
