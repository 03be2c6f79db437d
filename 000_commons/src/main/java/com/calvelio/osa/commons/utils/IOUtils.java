package com.calvelio.osa.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * A stream over the UTF-8 bytes of the string.
	 */
	public static InputStream toInputStream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}
}
