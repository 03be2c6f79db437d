package com.calvelio.osa.commons.utils;

import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;

import java.beans.Introspector;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchema;
import jakarta.xml.bind.annotation.XmlType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Caches JAXB contexts, which are expensive to create and safe to share.
 */
public final class JaxbRegistry {

	private static final String DEFAULT = "##default";
	private static final JaxbRegistry INSTANCE = new JaxbRegistry();

	private final Map<String, JAXBContext> contexts = new ConcurrentHashMap<>();

	private JaxbRegistry() {
	}

	public static JaxbRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a context under a key of the caller's choice, replacing an earlier one.
	 */
	public void register(String key, JAXBContext context) {
		contexts.put(key, context);
	}

	/**
	 * The context for the given classes, created on first use. Its key is the classes' canonical
	 * names joined with ",", so a context registered under a class's canonical name serves that class.
	 */
	public JAXBContext getContext(Class<?>... classes) {
		String key = Arrays.stream(classes).map(c -> c.getCanonicalName() != null ? c.getCanonicalName() : c.getName())
				.collect(Collectors.joining(","));
		return contexts.computeIfAbsent(key, k -> {
			try {
				return JAXBContext.newInstance(classes);
			} catch (JAXBException e) {
				throw new OsaRuntimeException("Unable to create JAXB context for " + k, e);
			}
		});
	}

	/**
	 * The context registered under the key, or else one for the package of that name (which needs an
	 * ObjectFactory or jaxb.index), created on first use.
	 */
	public JAXBContext getContext(String contextPath) {
		return contexts.computeIfAbsent(contextPath, k -> {
			try {
				return JAXBContext.newInstance(k, Thread.currentThread().getContextClassLoader() != null
						? Thread.currentThread().getContextClassLoader() : JaxbRegistry.class.getClassLoader());
			} catch (JAXBException e) {
				throw new OsaRuntimeException("Unable to create JAXB context for " + k, e);
			}
		});
	}

	/**
	 * Marshals the object into a new DOM document and returns its root element. An object of a type
	 * without @XmlRootElement is wrapped in a JAXBElement named after its type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Element marshalToDomElement(Object object, JAXBContext context) throws JAXBException {
		Object toMarshal = object;
		if (!(object instanceof JAXBElement) && !object.getClass().isAnnotationPresent(XmlRootElement.class)) {
			try {
				toMarshal = new JAXBElement(getQNameForJaxbType(object.getClass()), object.getClass(), object);
			} catch (NotFoundException e) {
				throw new JAXBException(e.getMessage(), e);
			}
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new JAXBException(e.getMessage(), e);
		}
		Marshaller marshaller = context.createMarshaller();
		marshaller.marshal(toMarshal, document);
		return document.getDocumentElement();
	}

	/**
	 * The element name of a JAXB type: from @XmlRootElement, else from @XmlType; a default namespace
	 * is taken from the package's @XmlSchema.
	 *
	 * @throws NotFoundException when the class has neither annotation
	 */
	public static QName getQNameForJaxbType(Class<?> type) throws NotFoundException {
		String name;
		String namespace;
		XmlRootElement root = type.getAnnotation(XmlRootElement.class);
		XmlType xmlType = type.getAnnotation(XmlType.class);
		if (root != null) {
			name = root.name();
			namespace = root.namespace();
		} else if (xmlType != null) {
			name = xmlType.name();
			namespace = xmlType.namespace();
		} else {
			throw new NotFoundException("No JAXB element name for " + type.getName());
		}
		if (DEFAULT.equals(name) || name.isEmpty()) {
			name = Introspector.decapitalize(type.getSimpleName());
		}
		if (DEFAULT.equals(namespace)) {
			XmlSchema schema = type.getPackage() != null ? type.getPackage().getAnnotation(XmlSchema.class) : null;
			namespace = schema != null ? schema.namespace() : "";
		}
		return new QName(namespace, name);
	}
}
