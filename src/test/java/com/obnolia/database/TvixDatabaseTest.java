/*
 * Runs ChannelDao against the app's TvixDatabase instance. Each DAO call is submitted to one
 * worker thread and awaited with a timeout. The test clears the channel table, inserts three
 * channels across two categories, and then checks reads by category, favourite marking and
 * deletion in that order. Because the database comes from a shared getInstance, deleteAll runs
 * first so the counts start from an empty table.
 */
package com.obnolia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnolia.database.dao.ChannelDao;
import com.obnolia.database.dao.ChannelDao_Impl;
import com.obnolia.database.entities.ChannelEntity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * TvixDatabase as the app builds it (file database, Room's generated DAOs and the committed
 * ChannelDao_Impl). Room refuses queries on the main thread, so each runs on a worker.
 */
@RunWith(RobolectricTestRunner.class)
public class TvixDatabaseTest {

    /**
     * A single thread runs the calls one after another, so each step sees the writes of the one
     * before.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    @AfterClass
    public static void stopIo() {
        IO.shutdownNow();
    }

    /**
     * Blocks the test until the work finishes. Work taking over 20 s fails with TimeoutException,
     * and an exception thrown inside the work comes back wrapped in ExecutionException.
     */
    private static <T> T io(Callable<T> work) throws Exception {
        return IO.submit(work).get(20, TimeUnit.SECONDS);
    }

    private static TvixDatabase db() {
        return TvixDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The stream URL embeds the streamId; every field not set here keeps its default.
     */
    private static ChannelEntity channel(String streamId, String name, long categoryId) {
        ChannelEntity c = new ChannelEntity();
        c.streamId = streamId;
        c.name = name;
        c.categoryId = categoryId;
        c.streamUrl = "http://127.0.0.1/live/u/p/" + streamId + ".ts";
        return c;
    }

    @Test
    public void committedChannelDaoRoundTripsChannels() throws Exception {
        ChannelDao dao = db().channelDao();
        assertTrue(dao instanceof ChannelDao_Impl);
        io(() -> { dao.deleteAll(); return null; });

        List<Long> ids = io(() -> dao.insertAll(Arrays.asList(
                channel("2", "Zeta News", 7), channel("1", "Alpha Sport", 7), channel("3", "Other", 8))));
        assertEquals(3, ids.size());

        // Category 7 holds two of the three channels. Alpha Sport comes back first although it was
        // inserted second, so the query's ordering decides, not insertion order.
        List<ChannelEntity> inCategory = io(() -> dao.getChannelsByCategory(7));
        assertEquals(2, inCategory.size());
        assertEquals("Alpha Sport", inCategory.get(0).name);
        assertEquals("1", inCategory.get(0).streamId);
        assertFalse(inCategory.get(0).isFavorite);

        // The id is read back from the stored row, because the test does not know it in advance.
        long alphaId = inCategory.get(0).id;
        io(() -> { dao.updateFavoriteStatus(alphaId, true, System.currentTimeMillis()); return null; });
        List<ChannelEntity> favourites = io(dao::getFavoriteChannels);
        assertEquals(1, favourites.size());
        assertEquals(alphaId, favourites.get(0).id);
        assertTrue(io(() -> dao.getChannelById(alphaId)).isFavorite);

        // Deleting the favourite row removes it entirely, so the favourite count drops to 0 and
        // category 7 keeps only Zeta News.
        io(() -> { dao.delete(favourites.get(0)); return null; });
        assertNull(io(() -> dao.getChannelById(alphaId)));
        assertEquals(1, io(() -> dao.getChannelCountByCategory(7)).intValue());
        assertEquals(0, io(dao::getFavoriteCount).intValue());
    }
}
