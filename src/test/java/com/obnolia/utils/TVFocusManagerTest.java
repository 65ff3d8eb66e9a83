/*
 * Puts a row of three focusable tiles on a Robolectric screen and links them with
 * TVFocusManager.setupFocusChain. It then moves focus from the first tile to the second and checks
 * that every tile is still the child at its original index.
 */
package com.obnolia.utils;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A focus chain's views, in a row that places them by index, keep their places as focus moves. */
@RunWith(RobolectricTestRunner.class)
public class TVFocusManagerTest {

    @Test
    public void focusedViewsOfARowKeepTheirPlace() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(screen);
        View[] tiles = new View[3];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new View(screen);
            tiles[i].setId(View.generateViewId());
            tiles[i].setFocusable(true);
            row.addView(tiles[i], 100, 100);
        }
        screen.setContentView(row);
        TVFocusManager.setupFocusChain(tiles, TVFocusManager.FocusDirection.HORIZONTAL);

        tiles[0].requestFocus();
        tiles[1].requestFocus();
        // assertSame compares identity, so if focus handling moved any tile to another index or
        // put a different view in its place, the test fails.
        for (int i = 0; i < tiles.length; i++) assertSame(tiles[i], row.getChildAt(i));
    }
}
