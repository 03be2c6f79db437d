/*
 * Runs JSON bodies through a Camel direct route whose processor calls the domain transform with
 * the exchange and the version headers. Each call differs in path, direction header and versions,
 * and the test compares the returned body with the expected text exactly.
 */
package com.calvelio.osa.odata4j.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

/**
 * V3 JSON messages of the "tax" test domain (src/test/resources/transform/tax: EDMX 1.0 and 2.0,
 * stylesheet 1.0-2.0 renaming an Invoice's Amount to Total) through a Camel route.
 */
class Odata4jJsonTransformTest {

	/**
	 * Holds a string, a number, a boolean and a null, so one round trip covers every scalar
	 * element; the exact match also requires the same compact spacing.
	 */
	private static final String INVOICE = "{\"Id\":1,\"Amount\":\"10.50\",\"Paid\":false,\"Note\":null}";
	/**
	 * 2.5E3 must come back unchanged, which only holds if numbers keep their written text through
	 * the reader and writer.
	 */
	private static final String OPEN_INVOICES = "{\"odata.metadata\":\"http://localhost/tax/$metadata#Invoices\","
			+ "\"value\":[{\"Id\":1,\"Amount\":\"10.50\"},{\"Id\":2,\"Amount\":2.5E3}]}";

	@Test
	void transformsMessagesInRoute() throws Exception {
		Odata4jJsonTransform transform = new Odata4jJsonTransform("tax");
		// init must run before any transform, because it creates the stylesheet compiler that
		// compiling a stylesheet uses.
		transform.init();
		// The try block stops the Camel context even when an assertion fails.
		try (CamelContext camel = new DefaultCamelContext()) {
			camel.addRoutes(new RouteBuilder() {
				@Override
				public void configure() {
					from("direct:transform").process(e -> transform.transform(e,
							e.getIn().getHeader("fromVersion", String.class), e.getIn().getHeader("toVersion", String.class)));
				}
			});
			camel.start();
			ProducerTemplate producer = camel.createProducerTemplate();

			// entity set request: Invoice from the entity set's type
			assertEquals(INVOICE.replace("Amount", "Total"),
					send(producer, "/tax/Invoices", Exchange.HTTP_METHOD, "POST", "1.0", "2.0", INVOICE));
			// function import response: Invoice from the return type Collection(tax.Invoice)
			assertEquals(OPEN_INVOICES.replace("Amount", "Total"),
					send(producer, "/tax/OpenInvoices()", Exchange.HTTP_RESPONSE_CODE, 200, "1.0", "2.0", OPEN_INVOICES));
			// no stylesheet from 2.0 to 1.0
			assertEquals(OPEN_INVOICES,
					send(producer, "/tax/OpenInvoices()", Exchange.HTTP_RESPONSE_CODE, 200, "2.0", "1.0", OPEN_INVOICES));
			// not an OData path
			assertEquals(INVOICE, send(producer, "/tax/admin/invoices/export", Exchange.HTTP_METHOD, "POST", "1.0", "2.0",
					INVOICE));
		}
	}

	/**
	 * Sends the direction as HTTP_METHOD for a request or HTTP_RESPONSE_CODE for a response, along
	 * with the path, a JSON content type and both versions, and returns the resulting body as a
	 * String.
	 */
	private static String send(ProducerTemplate producer, String path, String directionHeader, Object directionValue,
			String fromVersion, String toVersion, String body) {
		return producer.requestBodyAndHeaders("direct:transform", body,
				Map.of(Exchange.HTTP_PATH, path, directionHeader, directionValue, Exchange.CONTENT_TYPE,
						"application/json", "fromVersion", fromVersion, "toVersion", toVersion),
				String.class);
	}
}
