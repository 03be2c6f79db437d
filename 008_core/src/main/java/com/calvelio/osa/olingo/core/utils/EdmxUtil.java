/*
 * Loads an Edmx XML document from a class-path resource or a stream. It parses the XML into a DOM
 * with XmlUtil's document builder, then unmarshals that DOM with JAXB into an Edmx object; a
 * separate path reads only the Schema element's Namespace attribute. The remaining static methods
 * look things up in an Olingo Edm: entity sets by entity type or set name, structured types from
 * context URLs, entities and complex values, and the type name of a property. Loading failures
 * surface as OsaRuntimeException, while lookups return null when nothing matches.
 */
package com.calvelio.osa.olingo.core.utils;

import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.ClassLoaderUtils;
import com.calvelio.osa.commons.utils.XmlUtil;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;
import com.calvelio.osa.odata.commons.core.exception.SchemaNotFoundException;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.olingo.core.metamodel.Edmx;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.helpers.DefaultValidationEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.data.Annotatable;
import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Edmx utility class.
 */
public class EdmxUtil {

    private static final Logger LOG = LoggerFactory.getLogger(EdmxUtil.class);

    /**
     * Format pattern whose single %s takes the resource path; both class-path loading methods use
     * it.
     */
    private static final String NOT_FOUND
            = "Edmx file '%s' is not found. Generation is stopped.";

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private EdmxUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Parse edm file.
     *
     * @param filePath - path to the file
     * @return - <code>Edmx</code> object mapped from the file
     */
    public static Edmx getEdmx(String filePath) {
        LOG.debug("Parsing edm file: {}", filePath);
        // Try-with-resources closes the stream after parsing. A missing resource comes back as
        // null rather than an exception and is turned into an OsaRuntimeException carrying the
        // NOT_FOUND text.
        try (InputStream stream =
                     ClassLoaderUtils.getResourceAsStream(filePath, EdmxUtil.class)) {
            if (stream == null) {
                String message = String.format(NOT_FOUND, filePath);
                throw new OsaRuntimeException(message);
            }
            return getEdmx(stream);
        } catch (IOException e) {
            throw new OsaRuntimeException(e);
        }
    }

    /**
     * Does not close the stream, which stays the caller's to close. Every exception from parsing
     * or unmarshalling, including an OsaRuntimeException from getDocument, is wrapped in a new
     * OsaRuntimeException.
     */
    public static Edmx getEdmx(InputStream stream) {
        Edmx resultEdmx = null;
        if (stream == null) {
            throw new IllegalArgumentException("Null stream");
        }
        try {
            Document document = getDocument(stream);
            JAXBContext context = JAXBContext.newInstance(Edmx.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // DefaultValidationEventHandler makes unmarshalling stop at the first error or fatal
            // error instead of skipping invalid content.
            unmarshaller.setEventHandler(new DefaultValidationEventHandler());
            resultEdmx = (Edmx) unmarshaller.unmarshal(document);
            LOG.debug("Edmx is loaded successfully.");

        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        }

        return resultEdmx;
    }

    /**
     * Utility method to parse namespace value from Schema node.
     *
     * @param filePath path to the file to read namespace from
     * @return String representing namespace value
     */
    public static String getSchemaNamespace(String filePath) {
        String namespace = null;
        InputStream stream = null;
        try {
            // Closed in the finally block rather than by try-with-resources. A failure to close is
            // only logged, so it never replaces the namespace result or an earlier exception.
            stream =
                    ClassLoaderUtils.getResourceAsStream(filePath, EdmxUtil.class);
            if (stream == null) {
                String message = String.format(NOT_FOUND, filePath);
                throw new SchemaNotFoundException(message);
            }
            Document document = getDocument(stream);
            // If the Schema element lacks a Namespace attribute, DOM's getAttribute returns an
            // empty string, not null.
            Element e = XmlUtil.findUniqueElement(document.getDocumentElement(),
                                                  "Schema");
            namespace = e.getAttribute("Namespace");

        } catch (SchemaNotFoundException e) {
            // The SchemaNotFoundException thrown for a missing resource inside this try lands here
            // and is rewrapped with the same message.
            throw new OsaRuntimeException(e.getMessage(), e);
        } catch (IOException e) {
            String message = String.format(NOT_FOUND, filePath);
            throw new OsaRuntimeException(message);
        } catch (NotFoundException e) {
            // The original NotFoundException is not attached as the cause; only the file name
            // survives in the message.
            String message = String.format("Generation for Edmx file '%s' is stopped. ", filePath);
            throw new OsaRuntimeException(message);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    LOG.error("Failed to close stream for {}", filePath);
                }
            }
        }
        return namespace;
    }

    /**
     * SAX and parser-configuration failures become OsaRuntimeException, while IOException passes
     * through so each caller can map it to its own message.
     */
    private static Document getDocument(InputStream stream) throws IOException {
        try {
            return XmlUtil.getXxeSafeDocumentBuilder().parse(stream);
        } catch (SAXException | ParserConfigurationException e) {
            throw new OsaRuntimeException("Generation of metadata is stopped. ", e);
        }
    }

    /**
     * Builds the name from the class's MappedNamespace and its simple name, so namespace "ns" and
     * class Address give ns.Address. A class without the annotation throws; an unknown type yields
     * whatever edm.getComplexType returns.
     */
    public static EdmComplexType resolveComplexType(Class<?> clazz, Edm edm) {
        MappedNamespace mappedNamespace = Utils.getMappedNamespace(clazz);
        if (mappedNamespace == null) {
            throw new OsaRuntimeException("Mapped class is not found: " + clazz.getName());
        }
        return edm.getComplexType(
                new FullQualifiedName(mappedNamespace.name(), clazz.getSimpleName()));
    }

    /**
     * Compares entityName with the full name of each set's entity type, such as "ns.Customer";
     * schemas or containers without entity sets are skipped.
     */
    public static EdmEntitySet resolveEntitySetByEntity(String entityName, Edm edm) {
        EdmEntitySet resultEntitySet = null;

        if (edm.getSchemas() != null) {
            for (EdmSchema edmSchema : edm.getSchemas()) {
                if (edmSchema.getEntityContainer() != null &&
                        edmSchema.getEntityContainer().getEntitySets() != null) {
                    for (EdmEntitySet edmEntitySet : edmSchema.getEntityContainer()
                            .getEntitySets()) {
                        if (entityName.equals(
                                edmEntitySet.getEntityType().getFullQualifiedName().
                                        getFullQualifiedNameAsString())) {
                            resultEntitySet = edmEntitySet;
                            // The break ends only the current container's scan; later schemas are
                            // still checked, and a match there replaces this one.
                            break;
                        }
                    }
                }
            }
        }

        return resultEntitySet;
    }

    /**
     * Same scan as resolveEntitySetByEntity, but it matches the entity set's own name, such as
     * "Customers".
     */
    public static EdmEntitySet resolveEntitySetByName(String entitySetName, Edm edm) {
        EdmEntitySet resultEntitySet = null;

        if (edm.getSchemas() != null) {
            for (EdmSchema edmSchema : edm.getSchemas()) {
                if (edmSchema.getEntityContainer() != null &&
                        edmSchema.getEntityContainer().getEntitySets() != null) {
                    for (EdmEntitySet edmEntitySet : edmSchema.getEntityContainer()
                            .getEntitySets()) {
                        if (entitySetName.equals(edmEntitySet.getName())) {
                            resultEntitySet = edmEntitySet;
                            break;
                        }
                    }
                }
            }
        }

        return resultEntitySet;
    }

    /**
     * A non-null edmType is used directly and the URL is ignored. Otherwise the raw fragment is
     * reduced to a bare name: "Collection(Orders)", "Orders/$entity" and "Orders(1)" all become
     * Orders. That name is tried first as an entity set, then as a qualified complex type name.
     */
    public static String getEdmTypeName(URI contextURL, final Edm edm, final EdmType edmType) {
        String typeName = null;
        Object resolvedType = edmType;

        if (resolvedType == null && contextURL != null) {
            String path = contextURL.getRawFragment();
            if (path != null) {
                final String entityPath = "/$entity";
                final String deltaPath = "/$delta";
                final String collectionPath = "Collection(";

                if (path.startsWith(collectionPath)) {
                    // Drops the "Collection(" prefix and the last character, which is taken to be
                    // the closing parenthesis.
                    path = path.substring(collectionPath.length(), path.length() - 1);
                }
                String edmElementName = path.replace(entityPath, "").replace(deltaPath, "");
                int index = edmElementName.indexOf('(');
                if (index > 0) {
                    edmElementName = edmElementName.substring(0, index);
                }

                EdmEntitySet edmEntitySet = resolveEntitySetByName(edmElementName, edm);
                if (edmEntitySet != null) {
                    resolvedType = edmEntitySet.getEntityType();
                } else {
                    // might be complex type, process it; a name without a namespace is not one
                    int dot = edmElementName.lastIndexOf('.');
                    // Requires text on both sides of the last dot, so "ns.Address" is looked up
                    // while ".Address" and "Address." are not.
                    if (dot > 0 && dot < edmElementName.length() - 1) {
                        resolvedType = edm.getComplexType(new FullQualifiedName(edmElementName));
                    }
                }
            }
        }

        if (resolvedType != null) {
            typeName = ((EdmType) resolvedType).getFullQualifiedName().getFullQualifiedNameAsString();
        }

        return typeName;
    }

    /**
     * Uses the fragment up to its first slash as the entity set name, so "Orders/$entity" gives
     * Orders; a fragment without a slash is used whole.
     */
    public static EdmEntityType getEdmEntityType(final URI contextURL, final Edm edm) {
        EdmEntityType edmType = null;

        if (contextURL != null) {
            String path = contextURL.getRawFragment();
            if (path != null) {
                String entitySetName = StringUtils.substringBefore(path, "/");
                EdmEntitySet edmEntitySet = EdmxUtil.resolveEntitySetByName(entitySetName, edm);
                if (edmEntitySet != null) {
                    edmType = edmEntitySet.getEntityType();
                }
            }
        }

        return edmType;
    }

    /**
     * Reads the type name from an Entity or a ComplexValue and drops a leading '#', so
     * "#ns.Customer" becomes ns.Customer. Entity types are tried before complex types; any other
     * Annotatable, or a missing name, gives null.
     */
    public static EdmStructuredType getEdmType(final Annotatable annotatable, final Edm edm) {
        String edmTypeName = null;
        EdmStructuredType structuredType = null;

        if (annotatable instanceof Entity) {
            edmTypeName = ((Entity) annotatable).getType();
        } else if (annotatable instanceof ComplexValue) {
            edmTypeName = ((ComplexValue) annotatable).getTypeName();
        }

        if (edmTypeName != null) {
            if (edmTypeName.startsWith("#")) {
                edmTypeName = edmTypeName.replaceFirst("#", "");
            }

            structuredType = edm.getEntityType(new FullQualifiedName(edmTypeName));
            if (structuredType == null) {
                structuredType = edm.getComplexType(new FullQualifiedName(edmTypeName));
            }
        }

        return structuredType;
    }

    /**
     * Returns the property's type full name, wrapped for collection properties as in
     * "#Collection(Edm.String)"; a null type or an unknown property gives null.
     */
    public static String getEdmTypeName(final EdmStructuredType edmType, final String name) {
        String type = null;
        if (edmType != null) {
            EdmElement edmElement = edmType.getProperty(name);
            if (edmElement != null) {
                type = edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString();
                if (edmElement.isCollection()) {
                    type = "#Collection(" + type + ")";
                }
            }
        }

        return type;
    }
}
