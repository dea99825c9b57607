/*
 * Reads the whole response body into a string on the IO dispatcher.
 */
package com.mitevia.cafemenu.extensions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

suspend fun ResponseBody.suspendString(): String = withContext(Dispatchers.IO) { string() }
