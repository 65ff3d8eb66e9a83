/*
 * Draws an already laid-out view into an ARGB bitmap of the view's own size, writes it as a PNG
 * under target/screens (creating the folder if needed) and returns the file.
 */
package com.obnolia.testsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test support: draws a view (under native graphics) into target/screens/NAME.png. */
public final class Screenshots {

    private Screenshots() {
    }

    public static File png(View root, String name) throws IOException {
        // Bitmap.createBitmap throws on a zero width or height, so the view must be measured and
        // laid out before this is called.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written: " + file);
        }
        return file;
    }
}
