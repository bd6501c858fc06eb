/*
 * A minimal HTTP/1.1 server on a ServerSocket: one daemon thread binds the port and accepts
 * connections, and each connection gets its own daemon thread that parses a single request, calls
 * handle and writes one response with Connection: close. The kudaTelo callback runs after the
 * headers are parsed and before the body is read. If it returns a file, the body is streamed there
 * with Content-Length or chunked decoding. Otherwise the body is buffered in memory up to
 * PREDEL_V_PAMYATI. Throwing Otkaz from handle or from the parser turns into a response with that
 * code; any other exception becomes 500.
 */
package com.melvivel.dverka

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * Крошечный HTTP-сервер поверх ServerSocket. Умеет обычный запрос с телом
 * в памяти, ПРИЁМ тела напрямую в файл на диске (без буфера в heap) и ответ
 * с бинарным телом.
 */
class HttpServer(
    private val port: Int,
    private val log: (String) -> Unit,
    /** Если вернёт файл — тело пишется прямо в него, а body в запросе пуст. */
    private val kudaTelo: (method: String, path: String, query: Map<String, String>,
                           headers: Map<String, String>, length: Long) -> File? = { _, _, _, _, _ -> null },
    private val handle: (Request) -> Response,
) {
    // When bodyFile is set, body is empty and bodyLength is the number of bytes actually written
    // to the file, which can be fewer than Content-Length if the stream ended early.
    data class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
        /** Если тело осевшее на диск — лежит здесь, а [body] пуст. */
        val bodyFile: File? = null,
        val bodyLength: Long = body.size.toLong(),
    )

    /** Бросить, чтобы ответить кодом отказа, а не 500. */
    class Otkaz(val code: Int, message: String) : Exception(message)

    // If bytes is non-null it is sent as is and body is ignored; otherwise body is encoded as
    // UTF-8.
    data class Response(
        val code: Int = 200,
        val body: String = "",
        val contentType: String = "text/plain; charset=utf-8",
        val bytes: ByteArray? = null,
    )

    // Both fields are volatile because stop() writes them from a caller thread while the accept
    // thread reads them.
    @Volatile private var server: ServerSocket? = null
    @Volatile private var running = false

    /** Больше этого тело в памяти не держится. */
    private val PREDEL_V_PAMYATI = 16L * 1024 * 1024

    fun start() {
        if (running) return
        running = true
        // The outer loop retries binding every 5 seconds until it succeeds. When accept fails, for
        // example because stop() closed the socket, the inner loop exits, the socket is closed,
        // and the outer loop rebinds if running is still true.
        thread(name = "dverka-http", isDaemon = true) {
            while (running) {
                val s = try {
                    ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
                } catch (e: Throwable) {
                    log("не поднять порт $port: ${e.message} — повтор через 5 с"); Thread.sleep(5000); null
                } ?: continue
                server = s
                log("дверка слушает порт $port")
                while (running) {
                    val client = try { s.accept() } catch (e: Throwable) { null } ?: break
                    thread(isDaemon = true) { serve(client) }
                }
                runCatching { s.close() }
            }
        }
    }

    // Closing the socket makes a blocked accept() throw, which is how the accept thread notices
    // the stop.
    fun stop() { running = false; runCatching { server?.close() } }

    private fun serve(client: Socket) {
        client.use {
            // A 30-second read timeout ends a stalled read with an exception, which becomes a 500
            // response. Errors while writing the response are swallowed.
            it.soTimeout = 30_000
            val out = BufferedOutputStream(it.getOutputStream())
            val resp = try {
                handle(readRequest(it.getInputStream()))
            } catch (e: Otkaz) {
                Response(e.code, e.message ?: "отказ")
            } catch (e: Throwable) {
                Response(500, "дверка: ${e.message}")
            }
            runCatching {
                val body = resp.bytes ?: resp.body.toByteArray(Charsets.UTF_8)
                // Codes not listed get a generic phrase; for example, 413 is sent as "413 ERROR".
                val status = when (resp.code) {
                    200 -> "200 OK"; 400 -> "400 Bad Request"; 404 -> "404 Not Found"
                    507 -> "507 Insufficient Storage"; else -> "${resp.code} ERROR"
                }
                val head = "HTTP/1.1 $status\r\nContent-Type: ${resp.contentType}\r\n" +
                    "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                out.write(head.toByteArray(Charsets.UTF_8))
                out.write(body)
                out.flush()
            }
        }
    }

    /** Читает заголовки; тело — либо в память (маленькое), либо на диск (поток). */
    private fun readRequest(input: InputStream): Request {
        // Заголовки до \r\n\r\n.
        val head = StringBuilder()
        var tail = 0
        while (true) {
            val b = input.read(); if (b < 0) break
            // tail keeps the last four bytes packed into an Int, so 0x0D0A0D0A means CR LF CR LF
            // was just read. Each byte becomes one char, so non-ASCII bytes map as Latin-1.
            head.append(b.toChar()); tail = (tail shl 8) or b
            if (tail == 0x0D0A0D0A) break
        }
        val lines = head.split("\r\n")
        val parts = lines.firstOrNull()?.split(" ") ?: emptyList()
        val method = parts.getOrElse(0) { "GET" }.uppercase()
        val pathQuery = parts.getOrElse(1) { "/" }
        val path = pathQuery.substringBefore('?')
        // Pairs without '=' are dropped, only values are URL-decoded, and for a duplicate key the
        // last value wins.
        val query = pathQuery.substringAfter('?', "").split("&")
            .filter { "=" in it }.associate { it.substringBefore('=') to decode(it.substringAfter('=')) }
        // Header names are lowercased, and for a duplicate header the last value wins.
        val headers = lines.drop(1).filter { ":" in it }.associate {
            it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim()
        }
        val chunked = headers["transfer-encoding"]?.contains("chunked", true) == true
        // Chunked bodies report length -1; a missing or non-numeric Content-Length is treated as
        // 0.
        val len = if (chunked) -1L else headers["content-length"]?.toLongOrNull() ?: 0L

        val file = kudaTelo(method, path, query, headers, len)
        if (file != null) {
            file.parentFile?.mkdirs()
            val written = file.outputStream().buffered(256 * 1024).use { out ->
                if (chunked) chunkedTo(input, out) else copyN(input, out, len)
            }
            return Request(method, path, query, ByteArray(0), headers, bodyFile = file, bodyLength = written)
        }
        // Маленькое тело — обычным путём в память.
        if (chunked) {
            val buf = ByteArrayOutputStream()
            chunkedTo(input, buf, PREDEL_V_PAMYATI)
            return Request(method, path, query, buf.toByteArray(), headers)
        }
        // This check covers only the Content-Length path; in-memory chunked bodies are limited
        // inside chunkedTo.
        if (len > PREDEL_V_PAMYATI)
            throw Otkaz(400, "слишком большое тело для этой дверцы ($len байт)")
        val body = ByteArray(len.toInt()); var got = 0
        while (got < body.size) {
            val n = input.read(body, got, body.size - got); if (n < 0) break; got += n
        }
        // If the stream ends early, the body is truncated to the bytes received.
        return Request(method, path, query, if (got == body.size) body else body.copyOf(got), headers)
    }

    // Returns the number of bytes actually copied, which is less than n if the input ends first.
    private fun copyN(input: InputStream, out: OutputStream, n: Long): Long {
        val buf = ByteArray(64 * 1024)
        var left = n; var total = 0L
        while (left > 0) {
            val r = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt()); if (r < 0) break
            out.write(buf, 0, r); left -= r; total += r
        }
        return total
    }

    // Returns the decoded byte count. It stops silently at end of stream or at an unparseable size
    // line; for example, "1a;ext" parses as 26.
    private fun chunkedTo(input: InputStream, out: OutputStream, predel: Long = Long.MAX_VALUE): Long {
        var total = 0L
        while (true) {
            // Строка с размером чанка (hex до \r\n).
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0) return total
                if (b == '\n'.code) break
                if (b != '\r'.code) line.append(b.toChar())
            }
            val size = line.toString().substringBefore(';').trim().toLongOrNull(16) ?: return total
            if (size == 0L) {
                // Хвостовые заголовки и завершающий \r\n; строка размера уже закончилась \n.
                var crlf = 1
                while (crlf < 2) { val b = input.read(); if (b < 0) break
                    if (b == '\n'.code) crlf++ else if (b == '\r'.code) {} else crlf = 0 }
                return total
            }
            // The limit is checked before copying: with a 16 MiB limit and 16 MiB already read, a
            // further chunk of size 1 is refused.
            if (total + size > predel) throw Otkaz(400, "слишком большое тело для этой дверцы (больше $predel байт)")
            total += copyN(input, out, size)
            // These two bytes are discarded without checking that they are CR LF.
            input.read(); input.read() // \r\n после чанка
        }
    }

    // A malformed percent escape leaves the value undecoded; '+' decodes to a space.
    private fun decode(s: String) =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrElse { s }
}
