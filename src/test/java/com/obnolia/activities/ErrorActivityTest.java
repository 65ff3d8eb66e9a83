/*
 * Builds ErrorActivity with Robolectric, reads its message view and clicks the buttons in
 * buttons_container by index. It then checks through the shadow which activity was started and
 * whether the screen is finishing.
 */
package com.obnolia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The error screen shows its message; Retry goes back to launch, Exit closes the task. */
@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void showsMessageAndRetryStartsLoading() {
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.error_message);
        // With no error_message extra, the screen shows the network_error string.
        assertEquals(activity.getString(R.string.network_error), message.getText().toString());

        LinearLayout buttons = activity.findViewById(R.id.buttons_container);
        // Exactly two buttons are expected, with Retry at index 0 and Exit at index 1.
        assertEquals(2, buttons.getChildCount());
        Button retry = (Button) buttons.getChildAt(0);
        assertEquals(activity.getString(R.string.retry), retry.getText().toString());
        retry.performClick();

        // The shadow records the started intent instead of launching the activity, so the target
        // class can be read from it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsGivenMessageAndExitFinishes() {
        Intent intent = new Intent().putExtra("error_message", "Server down");
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("Server down", ((TextView) activity.findViewById(R.id.error_message)).getText().toString());

        LinearLayout buttons = activity.findViewById(R.id.buttons_container);
        // Index 1 is Exit; the test checks only that the activity is finishing.
        buttons.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }
}
