/*
 * Opens a referenced Edmx document named by a URI, first rewriting its path so it points into the
 * "osa" resource folder.
 */
package com.calvelio.osa.olingo.core.config;

import com.calvelio.osa.commons.utils.ClassLoaderUtils;
import com.calvelio.osa.commons.utils.ResourceLoader;

import java.io.InputStream;
import java.net.URI;

import org.apache.olingo.commons.api.edm.EdmException;

public class LocalReferenceResolver {

	public InputStream resolveReference(URI referenceUri, ResourceLoader loader) {
		InputStream stream = null;
		try {
			// A null loader means the model came from the class path, so the reference is also
			// looked up relative to this class.
			if (loader == null) {
				stream = ClassLoaderUtils.getResourceAsStream(normalizePath(referenceUri.getPath()), this.getClass());
			} else {
				stream = loader.getResource(normalizePath(referenceUri.getPath())).openStream();
			}
			if (stream == null) {
				throw new EdmException(
						"Edmx file '" + referenceUri.getPath() + "' is not found. Generation is stopped.");
			} else {
				return stream;
			}
		} catch (Exception e) {
			throw new EdmException(e);
		}
	}

	// Maps relative references to the "osa" resource folder
	private String normalizePath(String path) {
		// Every occurrence is replaced. For example, "../../../core/Vocab.xml" becomes
		// "osa/core/Vocab.xml".
		return path.replace("../../..", "osa");
	}

}
