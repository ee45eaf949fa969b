package com.seltetix.rdrand

import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Access to the bundled native RNG library. Extracts the right-platform binary from
 *  `native/<platform>/` in the jar on first use. */
object NativeRng {
    /** 1 = RDRAND, 2 = RNDR; anything else means no hardware RNG. */
    @JvmStatic external fun source(): Int

    /** Fills [buf] with random bytes from the CPU. Returns 0 on success, non-zero on failure. */
    @JvmStatic external fun fill(buf: ByteArray): Int

    /**
     * Lazy, so extraction and loading run at most once, on first access; a failed load stays false
     * for the life of the process.
     */
    val loaded: Boolean by lazy { load() }

    private fun platform(): String? {
        val os = System.getProperty("os.name").lowercase()
        // An unknown architecture gives null, so load() returns false and callers use the API.
        val arch = when (System.getProperty("os.arch").lowercase()) {
            "x86_64", "amd64" -> "x64"
            "aarch64", "arm64" -> "arm64"
            else -> return null
        }
        return when {
            os.startsWith("linux") -> "linux-$arch"
            os.startsWith("mac") || os.startsWith("darwin") -> "darwin-$arch"
            os.startsWith("windows") -> "win32-$arch"
            else -> null
        }
    }

    private fun load(): Boolean {
        val platform = platform() ?: return false
        val name = when {
            platform.startsWith("win32") -> "rdrand_native.dll"
            platform.startsWith("darwin") -> "librdrand_native.dylib"
            else -> "librdrand_native.so"
        }
        // A relative resource name, resolved against this class's package.
        val resource = NativeRng::class.java.getResourceAsStream("native/$platform/$name")
            ?: return false
        return try {
            val dir = Files.createTempDirectory("rdrand-native")
            val file = dir.resolve(name)
            resource.use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
            // Delete-on-exit runs in reverse order of registration, so the directory is registered
            // first: the file goes before its directory, which must be empty to be removed.
            dir.toFile().deleteOnExit()
            file.toFile().deleteOnExit()
            System.load(file.toAbsolutePath().toString())
            true
        } catch (_: Throwable) {
            false // any problem with the bundled binary is a reason to use the API
        }
    }
}
