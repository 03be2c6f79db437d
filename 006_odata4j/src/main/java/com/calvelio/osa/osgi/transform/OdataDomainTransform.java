package com.calvelio.osa.osgi.transform;

import com.calvelio.osa.odata.commons.core.ODataVersion;

import org.xml.sax.XMLReader;

/**
 * Transforms the messages of an OData domain from one version of the domain to another.
 */
public interface OdataDomainTransform {

	/**
	 * Whether this transform reads messages of the given OData protocol version.
	 */
	boolean canHandle(ODataVersion version);

	/**
	 * Whether a transform is defined from the one domain version to the other.
	 */
	boolean hasTransform(String fromVersion, String toVersion);

	/**
	 * A reader that emits the SAX events of a JSON message.
	 */
	XMLReader getJsonReader(OdataTransformContext context);

	/**
	 * The JSON message transformed for the context; unchanged when no transform is defined.
	 */
	String transform(OdataTransformContext context, String json);

	/**
	 * What the transform of one message needs: the domain, both versions, and the name of the
	 * domain type that the message carries.
	 */
	class OdataTransformContext {
		protected String domain;
		protected String fromVersion;
		protected String toVersion;
		protected String typeName;

		public String getDomain() {
			return domain;
		}

		public String getFromVersion() {
			return fromVersion;
		}

		public String getToVersion() {
			return toVersion;
		}

		public String getTypeName() {
			return typeName;
		}
	}
}
