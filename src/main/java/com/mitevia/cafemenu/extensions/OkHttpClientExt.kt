/*
 * Executes a blocking GET request for the given URL on the IO dispatcher, letting callers suspend
 * instead of blocking.
 */
package com.mitevia.cafemenu.extensions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

suspend fun OkHttpClient.loadUrl(url: String): Response = withContext(Dispatchers.IO) {
    val request: Request = Request.Builder()
            .url(url)
            .build()

    newCall(request).execute()
}
