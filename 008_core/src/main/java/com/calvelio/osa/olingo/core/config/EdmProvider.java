/*
 * Reads an Edmx schema document and builds a Olingo EdmProviderImpl from it. The schema can come
 * from the class path or from a ResourceLoader. Both constructors open the stream, then hand it to
 * a shared three-step builder that checks the stream, configures a MetadataParser and wraps its
 * result. The builder also stores the intermediate SchemaBasedEdmProvider as a side effect, so
 * both getters work only after construction has succeeded. Every failure surfaces as an
 * OsaRuntimeException that names the schema file.
 */
package com.calvelio.osa.olingo.core.config;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.ClassLoaderUtils;
import com.calvelio.osa.commons.utils.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.stream.XMLStreamException;

import org.apache.olingo.commons.core.edm.EdmProviderImpl;

public class EdmProvider {

	private static final String NOT_FOUND = "Edmx file '%s' is not found. Generation is stopped.";

	private static final String PARSE_FAILED = "Edmx file '%s' parsing is failed. Generation is stopped.";

	private EdmProviderImpl edmProviderImpl;

	private SchemaBasedEdmProvider schemaBasedEdmProvider;

	/**
	 * Loads EDM model from class path.
	 *
	 * @param schemaFile
	 *          schema which describes EDM model.
	 */
	public EdmProvider(String schemaFile) {
		// Class-path loading passes loadCore = true and a null loader down to the parser.
		edmProviderImpl = buildEdmProvider(schemaFile);
	}

	/**
	 * Loads EDM model through the given resource loader.
	 *
	 * @param schemaFile
	 *          schema which describes EDM model.
	 * @param loader
	 *          loader used to open the schema and its references.
	 */
	public EdmProvider(String schemaFile, ResourceLoader loader) {
		// Loader-based loading passes loadCore = false and hands the loader on, so references are
		// opened through that same loader.
		edmProviderImpl = buildEdmProvider(schemaFile, loader);
	}

	private EdmProviderImpl buildEdmProvider(String schemaFile) {
		// try-with-resources closes the stream once parsing returns. An IOException raised while
		// opening or closing the stream is reported with the parse-failed message.
		try (InputStream stream = ClassLoaderUtils.getResourceAsStream(schemaFile, this.getClass())) {
			return buildEdmProvider(schemaFile, stream, true, null);
		} catch (IOException e) {
			throw new OsaRuntimeException(String.format(PARSE_FAILED, schemaFile), e);
		}
	}

	private EdmProviderImpl buildEdmProvider(String schemaFile, ResourceLoader loader) {
		try (InputStream stream = loader.getResource(schemaFile).openStream()) {
			return buildEdmProvider(schemaFile, stream, false, loader);
		} catch (IOException e) {
			throw new OsaRuntimeException(String.format(PARSE_FAILED, schemaFile), e);
		}
	}

	private EdmProviderImpl buildEdmProvider(String schemaFile, InputStream stream, boolean loadCore,
			ResourceLoader loader) {
		// The class-path lookup can yield null for a missing resource. That case is reported as
		// not found rather than as a parse failure.
		if (stream == null) {
			throw new OsaRuntimeException(String.format(NOT_FOUND, schemaFile));
		}

		try {
			MetadataParser parser = new MetadataParser();
			Reader reader = new InputStreamReader(stream);
			// Turns on annotation parsing and passes in the loadCore flag. References are resolved
			// through LocalReferenceResolver for both loading paths.
			parser.parseAnnotations(true).implicitlyLoadCoreVocabularies(loadCore)
					.referenceResolver(new LocalReferenceResolver());

			// Assigned before the EdmProviderImpl is wrapped, so getSchemaBasedEdmProvider returns
			// the same model that getEdm is built on.
			schemaBasedEdmProvider = parser.buildEdmProvider(reader, loader);
			return new EdmProviderImpl(schemaBasedEdmProvider);
		} catch (XMLStreamException e) {
			throw new OsaRuntimeException(String.format(PARSE_FAILED, schemaFile), e);
		}
	}

	public EdmProviderImpl getEdm() {
		return edmProviderImpl;
	}

	public SchemaBasedEdmProvider getSchemaBasedEdmProvider() {
		return schemaBasedEdmProvider;
	}

}
