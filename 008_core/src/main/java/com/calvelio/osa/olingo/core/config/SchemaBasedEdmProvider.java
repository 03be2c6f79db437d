package com.calvelio.osa.olingo.core.config;

/**
 * The CSDL provider that {@link MetadataParser} fills from an EDMX schema and its references; it is
 * Olingo's schema based provider under this package's name.
 */
public class SchemaBasedEdmProvider extends org.apache.olingo.server.core.SchemaBasedEdmProvider {
}
