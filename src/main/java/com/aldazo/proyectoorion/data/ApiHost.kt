package com.aldazo.proyectoorion.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * API host setting: when the system property `orion.api.base` (e.g. `http://127.0.0.1:8765`) is
 * set, every request of every client built here goes to that base instead, keeping path and query.
 * Unset, the real hosts are used.
 */
object ApiHost {
    /**
     * The property is read on every request, so setting or clearing it at runtime affects later
     * requests without rebuilding clients.
     */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val base = System.getProperty("orion.api.base")?.toHttpUrlOrNull()
        // A value that does not parse as an HTTP URL counts as unset. Only scheme, host and port
        // are taken from the base; any path in it is ignored.
        if (base == null) chain.proceed(request)
        else chain.proceed(request.newBuilder()
            .url(request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
            .build())
    }

    /** Every HTTP and WebSocket client of the app is built through here. */
    fun client(builder: OkHttpClient.Builder = OkHttpClient.Builder()): OkHttpClient =
        builder.addInterceptor(interceptor).build()
}
