/*
 * Runs MainActivity's bridge method uploadFile against a local HttpServer, checking the multipart
 * request it sends and the callbacks it reports. The handler records each request into received,
 * then holds its response until a test queues text in reply, so progress can be read before the
 * final callback.
 */
package com.braberen.manageitapp;

import static com.braberen.manageitapp.MainActivityTest.await;
import static com.braberen.manageitapp.MainActivityTest.bridge;
import static com.braberen.manageitapp.MainActivityTest.doCallbackArguments;
import static com.braberen.manageitapp.MainActivityTest.loaded;
import static com.braberen.manageitapp.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	HttpServer server;
	/** What reached the server: the header X-Session, the content type, then the body. */
	BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
	/** The server's reply, which it waits for. */
	BlockingQueue<String> reply = new ArrayBlockingQueue<>(1);
	MainActivity activity;
	String file;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free loopback port, which upload reads back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/upload", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(exchange.getRequestHeaders().getFirst("X-Session") + "\n"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
			try (OutputStream os = exchange.getResponseBody()) {
				// Holds the response for up to 10 seconds; if no reply was queued, poll gives null
				// and the client receives the text null.
				byte[] out = String.valueOf(reply.poll(10, TimeUnit.SECONDS)).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, out.length);
				os.write(out);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
		activity = start(new Intent()).get();
		File upload = File.createTempFile("report", ".txt");
		upload.deleteOnExit();
		Files.write(upload.toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));
		file = upload.getPath();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void upload() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		// Callback ids 7 and 8 are the ones the tests later wait for: 7 for the final result, 8
		// for progress.
		bridge(activity).uploadFile(url, "{\"fileName\":\"report.txt\",\"mimeType\":\"text/plain\",\"filePath\":\"" + file + "\"}",
				"{\"listId\":\"42\"}", "{\"X-Session\":\"s-1\"}", 7, 8);
	}

	String callback(int callbackId) throws Exception {
		return await(() -> {
			String arguments = doCallbackArguments(loaded(activity));
			// Yields null until the latest callback arguments name this callbackId.
			return arguments != null && arguments.contains("\"callbackId\":" + callbackId) ? arguments : null;
		});
	}

	@Test
	public void uploadPostsTheFileAndFormAndHandsOnProgressAndReply() throws Exception {
		upload();
		String request = received.poll(10, TimeUnit.SECONDS);
		assertTrue(request, request.startsWith("s-1\nmultipart/form-data; boundary="));
		assertTrue(request, request.contains("name=\"file\"; filename=\"report.txt\"\r\nContent-Type: text/plain\r\n\r\nquarterly numbers\r\n"));
		assertTrue(request, request.contains("name=\"listId\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n42\r\n"));

		// Read before any reply is queued, so this progress comes while the server still holds its
		// response.
		String progress = callback(8);
		// 17 is the byte length of quarterly numbers, so loaded and total count the file alone,
		// not the whole multipart body.
		assertTrue(progress, progress.endsWith("\"loaded\":17,\"total\":17}}, false"));

		reply.add("{\"fileId\":\"f-9\"}");
		// The server's JSON gains the callbackId, and the call ends in true, where progress ended
		// in false.
		assertEquals("{\"fileId\":\"f-9\",\"callbackId\":7}, true", callback(7));
	}

	@Test
	public void aReplyThatIsNotJsonFailsTheUpload() throws Exception {
		upload();
		reply.add("<html>Bad gateway</html>");
		// Though the status is 200, a body that isn't JSON gives UPLOAD_FAILED with null data.
		assertEquals("{\"callbackId\":7,\"err\":\"UPLOAD_FAILED\",\"data\":null}, true", callback(7));
	}

	@Test
	public void aMissingFileFailsTheUpload() throws Exception {
		file = file + ".gone";
		upload();
		assertEquals("{\"callbackId\":7,\"err\":\"UPLOAD_FAILED\",\"data\":null}, true", callback(7));
	}
}
