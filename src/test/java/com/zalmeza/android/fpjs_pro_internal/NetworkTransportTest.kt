/*
 * Exercises NetworkTransport against a local HTTPS server. The server echoes the method, the
 * X-Caller header and the request body, or answers 404 with "not here" for /missing. request()
 * builds a Z8 whose POST body is the subject name of the server's first certificate, so a POST
 * echo shows that the certificates reached Z8.d.
 */
package com.zalmeza.android.fpjs_pro_internal

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test

class NetworkTransportTest {
    private fun request(url: String, method: c9) = object : Z8 {
        override fun c() = url
        override fun b() = method
        override fun a() = mapOf("X-Caller" to "app")
        override fun d(certificates: G) =
            (certificates.a!![0] as X509Certificate).subjectX500Principal.name.toByteArray()
    }

    /**
     * Each call checks that the open callback runs before the close callback, on failure paths
     * too, and returns the body as text or null.
     */
    private fun send(path: String, method: c9 = a9.a, decoder: J7? = null, timeoutMs: Int? = 2000, url: String = base): String? {
        var calls = ""
        val response = NetworkTransport(object : H {}, decoder)
            .a(request(url + path, method), timeoutMs, timeoutMs, { calls += "opened " }, { calls += "closed" })
        assertEquals("opened closed", calls)
        return response.a?.let { String(it) }
    }

    @Test
    fun getAndPostReturnTheServerBody() {
        assertEquals("GET app ", send("/echo"))
        // GET sends no body, so the echo ends in a space. POST echoes CN=localhost, the subject
        // that Z8.d reads from the server certificate.
        assertEquals("POST app CN=localhost", send("/echo", b9.a))
    }

    @Test
    fun decoderDecodesAndEmptyDecodingKeepsTheRawBody() {
        // The decoder's output replaces the body, an empty result keeps the raw body, and a
        // throwing decoder gives null.
        assertEquals("GET APP ", send("/echo", decoder = J7 { String(it).uppercase().toByteArray() }))
        assertEquals("GET app ", send("/echo", decoder = J7 { ByteArray(0) }))
        assertNull(send("/echo", decoder = J7 { throw IllegalStateException() }))
    }

    @Test
    fun errorPaths() {
        // A 404 still returns its body rather than null.
        assertEquals("not here", send("/missing"))
        assertNull(send("/echo", timeoutMs = 0))
        // Binding and then closing a socket leaves a port nobody listens on, so the connection
        // fails and the body is null, with both callbacks still run.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(send("/echo", url = "https://127.0.0.1:$closedPort"))
    }

    companion object {
        private lateinit var base: String

        @BeforeClass
        @JvmStatic
        fun start() {
            val keys = KeyStore.getInstance("PKCS12")
            val password = "changeit".toCharArray()
            NetworkTransportTest::class.java.getResourceAsStream("/localhost.p12").use { keys.load(it, password) }
            val tls = SSLContext.getInstance("TLS")
            // One context serves both sides: the server presents the key store's certificate, and
            // the client, using it as the default socket factory, trusts the same store.
            tls.init(
                KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
                null,
            )
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)

            // Port 0 picks a free port, which is read back into base once the server starts.
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                val missing = exchange.requestURI.path == "/missing"
                val reply = (if (missing) "not here" else "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Caller")} $body").toByteArray()
                exchange.sendResponseHeaders(if (missing) 404 else 200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            server.start()
            base = "https://127.0.0.1:${server.address.port}"
        }
    }
}
