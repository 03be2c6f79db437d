/*
 * Turns one JSON document into the SAX events that an XSLT transformer reads through a SAXSource.
 * parse picks an input stream, opens a Jackson parser, sends startDocument, and has emitValue walk
 * the single root value recursively, one element per value. It then rejects any trailing content
 * and sends endDocument. A content handler must be set before parse, because every event goes to
 * it. The entity resolver, DTD handler and error handler are only stored and returned, and parse
 * never calls them.
 */
package com.calvelio.osa.osgi.transform;

import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Emits the SAX events of a JSON document, in the element names of the XPath 3.1 JSON XML
 * representation without its namespace: an object is a "map", an array an "array", and the values
 * "string", "number", "boolean" and "null"; an object member carries its name in a "key"
 * attribute. The root element also carries the context's type name in "type" and the OData version
 * in "odata-version", so stylesheets can match on them. Numbers keep their text as written.
 */
public class JsonReader implements XMLReader {

	static final String MAP = "map";
	static final String ARRAY = "array";
	static final String STRING = "string";
	static final String NUMBER = "number";
	static final String BOOLEAN = "boolean";
	static final String NULL = "null";
	static final String KEY = "key";
	static final String TYPE = "type";
	static final String ODATA_VERSION = "odata-version";

	private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
	private static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
	/**
	 * One factory serves every reader, and each parse creates its own parser from it.
	 */
	private static final JsonFactory JSON = new JsonFactory();

	private final OdataDomainTransform.OdataTransformContext context;
	private final ODataVersion version;
	/**
	 * Holds only the two namespace features, so getFeature and setFeature reject any other name.
	 */
	private final Map<String, Boolean> features = new HashMap<>();
	private ContentHandler contentHandler;
	private DTDHandler dtdHandler;
	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;

	public JsonReader(OdataDomainTransform.OdataTransformContext context, ODataVersion version) {
		this.context = context;
		this.version = version;
		// These are the values SAX requires a reader to start with, and a processor may query them
		// before it parses.
		features.put(NAMESPACES, Boolean.TRUE);
		features.put(NAMESPACE_PREFIXES, Boolean.FALSE);
	}

	@Override
	public void parse(InputSource input) throws IOException, SAXException {
		// The parser is closed even when a content handler throws partway through the document.
		try (JsonParser parser = createParser(input)) {
			contentHandler.startDocument();
			JsonToken token = parser.nextToken();
			// A null first token means the input holds no JSON value at all, for example only
			// whitespace.
			if (token == null) {
				throw new SAXException("Empty JSON document");
			}
			// Only the root element carries type and odata-version, because nested values are
			// given fresh attribute sets.
			AttributesImpl rootAttributes = new AttributesImpl();
			if (context != null && context.getTypeName() != null) {
				rootAttributes.addAttribute("", TYPE, TYPE, "CDATA", context.getTypeName());
			}
			if (version != null) {
				rootAttributes.addAttribute("", ODATA_VERSION, ODATA_VERSION, "CDATA", version.name());
			}
			emitValue(parser, token, rootAttributes);
			// Jackson accepts several root values separated by whitespace, so input such as "{}
			// {}" would return the second START_OBJECT here and fail.
			if (parser.nextToken() != null) {
				throw new SAXException("Unexpected content after the JSON document at " + parser.currentLocation());
			}
			contentHandler.endDocument();
		}
	}

	@Override
	public void parse(String systemId) throws IOException, SAXException {
		parse(new InputSource(systemId));
	}

	private JsonParser createParser(InputSource input) throws IOException {
		// The sources are tried in order: character stream, then byte stream (Jackson detects the
		// encoding), then the system id opened as a URL.
		if (input.getCharacterStream() != null) {
			return JSON.createParser(input.getCharacterStream());
		}
		if (input.getByteStream() != null) {
			return JSON.createParser(input.getByteStream());
		}
		if (input.getSystemId() != null) {
			return JSON.createParser(new URL(input.getSystemId()).openStream());
		}
		throw new IOException("The input source has no stream and no system id");
	}

	/**
	 * Emits the value that starts at the current token, up to and including its last token.
	 */
	private void emitValue(JsonParser parser, JsonToken token, AttributesImpl attributes)
			throws IOException, SAXException {
		// A trace of {"Id":1,"Tags":["a"]} gives map, then number key="Id" with text 1, then array
		// key="Tags" holding string a, then end of map.
		switch (token) {
		case START_OBJECT:
			start(MAP, attributes);
			// Each t here is a FIELD_NAME, and emitValue consumes the whole member value, so the
			// next nextToken lands on the following name or on END_OBJECT.
			for (JsonToken t = parser.nextToken(); t != JsonToken.END_OBJECT; t = parser.nextToken()) {
				// Each member gets a new attribute set, so one member's key never carries over to
				// the next.
				AttributesImpl member = new AttributesImpl();
				member.addAttribute("", KEY, KEY, "CDATA", parser.currentName());
				emitValue(parser, parser.nextToken(), member);
			}
			end(MAP);
			break;
		case START_ARRAY:
			start(ARRAY, attributes);
			// Array items carry no key attribute, which is how JsonWriter tells them apart from
			// object members.
			for (JsonToken t = parser.nextToken(); t != JsonToken.END_ARRAY; t = parser.nextToken()) {
				emitValue(parser, t, new AttributesImpl());
			}
			end(ARRAY);
			break;
		case VALUE_STRING:
			scalar(STRING, attributes, parser.getText());
			break;
		case VALUE_NUMBER_INT:
		case VALUE_NUMBER_FLOAT:
			// getText returns the number as written, so 2.5E3 stays "2.5E3" and 10.50 keeps its
			// trailing zero.
			scalar(NUMBER, attributes, parser.getText());
			break;
		case VALUE_TRUE:
		case VALUE_FALSE:
			scalar(BOOLEAN, attributes, parser.getText());
			break;
		case VALUE_NULL:
			// Null becomes an empty element with no character content.
			start(NULL, attributes);
			end(NULL);
			break;
		default:
			// This is reached, for example, for an embedded-object token, which has no element
			// form.
			throw new SAXException("Unexpected JSON token " + token + " at " + parser.currentLocation());
		}
	}

	private void scalar(String name, AttributesImpl attributes, String text) throws SAXException {
		start(name, attributes);
		contentHandler.characters(text.toCharArray(), 0, text.length());
		end(name);
	}

	private void start(String name, AttributesImpl attributes) throws SAXException {
		// The namespace URI is empty and the local and qualified names are the same, so elements
		// are matched by plain name.
		contentHandler.startElement("", name, name, attributes);
	}

	private void end(String name) throws SAXException {
		contentHandler.endElement("", name, name);
	}

	@Override
	public boolean getFeature(String name) throws SAXNotRecognizedException {
		Boolean value = features.get(name);
		if (value == null) {
			throw new SAXNotRecognizedException(name);
		}
		return value;
	}

	/**
	 * Only the namespace features are known; the events are the same whatever their values.
	 */
	@Override
	public void setFeature(String name, boolean value) throws SAXNotRecognizedException {
		if (!features.containsKey(name)) {
			throw new SAXNotRecognizedException(name);
		}
		features.put(name, value);
	}

	@Override
	public Object getProperty(String name) throws SAXNotRecognizedException {
		throw new SAXNotRecognizedException(name);
	}

	@Override
	public void setProperty(String name, Object value) throws SAXNotRecognizedException {
		throw new SAXNotRecognizedException(name);
	}

	@Override
	public void setEntityResolver(EntityResolver resolver) {
		this.entityResolver = resolver;
	}

	@Override
	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	@Override
	public void setDTDHandler(DTDHandler handler) {
		this.dtdHandler = handler;
	}

	@Override
	public DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	@Override
	public void setContentHandler(ContentHandler handler) {
		this.contentHandler = handler;
	}

	@Override
	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	@Override
	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}
}
