package com.calvelio.osa.commons.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Stream helpers.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * Reads the UTF-8 text of the stream line by line and joins the lines with "\n". The stream is
	 * left open.
	 */
	public static String getLineDataAsString(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		try {
			return reader.lines().collect(Collectors.joining("\n"));
		} catch (java.io.UncheckedIOException e) {
			throw e.getCause();
		}
	}
}
