package com.calvelio.osa.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Resource look-up over the usual class loaders: the thread's context class loader, then the
 * caller's, then this class's, then the system class loader.
 */
public final class ClassLoaderUtils {

	private ClassLoaderUtils() {
	}

	/**
	 * The resource's URL, or null when none of the class loaders finds it. A leading "/" is ignored.
	 */
	public static URL getResource(String resourceName, Class<?> callingClass) {
		if (resourceName == null) {
			return null;
		}
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(),
				callingClass != null ? callingClass.getClassLoader() : null, ClassLoaderUtils.class.getClassLoader(),
				ClassLoader.getSystemClassLoader() };
		for (ClassLoader loader : loaders) {
			if (loader != null) {
				URL url = loader.getResource(name);
				if (url != null) {
					return url;
				}
			}
		}
		return null;
	}

	/**
	 * An open stream on the resource, or null when it is not found or cannot be opened.
	 */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
		URL url = getResource(resourceName, callingClass);
		try {
			return url != null ? url.openStream() : null;
		} catch (IOException e) {
			return null;
		}
	}
}
