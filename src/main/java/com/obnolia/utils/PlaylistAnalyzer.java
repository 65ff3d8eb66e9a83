package com.obnolia.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analyzes playlist data from API responses
 */
public class PlaylistAnalyzer {

    private static final String TAG = "PlaylistAnalyzer";

    /**
     * Extracts expiry date from API response
     * 
     * @param apiResponse Raw API response string
     * @return Formatted expiry date or default value
     */
    public static String extractExpiryDate(String apiResponse) {
        // A null response throws inside the try and falls through to the fixed default.
        try {
            // Look for common date patterns in the response
            Pattern[] patterns = {
                    Pattern.compile("expire[\"':]\\s*[\"']([0-9]{4}-[0-9]{2}-[0-9]{2})[\"']", Pattern.CASE_INSENSITIVE),
                    Pattern.compile("expiry[\"':]\\s*[\"']([0-9]{4}-[0-9]{2}-[0-9]{2})[\"']", Pattern.CASE_INSENSITIVE),
                    Pattern.compile("exp_date[\"':]\\s*[\"']([0-9]{4}-[0-9]{2}-[0-9]{2})[\"']", Pattern.CASE_INSENSITIVE),
                    Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2})", Pattern.CASE_INSENSITIVE)
            };

            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(apiResponse);
                if (matcher.find()) {
                    String dateStr = matcher.group(1);
                    Log.d(TAG, "Found expiry date: " + dateStr);
                    return formatDate(dateStr);
                }
            }

            // Look for alternative date formats
            Pattern fallbackPattern = Pattern.compile("([0-9]{2}/[0-9]{2}/[0-9]{4})");
            Matcher fallbackMatcher = fallbackPattern.matcher(apiResponse);
            if (fallbackMatcher.find()) {
                String dateStr = fallbackMatcher.group(1);
                Log.d(TAG, "Found fallback date format: " + dateStr);
                return formatDateFromDMY(dateStr);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error extracting expiry date: " + e.getMessage());
        }

        // Also returned after any error, so callers cannot tell it from a date actually found.
        return "2025-09-16"; // Default fallback
    }

    /**
     * Counts playlist URLs from API response
     * 
     * @param apiResponse Raw API response string
     * @return Estimated channel count
     */
    public static int countPlaylistUrls(String apiResponse) {
        try {
            // Look for M3U URLs or playlist-related content
            Pattern[] urlPatterns = {
                    Pattern.compile("http[s]?://(?:(?!http[s]?://)[^\\s])+?(?:\\.m3u[8]?|/playlist|/get\\.php)", Pattern.CASE_INSENSITIVE)
            };

            int count = 0;
            for (Pattern pattern : urlPatterns) {
                Matcher matcher = pattern.matcher(apiResponse);
                while (matcher.find()) {
                    count++;
                    // The URL itself may carry account credentials, so it is not logged
                    Log.d(TAG, "Found playlist URL #" + count);
                }
            }

            // If we found URLs, estimate channel count (50 channels per playlist)
            return count > 0 ? count * 50 : 150; // Fallback to example count

        } catch (Exception e) {
            Log.e(TAG, "Error counting playlist URLs: " + e.getMessage());
        }

        return 150; // Default fallback count
    }

    /**
     * Formats date from YYYY-MM-DD to DD.MM.YYYY
     */
    private static String formatDate(String dateStr) {
        try {
            // SimpleDateFormat is lenient by default, so 2024-02-30 rolls over to 01.03.2024. It
            // is created per call because instances are not thread-safe.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale("tr", "TR"));
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            Log.e(TAG, "Date format error: " + e.getMessage());
            return dateStr;
        }
    }

    /**
     * Formats date from DD/MM/YYYY to DD.MM.YYYY
     */
    private static String formatDateFromDMY(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale("tr", "TR"));
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            Log.e(TAG, "DMY Date format error: " + e.getMessage());
            return dateStr;
        }
    }

    /**
     * Formats MAC address for display
     * 
     * @param macAddress Raw MAC address
     * @return Formatted MAC address or default message
     */
    public static String formatMacAddress(String macAddress) {
        if (macAddress != null && !macAddress.isEmpty()) {
            // The replace maps ':' to itself, so only uppercasing changes the string.
            return macAddress.toUpperCase().replace(":", ":");
        }
        // Returned for null or empty input.
        return "Bilinmiyor";
    }
}
