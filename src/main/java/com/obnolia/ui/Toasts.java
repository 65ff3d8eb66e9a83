package com.obnolia.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolia.R;

/**
 * Small helper to display custom Toast messages using the
 * {@code toast_tvix} layout, falling back to a plain
 * {@link Toast#makeText} Toast if that fails.
 */
public final class Toasts {

    /**
     * Static helpers only; not instantiable.
     */
    private Toasts() {}

    public static void show(Context ctx, CharSequence message) {
        show(ctx, message, Toast.LENGTH_SHORT);
    }

    public static void show(Context ctx, int resId) {
        show(ctx, ctx.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context ctx, CharSequence message, int duration) {
        // A null context is ignored and nothing is shown.
        if (ctx == null) return;
        try {
            LayoutInflater inf = LayoutInflater.from(ctx);
            View view = inf.inflate(R.layout.toast_tvix, null);
            TextView tv = view.findViewById(R.id.toast_message);
            tv.setText(message);

            // Built on the application context, so the toast is not tied to the calling activity.
            Toast t = new Toast(ctx.getApplicationContext());
            t.setView(view);
            t.setDuration(duration);
            // Bottom centered with margin from bottom
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(ctx, 64));
            t.show();
        } catch (Exception e) {
            // Fallback
            try { Toast.makeText(ctx, message, duration).show(); } catch (Exception ignore) {}
        }
    }

    /**
     * Rounded to whole pixels: 64 dp at density 1.5 gives 96 px.
     */
    private static int dp(Context ctx, int dp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }
}
