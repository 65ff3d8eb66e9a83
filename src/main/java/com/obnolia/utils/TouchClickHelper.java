package com.obnolia.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

/**
 * Telefon/tablet touch dokunuşları için tek-tap güvenilirlik yardımcısı.
 *
 * View'a sade bir touch listener'ı yerleştirir: TV modunda bağlanmaz
 * (D-pad'ı yutmasın), telefonda ise ACTION_UP'ta performClick çağırır.
 *
 * Hatalar try/catch ile yutulur.
 */
public final class TouchClickHelper {

    private TouchClickHelper() {}

    /**
     * Mevcut onClick'i touch üzerinden de güvenilir hale getirir.
     * TV modunda bağlamaz (D-pad event'lerini bloklamamak için).
     */
    public static void applySingleTap(View v) {
        if (v == null) return;
        try {
            UiModeManager um = (UiModeManager) v.getContext().getSystemService(Context.UI_MODE_SERVICE);
            boolean isTv = um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            if (isTv) return;
            v.setClickable(true);
            // With focusableInTouchMode, a plain first tap would only focus the view. Handling
            // ACTION_UP below clicks on the first tap anyway.
            v.setFocusableInTouchMode(true);
            v.setOnTouchListener((view, ev) -> {
                if (ev == null) return false;
                // Returning true on UP keeps onTouchEvent from also calling performClick, so
                // onClick fires once. Every UP clicks, including the end of a drag.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                    return true;
                }
                return false;
            });
        } catch (Exception ignored) {
            // Sessiz yut
        }
    }
}
