/*
 * Sends one HTTPS request and returns its outcome. a calls onConnectionOpened, runs fetch inside
 * runCatching, and calls onConnectionClosed whether fetch succeeded or threw. It then optionally
 * runs the body through decoder. On the b9.a branch, fetch connects before writing, so the server
 * certificates can reach the body builder.
 */
package com.zalmeza.android.fpjs_pro_internal

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class NetworkTransport(
    private val headerFactory: H,
    private val decoder: J7?,
) : w1 {

    override fun a(
        request: Z8,
        connectionTimeoutMs: Int?,
        readTimeoutMs: Int?,
        onConnectionOpened: () -> Unit,
        onConnectionClosed: () -> Unit) =
        onConnectionOpened().let {
            val fetchResult = runCatching {
                fetch(
                    url = request.c(),
                    method = request.b(),
                    headers = request.a(),
                    x1(request, this),
                    connectionTimeoutMs,
                    readTimeoutMs
                )
            }.run(g9::a).also {
                onConnectionClosed()
            }

            when (fetchResult) {
                // Decode the response body if a decoder is set
                is K7 -> {
                    // The non-200 flag from fetch is dropped here, so error bodies are decoded the
                    // same way as successful ones.
                    val (responseBody, _) = fetchResult.a

                    runCatching {
                        // A null decoder, or one that returns an empty array, leaves the raw body.
                        // A decoder that throws is caught by runCatching.
                        decoder
                            ?.a(responseBody)
                            ?.takeIf { it.isNotEmpty() }
                            ?.run(::U8)
                            ?: U8(responseBody)
                    }.run(g9::a)
                }

                is l0 -> fetchResult
            }.let {
                n1.a(it, U8(null))
            }
        }

    fun fetch(
        url: String,
        method: c9,
        headers: Map<String, String>,
        requestBody: x1,
        connectionTimeoutMs: Int?,
        readTimeoutMs: Int?,
    ): Pair<ByteArray, Boolean> {
        // A timeout of 0 or less throws before any connection opens, e.g. readTimeoutMs = 0. A
        // null timeout keeps the connection default.
        listOf(connectionTimeoutMs, readTimeoutMs).forEach { timeout ->
            if (timeout != null && timeout <= 0) {
                throw Exception()
            }
        }
        val endpoint = URL(url)

        // Header setup
        return (endpoint.openConnection() as HttpsURLConnection).run {
            if (connectionTimeoutMs != null) {
                connectTimeout = connectionTimeoutMs
            }
            if (readTimeoutMs != null) {
                readTimeout = readTimeoutMs
            }

            for (key in headers.keys) {
                setRequestProperty(key, headers[key])
            }

            when (method) {
                a9.a -> {
                    requestMethod = h6.b.b()
                }

                b9.a -> {
                    requestMethod = R6.b.b()

                    doOutput = true
                    connect()

                    // Certificates may be null if they cannot be read from the connection
                    val x509Certificates = n1.a(runCatching {
                        this.serverCertificates
                    }.run(g9::a), null)
                    val data = requestBody.invoke(G(x509Certificates))

                    val requestStream = DataOutputStream(getOutputStream())
                    requestStream.write(data)
                    requestStream.flush()
                }
            }

            (if (this.responseCode == HttpsURLConnection.HTTP_OK) {
                DataInputStream(this.inputStream) to false
            } else {
                (this.errorStream ?: this.inputStream) to true
            }).run {
                first.use { inputStream ->
                    inputStream.readBytes().let { responseBytes ->
                        responseBytes to second
                    }
                }
            }
        }
    }
}
