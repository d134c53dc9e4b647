/*
 * Builds PokerActivity through Robolectric's full create, start and resume sequence with the
 * packaged config.xml. One test then checks three things: that startup started Tune, that an
 * activity result reaches a registered listener, and that hiding the splash empties the content
 * frame.
 */
package com.bralevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.bralevo.platform.ScreenUtils;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PokerActivityTest
{
    @Test
    public void startsWithTheShippedConfigAndHandsResultsToListeners()
    {
        ActivityController<PokerActivity> controller = Robolectric.buildActivity(PokerActivity.class).setup();
        PokerActivity activity = controller.get();

        // A non-null Tune instance shows that setup started it, which only happens because the
        // packaged config switches hasoffers on.
        assertNotNull("hasoffers.on in config.xml starts Tune", Tune.getInstance());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Right after setup the splash is the content frame's only child.
        assertEquals(1, content.getChildCount());

        final List<Integer> results = new ArrayList<Integer>();
        // The id 7 is arbitrary. The listener records only the requestCode it receives, so the
        // check below can see that 42 came through unchanged.
        activity.addListener(7, (requestCode, resultCode, data) -> results.add(requestCode));
        activity.onActivityResult(42, Activity.RESULT_OK, new Intent());
        assertEquals(List.of(42), results);

        // The count drops to zero without idling the looper, since the removal Runnable runs at
        // once on the main thread.
        ScreenUtils.hideSplashScreen();
        assertEquals(0, content.getChildCount());
    }
}
