package com.lanvilix.tensei.extensions

// Default content type: every item reports none.
object AvailableExtensionNullContentType:Function1<Any?, Nothing?> {
  /**
   * Returning null for every item gives all items one shared content type.
   */
  override fun invoke(it: Any?): Nothing? =
      null
}
