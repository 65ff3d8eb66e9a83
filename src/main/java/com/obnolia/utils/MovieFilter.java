package com.obnolia.utils;

/**
 * Stub: Film filtreleme devre dışı. Her içerik film olarak kabul edilir.
 */
public class MovieFilter {
    
    /**
     * Every input counts as movie content; the arguments are never read and may be null.
     */
    public static boolean isMovieContent(String url, String categoryName, String title) {
        return true;
    }
}
