package com.seltetix.rdrand

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64

/** A client for the rdrand.com API.
 *
 *  Every method uses the bundled hardware random number generator (RDRAND / RNDR) when the loaded
 *  native library reports a usable one, and otherwise calls the rdrand.com API. The constructor's
 *  [Mode] fixes the behaviour: [Mode.AUTO] (the default) uses the hardware when available and the
 *  API otherwise, [Mode.HARDWARE] requires the hardware RNG and throws otherwise, and [Mode.SERVICE]
 *  always uses the API. On the platforms that have no loadable library the hardware path never runs,
 *  so [Mode.AUTO] always goes to the API and [Mode.HARDWARE] throws.
 *
 *  Instances are thread-safe; create one and reuse it. */
class RdRand @JvmOverloads constructor(
    val mode: Mode = Mode.AUTO,
    baseUrl: String = DEFAULT_BASE_URL,
    private val timeout: Duration = Duration.ofSeconds(60),
) {
    /**
     * Trailing slashes are removed so "$baseUrl/$action" has exactly one slash. The default
     * becomes ".../API".
     */
    private val baseUrl = baseUrl.trimEnd('/')
    /**
     * Lazy, so an instance that only ever uses the hardware never builds an HTTP client.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(timeout).build()
    }

    /** Which mechanism the next numeric call will use. */
    val source: Source
        get() = if (mode == Mode.SERVICE) Source.SERVICE else hardwareSource() ?: Source.SERVICE

    /** A service key of [length] characters from `0-9A-Za-z_`. Length must be non-negative. */
    fun generateKey(length: Int): String {
        requireLength(length)
        return withFallback({ keyFromHardware(length) }) {
            val s = post("GenerateKey", length)
            // Checks both the length and the alphabet before returning.
            if (s.length == length && s.all { it in KEY_ALPHABET }) s
            else throw RdRandException("malformed key from the API (${s.length} chars)")
        }
    }

    /** [length] random bytes. Length must be non-negative (zero gives an empty array). */
    fun generateBytes(length: Int): ByteArray {
        requireLength(length)
        // takeIf turns a failed fill into null, which triggers the fallback.
        return withFallback({ ByteArray(length).takeIf(::hardwareFill) }) {
            val raw = try {
                Base64.getDecoder().decode(post("GenerateBytes", length).trim())
            } catch (e: IllegalArgumentException) {
                throw RdRandException("invalid base64 from the API", e)
            }
            if (raw.size == length) raw
            else throw RdRandException("expected $length bytes from the API, got ${raw.size}")
        }
    }

    /** A random non-negative 32-bit integer. */
    fun generateUInt(): Int = withFallback({
        val b = ByteArray(4)
        // Little-endian assembly with the top bit of b[3] masked, so the result lies in 0..2^31-1.
        if (hardwareFill(b)) b[0].toInt() and 0xff or
            ((b[1].toInt() and 0xff) shl 8) or
            ((b[2].toInt() and 0xff) shl 16) or
            ((b[3].toInt() and 0x7f) shl 24) // the top bit is dropped, so the result is >= 0
        else null
    }) {
        val s = post("GenerateUInt", null).trim()
        // toIntOrNull also gives null for values outside the Int range, so those are rejected like
        // negatives.
        s.toIntOrNull()?.takeIf { it >= 0 }
            ?: throw RdRandException("not an integer from the API: ${s.take(40)}")
    }

    private fun <T> withFallback(hardware: () -> T?, remote: () -> T): T {
        if (mode != Mode.SERVICE) {
            // A null from the hardware lambda means failure. AUTO then falls through to the API,
            // and HARDWARE throws.
            hardware()?.let { return it }
            if (mode == Mode.HARDWARE) {
                throw RdRandException(
                    if (hardwareSource() != null) "the hardware random number generator failed to deliver"
                    else "this CPU has no working hardware random number generator",
                )
            }
        }
        return remote()
    }

    /** A key by rejection sampling: bytes at or above 252 are discarded so `byte % 63` stays
     *  uniformly distributed. ~1.6% of hardware bytes are wasted this way. */
    private fun keyFromHardware(length: Int): String? {
        val out = StringBuilder(length)
        while (out.length < length) {
            val want = length - out.length
            // Asks for a little more than needed to cover the rejected bytes, capped at 65536 per
            // fill. For example, want = 100 gives 100 + 3 + 8 = 111 bytes.
            val buf = ByteArray(minOf(want + want / 32 + 8, 65536))
            if (!hardwareFill(buf)) return null
            for (b in buf) {
                val v = b.toInt() and 0xff
                // 252 is 4 × 63. Surplus bytes after the key is full are dropped.
                if (v < 252 && out.length < length) out.append(KEY_ALPHABET[v % KEY_ALPHABET.length])
            }
        }
        return out.toString()
    }

    private fun post(action: String, length: Int?): String {
        val builder = HttpRequest.newBuilder(URI.create("$baseUrl/$action"))
            .timeout(timeout).header("User-Agent", "rdrand-client-kotlin/$VERSION")
        // Only length-taking actions send a form body. GenerateUInt posts an empty one.
        val request = (if (length != null)
            builder.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("length=$length"))
        else builder.POST(HttpRequest.BodyPublishers.noBody())).build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw RdRandException("rdrand.com API: ${e.message}", e)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt()
            throw RdRandException("rdrand.com API: interrupted", e)
        }
        if (response.statusCode() != 200) {
            throw RdRandException("rdrand.com API: HTTP ${response.statusCode()}")
        }
        return response.body()
    }

    private fun requireLength(length: Int) {
        require(length >= 0) { "length must not be negative" }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://rdrand.com/API/"
        const val VERSION = "2.0.0"

        /** The alphabet service keys are drawn from. */
        const val KEY_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

        /** The hardware source backing this build, or null when there is none: no loadable library
         *  (x86 32-bit, unsupported platforms) or a CPU without a working generator. */
        @JvmStatic
        fun hardwareSource(): Source? {
            if (!NativeRng.loaded) return null
            return when (NativeRng.source()) {
                1 -> Source.RDRAND
                2 -> Source.RNDR
                else -> null
            }
        }

        /**
         * fill is called only when a hardware source is reported.
         */
        private fun hardwareFill(buf: ByteArray): Boolean =
            hardwareSource() != null && NativeRng.fill(buf) == 0
    }
}
