/* The README's example: every job of one RdRand, with the mode, base URL and length given. */
package example

import com.seltetix.rdrand.Mode
import com.seltetix.rdrand.RdRand
import java.util.Base64

fun main(args: Array<String>) {
    val rd = RdRand(Mode.valueOf(args.getOrElse(0) { "AUTO" }), args.getOrElse(1) { RdRand.DEFAULT_BASE_URL })
    val length = args.getOrElse(2) { "16" }.toInt()
    println("source: ${rd.source.id}")
    println("key:    ${rd.generateKey(length)}")
    println("bytes:  ${Base64.getEncoder().encodeToString(rd.generateBytes(length))}")
    println("uint:   ${rd.generateUInt()}")
}
