/*
 * Rebuilds JSON from the SAX events of the element form that JsonReader emits, by driving a
 * Jackson generator. startElement first writes the member name when the generator is inside an
 * object, then opens an object or array, or starts a text buffer for a scalar. characters fills
 * that buffer, and endElement writes the scalar or closes the container. Output is buffered, so
 * the writer holds the full JSON only after close.
 */
package com.calvelio.osa.osgi.transform;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the SAX events of the XML form that {@link JsonReader} emits back as JSON. Attributes other
 * than "key" are ignored, and so is text outside the value elements.
 */
class JsonWriter extends DefaultHandler implements Closeable {

	private static final JsonFactory JSON = new JsonFactory();

	private final JsonGenerator generator;
	/**
	 * The text of the value element being read, null outside one.
	 */
	private StringBuilder text;

	JsonWriter(Writer out) throws IOException {
		this.generator = JSON.createGenerator(out);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// localName is empty when the processor does not report namespace names, so the qualified
		// name is used instead.
		String name = localName == null || localName.isEmpty() ? qName : localName;
		try {
			// A key is required for every element directly inside a map, scalars included; the
			// root element and array items need none.
			if (generator.getOutputContext().inObject()) {
				String key = attributes.getValue(JsonReader.KEY);
				if (key == null) {
					throw new SAXException("Object member " + name + " has no key");
				}
				generator.writeFieldName(key);
			}
			switch (name) {
			case JsonReader.MAP:
				generator.writeStartObject();
				break;
			case JsonReader.ARRAY:
				generator.writeStartArray();
				break;
			case JsonReader.STRING:
			case JsonReader.NUMBER:
			case JsonReader.BOOLEAN:
			case JsonReader.NULL:
				text = new StringBuilder();
				break;
			default:
				throw new SAXException("Unknown JSON element " + name);
			}
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName == null || localName.isEmpty() ? qName : localName;
		try {
			switch (name) {
			case JsonReader.MAP:
				generator.writeEndObject();
				break;
			case JsonReader.ARRAY:
				generator.writeEndArray();
				break;
			case JsonReader.STRING:
				generator.writeString(text.toString());
				break;
			case JsonReader.NUMBER:
				// The text is written as is, apart from trimming, so "2.5E3" comes out unchanged
				// rather than as 2500.0.
				generator.writeNumber(text.toString().trim());
				break;
			case JsonReader.BOOLEAN:
				// Any text other than "true" (case ignored) becomes false.
				generator.writeBoolean(Boolean.parseBoolean(text.toString().trim()));
				break;
			default:
				// Only null reaches this branch, because startElement has already rejected unknown
				// names.
				generator.writeNull();
				break;
			}
			// Clearing the buffer makes characters ignore any text between value elements.
			text = null;
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void close() throws IOException {
		// Closing flushes the generator's buffer into the Writer, so the caller reads the Writer
		// only after this call.
		generator.close();
	}
}
