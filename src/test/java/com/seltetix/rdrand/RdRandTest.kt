/*
 * Tests RdRand's three modes and the HTTP requests it sends to the API. The hardware test reads
 * /proc/cpuinfo to decide which source hardwareSource must report. It points the base URL at a
 * closed port, so any answer must come from the CPU. The service tests run an HttpServer on a free
 * loopback port. The fault test records each request and changes status and reply between calls,
 * since the handler reads both vars on every request.
 */
package com.seltetix.rdrand

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import stubs.ApiStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RdRandTest {
    /** A base URL on which nothing listens, so only the hardware can answer. */
    private val closedUrl = "http://localhost:${ServerSocket(0).use { it.localPort }}/API"

    /**
     * Passes only for exactly length characters, each in KEY_ALPHABET; the key itself is the
     * failure message.
     */
    private fun assertKey(length: Int, key: String) =
        assertTrue(key.length == length && key.all { it in RdRand.KEY_ALPHABET }, key)

    @Test
    fun negativeLengthIsRejected() {
        val rd = RdRand()
        assertFailsWith<IllegalArgumentException> { rd.generateKey(-1) }
        assertFailsWith<IllegalArgumentException> { rd.generateBytes(-1) }
    }

    @Test
    fun hardwareModeUsesTheCpu() {
        // What the CPU says of itself: x86-64 lists rdrand among its flags, arm64 rng among its features.
        val flags = File("/proc/cpuinfo").readLines()
            .filter { it.startsWith("flags") || it.startsWith("Features") }
            .flatMap { it.substringAfter(':').split(' ') }
        // rdrand is checked first, so flags listing both rdrand and rng expect RDRAND.
        val expected = when {
            "rdrand" in flags -> Source.RDRAND
            "rng" in flags -> Source.RNDR
            else -> null
        }
        assertEquals(expected, RdRand.hardwareSource())
        val rd = RdRand(Mode.HARDWARE, closedUrl)
        // Without a hardware source, HARDWARE mode must throw rather than use the URL.
        if (expected == null) {
            assertFailsWith<RdRandException> { rd.generateUInt() }
            return
        }
        val auto = RdRand(Mode.AUTO, closedUrl)
        assertEquals(expected, auto.source)
        assertKey(100, rd.generateKey(100))
        assertKey(20, auto.generateKey(20))
        val bytes = rd.generateBytes(33)
        // 33 random bytes all being zero has a chance of 2^-264, so this rarely fails falsely.
        assertTrue(bytes.size == 33 && bytes.any { it != 0.toByte() })
        assertEquals(0, rd.generateBytes(0).size)
        assertTrue(rd.generateUInt() >= 0)
    }

    @Test
    fun serviceModeUsesTheApi() {
        val server = ApiStub.start(0)
        try {
            val rd = RdRand(Mode.SERVICE, "http://localhost:${server.address.port}/API/")
            assertEquals(Source.SERVICE, rd.source)
            assertKey(40, rd.generateKey(40))
            assertEquals(16, rd.generateBytes(16).size)
            assertTrue(rd.generateUInt() >= 0)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun apiRequestsAndFaults() {
        var status = 200
        var reply = ""
        val requests = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            // Logged as "METHOD path body|User-Agent"; an empty body leaves two spaces before the
            // bar.
            requests += "${it.requestMethod} ${it.requestURI.path} ${String(it.requestBody.readAllBytes())}|" +
                it.requestHeaders.getFirst("User-Agent")
            val body = reply.toByteArray()
            it.sendResponseHeaders(status, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        try {
            // The doubled slash must still yield /API/GenerateKey, as asserted below.
            val rd = RdRand(Mode.SERVICE, "http://localhost:${server.address.port}/API//")
            fun fails(code: Int, body: String, call: () -> Any) {
                status = code
                reply = body
                assertFailsWith<RdRandException> { call() }
            }
            // In order: error status, 2 of 3 characters, '-' outside the alphabet, invalid Base64,
            // "AAAA" decoding to 3 bytes not 2, a negative number and a non-numeric one.
            fails(503, "abc") { rd.generateKey(3) }
            fails(200, "ab") { rd.generateKey(3) }
            fails(200, "ab-") { rd.generateKey(3) }
            fails(200, "!!") { rd.generateBytes(2) }
            fails(200, "AAAA") { rd.generateBytes(2) }
            fails(200, "-1") { rd.generateUInt() }
            fails(200, "1x") { rd.generateUInt() }
            assertEquals("POST /API/GenerateKey length=3|rdrand-client-kotlin/2.0.0", requests.first())
            // Index 3 is the first generateBytes request, after three generateKey requests.
            assertEquals("POST /API/GenerateBytes length=2|rdrand-client-kotlin/2.0.0", requests[3])
            assertEquals("POST /API/GenerateUInt |rdrand-client-kotlin/2.0.0", requests.last())
        } finally {
            server.stop(0)
        }
        val e = assertFailsWith<RdRandException> { RdRand(Mode.SERVICE, closedUrl).generateUInt() }
        assertIs<IOException>(e.cause)
    }
}
