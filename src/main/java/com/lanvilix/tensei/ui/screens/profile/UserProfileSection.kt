/*
 * Names the three sections of a user profile.
 */
package com.lanvilix.tensei.ui.screens.profile

enum class UserProfileSection {
    ABOUT_ME,
    FAVORITES,
    HISTORY
}
