package com.calvelio.osa.olingo.core.client.utils;

import com.calvelio.osa.commons.utils.HttpHeaders;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.client.request.BatchableRequest;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.olingo.core.utils.InternalUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.UUID;

import org.apache.olingo.client.api.communication.header.ODataHeaders;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.core.communication.request.AbstractODataRequest;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The internal client utility class.
 */
public class ClientInternalUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ClientInternalUtils.class);

    /**
     * Blocks instantiation; all members are static.
     */
    private ClientInternalUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Sets the property value in the bean
     *
     * @param entityBean     the destination object
     * @param clientProperty the source property
     * @param edmProperty    the EDM property
     * @param oDataFormat    the OData format
     * @throws Exception
     */
    public static void setPropertyValue(Object entityBean, ClientProperty clientProperty,
                                        EdmProperty edmProperty, ODataFormat oDataFormat) throws Exception {
        // Full-metadata JSON is set from the raw value using the full type name. Other formats go
        // through field lookup and primitiveValueToObject with the short type name, such as
        // "Int32".
        if (ODataFormat.V4_JSON_FULL == oDataFormat) {
            InternalUtils.setReflectedValue(entityBean, clientProperty.getName(),
                    clientProperty.getPrimitiveValue().toValue(),
                    edmProperty.getType().getFullQualifiedName().getFullQualifiedNameAsString());
        } else {
            Field field = Utils.findReflectedValue(entityBean.getClass(), clientProperty.getName());

            if (field != null) {
                // Needed because mapped fields may be private.
                field.setAccessible(true);
                ClientPrimitiveValue clientPrimitiveValue = (ClientPrimitiveValue) clientProperty.getValue();
                Object value = primitiveValueToObject(clientPrimitiveValue, field.getType(), edmProperty.getType().getName());
                field.set(entityBean, value);
            } else {
                // An unmatched property is skipped with a warning rather than failing the whole
                // entity.
                LOG.warn("Cannot map field {} on ODataType {}", clientProperty.getName(), entityBean.getClass().getName());
            }
        }
    }

    /**
     * Gets the first header value by the given name ignoring the case
     *
     * @param response the given OData response
     * @param key      the header key
     * @return the first value of the header
     */
    public static String getFirstHeaderIgnoreCase(ODataResponse response, String key) {
        // Header names are compared ignoring case. A matching name with no values is skipped and
        // the search goes on. Null means no usable match.
        Collection<String> headerNames = response.getHeaderNames();
        if (headerNames == null || headerNames.isEmpty()) {
            return null;
        }
        String result = null;
        for (String name : headerNames) {
            if (!name.equalsIgnoreCase(key)) {
                continue;
            }
            Collection<String> values = response.getHeader(name);
            if (values == null || values.isEmpty()) {
                continue;
            }
            result = values.iterator().next();
            break;
        }
        return result;
    }

    /**
     * Returns headers
     *
     * @param response OData response
     * @param key      the header key
     * @return the response headers
     */
    public static Collection<String> getHeadersIgnoreCase(ODataResponse response, String key) {
        // Same matching as getFirstHeaderIgnoreCase, but all values of the first usable match are
        // returned.
        Collection<String> headerNames = response.getHeaderNames();
        if (headerNames == null || headerNames.isEmpty()) {
            return null;
        }
        Collection<String> result = null;
        for (String name : headerNames) {
            if (!name.equalsIgnoreCase(key)) {
                continue;
            }
            Collection<String> values = response.getHeader(name);
            if (values == null || values.isEmpty()) {
                continue;
            }
            result = values;
            break;
        }
        return result;
    }

    /**
     * Converts a Client Primitive value into a Java Object
     *
     * @param clientPrimitiveValue the given Client Primitive value
     * @param objectProperty       the destination type as Class
     * @param edmTypeName          the EDM type name
     * @return the object, or null if the primitive value is null
     * @throws Exception
     */
    public static Object primitiveValueToObject(ClientPrimitiveValue clientPrimitiveValue, Class<?> objectProperty, String edmTypeName) throws Exception {
        Object result = null;

        String value = null;
        // A null primitive value yields null. Text is trimmed before parsing, and failures from
        // the java.time, UUID, BigDecimal and number parsers propagate to the caller.
        if (clientPrimitiveValue.toValue() != null) {
            value = clientPrimitiveValue.toValue().toString().trim();

            // Names are EDM names without namespace, compared case-sensitively. They are checked
            // before the enum test, so an enum field declared as String still receives a String.
            if ("String".equals(edmTypeName)) {
                result = value;
            } else if ("Date".equals(edmTypeName)) {
                LocalDate localDate = LocalDate.parse(value);
                // A Date becomes a LocalDateTime at the start of that day.
                result = localDate.atStartOfDay();
            } else if ("DateTimeOffset".equals(edmTypeName)) {
                result = ZonedDateTime.parse(value);
            } else if ("TimeOfDay".equals(edmTypeName)) {
                result = LocalTime.parse(value);
            } else if ("Duration".equals(edmTypeName)) {
                result = Duration.parse(value);
            } else if ("Guid".equals(edmTypeName)) {
                result = UUID.fromString(value);
            } else if ("Decimal".equals(edmTypeName)) {
                result = new BigDecimal(value);
            } else if ("Int64".equals(edmTypeName)) {
                result = Long.parseLong(value);
            } else if ("Boolean".equals(edmTypeName)) {
                // Never throws: any text other than "true", ignoring case, gives false.
                result = Boolean.parseBoolean(value);
            } else if ("Double".equals(edmTypeName)) {
                result = Double.parseDouble(value);
            } else if ("Int32".equals(edmTypeName)) {
                result = Integer.parseInt(value);
            } else if ("Int16".equals(edmTypeName)) {
                result = Short.parseShort(value);
            } else if (objectProperty.isEnum()) {
                result = Utils.toEnumValue(value, objectProperty);
            } else {
                // Unknown EDM types fall back to the trimmed text.
                result = value;
            }
        }
        return result;
    }

    /**
     * Checks for enabled log
     *
     * @param logInterceptorWrapper LogInterceptorWrapper object
     * @return the result of check
     */
    public static boolean isLogEnabled(LogInterceptorWrapper logInterceptorWrapper) {
        // True whenever a wrapper exists; the wrapper's own isLogEnabled flag is not consulted
        // here.
        boolean isLogEnabled = false;
        if (logInterceptorWrapper != null) {
            isLogEnabled = true;
        }
        return isLogEnabled;
    }

    public static void removeBatchForbiddenHeaders(BatchableRequest request) {
        // The wrapped request must be an AbstractODataRequest, otherwise the cast fails. Every
        // header listed in BATCH_ROOT_HEADERS is removed from it.
        ODataHeaders headers = ((AbstractODataRequest) request.getWrappedRequest()).getHeader();
        for (String forbiddenHeader : HttpHeaders.BATCH_ROOT_HEADERS) {
            headers.removeHeader(forbiddenHeader);
        }
    }

}
