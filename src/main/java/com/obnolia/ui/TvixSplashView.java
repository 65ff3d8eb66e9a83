package com.obnolia.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Splash view displaying tri-dot animation (yellow, blue, red)
 * 
 * Features:
 * - Pure geometric animation (no bitmaps for drawing)
 * - Tri-dot sequential animation
 */
public class TvixSplashView extends View {
    
    // Three dots in Tvix colors
    private static final int DOT_COUNT = 3;
    /**
     * Indexed by dot position, so it needs at least DOT_COUNT entries.
     */
    private static final int[] COLORS = {
        0xFFF4B400,  // Yellow
        0xFF4285F4,  // Blue
        0xFFDB4437   // Red
    };
    
    private static final float DOT_RADIUS_DP = 16f;
    private static final float DOT_GAP_DP = 4f;
    
    // Paints for each dot
    private Paint[] dotPaints;
    
    // Dot properties (scale and alpha for each dot)
    private float[] dotScales;
    /**
     * Scales and alphas start at 0, so the dots draw with zero radius and stay invisible until the
     * first animation frame.
     */
    private float[] dotAlphas;
    
    // Animation
    private ValueAnimator animator;
    
    private float radiusPx;
    private float gapPx;
    
    public TvixSplashView(Context context) {
        super(context);
        init();
    }
    
    public TvixSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public TvixSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        // Convert DP to PX
        radiusPx = dp(DOT_RADIUS_DP);
        gapPx = dp(DOT_GAP_DP);
        
        // Initialize paints for each dot
        dotPaints = new Paint[DOT_COUNT];
        dotScales = new float[DOT_COUNT];
        dotAlphas = new float[DOT_COUNT];
        
        for (int i = 0; i < DOT_COUNT; i++) {
            dotPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaints[i].setStyle(Paint.Style.FILL);
            dotPaints[i].setColor(COLORS[i]);
            
            // Initialize scales and alphas
            dotScales[i] = 0f;
            dotAlphas[i] = 0f;
        }
    }
    
    public void startAnimation() {
        // Does nothing while running; after stopAnimation a new animator is created.
        if (animator != null && animator.isRunning()) {
            return;
        }
        
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);  // 1 second per cycle
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        
        animator.addUpdateListener(animation -> {
            float animationProgress = (float) animation.getAnimatedValue();
            
            // Calculate scale and alpha for each dot with stagger effect
            for (int i = 0; i < DOT_COUNT; i++) {
                // Offsets are 0, 0.33 and 0.66, and each dot's progress is stretched over what
                // remains of the cycle. At progress 0.5, dot 1 gets (0.5 - 0.33) / 0.67, about
                // 0.25. A dot not yet started clamps to 0.
                float phaseOffset = i * 0.33f;  // Stagger each dot
                float dotProgress = (animationProgress - phaseOffset) / (1f - phaseOffset);
                dotProgress = Math.max(0f, Math.min(1f, dotProgress));
                
                // Sine wave for smooth scale and alpha
                dotScales[i] = 0.6f + 0.4f * (float) Math.sin(dotProgress * Math.PI);
                // Scale and alpha follow the same curve, from 0.6 at the ends to 1.0 at dot
                // progress 0.5; 0.6 gives paint alpha 153.
                dotAlphas[i] = 0.6f + 0.4f * (float) Math.sin(dotProgress * Math.PI);
            }
            
            invalidate();  // Trigger redraw
        });
        
        animator.start();
    }
    
    public void stopAnimation() {
        if (animator != null) {
            // Cancelling keeps the last scale and alpha values, so the dots remain drawn as in the
            // final frame.
            animator.cancel();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        
        // Calculate dot spacing
        float dotSpacing = (radiusPx * 2f + gapPx);
        // Adjacent centers are one diameter plus the gap apart. At density 2: radius 32 px, gap 8
        // px, spacing 72 px, total 144 px, so centers sit at -72, 0 and +72 px from the middle.
        float totalWidth = dotSpacing * (DOT_COUNT - 1);
        float startX = centerX - totalWidth / 2f;
        
        // Draw each dot with staggered animation
        for (int i = 0; i < DOT_COUNT; i++) {
            float x = startX + (dotSpacing * i);
            float y = centerY;
            
            // Apply scale and alpha from animation
            float scale = dotScales[i];
            float alpha = dotAlphas[i];
            
            // Apply alpha to paint
            dotPaints[i].setAlpha((int) (255 * alpha));
            
            // Draw circle with scale factor
            canvas.drawCircle(x, y, radiusPx * scale, dotPaints[i]);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Animation is not started automatically; call startAnimation()
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinite animator so it no longer invalidates the view once it is detached.
        stopAnimation();
    }
    
    private float dp(float dp) {
        // Not rounded, so sizes may be fractional pixels.
        return dp * getResources().getDisplayMetrics().density;
    }
}
