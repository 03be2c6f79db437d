/*
 * Holds the shared strings, charset objects and lookup tables used across the OData layer, all
 * filled while the class initializes. Static fields and static blocks run in textual order, so the
 * EnumMap exists before its block fills it and UTF_8_LOWER is computed before the media-type
 * strings that append it. Callers read keyed OData names through get, HTTP header names through
 * the nested Headers class, and primitive-type, error and header-set data through public static
 * maps and a set. No instance is ever needed, and private constructors keep both classes from
 * being built.
 */
package com.calvelio.osa.odata.commons.core;

import com.calvelio.osa.commons.config.DomainConfiguration;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static, so the class is used by name alone.
 */
public class Constants {

	/**
	 * Keyed by the ConstantKey enum, and only the keys put in the static block below have values.
	 */
	private static Map<ConstantKey, String> constantsMap = new EnumMap<>(ConstantKey.class);

	/**
	 * Carriage return then line feed, the two-byte line terminator, kept as raw bytes so it can be
	 * written straight to a stream.
	 */
	protected static final byte[] CRLF = { 13, 10 };
	public static final Charset ENCODING = StandardCharsets.UTF_8;
	/**
	 * A single decoder built from ENCODING and shared through this field. The static block sets
	 * its error actions during class initialization, before any other code can read the field.
	 */
	public static final CharsetDecoder DECODER = ENCODING.newDecoder();

	static {
		// IGNORE makes the decoder drop malformed and unmappable sequences and keep going rather
		// than report an error. Decoded text can then be shorter than the input, but decoding does
		// not fail on such bytes.
		DECODER.onMalformedInput(CodingErrorAction.IGNORE);
		DECODER.onUnmappableCharacter(CodingErrorAction.IGNORE);

		// Property names in OData JSON payloads. The JSON_TYPE_NAME entry and JSON_TYPE_SUFFIX
		// below hold the same text.
		constantsMap.put(ConstantKey.JSON_ID_NAME, "@odata.id");
		constantsMap.put(ConstantKey.JSON_TYPE_NAME, "@odata.type");
		constantsMap.put(ConstantKey.JSON_NAVIGATION_SUFFIX, "@odata.navigationLink");
		constantsMap.put(ConstantKey.JSON_EDITLINK_NAME, "@odata.editLink");
		// XML namespace URIs for the data, metadata, GeoRSS, GML and EDM vocabularies, matched as
		// exact strings.
		constantsMap.put(ConstantKey.DATASERVICES_NS, "http://docs.oasis-open.org/odata/ns/dataservices");
		constantsMap.put(ConstantKey.METADATA_NS, "http://docs.oasis-open.org/odata/ns/metadata");
		constantsMap.put(ConstantKey.GEORSS_NS, "http://www.georss.org/georss");
		constantsMap.put(ConstantKey.GML_NS, "http://www.opengis.net/gml");
		constantsMap.put(ConstantKey.EDM_NS, "http://docs.oasis-open.org/odata/ns/edm");
		constantsMap.put(ConstantKey.ATOM_LINK_REL, "http://docs.oasis-open.org/odata/ns/related/");
		// Same header name as Headers.ODATA_VERSION_V4.
		constantsMap.put(ConstantKey.ODATA_SERVICE_VERSION, "OData-Version");
		// ODATA_METADATA_PREFIX below is this same URL with $metadata# appended, written out a
		// second time. A change to one needs the same change to the other to keep them aligned.
		constantsMap.put(ConstantKey.DEFAULT_SERVICE_URL,
				"http://localhost:9080/stub/StaticService/V40/Static.svc/");
		constantsMap.put(ConstantKey.ODATA_METADATA_PREFIX,
				"http://localhost:9080/stub/StaticService/V40/Static.svc/$metadata#");
		constantsMap.put(ConstantKey.ODATA_METADATA_ENTITY_SUFFIX, "/$entity");
		constantsMap.put(ConstantKey.ODATA_COUNT_NAME, "odata.count");
		// The d: and m: prefixes are part of the qualified Atom element names, as in m:inline and
		// m:properties below.
		constantsMap.put(ConstantKey.ATOM_PROPERTY_PREFIX, "d:");
		constantsMap.put(ConstantKey.ATOM_LINK_ENTRY, "application/atom+xml;type=entry");
		constantsMap.put(ConstantKey.ATOM_LINK_FEED, "application/atom+xml;type=feed");
		constantsMap.put(ConstantKey.INLINE_LOCAL, "inline");
		constantsMap.put(ConstantKey.LINKS_FILE_PATH, "links");
		constantsMap.put(ConstantKey.INLINE, "m:inline");
		constantsMap.put(ConstantKey.PROPERTIES, "m:properties");
		constantsMap.put(ConstantKey.LINK, "link");
		constantsMap.put(ConstantKey.METADATA, "metadata");
		constantsMap.put(ConstantKey.SERVICES, "services");
		constantsMap.put(ConstantKey.FEED, "feed");
		constantsMap.put(ConstantKey.ENTITY, "entity");
		constantsMap.put(ConstantKey.REF, "references");
		// A file name ending in .bin, not the bare $value segment, which DOLLAR_VALUE holds.
		constantsMap.put(ConstantKey.MEDIA_CONTENT_FILENAME, "$value.bin");
		constantsMap.put(ConstantKey.SKIP_TOKEN, "skiptoken");
		constantsMap.put(ConstantKey.FILTER, "filter");
		constantsMap.put(ConstantKey.ORDERBY, "orderby");
		constantsMap.put(ConstantKey.JSON_VALUE_NAME, "value");
		// The NAME form has no leading @ while the SUFFIX form has one, so the two do not match
		// the same JSON keys.
		constantsMap.put(ConstantKey.JSON_NEXTLINK_NAME, "odata.nextLink");
		constantsMap.put(ConstantKey.JSON_NEXTLINK_SUFFIX, "@odata.nextLink");
		constantsMap.put(ConstantKey.JSON_ODATAMETADATA_NAME, "odata.metadata");
		constantsMap.put(ConstantKey.JSON_NAVIGATION_BIND_SUFFIX, "@odata.bind");
		constantsMap.put(ConstantKey.JSON_MEDIA_SUFFIX, "@odata.mediaEditLink");
		constantsMap.put(ConstantKey.JSON_TYPE_SUFFIX, "@odata.type");
		constantsMap.put(ConstantKey.JSON_COUNT_SUFFIX, "@odata.count");
		
	}

	/**
	 * Returns the mapped string, or null for any ConstantKey that the static block never put.
	 */
	public static String get(ConstantKey key) {
		return constantsMap.get(key);
	}

	/**
	 * HTTP header names, grouped in a nested class whose private constructor leaves only its
	 * static fields usable.
	 */
	public static class Headers {
		public static final String X_HTTP_METHOD = "X-HTTP-METHOD";
		/**
		 * DATA_SERVICE_VERSION and ODATA_VERSION_V3 carry the same header name, and
		 * ODATA_VERSION_V4 matches the ODATA_SERVICE_VERSION entry in the constant map.
		 */
		public static final String DATA_SERVICE_VERSION = "DataServiceVersion";
		public static final String CONTENT_TYPE = "Content-Type";
		public static final String USER_AGENT = "User-Agent";
		public static final String IF_MATCH = "If-Match";
		public static final String IF_NONE_MATCH = "If-None-Match";
		public static final String E_TAG = "ETag";
		public static final String X_FORWARDED_HOST = "X-Forwarded-Host";
		public static final String X_FORWARDED_CONTEXTPATH = "X-Forwarded-ContextPath";
		public static final String X_FORWARDED_PREFIX = "X-Forwarded-Prefix";
		public static final String X_FORWARDED_PROTO = "X-Forwarded-Proto";
		public static final String X_FORWARDED_PORT = "X-Forwarded-Port";
		public static final String COLLECTION = "collection";
		public static final String ACCEPT_CHARSET = "Accept-Charset";
		public static final String ACCEPT = "Accept";
		public static final String LOCATION = "Location";
		public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
		public static final String CONTENT_LENGTH = "Content-Length";
		/**
		 * Each V3/V4 pair names the same header for two protocol versions: V3 uses the DataService
		 * names, V4 the OData- prefixed ones.
		 */
		public static final String MAX_DATA_SERVICE_VERSION_V3 = "MaxDataServiceVersion";
		public static final String MAX_DATA_SERVICE_VERSION_V4 = "OData-MaxVersion";
		public static final String ODATA_VERSION_V3 = "DataServiceVersion";
		public static final String ODATA_VERSION_V4 = "OData-Version";
		public static final String ASYNC_RESULT = "AsyncResult";

		public static final String PREFER = "Prefer";

		private Headers() {

		}
	}

	/**
	 * Sort direction tokens in lower case, as written in an orderby clause.
	 */
	public static final String ASC = "asc";
	public static final String DESC = "desc";
	public static final String SLASH = "/";

	/**
	 * The dotted fault keys share the Fault prefix, while OSA_FAULT follows the @-prefixed
	 * annotation form used in the JSON names above.
	 */
	public static final String FAULT_TYPE = "Fault.Type";
	public static final String FAULT = "Fault";
	public static final String FAULT_CODE = "Fault.Code";
	public static final String FAULT_PAYLOAD = "Fault.Payload";
	public static final String FAULT_CONTENT_TYPE = "Fault.ContentType";
	public static final String OSA_FAULT = "@osa.fault";

	// Header Keys
	public static final String CORRELATION_ID = "CorrelationId";
	/**
	 * CI_INSTANCE_ID and INSTANCE_ID hold the same text, InstanceId. OSA_COMMON_HEADERS joins
	 * CI_INSTANCE_ID to CLIENTINFO with a delimiter.
	 */
	public static final String PRODUCT_ID = "ProductId";
	public static final String RESOURCE_ID = "ResourceId";
	public static final String SECURITY_TOKEN = "SecurityToken";
	public static final String TENANT = "Tenant";
	public static final String PERMISSIONS = "Permissions";
	public static final String CLIENTINFO = "ClientInfo";
	public static final String CI_INSTANCE_ID = "InstanceId";
	public static final String CI_CLIENT_ID = "ClientId";
	public static final String CI_DEVICE_MODEL = "DeviceModel";
	public static final String CI_DEVICE_MODEL_VERSION = "DeviceModelVersion";
	public static final String CI_INSTANCE_TAG = "InstanceTag";
	public static final String CI_LOCALE = "Locale";
	public static final String CI_MACHINE_NAME = "MachineName";
	public static final String CI_OS_NAME = "OperatingSystemName";
	public static final String CI_OS_VERSION = "OperatingSystemVersion";
	public static final String CI_ORIGIN_IP = "OriginIp";
	public static final String CI_VERSION = "Version";
	public static final String CI_RUNTIME_NAME = "RuntimeName";
	public static final String CI_RUNTIME_VERSION = "RuntimeVersion";
	public static final String CI_DOMAIN_VERSION = "DomainVersion";
	public static final String CI_FRAMEWORK_VERSION = "FrameworkVersion";
	public static final String CI_TIMEZONE = "Timezone";
	public static final String REQUESTINFO = "RequestInfo";
	public static final String RESPONSEINFO = "ResponseInfo";
	public static final String EXTENSION_ITEM = "ExtensionItem";
	public static final String TIMESTAMP = "Timestamp";
	public static final String INSTANCE_ID = "InstanceId";

	public static final String ODATA_CUSTOM_STREAM = "OData.Custom.Stream";
	public static final String VALUE = "Value";
	/**
	 * Ends with a space, so a token can be appended directly to give Bearer followed by the token.
	 */
	public static final String BEARER_PREF = "Bearer ";

	public static final String REQUEST_DURATION = "Duration";

	/**
	 * The message prefixes end in a space so that a name can be concatenated straight after them.
	 * ERROR_QUERY_INFO also starts with a space so it can sit between two values, and
	 * ERROR_CONVERT_ENTITY ends with an open bracket.
	 */
	public static final String ERROR_CREATE_ENTITY = "Failed to create an entity for ";
	public static final String ERROR_DELETE_ENTITY = "Failed to delete an entity from ";
	public static final String ERROR_UPDATE_ENTITY = "Failed to update an entity from ";
	public static final String ERROR_GET_ENTITY = "Failed to get an entity from ";
	public static final String ERROR_GET_NAV_PROP = "Failed to get related entity from ";
	public static final String ERROR_GET_NAV_PROP_COUNT = "Failed to get related entity count from ";
	public static final String ERROR_GET_ENTITIES = "Failed to get entities from ";
	public static final String ERROR_GET_ENTITIES_COUNT = "Failed get entities count from ";
	public static final String ERROR_CREATE_LINK = "Failed to create a link to navigable property ";
	public static final String ERROR_UPDATE_LINK = "Failed to update a link to navigable property ";
	public static final String ERROR_DELETE_LINK = "Failed to delete a link to navigable property ";
	public static final String ERROR_OPERATION = "Failed to invoke an operation ";
	public static final String ERROR_EXPAND = "Failed to expand an entity ";
	public static final String ERROR_BUILD_RESPONSE = "Failed to build a response ";
	public static final String ERROR_CREATE_MEDIA = "Failed to create a media source for ";
	public static final String ERROR_UPDATE_MEDIA = "Failed to update a media source from ";
	public static final String ERROR_GET_MEDIA = "Failed to get a media source from ";
	public static final String ERROR_DELETE_MEDIA = "Failed to delete a media source from ";
	public static final String ERROR_BUILD_QUERY = "Failed to create a query holder ";
	public static final String ERROR_FILTER_PREDICATE = "Failed to filter predicate ";
	public static final String ERROR_NO_ENTITY_FOUND = "No entity found in entityset ";
	public static final String ERROR_NO_OPERATION_RESULT_FOUND = "No result found for operation ";
	public static final String ERROR_QUERY_INFO = " and query info ";
	public static final String ERROR_NOT_IMPLEMENTED = "Not implemented";
	public static final String ERROR_NOT_FOUND_ID = "Entity ID cannot be null";
	public static final String ERROR_BAD_REQUEST_NO_ENTITY_ID = "No entity id provided in the request";
	public static final String ERROR_ACTION = "Failed to invoke an action ";
	public static final String ERROR_FUNCTION = "Failed to invoke a function ";
	public static final String ERROR_INVALID_RESOURCE = "Invalid resource type ";
	public static final String ERROR_CONVERT_ENTITY = "Failed convert entity: [";
	public static final String ERROR_FIND_ENTITYSET = "EntitySet is not found for: ";
	public static final String ERROR_READ_ENTITYSET = "Failed to read the entity for the path: ";
	public static final String ERROR_READ_PROPERTY = "Failed to read Property for the path: ";
	public static final String ERROR_TYPE_IS_NOT_MAPPED = "Type is not mapped: ";
	/**
	 * A format pattern with one %s placeholder, meant for String.format with a single argument.
	 * For example, String.format(ERROR_BATCH, "timeout") gives Batch error: timeout.
	 */
	public static final String ERROR_BATCH = "Batch error: %s";
	public static final String ERROR_BAD_SECURITY_TOKEN = "Invalid SecurityToken";
	public static final String MEDIA_CONTENT_TYPE = "application/octet-stream; charset=UTF-8";
	public static final String AS_STREAM = "AsStream";
	public static final String DOLLAR_VALUE = "$value";
	public static final String ADD_LINK_PREFIX = "addLinkTo";
	public static final String SET_LINK_PREFIX = "setLinkTo";
	public static final String DELETE_LINK_PREFIX = "deleteLinkTo";
	public static final String TIMER_MESSAGE_CONVERT_TO_ODATA_SERVICE = "Service convert OSA object to OData object";
	public static final String TIMER_MESSAGE_CONVERT_FROM_ODATA_SERVICE = "Service convert OData object to OSA object";
	public static final String TIMER_MESSAGE_CONVERT_TO_ODATA_CLIENT = "Client convert OSA object to OData object";
	public static final String TIMER_MESSAGE_CONVERT_FROM_ODATA_CLIENT = "Client convert OData object to OSA object";

	/**
	 * Separator between a media type and its charset parameter. Being protected, it is reachable
	 * from this package and from subclasses.
	 */
	protected static final String CHARSETS = ";charset=";

	// UTF-8 lower case

	public static final String UTF_8_LOWER = StringUtils.lowerCase(StandardCharsets.UTF_8.name());
	/**
	 * UTF_8_LOWER lowercases the UTF-8 charset name to utf-8, so TEXT_PLAIN_CHARSET_UTF8 becomes
	 * text/plain;charset=utf-8. UTF_8_LOWER comes from a method call rather than a compile-time
	 * constant, so the combined fields must stay below its declaration to see its value.
	 */
	public static final String TEXT_PLAIN = "text/plain";
	public static final String TEXT_PLAIN_CHARSET_UTF8 = TEXT_PLAIN + CHARSETS + UTF_8_LOWER;

	public static final String APPLICATION_ATOM_XML = "application/atom+xml";
	public static final String APPLICATION_ATOM_XML_CHARSET_UTF8 = APPLICATION_ATOM_XML + CHARSETS + UTF_8_LOWER;

	public static final String APPLICATION_XML = "application/xml";
	public static final String APPLICATION_XML_CHARSET_UTF8 = APPLICATION_XML + CHARSETS + UTF_8_LOWER;

	public static final String TEXT_JAVASCRIPT_CHARSET_UTF8 = "text/javascript" + CHARSETS + UTF_8_LOWER;

	/**
	 * APPLICATION_JAVASCRIPT and JSON_LITE hold the same media type. The odata=minimalmetadata,
	 * verbose and fullmetadata values are the older odata= format parameter.
	 */
	public static final String APPLICATION_JAVASCRIPT = "application/json;odata=minimalmetadata";
	public static final String APPLICATION_JAVASCRIPT_VERBOSE = "application/json;odata=verbose";
	public static final String JSON_LITE = "application/json;odata=minimalmetadata";
	public static final String JSON_LITE_FULL = "application/json;odata=fullmetadata";
	public static final String JSON_LITE_CHARSET_UTF8 = JSON_LITE + CHARSETS + UTF_8_LOWER;

	/**
	 * The literal here equals APPLICATION_JAVASCRIPT, so the result equals JSON_LITE_CHARSET_UTF8:
	 * application/json;odata=minimalmetadata;charset=utf-8.
	 */
	public static final String APPLICATION_JAVASCRIPT_CHARSET_UTF8 = "application/json;odata=minimalmetadata"
			+ CHARSETS + UTF_8_LOWER;

	public static final String APPLICATION_JAVASCRIPT_VERBOSE_CHARSET_UTF8 = "application/json;odata=verbose"
			+ CHARSETS + UTF_8_LOWER;

	public static final String APPLICATION_JAVASCRIPT_FULL_CHARSET_UTF8 = "application/json;odata=fullmetadata"
			+ CHARSETS + UTF_8_LOWER;

	// OData V4 based literals for js json content type

	public static final String V4_JSON_MINIMAL = "application/json;odata.metadata=minimal";
	/**
	 * These spell the parameter odata.metadata with a dot, unlike the odata= form above, so
	 * strings from the two families never compare equal.
	 */
	public static final String V4_JSON_FULL = "application/json;odata.metadata=full";
	public static final String V4_JSON_NONE = "application/json;odata.metadata=none";

	/**
	 * For example, V4_JSON_MINIMAL plus ;charset= plus utf-8 gives
	 * application/json;odata.metadata=minimal;charset=utf-8.
	 */
	public static final String APPLICATION_V4_JSON_MINIMAL_CHARSET_UTF8 = V4_JSON_MINIMAL + CHARSETS + UTF_8_LOWER;

	public static final String APPLICATION_V4_JSON_FULL_CHARSET_UTF8 = V4_JSON_FULL + CHARSETS + UTF_8_LOWER;

	public static final String APPLICATION_V4_JSON_NONE_CHARSET_UTF8 = V4_JSON_NONE + CHARSETS + UTF_8_LOWER;

	// Query Characters

	public static final String STAR_OPERATOR = "*";
	/**
	 * STAR_OPERATOR, EXPAND_ALL and SELECT_ALL all hold the asterisk. EXPAND_LEVELS_MAX is the
	 * word used in place of a numeric level count.
	 */
	public static final String EXPAND_ALL = "*";
	public static final String EXPAND_LEVELS_MAX = "max";
	public static final String SELECT_ALL = "*";
	/**
	 * Holds the word Empty, not an empty string.
	 */
	public static final String EMPTY = "Empty";

	// Constants for async operations

	public static final String STATUS_MONITOR_TOKEN = "$async";
	/**
	 * The two async tokens differ only by the Token suffix, so a startsWith check on $async also
	 * matches $asyncToken.
	 */
	public static final String MONITOR_ASYNCTOKEN = "$asyncToken";
	public static final String ASYNC_SLEEP = "sleep";

	/**
	 * Uses a case-insensitive comparator, so contains finds CorrelationId and correlationid alike,
	 * and names that differ only in case are stored once. The set is filled by an instance
	 * initializer of an anonymous TreeSet subclass.
	 */
	public static final Set<String> OSA_COMMON_HEADERS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER) {
		// Declared because the anonymous subclass inherits Serializable from TreeSet.
		private static final long serialVersionUID = 1L;

		{
			// Besides these six fixed names, the loop below adds one ClientInfo/InstanceId name
			// per HeaderNameDelimiter value. For example, a delimiter whose value() is a dot would
			// add ClientInfo.InstanceId. Building this set therefore reads
			// DomainConfiguration.HeaderNameDelimiter during this class's initialization.
			add(CORRELATION_ID);
			add(PRODUCT_ID);
			add(EXTENSION_ITEM);
			add(TIMESTAMP);
			add(TENANT);
			add(RESOURCE_ID);
			// one ClientInfo/InstanceId header name per supported delimiter
			for (DomainConfiguration.HeaderNameDelimiter hnd : DomainConfiguration.HeaderNameDelimiter.values())
				add(CLIENTINFO + hnd.value() + CI_INSTANCE_ID);
		}
	};

	// V3 metatype v4 metatype
	public static Map<String, TypeData> primitiveTypeMap = new HashMap<>();
	/**
	 * Both maps go from an OData primitive type name to a TypeData built from a Java class name
	 * and a lower-case token. The V3 map also has DateTime and Time, which the V4 map lacks, so a
	 * V4 lookup of either returns null.
	 */
	public static Map<String, TypeData> primitiveTypeMapV4 = new HashMap<>();

	static {

		// byte[] is written as source text because byte[].class.getName() would give [B.
		primitiveTypeMap.put("Binary", new TypeData("byte[]", "binary"));
		// In this map only, the tokens for Boolean, Byte, Double and SByte end in an underscore;
		// the V4 map uses the plain words.
		primitiveTypeMap.put("Boolean", new TypeData(Boolean.class.getName(), "boolean_"));
		primitiveTypeMap.put("Byte", new TypeData(Byte.class.getName(), "byte_"));
		primitiveTypeMap.put("Decimal", new TypeData(java.math.BigDecimal.class.getName(), "decimal"));
		primitiveTypeMap.put("Double", new TypeData(Double.class.getName(), "double_"));
		primitiveTypeMap.put("Single", new TypeData(Float.class.getName(), "single"));
		primitiveTypeMap.put("Guid", new TypeData(UUID.class.getName(), "guid"));
		primitiveTypeMap.put("Int16", new TypeData(Short.class.getName(), "int16"));
		primitiveTypeMap.put("Int32", new TypeData(Integer.class.getName(), "int32"));
		primitiveTypeMap.put("Int64", new TypeData(Long.class.getName(), "int64"));
		// char.class.getName() yields the string char, in both maps.
		primitiveTypeMap.put("SByte", new TypeData(char.class.getName(), "sbyte_"));
		primitiveTypeMap.put("String", new TypeData(String.class.getName(), "string"));
		// Both puts use the key Enum, and HashMap keeps only the later one, so this map ends up
		// with Enum's class name and the token enum.
		primitiveTypeMap.put("Enum", new TypeData(String.class.getName(), "enum_"));
		primitiveTypeMap.put("Enum", new TypeData(Enum.class.getName(), "enum"));

		// ODATA v3 mapping
		primitiveTypeMap.put("TimeOfDay", new TypeData(LocalTime.class.getName(), "timeofday"));
		// Date maps to LocalDateTime, the same Java type that DateTime uses below.
		primitiveTypeMap.put("Date", new TypeData(LocalDateTime.class.getName(), "date"));
		primitiveTypeMap.put("DateTimeOffset", new TypeData(ZonedDateTime.class.getName(), "datetimeoffset"));

		primitiveTypeMap.put("Duration", new TypeData(Duration.class.getName(), "duration"));

		primitiveTypeMap.put("DateTime", new TypeData(LocalDateTime.class.getName(), "datetime"));
		// Time maps to Duration, the same class the Duration entry uses.
		primitiveTypeMap.put("Time", new TypeData(Duration.class.getName(), "time"));

		// ODATA v4 mapping
		primitiveTypeMapV4.put("Binary", new TypeData("byte[]", "binary"));
		primitiveTypeMapV4.put("Boolean", new TypeData(Boolean.class.getName(), "boolean"));
		primitiveTypeMapV4.put("Byte", new TypeData(Byte.class.getName(), "byte"));
		primitiveTypeMapV4.put("Decimal", new TypeData(java.math.BigDecimal.class.getName(), "decimal"));
		primitiveTypeMapV4.put("Double", new TypeData(Double.class.getName(), "double"));
		primitiveTypeMapV4.put("Single", new TypeData(Float.class.getName(), "single"));
		primitiveTypeMapV4.put("Guid", new TypeData(UUID.class.getName(), "guid"));
		primitiveTypeMapV4.put("Int16", new TypeData(Short.class.getName(), "int16"));
		primitiveTypeMapV4.put("Int32", new TypeData(Integer.class.getName(), "int32"));
		primitiveTypeMapV4.put("Int64", new TypeData(Long.class.getName(), "int64"));
		primitiveTypeMapV4.put("SByte", new TypeData(char.class.getName(), "sbyte"));
		primitiveTypeMapV4.put("String", new TypeData(String.class.getName(), "string"));
		primitiveTypeMapV4.put("Enum", new TypeData(Enum.class.getName(), "enum"));
		primitiveTypeMapV4.put("TimeOfDay", new TypeData(LocalTime.class.getName(), "timeofday"));
		primitiveTypeMapV4.put("Date", new TypeData(LocalDateTime.class.getName(), "date"));
		primitiveTypeMapV4.put("DateTimeOffset", new TypeData(ZonedDateTime.class.getName(), "datetimeoffset"));
		primitiveTypeMapV4.put("Duration", new TypeData(Duration.class.getName(), "duration"));
	}

	/**
	 * Maps a response status to a fault name, and get returns null for any status not put below.
	 * Most client errors share the uncategorized client fault, UNAUTHORIZED, FORBIDDEN and
	 * REQUEST_ENTITY_TOO_LARGE have their own names, and the server errors share the unexpected
	 * server fault.
	 */
	public static final Map<ResponseStatus, String> ERRORS = new HashMap<>();

	static {

		// These reads of the private fields declared further down work even though they come first
		// in the text. The two fields are compile-time constant strings, so their values are
		// inlined here. If they became non-constant expressions, these entries would be null,
		// because static initializers run in textual order.
		ERRORS.put(ResponseStatus.BAD_REQUEST, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.UNAUTHORIZED, "common.NotAuthorizedFault");
		ERRORS.put(ResponseStatus.FORBIDDEN, "common.AccessDeniedFault");
		ERRORS.put(ResponseStatus.NOT_FOUND, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.NOT_ACCEPTABLE, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.CONFLICT, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.GONE, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.UNSUPPORTED_MEDIA_TYPE, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.EXPECTATION_FAILED, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.LENGTH_REQUIRED, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.REQUEST_ENTITY_TOO_LARGE, "common.unchecked.RequestTooLargeFault");
		ERRORS.put(ResponseStatus.REQUEST_TIMEOUT, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.REQUEST_URI_TOO_LONG, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.PAYMENT_REQUIRED, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.PRECONDITION_FAILED, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.PROXY_AUTHENTICATION_REQUIRED, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.REQUESTED_RANGE_NOT_SATISFIABLE, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.METHOD_NOT_ALLOWED, Constants.UNCATEGORIZED_COMMON_CLIENT_FAULT);
		ERRORS.put(ResponseStatus.INTERNAL_SERVER_ERROR, Constants.UNEXPECTED_SERVER_FAULT);
		ERRORS.put(ResponseStatus.SERVICE_UNAVAILABLE, Constants.UNEXPECTED_SERVER_FAULT);
		ERRORS.put(ResponseStatus.GATEWAY_TIMEOUT, Constants.UNEXPECTED_SERVER_FAULT);
		ERRORS.put(ResponseStatus.BAD_GATEWAY, Constants.UNEXPECTED_SERVER_FAULT);
		ERRORS.put(ResponseStatus.HTTP_VERSION_NOT_SUPPORTED, Constants.UNEXPECTED_SERVER_FAULT);
		ERRORS.put(ResponseStatus.NOT_IMPLEMENTED, Constants.UNEXPECTED_SERVER_FAULT);
	}

	/**
	 * Fault names used as values in ERRORS. Being private, they reach callers only through that
	 * map.
	 */
	private static final String UNCATEGORIZED_COMMON_CLIENT_FAULT = "common.UncategorizedCommonClientFault";
	private static final String UNEXPECTED_SERVER_FAULT = "common.unchecked.UnexpectedServerFault";

	/**
	 * Enforce "utility class" pattern
	 */
	private Constants() {
	}
}
