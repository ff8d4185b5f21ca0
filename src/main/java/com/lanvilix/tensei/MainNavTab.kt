package com.lanvilix.tensei

/**
 * The top-level screens of the bottom navigation, in bar order.
 */
enum class MainNavTab(val label: String) {
    HOME("Home"),
    EXPLORE("Explore"),
    SEARCH("Search"),
    SCHEDULE("Schedule"),
    DOWNLOADS("Downloads"),
    PROFILE("Profile"),
    SETTINGS("Settings"),
}
