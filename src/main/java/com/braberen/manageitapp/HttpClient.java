/*
 * Writes a multipart/form-data POST straight to an HttpURLConnection. connectForMultipart opens
 * the connection and its output stream, addFormPart and addFilePart append parts separated by a
 * random per-instance boundary, finishMultipart writes the closing boundary and closes the stream,
 * and getResponse then reads the reply and disconnects. Calls must follow that order, since every
 * writer uses the stream that connectForMultipart sets up. abortUpload can be called at any point
 * to drop the connection.
 */
package com.braberen.manageitapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a multipart/form-data POST for SendHttpRequestTask, one part at a time.
 */
class HttpClient {
	private static final String LINE_END = "\r\n";

	private final String mUrl;
	/**
	 * The same random value goes into the Content-Type header and before every part, so it must
	 * not change during one request.
	 */
	private final String mBoundary = UUID.randomUUID().toString();
	private HttpURLConnection mConnection = null;
	private OutputStream mOutput = null;

	HttpClient(String url) {
		mUrl = url;
	}

	public void connectForMultipart(JSONObject headers) throws IOException, JSONException {
		mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
		mConnection.setDoOutput(true);
		mConnection.setRequestMethod("POST");
		// Chunked, so that the file is streamed as it is read instead of buffered whole.
		mConnection.setChunkedStreamingMode(0);
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		// Each key of the JSON object becomes a request header set after Content-Type, so a
		// Content-Type key here would replace the multipart one.
		Iterator<String> keys = headers.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			mConnection.setRequestProperty(key, headers.getString(key));
		}
		// getOutputStream connects, after which no more request headers can be set.
		mOutput = mConnection.getOutputStream();
	}

	public void addFilePart(String fieldName, String fileName, String mimeType, String filePath,
			SendHttpRequestTask task) throws IOException {
		File file = new File(filePath);
		// The size is read once and passed to doProgress as the total; for a missing file length()
		// is 0 and the FileInputStream below throws FileNotFoundException.
		long size = file.length();
		writePartHeader(fieldName, "; filename=\"" + fileName + "\"", mimeType);
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			long sent = 0;
			// Cancellation is checked before each read of up to 8192 bytes, and progress is
			// reported after every write: a 20000-byte file reports 8192, 16384 and 20000.
			for (int len; !task.isCancelled() && (len = input.read(buffer)) != -1;) {
				mOutput.write(buffer, 0, len);
				sent += len;
				task.doProgress(sent, size);
			}
		}
		// The CRLF ends the part's data so that the next boundary starts on its own line.
		mOutput.write(LINE_END.getBytes("UTF-8"));
	}

	public void addFormPart(String name, String value) throws IOException {
		writePartHeader(name, "", "text/plain; charset=UTF-8");
		mOutput.write((value + LINE_END).getBytes("UTF-8"));
	}

	private void writePartHeader(String name, String dispositionExtra, String contentType) throws IOException {
		// Each part header is the boundary line, a Content-Disposition line naming the field (plus
		// the filename for files), a Content-Type line and a blank line before the data.
		String header = "--" + mBoundary + LINE_END
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + dispositionExtra + LINE_END
				+ "Content-Type: " + contentType + LINE_END + LINE_END;
		mOutput.write(header.getBytes("UTF-8"));
	}

	public void finishMultipart() throws IOException {
		mOutput.write(("--" + mBoundary + "--" + LINE_END).getBytes("UTF-8"));
		mOutput.close();
	}

	/**
	 * The server's reply body, also for an error status.
	 */
	public String getResponse() throws IOException {
		// Status codes of 400 and up are read from the error stream, so the server's error body is
		// returned instead of getInputStream throwing.
		try (InputStream in = mConnection.getResponseCode() < 400 ? mConnection.getInputStream() : mConnection.getErrorStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// When there is no stream to read, the null check ends the loop and an empty string is
			// returned.
			for (int len; in != null && (len = in.read(buffer)) != -1;) {
				body.write(buffer, 0, len);
			}
			return body.toString("UTF-8");
		} finally {
			// The connection is dropped whether reading succeeds or throws, so only one response
			// can be read per upload.
			mConnection.disconnect();
		}
	}

	/**
	 * Drops the connection; the cancelled upload has no result.
	 */
	public String abortUpload() {
		if (mConnection != null) {
			mConnection.disconnect();
		}
		return null;
	}
}
