package com.seltetix.rdrand

import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RdRandTest {
    /** A base URL on which nothing listens, so only the hardware can answer. */
    private val closedUrl = "http://localhost:${ServerSocket(0).use { it.localPort }}/API"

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
        val expected = when {
            "rdrand" in flags -> Source.RDRAND
            "rng" in flags -> Source.RNDR
            else -> null
        }
        assertEquals(expected, RdRand.hardwareSource())
        val rd = RdRand(Mode.HARDWARE, closedUrl)
        if (expected == null) {
            assertFailsWith<RdRandException> { rd.generateUInt() }
            return
        }
        assertEquals(expected, RdRand(Mode.AUTO, closedUrl).source)
        assertKey(100, rd.generateKey(100))
        assertKey(20, RdRand(Mode.AUTO, closedUrl).generateKey(20))
        val bytes = rd.generateBytes(33)
        assertTrue(bytes.size == 33 && bytes.any { it != 0.toByte() })
        assertEquals(0, rd.generateBytes(0).size)
        assertTrue(rd.generateUInt() >= 0)
    }
}
