/*
 * Turns an HttpResponse into typed ad content or a ParseError and keeps the raw response in either
 * case. parse checks the status first, then an empty body, then a legacy marker. It then picks the
 * content model from the Content-Type header or from a refresh-rate header. parseContent maps a
 * model class to its parser and wraps parse failures.
 */
package com.belvovik.mobileads;

import android.text.TextUtils;

import com.belvovik.mobileads.models.BelvovikError;

import java.io.IOException;

public final class ParsedResponse <T extends TypedParcelable> {
	public final HttpResponse response;
	public final T content;
	public final ParseError error;
	
	public ParsedResponse(HttpResponse response, T content, ParseError error) {
		this.response = response;
		this.content = content;
		this.error = error;
	}

	/**
	 * Returns null when response is null; otherwise the result carries content on success or a
	 * ParseError.
	 */
	public static <K extends TypedParcelable> ParsedResponse<K> parse(HttpResponse response) {
		ParsedResponse<K> parsedResponse = null;

		if (response != null) {
			if (!response.isSuccessful()) {
				// Covers every non-2xx status; the server's status message becomes the IOException
				// message.
				ParseError error = new ParseError(new IOException(response.statusMessage), "Error communicating with the server");
				parsedResponse = new ParsedResponse<>(response, null, error);
			}
			else if (response.statusCode == 204 || TextUtils.isEmpty(response.body.trim())) {
				ParseError error = new ParseError(new BelvovikError.EmptyResponseError(), null);
				parsedResponse = new ParsedResponse<>(response, null, error);
			}
			else if (response.statusCode == 404 || response.body.trim().toLowerCase().equals("// legacy")) {
				ParseError error = new ParseError(new BelvovikError.LegacyError(), null);
				parsedResponse = new ParsedResponse<>(response, null, error);
			}
			else {
                try {
                    // Check the Content-Type header in order to differentiate URL responses from VAST responses
                    String contentType = response.getHeader("Content-Type");
                    // contains() is used so that "application/xml; charset=utf-8" matches; XML is
                    // checked before JSON.
                    if (contentType != null && contentType.contains("application/xml")) {
                        K content = parseContent(VastModel.class, response.body);
                        parsedResponse = new ParsedResponse<>(response, content, null);
                    }
                    else if (contentType != null && contentType.contains("application/json")) {
                        K content = parseContent(NativeAdContent.class, response.body);
                        parsedResponse = new ParsedResponse<>(response, content, null);
                    }
                    else {
                        // Check for x-ads headers
                        String refreshRateHeader = response.getHeader("HTTP-X-ADS-REFRESH-RATE");

                        if (refreshRateHeader != null) {

                            int refreshRate = -1;
                            // Only plain digits are parsed, so "30" gives 30 while "abc" or "-5"
                            // leaves -1. A digit string too large for an int throws, and the catch
                            // below turns that into a ParseError.
                            if (!refreshRateHeader.isEmpty() && refreshRateHeader.matches("\\d+")) {
                                refreshRate = Integer.parseInt(refreshRateHeader);
                            }
                            // The UrlAd is discarded; this call only throws when the body is not a
                            // usable URL, and the content keeps the raw body.
                            parseContent(UrlAd.class, response.body);    // make sure we can parse the URL
                            @SuppressWarnings("unchecked") K content = (K) new AdContent(response.body, refreshRate);
                            parsedResponse = new ParsedResponse<>(response, content, null);
                        }
                        else {
                            // Other content
                            K content = parseContent(UrlAd.class, response.body);
                            parsedResponse = new ParsedResponse<>(response, content, null);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including one wrapped by parseContent, becomes a ParseError
                    // with a null message.
                    ParseError error = new ParseError(e, null);
                    parsedResponse = new ParsedResponse<>(response, null, error);
                }
            }
		}

		return parsedResponse;
		}


	@SuppressWarnings("unchecked")
	public static <K extends TypedParcelable> K parseContent(Class<?> clazz, String content) throws Exception {
		try {
			if (clazz.equals(VastModel.class)) {
				return (K) VastModel.parse(content);
			}
			else if (clazz.equals(NativeAdContent.class)) {
				return (K) NativeAdContent.parse(content);
			}
			else if (clazz.equals(UrlAd.class)) {
				return (K) new UrlAd(content);
			}
		} catch (Exception e) {
			// Names the model class and keeps the parser's exception as the cause.
			throw new Exception("Error parsing " + clazz.getSimpleName(), e);
		}
		// Reached for any class other than VastModel, NativeAdContent and UrlAd.
		throw new Exception("Error parsing: unknown type " + clazz.getSimpleName());
	}

	public static final class ParseError {
		public final Exception exception;
		public final String message;

		public ParseError(Exception e, String message) {
			super();
			this.exception = e;
			this.message = message;
		}
	}
}
