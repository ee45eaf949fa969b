/* A stand-in for the rdrand.com API, which these machines cannot reach; not part of the library.
 * It answers what RdRand sends: POST /API/GenerateKey and /API/GenerateBytes with the form body
 * length=N, POST /API/GenerateUInt with an empty body, from SecureRandom. */
package stubs

import com.seltetix.rdrand.RdRand
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64

object ApiStub {
    private val random = SecureRandom()

    /** Serves on the loopback address at [port] (0 for a free one); the base URL is
     *  `http://localhost:<port>/API/`. */
    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/API/") { answer(it) }
            start()
        }

    private fun answer(exchange: HttpExchange) {
        val length = String(exchange.requestBody.readAllBytes()).split('&')
            .firstOrNull { it.startsWith("length=") }?.substringAfter('=')?.toIntOrNull()?.takeIf { it >= 0 }
        val action = exchange.requestURI.path.removePrefix("/API/")
        val (status, body) = when {
            exchange.requestMethod != "POST" -> 405 to "POST only"
            action == "GenerateUInt" -> 200 to (random.nextInt() ushr 1).toString()
            action != "GenerateKey" && action != "GenerateBytes" -> 404 to "no such action"
            length == null -> 400 to "length must be a non-negative integer"
            action == "GenerateKey" -> 200 to String(CharArray(length) { RdRand.KEY_ALPHABET.let { it[random.nextInt(it.length)] } })
            else -> 200 to Base64.getEncoder().encodeToString(ByteArray(length).also(random::nextBytes))
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = ApiStub.start(args.firstOrNull()?.toInt() ?: 8080)
    println("rdrand.com API stand-in at http://localhost:${server.address.port}/API/")
}
