package com.melmeza.anuelaa;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1:47213 (the port that the test arrays name), serving what a test puts in. */
final class TestServer implements AutoCloseable {
	static final String BASE = "http://127.0.0.1:47213/";

	private final HttpServer server;
	private final Map<String, String[]> pages = new ConcurrentHashMap<>();
	/** Requested paths are counted down here, and counted; a path with a gate waits for it before answering. */
	final CountDownLatch requested = new CountDownLatch(1);
	final AtomicInteger requests = new AtomicInteger();
	private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47213), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			requested.countDown();
			requests.incrementAndGet();
			try {
				CountDownLatch gate = gates.get(path);
				if (gate != null) {
					gate.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			String[] page = pages.get(path);
			byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.ISO_8859_1);
			if (page != null) {
				exchange.getResponseHeaders().set("Content-Type", page[0]);
			}
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	TestServer put(String path, String contentType, String body) {
		pages.put(path, new String[] { contentType, body });
		return this;
	}

	/** The path answers only once the returned latch is counted down. */
	CountDownLatch gate(String path) {
		CountDownLatch gate = new CountDownLatch(1);
		gates.put(path, gate);
		return gate;
	}

	@Override
	public void close() {
		for (CountDownLatch gate : gates.values()) {
			gate.countDown();
		}
		server.stop(0);
	}
}
