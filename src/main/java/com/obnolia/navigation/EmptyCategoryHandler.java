package com.obnolia.navigation;

/**
 * Slot in MenuContext for handling a category without items; the navigation commands read no
 * member of it.
 */
public class EmptyCategoryHandler {
}
