/*
 * Enum of three constants, NONE, ANILIST and MAL, for choosing a login provider.
 */
package com.lanvilix.tensei.api.myanimelist

enum class LoginProvider { NONE, ANILIST, MAL }
