package com.calvelio.osa.olingo.core.config;

import com.calvelio.osa.commons.utils.ResourceLoader;

import java.io.Reader;

import javax.xml.stream.XMLStreamException;

/**
 * Hands EDMX parsing on to Olingo's metadata parser. References are opened by a
 * {@link LocalReferenceResolver}, through the resource loader given to buildEdmProvider (or the
 * class path when that loader is null).
 */
public class MetadataParser {

	private final org.apache.olingo.server.core.MetadataParser parser =
			new org.apache.olingo.server.core.MetadataParser();

	private LocalReferenceResolver referenceResolver;

	public MetadataParser parseAnnotations(boolean parse) {
		parser.parseAnnotations(parse);
		return this;
	}

	public MetadataParser implicitlyLoadCoreVocabularies(boolean load) {
		parser.implicitlyLoadCoreVocabularies(load);
		return this;
	}

	public MetadataParser referenceResolver(LocalReferenceResolver resolver) {
		this.referenceResolver = resolver;
		return this;
	}

	/**
	 * Parses the schema read from the reader, with the referenced schemas it names, into a new
	 * provider.
	 */
	public SchemaBasedEdmProvider buildEdmProvider(Reader reader, ResourceLoader loader) throws XMLStreamException {
		if (referenceResolver != null) {
			parser.referenceResolver((uri, xmlBase) -> referenceResolver.resolveReference(uri, loader));
		}
		SchemaBasedEdmProvider provider = new SchemaBasedEdmProvider();
		parser.addToEdmProvider(provider, reader);
		return provider;
	}

}
