package com.example

import com.example.stub.StubApiServer
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * One stand-in API server (stubs/server) for the test run, reached through a front server at the
 * app's base URL: the front answers a response a test queued first, else passes the request on.
 * ApiConfig reads the base URL once, so every test shares this address.
 */
object TestServer {
    val stub: StubApiServer = StubApiServer().start()
    private val queued = LinkedBlockingQueue<MockResponse>()
    private val client = OkHttpClient.Builder().followRedirects(false).build()
    private val front = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = queued.poll() ?: forward(request)
        }
        start()
    }
    val baseUrl: String = front.url("/api/mobile/").toString()

    init {
        System.setProperty("printbee.api.baseUrl", baseUrl)
    }

    /** The next request gets this answer instead of the stand-in's. */
    fun answerNext(response: MockResponse) = queued.add(response)

    private fun forward(request: RecordedRequest): MockResponse {
        val url = stub.baseUrl.toHttpUrl().newBuilder().encodedPath("/").build().toString().trimEnd('/') + request.path
        val body = request.body.readByteArray()
        val headers = Headers.Builder().apply {
            request.headers.forEach { (name, value) -> if (name.lowercase() !in setOf("host", "content-length")) add(name, value) }
        }.build()
        val method = request.method ?: "GET"
        val forwarded = Request.Builder().url(url).headers(headers)
            .method(method, if (method == "GET") null else body.toRequestBody()).build()
        client.newCall(forwarded).execute().use { response ->
            val answer = MockResponse().setResponseCode(response.code)
            response.headers.forEach { (name, value) -> if (name.lowercase() !in setOf("content-length", "transfer-encoding")) answer.addHeader(name, value) }
            return answer.setBody(okio.Buffer().write(response.body?.bytes() ?: ByteArray(0)))
        }
    }
}
