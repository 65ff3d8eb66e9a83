package com.obnolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeUtilsTest {

    @Test
    public void generateGivesQrOfAskedSizeAndNullForNoText() {
        Bitmap qr = QrCodeUtils.generate("http://127.0.0.1:8080/upload?mac=00:11:22:33:44:55", 300);
        assertNotNull(qr);
        assertEquals(300, qr.getWidth());
        assertEquals(300, qr.getHeight());
        int dark = 0;
        int light = 0;
        for (int y = 0; y < 300; y += 3) {
            for (int x = 0; x < 300; x += 3) {
                if (qr.getPixel(x, y) == Color.BLACK) dark++;
                else if (qr.getPixel(x, y) == Color.WHITE) light++;
            }
        }
        assertTrue("no dark modules", dark > 1000);
        assertTrue("no light modules", light > 1000);

        assertNull(QrCodeUtils.generate("", 300));
    }
}
