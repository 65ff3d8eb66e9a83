package com.obnolia.models;

/**
 * A movie (VOD item) as the screens, adapters and parsers pass it around.
 */
public class Movie {
    public String id;
    public String title;
    public String tvgName;
    public String streamUrl;
    public String posterUrl;
    public String description;
    public String duration;
    public String year;
    public String rating;
    public String genre;
    public String director;
    public String actors;
    public String categoryId;
    public String categoryName;
    public String groupTitle;
    // Newest-first listings sort on it; 0 when the source gives no time.
    public long sortTimestamp;
    public boolean isAdult;

    public Movie() {}

    /**
     * The title, else the playlist's tvg-name, else an empty string.
     */
    public String getDisplayTitle() {
        if (title != null && !title.trim().isEmpty()) return title.trim();
        if (tvgName != null && !tvgName.trim().isEmpty()) return tvgName.trim();
        return "";
    }

    /**
     * The poster URL, or null when there is none.
     */
    public String getPosterImageUrl() {
        if (posterUrl == null || posterUrl.trim().isEmpty()) return null;
        return posterUrl.trim();
    }
}
