package com.obnolia.movies;

import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** image/TvixGlideModule is applied: Glide fetches poster URLs through the app's OkHttp client. */
@RunWith(RobolectricTestRunner.class)
public class TvixGlideModuleTest {

    @Test
    public void glideLoadsUrlsThroughOkHttp() {
        Glide.tearDown(); // a thread left by an earlier test may have started Glide with that test's application
        boolean okHttp = false;
        for (ModelLoader<GlideUrl, ?> loader : Glide.get(RuntimeEnvironment.getApplication()).getRegistry()
                .getModelLoaders(new GlideUrl("http://127.0.0.1/poster.png"))) {
            okHttp |= loader instanceof OkHttpUrlLoader;
        }
        assertTrue(okHttp);
    }
}
