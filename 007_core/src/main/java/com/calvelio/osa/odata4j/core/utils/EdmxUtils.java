/*
 * Loads EDMX metadata XML into the Edmx model through JAXB, reads the schema namespace from such a
 * file, and looks up EDM types and entity sets in loaded metadata. Both file-path methods open a
 * classpath resource, parse it into a DOM through getDocument, and close the stream in a finally
 * block, logging rather than throwing if the close fails. The stream variant leaves closing to its
 * caller. Load, parse and mapping failures are reported as OsaRuntimeException, while a missing
 * entity set raises NoSuchElementException.
 */
package com.calvelio.osa.odata4j.core.utils;

import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.ClassLoaderUtils;
import com.calvelio.osa.commons.utils.XmlUtil;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;
import com.calvelio.osa.odata.commons.core.exception.SchemaNotFoundException;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.metamodel.Edmx;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.helpers.DefaultValidationEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import javax.xml.parsers.ParserConfigurationException;

import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmStructuralType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EdmxUtils {
	private static final Logger LOG = LoggerFactory.getLogger(EdmxUtils.class);

	private EdmxUtils() {
		// Throws even when invoked by reflection, so no instance is ever created.
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Returns EDMX configuration loaded from classpath.
	 * 
	 * @param filePath
	 *            - path to the edm xml in the classpath
	 * 
	 * @return EDMX configuration.
	 */
	@SuppressWarnings("checkstyle:NestedTryDepth")
	public static Edmx getEdmx(final String filePath){
		Edmx resultEdmx = null;
		InputStream stream = null;
		try {
			LOG.debug("Parsing edm file: {}", filePath);
			stream = ClassLoaderUtils.getResourceAsStream(filePath, EdmxUtils.class);
			// A null stream means the resource was not found. The SchemaNotFoundException thrown
			// here is caught below and rethrown as OsaRuntimeException carrying only its message.
			if (stream == null) {
				throw new SchemaNotFoundException("Edmx file '" + filePath + "' is not found. Generation is stopped.");
			}

			final Document document = getDocument(stream);
			final JAXBContext context = JAXBContext.newInstance(Edmx.class);
			final Unmarshaller unmarshaller = context.createUnmarshaller();
			// The default handler makes unmarshalling stop at the first validation error or fatal
			// error instead of continuing.
			unmarshaller.setEventHandler(new DefaultValidationEventHandler());
			// Unmarshals from the parsed DOM rather than the raw stream, so JAXB sees only what
			// the XmlUtil document builder produced.
			resultEdmx = (Edmx) unmarshaller.unmarshal(document);
			LOG.debug("Edmx is loaded successfully.");
		} catch (SchemaNotFoundException snfe) {
			throw new OsaRuntimeException(snfe.getMessage());
		} catch (IOException ioe) {
			throw new OsaRuntimeException("Edmx file '" + filePath + "' is not found. Generation is stopped.", ioe);
		} catch (Exception e) {
			// Also catches the OsaRuntimeException from getDocument and any JAXB failure, wrapping
			// them once more with the file path.
			throw new OsaRuntimeException("Generation for Edmx file '" + filePath + "' is stopped. ", e);
		} finally {
			// stream stays null if the resource lookup failed, so only a stream that was actually
			// opened is closed.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					LOG.error("Failed to close stream for {}", filePath);
				}
			}
		}
		return resultEdmx;
	}

	/**
	 * Returns EDMX configuration loaded from a stream.
	 * 
	 * @param stream
	 *            - edm xml stream
	 * 
	 * @return EDMX configuration.
	 */

	public static Edmx getEdmx(final InputStream stream) {
		// Rejects null up front; unlike the path variant, this method does not close the stream it
		// reads.
		if (stream == null) {
			throw new IllegalArgumentException("Null stream");
		}
		Edmx result = null;
		try {
			final Document document = getDocument(stream);
			final JAXBContext context = JAXBContext.newInstance(Edmx.class);
			final Unmarshaller unmarshaller = context.createUnmarshaller();
			unmarshaller.setEventHandler(new DefaultValidationEventHandler());
			result = (Edmx) unmarshaller.unmarshal(document);
			LOG.debug("Edmx stream loaded successfully.");
		} catch (Exception e) {
			// Every failure, including a parse failure already wrapped by getDocument, is wrapped
			// again with one generic message.
			throw new OsaRuntimeException("Edmx stream load failed", e);
		}
		return result;
	}

	/**
	 * Returns namespace of schema
	 *
	 * @param filePath
	 *            - path to the edm xml in the classpath
	 *
	 * @return namespace of schema.
	 */
	@SuppressWarnings("checkstyle:NestedTryDepth")
	public static String getSchemaNamespace(final String filePath) {
		String namespace = null;
		InputStream stream = null;
		try {
			stream = ClassLoaderUtils.getResourceAsStream(filePath, EdmxUtils.class);
			if (stream == null) {
				throw new SchemaNotFoundException("Edmx file '" + filePath + "' is not found. Generation is stopped.");
			}

			final Document document = getDocument(stream);

			// Takes the one Schema element under the document root and reads its Namespace
			// attribute.
			final Element element = XmlUtil.findUniqueElement(document.getDocumentElement(), "Schema");
			namespace = element.getAttribute("Namespace");
		} catch (SchemaNotFoundException snfe) {
			throw new OsaRuntimeException(snfe.getMessage(), snfe);
		} catch (IOException ioe) {
			throw new OsaRuntimeException("Edmx file '" + filePath + "' is not found. Generation is stopped.", ioe);
		} catch (NotFoundException nfe) {
			// Unlike getEdmx, there is no catch-all here, so an OsaRuntimeException from
			// getDocument passes through without the file path.
			throw new OsaRuntimeException("Generation for Edmx file '" + filePath + "' is stopped. ", nfe);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					LOG.error("Failed to close stream for {}", filePath);
				}
			}
		}
		return namespace;
	}

	private static Document getDocument(final InputStream stream) throws IOException {

		try {

			// SAX and parser-configuration errors become OsaRuntimeException. IOException is left
			// to the caller, so the path-based methods can report the file as not found.
			return XmlUtil.getXxeSafeDocumentBuilder().parse(stream);
		} catch (SAXException | ParserConfigurationException e) {
			throw new OsaRuntimeException("Generation of metadata is stopped. ", e);
		}

	}

	/**
	 * Resolve the EDMComplexType from a java Model Class.
	 * 
	 * @param clazz
	 *            the java Model Class.
	 * @param metadata
	 *            the metadata DataServices instance.
	 * @return the found EDMComplexType or null.
	 */
	public static EdmComplexType resolveComplexType(final Class<?> clazz, final EdmDataServices metadata) {
		MappedNamespace mappedNamespace = Utils.getMappedNamespace(clazz);
		if (mappedNamespace != null) {
			// The lookup name is the namespace, a dot, and the simple class name: namespace Sales
			// with class Order gives Sales.Order. A class without a mapped namespace throws, while
			// an unknown name returns whatever findEdmComplexType returns.
			String originNamespace = mappedNamespace.name();
			return metadata.findEdmComplexType(originNamespace + "." + clazz.getSimpleName());
		}
		throw new OsaRuntimeException("Mapped class is not found: " + clazz.getName());
	}

	/**
	 * Returns EntitySet instance for given entity type.
	 * 
	 * @param metadata
	 *            - metadata.
	 * @param entityType
	 *            - entity type.
	 * @return EntitySet instance.
	 */
	public static EdmEntitySet findContainingEntitySet(final EdmDataServices metadata, final EdmEntityType entityType) {
		// Matches the first entity set, in metadata order, whose type is entityType itself or one
		// of its base types, so a derived type resolves to its ancestor's set.
		final Predicate<EdmEntitySet> containingPredicate = es -> compatibleTo(entityType,
				es.getType());
		
		return 	StreamSupport.stream(metadata.getEntitySets().spliterator(), false)
				.filter(containingPredicate).findFirst()
				.orElseThrow(() -> new NoSuchElementException(
						"Unable to find entity set for " + entityType.getFullyQualifiedTypeName()));
	}

	/**
	 * Verifies whether current entity is compatible to another one.
	 * 
	 * @param lhs
	 *            current entity.
	 * @param rhs
	 *            other entity.
	 * @return true if current entity is compatible.
	 */
	public static boolean compatibleTo(final EdmStructuralType lhs, final EdmStructuralType rhs) {
		// Walks lhs up its base-type chain until it equals rhs or reaches a root type. For
		// example, with Manager derived from Employee, compatibleTo(Manager, Employee) checks
		// Manager, then Employee, and returns true. The reverse call returns false, since Employee
		// is a root and does not equal Manager.
		if (lhs.equals(rhs)) {
			return true;
		} else if (lhs.isRootType()) {
			return false;
		} else {
			return compatibleTo(lhs.getBaseType(), rhs);
		}
	}

}
