package com.lanvilix.tensei.extensions

/**
 * An extension, offered by a repository or installed on the device, known by its package name.
 */
data class Extension(
  val packageName: String
)
