package com.obnolia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Titles from the playlist lose their language and quality tags, but not the same letters inside words. */
@RunWith(RobolectricTestRunner.class)
public class TurkishLanguageUtilsTest {

    @Test
    public void tagsGoButWordsKeepTheirLetters() {
        assertEquals("Example Film", TurkishLanguageUtils.cleanMovieTitle("1289 - Example Film TR HD"));
        assertEquals("The Quiet Street", TurkishLanguageUtils.cleanMovieTitle("The Quiet Street"));
        assertEquals("Happy Birthday", TurkishLanguageUtils.cleanMovieTitle("Happy Birthday 1080p"));
    }

    @Test
    public void garbledSCedillaIsRepairedInItsOwnCase() {
        // "Şişli Aşk" sent as UTF-8 and read as Windows-1252
        assertEquals("\u015ei\u015fli A\u015fk",
                TurkishLanguageUtils.cleanMovieTitle("\u00c5\u017ei\u00c5\u0178li A\u00c5\u0178k"));
    }
}
