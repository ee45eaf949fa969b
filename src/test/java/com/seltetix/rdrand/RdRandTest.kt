package com.seltetix.rdrand

import kotlin.test.Test
import kotlin.test.assertFailsWith

class RdRandTest {
    @Test
    fun negativeLengthIsRejected() {
        val rd = RdRand()
        assertFailsWith<IllegalArgumentException> { rd.generateKey(-1) }
        assertFailsWith<IllegalArgumentException> { rd.generateBytes(-1) }
    }
}
