package com.calvelio.osa.commons.utils;

import java.net.URL;

/**
 * Finds resources (schemas and the files they reference) by path.
 */
@FunctionalInterface
public interface ResourceLoader {

	URL getResource(String path);
}
