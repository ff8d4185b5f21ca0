/*
 * Reads the entire response body into a String; a body can be consumed only once.
 */
package com.lanvilix.tensei

import okhttp3.Response

suspend fun readResponseBody(response: Response): String {
    return response.body.string()
}
