/*
 * Holds one HTTP result in final fields. The result is either read in full from an
 * HttpURLConnection or built from a string and treated as a 200 with no url, message or headers.
 * ParsedResponse reads statusCode, headers and body from it to choose how to parse.
 */
package com.belvovik.mobileads;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class HttpResponse {
	public final int statusCode;
	public final String url;
	public final String body;
	public final String statusMessage;
	public final Map<String, List<String>> headers;

	public HttpResponse(HttpURLConnection connection) throws IOException {
		this.url = connection.getURL().toString();
		this.statusMessage = connection.getResponseMessage();
		this.statusCode = connection.getResponseCode();
		this.headers = connection.getHeaderFields();
		// HttpURLConnection.getInputStream throws for error statuses, so for 4xx or 5xx the
		// constructor throws instead of returning an object.
		this.body = readStream(connection.getInputStream());
	}

	public HttpResponse(String content) {
		this.url = null;
		this.statusCode = 200;
		this.statusMessage = null;
		this.headers = null;
		this.body = content;
	}

	public final boolean isSuccessful() {
		// Only 2xx counts; 3xx and the 0 or negative codes are unsuccessful.
		return statusCode >= 200 && statusCode < 300;
	}

	/**
	 * Multiple values for one header are joined with commas. Header names match ignoring case,
	 * as HTTP defines them.
	 */
	public final String getHeader(String key) {
		String result = null;
		if (this.headers != null) {
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				if (key.equalsIgnoreCase(header.getKey())) {
					// There is no break, so if two header names differ only in case, the last
					// matching entry wins.
					result = TextUtils.join(",", header.getValue());
				}
			}
		}
		return result;
	}

	private static String readStream(InputStream in) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder out = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops "\r\n" or "\n", and each line gets "\n" back, so "a\r\nb" becomes
				// "a\nb\n" with a trailing newline.
				out.append(line).append("\n");
			}
			return out.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed read yields an empty body, not an exception.
			return "";
		}
	}

	@Override
	public final String toString() {
		return "ResponseRaw: \n" + BelvovikContext.mapToString(headers) + body;
	}
}
