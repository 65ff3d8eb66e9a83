/*
 * Draws five vertical bars whose heights are reset at random every 90 ms while running. start()
 * shows the view and, unless already running, posts the frame Runnable, which reposts itself until
 * running is cleared. stop() clears the flag, drops any pending frame and hides the view. Detach
 * only drops the pending frame, and attach reposts it if running is still set, so a view that
 * returns to a window keeps animating.
 */
package com.obnolia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Equalizer-style bars that move while a radio station plays: start() shows and animates them,
 * stop() halts and hides them.
 */
public class AudioVisualizerView extends View {

    private static final int BAR_COUNT = 5;
    private static final long FRAME_MS = 90;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BAR_COUNT];
    private final Random random = new Random();
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Checked first so that a frame still queued after stop() ends the loop instead of
            // posting again.
            if (!running) return;
            for (int i = 0; i < BAR_COUNT; i++) {
                // Levels stay between 0.2 and 1.0 of the height, so a bar never vanishes; for
                // example, nextFloat 0.5 gives 0.6.
                levels[i] = 0.2f + random.nextFloat() * 0.8f;
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public AudioVisualizerView(Context context) {
        this(context, null);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < BAR_COUNT; i++) levels[i] = 0.2f;
    }

    public void start() {
        setVisibility(VISIBLE);
        // Visibility is set even when already running; the flag stops a second start from posting
        // a second loop that would double the frame rate.
        if (running) return;
        running = true;
        post(frame);
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting leaves a single pending frame even if one was still queued.
        if (running) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        // Bars and gaps share the width equally; each bar rises from the bottom to its level.
        float slot = w / (float) (BAR_COUNT * 2 - 1);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Bar i starts 2*i slots in; with w = 90 px the slot is 10, so bars sit at 0, 20, 40,
            // 60 and 80 px past the left padding, each 10 px wide.
            float left = getPaddingLeft() + i * 2 * slot;
            // A level of 0.6 in a 100 px height puts the top 40 px down, so the bar is 60 px tall.
            float top = getPaddingTop() + h * (1f - levels[i]);
            canvas.drawRect(left, top, left + slot, getPaddingTop() + h, paint);
        }
    }
}
