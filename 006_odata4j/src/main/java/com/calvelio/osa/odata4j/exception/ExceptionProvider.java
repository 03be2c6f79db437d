/*
 * Turns RuntimeExceptions thrown by JAX-RS resources into OData error responses. toResponse first
 * calls fillContext, which copies the Accept header and response info into the shared service
 * context. It then uses the exception as it is if it is an AbstractException, or wraps it as a 500
 * through ODataExceptionFactory, whose toJson reads that stored Accept value; so fillContext must
 * run before any create call. The response body is the exception's inner error. The content type
 * comes from $format first, then from Accept, and otherwise is verbose JSON.
 */
package com.calvelio.osa.odata4j.exception;

import com.calvelio.osa.odata.commons.api.config.DefaultResponseInfoFiller;
import com.calvelio.osa.odata.commons.api.config.ODataResponseInfoFiller;
import com.calvelio.osa.odata.commons.core.Constants;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.exception.AbstractException;
import com.calvelio.osa.odata4j.core.config.DefaultODataConfiguration;

import java.util.List;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * OData specific exception provider.<br/>
 * For unknown runtime exceptions an internal server error exception will be constructed
 */
@Provider
public class ExceptionProvider implements ExceptionMapper<RuntimeException> {
	
	/**
	 * JAX-RS injects these per request, and toResponse reads both, so they must be set before it
	 * runs.
	 */
	@Context
	protected UriInfo uriInfo;
	@Context 
	protected HttpHeaders httpHeaders;
	private ODataExceptionFactory exceptionFactory;
	/**
	 * Created on the first error and then reused, so later calls only refresh its domain name.
	 */
	private ODataResponseInfoFiller responseInfoFiller;
	private DefaultODataConfiguration configuration;
	
	public ExceptionProvider(DefaultODataConfiguration configuration) {
		this.configuration = configuration;
		// Boolean.parseBoolean turns only "true", in any case, into an enabled flag; a missing
		// property (null) leaves stack traces off.
		String enableErrorStacktrace = configuration.getDomainConfiguration().getConfigurationProperty("odata.error.stacktrace");
		exceptionFactory = new ODataExceptionFactory(configuration.getOdataConverter(), enableErrorStacktrace);
	}

	@Override
	public Response toResponse(RuntimeException e) {
		
		// Must come before the factory calls below, because the factory picks the JSON error style
		// from the Accept value stored here.
		fillContext(httpHeaders);
		AbstractException exception;
		if ((Object) e instanceof AbstractException) {
			exception = (AbstractException) (Object) e;
		}
		else {
			// A null message is replaced so the error body always carries text.
			String message = e.getMessage() == null ? "Unexpected server fault" : e.getMessage();
			exception = exceptionFactory.create(Response.Status.INTERNAL_SERVER_ERROR, message, e);
		}
		String innerError = exception.getInnerError();
		// When the exception has no rendered inner error, a second exception with the same status
		// and message is built only to obtain one; it can still be null if no Accept header was
		// stored.
		if (innerError == null) {
			AbstractException innerException = exceptionFactory.create(exception.getHttpStatus(), null, exception.getMessage(), e, null);
			innerError = innerException.getInnerError();
		}
		
		// Status comes from the exception; DataServiceVersion is always sent as 3.0.
		return Response.status(exception.getHttpStatus())
				.type(getErrorContentType(httpHeaders.getRequestHeader(HttpHeaders.ACCEPT), getFormatParameter()))
				.header("DataServiceVersion", "3.0")
				.entity(innerError)
				.build();		
	}
	
	private String getFormatParameter() {
		return uriInfo.getQueryParameters().getFirst("$format");
	}

    /**
     * Resolve content type for an error message.
     *    
     * @param acceptTypes values of the Accept request header
     * @param format value of the $format query parameter
     * @return content type of the error response
     */
    private String getErrorContentType(List<String> acceptTypes, String format) {
		String contentTYpe = "";
		ODataFormat oDataFormat = null;
		// $format wins over Accept, and parseFormat throws UnsupportedOperationException for
		// values it does not know, such as "csv".
		if (format != null) {
			oDataFormat = parseFormat(format);
		}
		if (oDataFormat == null && acceptTypes != null) {
			// A verbose entry stops the loop at once, but an application/json match keeps
			// scanning, so ["application/json", "application/json;odata=verbose"] ends as
			// JSON_VERBOSE.
			for (String acceptType : acceptTypes) {
				if (acceptType.contains("odata=verbose")) {
					oDataFormat = ODataFormat.JSON_VERBOSE;
					break;
				}
				else if (acceptType.contains(MediaType.APPLICATION_JSON)) {
					oDataFormat = ODataFormat.JSON_LITE;
				}
			}
		} 
		if (oDataFormat == null) { 
			oDataFormat = ODataFormat.JSON_VERBOSE;
		}
		
		switch (oDataFormat) {
		case JSON_VERBOSE:
			contentTYpe = Constants.APPLICATION_JAVASCRIPT_VERBOSE_CHARSET_UTF8;
			break;
		case JSON_LITE:
			contentTYpe = Constants.JSON_LITE_CHARSET_UTF8;
			break;	
		case ATOM:
			contentTYpe = Constants.APPLICATION_ATOM_XML_CHARSET_UTF8;
			break;
		default:
			contentTYpe = Constants.APPLICATION_JAVASCRIPT_VERBOSE_CHARSET_UTF8;
			break;
		}	
		return contentTYpe;		
	}

    private ODataFormat parseFormat(String format) {
    	String lowCaseFormat = format.toLowerCase();
    	// The order of the checks matters: "application/json;odata=minimalmetadata" has odata and
    	// json but not odata=verbose, so it is JSON_LITE; "json" alone and
    	// "application/json;odata=verbose" fall through to JSON_VERBOSE.
    	if (lowCaseFormat.contains("json_lite") || (lowCaseFormat.contains("odata") && !lowCaseFormat.contains("odata=verbose") && lowCaseFormat.contains("json")) ) {
    		return ODataFormat.JSON_LITE;
    	}
    	else if (lowCaseFormat.contains("json") || lowCaseFormat.contains("odata=verbose")) {
    		return ODataFormat.JSON_VERBOSE;
    	}
    	else if (lowCaseFormat.contains("atom") || lowCaseFormat.contains(MediaType.APPLICATION_XML) || lowCaseFormat.contains(MediaType.APPLICATION_ATOM_XML)) {
    		return ODataFormat.ATOM;
    	}
    	else {
    		throw new UnsupportedOperationException("Unsupported format " + format);
    	}
	}
    
    private void fillContext(HttpHeaders httpHeaders) {
    	// The header name is matched ignoring case, and only the first value is kept.
    	String acceptValue = com.calvelio.osa.commons.utils.HttpHeaders.getFirstIgnoreCase(httpHeaders.getRequestHeaders(), HttpHeaders.ACCEPT);
		if (acceptValue != null) {
			// used by the exception factory to choose the json format of the error response
			com.calvelio.osa.odata.commons.api.utils.Context.getServiceContext().getExtraHeaders().put(HttpHeaders.ACCEPT, acceptValue);	
		}	
    	
    	// write response info
    	if (responseInfoFiller == null) {
    		responseInfoFiller = new DefaultResponseInfoFiller(configuration.getInstanceConfiguration(), configuration.getDomainConfiguration().getDomainName());
    	}
    	else {
    		// The domain name is set again on each call, so a changed domain configuration is
    		// picked up.
    		responseInfoFiller.setDomainName(configuration.getDomainConfiguration().getDomainName());
    	}
    	// regardless of result status
		responseInfoFiller.fill(com.calvelio.osa.odata.commons.api.utils.Context.getServiceContext());   	
    }
}
