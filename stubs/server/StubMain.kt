/*
 * Entry point of the stand-in API server (StubApiServer, a stand-in for the app's HTTP API) for the
 * start command: starts it on 127.0.0.1 (port from the first argument or STUB_PORT, else a free one),
 * prints the base URL and keeps running.
 */
package com.example.stub

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("STUB_PORT")?.toIntOrNull() ?: 0
    val server = StubApiServer(port).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
