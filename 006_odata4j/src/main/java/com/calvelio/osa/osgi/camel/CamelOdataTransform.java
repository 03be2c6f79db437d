package com.calvelio.osa.osgi.camel;

import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.osgi.transform.OdataDomainTransform;

import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.camel.Message;

/**
 * A domain transform for the OData messages of a Camel route. The route calls
 * {@link #transform(Exchange, String, String)} on the request (inbound) or the response (outbound)
 * with the domain versions to transform between.
 */
public interface CamelOdataTransform extends OdataDomainTransform {

	/**
	 * The HTTP path of an OData request: a first segment, an optional second one (each with an
	 * optional key or parameter list in parentheses) and an optional type cast segment. Group 1 is
	 * the first segment, group 2 the second, and group 3 the type name of the cast without its
	 * namespace. "/tax/Invoices('1')/tax.Invoice" gives "tax", "Invoices", "Invoice".
	 */
	Pattern ODATA_REGEX = Pattern.compile("^/?(\\w+)(?:\\([^/]*\\))?(?:/(\\w+)(?:\\([^/]*\\))?)?(?:/(?:\\w+\\.)+(\\w+))?/?$");

	String ODATA_VERSION_HEADER = "OData-Version";
	String ODATA_MAX_VERSION_HEADER = "OData-MaxVersion";

	enum MESSAGE_DIRECTION {
		NOT_SPECIFIED, INBOUND, OUTBOUND
	}

	/**
	 * OUTBOUND for a message with an HTTP response code (a response), INBOUND for one with an HTTP
	 * method and no response code (a request), NOT_SPECIFIED otherwise.
	 */
	static MESSAGE_DIRECTION getMessageDirection(Exchange exchange) {
		Message in = exchange.getIn();
		if (in.getHeader(Exchange.HTTP_RESPONSE_CODE) != null) {
			return MESSAGE_DIRECTION.OUTBOUND;
		}
		if (in.getHeader(Exchange.HTTP_METHOD) != null) {
			return MESSAGE_DIRECTION.INBOUND;
		}
		return MESSAGE_DIRECTION.NOT_SPECIFIED;
	}

	/**
	 * Whether the message declares OData V4 in its OData-Version or OData-MaxVersion header (OData
	 * V3 uses DataServiceVersion).
	 */
	static boolean isMessageOdata4(Exchange exchange) {
		Message in = exchange.getIn();
		String version = in.getHeader(ODATA_VERSION_HEADER, String.class);
		if (version == null) {
			version = in.getHeader(ODATA_MAX_VERSION_HEADER, String.class);
		}
		return version != null && version.trim().startsWith("4");
	}

	/**
	 * A prepared context for the message, or null to leave the message as it is.
	 */
	OdataTransformContext createContext(Exchange exchange, String fromVersion, String toVersion);

	/**
	 * Replaces the JSON body of the exchange's message by its transform between the two domain
	 * versions. Messages of an OData version this transform does not handle, and messages for which
	 * no context is created, are left as they are.
	 */
	default void transform(Exchange exchange, String fromVersion, String toVersion) {
		if (!canHandle(isMessageOdata4(exchange) ? ODataVersion.V4 : ODataVersion.V3)) {
			return;
		}
		OdataTransformContext context = createContext(exchange, fromVersion, toVersion);
		if (context != null) {
			Message in = exchange.getIn();
			in.setBody(transform(context, in.getBody(String.class)));
		}
	}

	/**
	 * The context of one message of a route. The type name is looked up in the domain schema of the
	 * version the message is in (the "from" version).
	 */
	abstract class CamelTransformContext extends OdataTransformContext {

		/**
		 * True when the message's type name is found and the message is JSON.
		 */
		public boolean init(String domain, String fromVersion, String toVersion, Exchange exchange) {
			this.domain = domain;
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
			this.typeName = getTypeName(exchange, domain, fromVersion);
			String contentType = exchange.getIn().getHeader(Exchange.CONTENT_TYPE, String.class);
			return typeName != null && contentType != null && contentType.toLowerCase().contains("json");
		}

		/**
		 * Reads the body once as text, so it can be read again and replaced; the transformed body
		 * has another length, so Content-Length is dropped.
		 */
		public void prepare(Exchange exchange) {
			Message in = exchange.getIn();
			in.setBody(in.getBody(String.class));
			in.removeHeader(Exchange.CONTENT_LENGTH);
		}

		/**
		 * The name, without namespace, of the domain type the message carries, or null when it
		 * cannot be found.
		 */
		public abstract String getTypeName(Exchange exchange, String domain, String version);
	}
}
