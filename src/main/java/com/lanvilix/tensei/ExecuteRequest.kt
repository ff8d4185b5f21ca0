/*
 * Creates a new OkHttpClient for each call and executes the request synchronously, returning the
 * Response.
 */
package com.lanvilix.tensei

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

suspend fun executeRequest(request: Request): Response {
    return OkHttpClient().newCall(request).execute()
}
