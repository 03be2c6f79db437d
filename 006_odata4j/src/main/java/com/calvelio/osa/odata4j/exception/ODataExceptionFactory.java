/*
 * Builds OData error payloads for faults. toJson wraps a fault object in an OError whose inner
 * part is a complex object; createErrorComplexObjectResponse types that object through the
 * converter's EDM metadata. The JSON style, verbose or lite, follows the Accept value that
 * ExceptionProvider.fillContext stores in the service context. Without a fault or a stored Accept
 * header, toJson returns null.
 */
package com.calvelio.osa.odata4j.exception;

import com.calvelio.osa.common.odata.api.AbstractFault;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.api.exception.AbstractExceptionFactory;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.utils.ODataConverter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.odata4j.core.OComplexObject;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.OError;
import org.odata4j.core.OErrors;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.format.json.JsonErrorFormatWriter;
import org.odata4j.format.json.lite.JsonErrorFormatWriterLite;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.Responses;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataExceptionFactory extends AbstractExceptionFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ODataExceptionFactory.class);
	
	protected ODataConverter<ODataType> converter;
	
	public ODataExceptionFactory(ODataConverter<ODataType> converter, String enableErrorStacktrace) {
		this.converter = converter;
		// Only a value of "true", in any case, turns the flag on; null or any other text leaves it
		// off.
		isEnableErrorStacktrace = Boolean.parseBoolean(enableErrorStacktrace);
	}
	
	protected String toJson(AbstractFault fault, int statusCode, String message) {
		
		String result = null;
		if (fault != null) {
			OError oError = OErrors.error("" + statusCode, message, "", createErrorComplexObjectResponse(fault));
			StringWriter sw = new StringWriter();
			Map<String, String> headers = Context.getServiceContext().getExtraHeaders();
			String acceptHeader = headers.get("Accept");
			String baseUrlHeader = headers.get("BaseUrl");
			// With no stored Accept header nothing is written and result stays null.
			// "odata=verbose" is checked first, so "application/json;odata=verbose" gets the
			// verbose writer; plain application/json gets the lite writer; anything else falls
			// back to verbose.
			if (acceptHeader != null) {
				if (acceptHeader.contains("odata=verbose")) {
					JsonErrorFormatWriter writer = new JsonErrorFormatWriter(null);
					writer.write(null, baseUrlHeader, sw, Responses.error(oError));
				}
				else if (acceptHeader.contains("application/json")) {
					JsonErrorFormatWriterLite writer = new JsonErrorFormatWriterLite(null);
					writer.write(null, baseUrlHeader, sw, Responses.error(oError));
				}
				else {
					JsonErrorFormatWriter writer = new JsonErrorFormatWriter(null);
					writer.write(null, baseUrlHeader, sw, Responses.error(oError));
				}
				result = sw.toString();
			}
		}
		LOG.trace("Inner error: {}", result);
		return result;
	}
	
	private <I extends AbstractFault> ComplexObjectResponse createErrorComplexObjectResponse(I faultInfo) {
		Class<?> clazz = ((Object) faultInfo).getClass();

		// The EDM type name is the mapped namespace, a dot and the simple class name; for example,
		// namespace "N" and class MyFault give "N.MyFault".
		String originNamespace = Utils.getMappedNamespace(clazz).name();
		String fqName = originNamespace + "." + clazz.getSimpleName();
		EdmComplexType type = converter.getMetadata().findEdmComplexType(fqName);

		List<OProperty<?>> properties = new ArrayList<OProperty<?>>();

		try {
			// The properties list is filled in place, and any exception from the converter is
			// rethrown unchecked as OsaRuntimeException.
			converter.addPropertiesFromObject(null, faultInfo, type, properties, null);
		} catch (Exception exception) {
			throw new OsaRuntimeException(exception);
		}

		OComplexObject oComplexObject = OComplexObjects.create(type, properties);

		return Responses.complexObject(oComplexObject, fqName);
	}
}
