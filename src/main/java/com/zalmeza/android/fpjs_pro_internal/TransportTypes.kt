/*
 * Types for one network exchange: w1.a takes a Z8 request, optional connect and read timeouts and
 * two connection callbacks, and returns a U8 body, while Z8.d builds a POST body from the server's
 * certificates. Q5 holds a success or a failure: g9.a turns a Result into K7 or l0, and n1.a
 * unwraps it, returning the given default for l0.
 */
package com.zalmeza.android.fpjs_pro_internal

import java.security.cert.Certificate

internal interface w1 {
    fun a(request: Z8, connectionTimeoutMs: Int?, readTimeoutMs: Int?, onConnectionOpened: () -> Unit, onConnectionClosed: () -> Unit): U8
}

/** A request: URL [c], method [b], headers [a], and the POST body [d] built from the server's certificates. */
internal interface Z8 {
    fun c(): String
    fun b(): c9
    fun a(): Map<String, String>
    fun d(certificates: G): ByteArray
}

internal interface H

internal fun interface J7 {
    fun a(body: ByteArray): ByteArray
}

/** Asks [request] for its POST body. */
internal class x1(private val request: Z8, transport: w1) {
    operator fun invoke(certificates: G): ByteArray = request.d(certificates)
}

/** The server's certificates, null when they can't be read. */
internal class G(val a: Array<Certificate>?)

/** A response body, null on failure. */
internal class U8(val a: ByteArray?)

/** The request method: GET [a9.a] and POST [b9.a], compared by equality. */
internal class c9(private val name: String) {
    fun b() = name
}

/**
 * c9 keeps identity equality, so only this instance, also reached as h6.b, equals a9.a; a new
 * c9("GET") is a different value.
 */
internal object a9 {
    val a = c9("GET")
}

internal object b9 {
    val a = c9("POST")
}

internal object h6 {
    val b = a9.a
}

internal object R6 {
    val b = b9.a
}

/** [K7] with a value or [l0] with what was thrown. */
internal sealed interface Q5<out T>

internal class K7<out T>(val a: T) : Q5<T>

internal class l0(val a: Throwable) : Q5<Nothing>

internal object g9 {
    fun <T> a(result: Result<T>): Q5<T> = result.fold({ K7(it) }, { l0(it) })
}

internal object n1 {
    fun <T> a(outcome: Q5<T>, default: T): T = if (outcome is K7) outcome.a else default
}
