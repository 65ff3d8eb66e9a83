package com.obnolia.models;

/**
 * One entry of the settings menu: a key the screen switches on, its label and its icon.
 */
public class SettingMenuItem {
    public String id;
    public String title;
    public int iconResId;

    public SettingMenuItem(String id, String title, int iconResId) {
        this.id = id;
        this.title = title;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }
}
