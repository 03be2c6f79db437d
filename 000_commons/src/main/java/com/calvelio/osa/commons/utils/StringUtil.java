package com.calvelio.osa.commons.utils;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * String helpers.
 */
public final class StringUtil {

	private static final Pattern SYSTEM_PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * With trim, a string of only whitespace counts as empty too.
	 */
	public static boolean isEmpty(String s, boolean trim) {
		return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
	}

	/**
	 * "name" gives "Name". Null and empty strings are returned as given.
	 */
	public static String upperCaseFirst(String s) {
		if (isEmpty(s)) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Compresses the UTF-8 bytes of the string (deflate) and returns them in Base64.
	 */
	public static String encode(String s) {
		if (s == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
			out.write(s.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new OsaRuntimeException("Unable to encode string", e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Reverses {@link #encode(String)}.
	 */
	public static String decode(String s) {
		if (s == null) {
			return null;
		}
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s.trim())))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException e) {
			throw new OsaRuntimeException("Unable to decode string", e);
		}
	}

	/**
	 * Replaces each ${name} with the system property of that name; unknown names stay as they are.
	 */
	public static String resolveSystemProperties(String s) {
		if (s == null) {
			return null;
		}
		Matcher m = SYSTEM_PROPERTY.matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = System.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Like {@link #resolveSystemProperties(String)}, and a leading "~" stands for ${user.home}.
	 */
	public static String resolveSystemPath(String path) {
		if (path != null && (path.equals("~") || path.startsWith("~/"))) {
			path = "${user.home}" + path.substring(1);
		}
		return resolveSystemProperties(path);
	}
}
