/*
 * Converts between OData JSON payloads, in both the verbose and the light format, and the domain's
 * Java objects, using odata4j parsers and writers over the EDM model held by an ODataConverter.
 * deserialize reads the type name out of the raw body, picks a feed, complex-object or entry
 * parser by format and target class, and hands each parsed object to the converter's fromOEntity.
 * serialize goes the other way: it builds OEntity, OComplexObject or OCollection values from Java
 * beans through a BeanWrapper and reflection, then writes them with the matching JSON writer. Both
 * public paths time their steps with the inherited watch calls, opened by initWatch and closed in
 * finally. Separate probes inspect the raw text to tell a response from a request and a collection
 * from a single object.
 */
package com.calvelio.osa.odata4j.core.utils;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.exceptions.OsaValidationException;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.commons.utils.StringUtil;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.utils.AbstractMessageConverterImpl;
import com.calvelio.osa.odata.commons.core.utils.MessageConverter;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.odata4j.core.OCollection;
import org.odata4j.core.OCollection.Builder;
import org.odata4j.core.OCollections;
import org.odata4j.core.OComplexObject;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OObject;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmProperty.CollectionKind;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.exceptions.NotImplementedException;
import org.odata4j.format.Entry;
import org.odata4j.format.Feed;
import org.odata4j.format.FormatParser;
import org.odata4j.format.FormatParserFactory;
import org.odata4j.format.FormatType;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.FormatWriterFactory;
import org.odata4j.format.Settings;
import org.odata4j.format.json.JsonCollectionFormatWriter;
import org.odata4j.format.json.JsonComplexObjectFormatWriter;
import org.odata4j.format.json.JsonEntryFormatWriter;
import org.odata4j.format.json.JsonFeedFormatParser;
import org.odata4j.format.json.JsonRequestComplexObjectFormatWriter;
import org.odata4j.format.json.JsonStreamReaderFactory;
import org.odata4j.format.json.JsonStreamReaderFactory.JsonStreamReader;
import org.odata4j.format.json.JsonStreamReaderFactory.JsonStreamReader.JsonEvent;
import org.odata4j.format.json.lite.JsonCollectionFormatWriterLite;
import org.odata4j.format.json.lite.JsonFeedFormatParserLite;
import org.odata4j.format.json.lite.JsonRequestComplexObjectFormatWriterLite;
import org.odata4j.producer.ComplexObjectResponse;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.PropertyPathHelper;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.convert.TypeDescriptor;

/**
 * Inherited helpers supply the watch handling, format detection, parameter trimming, type-name
 * mapping and entity metadata gathering, while this class does the odata4j-specific parsing and
 * writing.
 */
public class MessageConverterImpl extends AbstractMessageConverterImpl implements MessageConverter {

    /**
     * Key that holds the entries of a verbose JSON collection; isCollection requires it as the
     * first property after the optional response wrapper.
     */
    private static final String RESULTS_PROPERTY = "results";
    /**
     * Key that wraps a verbose JSON response body; isCollection expects it first in a response and
     * isResponse looks for it near the start.
     */
    private static final String DATA_PROPERTY = "d";
    private static final Logger LOG = LoggerFactory.getLogger(MessageConverterImpl.class);

    /**
     * EDM model taken from the converter at construction; its findEdmComplexType and
     * findEdmEntityType lookups choose between the complex-type and entity paths in both
     * directions.
     */
    protected EdmDataServices metadata;
    protected ODataConverter<ODataType> oDataConverter = null;
    /**
     * When true, an OsaValidationException raised while converting parsed data propagates to the
     * caller; any other conversion failure is still logged and turns into a null result.
     */
    protected boolean validationMode = false;

    /**
     * The converter must already hold its metadata, because the metadata is read once here and
     * never refreshed; domainPackage goes unchanged to the base class.
     */
    public MessageConverterImpl(ODataConverter<ODataType> oDataConverter, String domainPackage) {
        super(domainPackage);
        this.metadata = oDataConverter.getMetadata();
        this.oDataConverter = oDataConverter;
    }

    public void setValidationMode(boolean validationMode) {
        this.validationMode = validationMode;
    }

    /**
     * Unmarshall the given payload and build the corresponding Java object (or list of objects)
     * which represent the deserialized payload.
     *
     * @param body the payload to deserialize.
     * @param clazz class of the Java object to deserialize.
     * @param isCollection true if the payload represents a list of Java objects.
     * @param isResponse true if the payload represents the response of an OData service.
     * @param paramList list of attributes to consider when applying reflection.
     * @return the deserialized Java object (or list of objects).
     */
    @Override
    public Object deserialize(String body, Class<?> clazz, boolean isCollection, boolean isResponse,
            List<String> paramList) {

        // initWatch has to run before any startWatch; the finally block always ends with stopWatch
        // and printWatchResults, even when parsing fails.
        initWatch(new OsaTimer("Deserialize payload", LOG));
        // Only JSON_VERBOSE and JSON_LITE have parsers below; any other format skips every switch,
        // so the result is an empty list for a collection and null otherwise.
        ODataFormat oDataFormat = getFormat(body);
        Object result = null;
        try {
            // The type name is read from the first type marker in the body, so for nested payloads
            // the first marker in the text decides which metadata type is used.
            String fqName = getFQName(body, oDataFormat);

            if (isCollection) {

                startWatch("Unmarshall payload");
                Object o = null;
                // A null entity set name means the class is not bound to an entity set; the
                // single-object branch then treats the payload as a complex type.
                String entitySetName = Utils.getLinkedEntitySetName(clazz);
                switch (oDataFormat) {
                    case JSON_VERBOSE:
                        // The verbose feed parser takes isResponse both in its settings and in
                        // parse, because a response feed sits inside the "d" wrapper.
                        JsonFeedFormatParser parser = new JsonFeedFormatParser(new Settings(ODataVersion.V3,
                                metadata, entitySetName, null, isResponse));
                        try (StringReader sr = new StringReader(body)) {
                            o = parser.parse(sr, isResponse);
                        }
                        break;
                    case JSON_LITE:
                        JsonFeedFormatParserLite parserLite = new JsonFeedFormatParserLite(new Settings(
                                ODataVersion.V3, metadata, entitySetName, null, isResponse));
                        try (StringReader sr = new StringReader(body)) {
                            o = parserLite.parse(sr);
                        }
                        break;
                    default:
                        break;
                }
                stopWatch();
                startWatch("Convert OData object to OSA object");

                // Build OSA object(s).
                List<Object> entries = new ArrayList<>();
                // o stays null when the format matched no case, which leaves the list empty.
                if (o != null) {
                    for (Entry entry : ((Feed) o).getEntries()) {
                        // Without an entity set name no entry is converted, so a collection of a
                        // class not bound to an entity set always comes back as an empty list.
                        if (entitySetName != null) {
                            // Each entry is converted with the type name of its own parsed entity
                            // rather than the body's first type marker, so every entry maps to its
                            // own declared type. A failed conversion returns null, and that null
                            // is still added to the list.
                            result = convert(entry.getEntity(), entry.getEntity().getEntityType().getFullyQualifiedTypeName(),
                                    paramList);
                            entries.add(result);
                        }
                    }
                }
                // result is reassigned here, so the caller always gets the list and never the last
                // converted element.
                result = entries;

            } else {

                startWatch("Unmarshall payload");
                String entitySetName = Utils.getLinkedEntitySetName(clazz);
                // Case of a complex type parameter:
                if (entitySetName == null) {

                    // Requests carrying a complex-type parameter are passed through the inherited
                    // trimParameterContent before parsing; responses are parsed as they are.
                    if (!isResponse) {
                        body = trimParameterContent(body);
                    }
                    OComplexObject entry = null;
                    FormatParser<OComplexObject> parser = null;
                    switch (oDataFormat) {
                        case JSON_VERBOSE:
                            // The parser is given the complex type found under the body's type
                            // name, so a name missing from the metadata passes null as the
                            // expected type.
                            parser = FormatParserFactory.getParser(OComplexObject.class,
                                    FormatType.JSON,
                                    new Settings(ODataConstants.DATA_SERVICE_VERSION,
                                            metadata,
                                            null,
                                            null,
                                            isResponse,
                                            metadata.findEdmComplexType(fqName)));
                            break;
                        case JSON_LITE:
                            parser = FormatParserFactory.getParser(OComplexObject.class,
                                    FormatType.JSON_LITE,
                                    new Settings(ODataConstants.DATA_SERVICE_VERSION,
                                            metadata,
                                            null,
                                            null,
                                            isResponse,
                                            metadata.findEdmComplexType(fqName)));
                            break;
                        default:
                            break;
                    }
                    // Build OSA object.
                    if (parser != null) {
                        try (StringReader sr = new StringReader(body)) {
                            entry = parser.parse(sr);
                            // Conversion uses the type name carried by the parsed object, which
                            // comes from the parser's settings rather than from clazz.
                            result = convert(entry, entry.getType().getFullyQualifiedTypeName(), paramList);
                        }
                        stopWatch();
                        startWatch("Convert OData object to OSA object");
                    }
                }
                // Other OData objects:
                else {

                    // Enum classes are not parsed at all, so deserializing a single enum always
                    // returns null.
                    if (!clazz.isEnum()) {
                        Entry entry = null;
                        FormatParser<Entry> parser = null;
                        switch (oDataFormat) {
                            case JSON_VERBOSE:
                                // Entry parsers get both the entity set name from clazz and the
                                // entity type named in the body, and the two are expected to
                                // agree.
                                parser = FormatParserFactory.getParser(Entry.class,
                                        FormatType.JSON,
                                        new Settings(ODataConstants.DATA_SERVICE_VERSION,
                                                metadata,
                                                entitySetName,
                                                null,
                                                isResponse,
                                                metadata.findEdmEntityType(fqName)));
                                break;
                            case JSON_LITE:
                                parser = FormatParserFactory.getParser(Entry.class,
                                        FormatType.JSON_LITE,
                                        new Settings(ODataConstants.DATA_SERVICE_VERSION,
                                                metadata,
                                                entitySetName,
                                                null,
                                                isResponse,
                                                metadata.findEdmEntityType(fqName)));
                                break;
                            default:
                                break;
                        }
                        // Build OSA object.
                        if (parser != null) {
                            try (StringReader sr = new StringReader(body)) {
                                entry = parser.parse(sr);
                                // Unlike the complex-type branch, the entity is converted with the
                                // type name read from the raw body.
                                result = convert(entry.getEntity(), fqName, paramList);
                            }
                            stopWatch();
                            startWatch("Convert OData object to OSA object");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // copyTasks is called before the exception leaves, and the finally block still prints
            // the timings.
            copyTasks();
            throw e;
        } finally {
            stopWatch();
            printWatchResults();
        }
        return result;
    }

    /**
     * Build the payload required by an OData service.
     * The payload built must conform to the metadata definition of the OData service.
     * @param osaObject the OSA java object (or OSA list of object) to serialize
     * @param fqName the Java object fully qualified class name.
     * @param isCollection true if the payload represents a list of Java objects.
     * @param paramList list of attributes to consider when applying reflection.
     * @param isResponse true if the payload represents the response of an OData service.
     * @param isParameter true if the payload is wrapped in a "request" property.
     * @return an OData-conform payload.
     */
    @Override
    public String serialize(Object osaObject, String fqName, boolean isCollection,
            List<String> paramList, boolean isResponse, boolean isParameter, ODataFormat oDataFormat) {

        // Every exit, whether success or failure, passes through the finally block that stops the
        // watch and prints the results.
        initWatch(new OsaTimer("Serialize payload", LOG));

        OCollection<OObject> oCollection;
        try (StringWriter sw = new StringWriter()) {

            if (isCollection) {

                startWatch("Convert OSA object to OData object");
                // The list is converted element by element; an empty list gives a null collection,
                // which is then handed to the writer.
                oCollection = buildOCollection(osaObject, fqName, paramList);
                stopWatch();
                startWatch("Marshall payload");
                switch (oDataFormat) {
                    case JSON_VERBOSE:
                        // The writers are built with no settings and written with no URI info;
                        // isResponse alone decides whether the output is wrapped for a response.
                        JsonCollectionFormatWriter formatWriter = new JsonCollectionFormatWriter(null);
                        formatWriter.write(null, sw, oCollection, isResponse);
                        break;
                    case JSON_LITE:
                        JsonCollectionFormatWriterLite formatWriterLite = new JsonCollectionFormatWriterLite(null);
                        formatWriterLite.write(null, sw, oCollection, isResponse);
                        break;
                    default:
                        break;
                }
            } else {

                // The complex-type lookup comes first, so a name found there is never tried as an
                // entity type.
                EdmComplexType complexType = metadata.findEdmComplexType(fqName);

                startWatch("Convert OSA object to OData object");
                if (complexType != null) {

                    // The object must implement ODataType; its complex type is resolved again from
                    // the object itself inside buildOComplexObject, not from fqName.
                    OComplexObject oComplexObject = buildOComplexObject((ODataType) osaObject);
                    stopWatch();
                    startWatch("Marshall payload");
                    switch (oDataFormat) {
                        case JSON_VERBOSE:
                            // A response is wrapped in a ComplexObjectResponse named by the short
                            // type name, while a request writes the bare object.
                            if (isResponse) {
                                JsonComplexObjectFormatWriter formatWriter = new JsonComplexObjectFormatWriter(
                                        null);
                                ComplexObjectResponse complexObjectResponse = Responses.complexObject(oComplexObject,
                                        complexType.getName());
                                formatWriter.write(null, null, sw, complexObjectResponse);
                            } else {
                                JsonRequestComplexObjectFormatWriter formatWriter = new JsonRequestComplexObjectFormatWriter(
                                        null);
                                formatWriter.write(null, null, sw, oComplexObject);
                            }
                            break;
                        // JSON light always uses the request writer here, whatever the value of
                        // isResponse.
                        case JSON_LITE:
                            JsonRequestComplexObjectFormatWriterLite formatWriter = new JsonRequestComplexObjectFormatWriterLite(
                                    null);
                            formatWriter.write(null, null, sw, oComplexObject);
                            break;
                        default:
                            break;
                    }
                } else {

                    EdmType entityType = metadata.findEdmEntityType(fqName);
                    if (entityType != null) {

                        List<EntityMetadata> entityMetadataList = new ArrayList<>();
                        // The metadata list is filled for the object's runtime class, so
                        // attributes of a subclass are seen as well.
                        buildEntityMetadata(osaObject.getClass(), entityMetadataList);
                        OEntity oEntity = buildOEntity((AbstractEntity) osaObject, entityMetadataList, paramList);
                        stopWatch();
                        startWatch("Marshall payload");
                        switch (oDataFormat) {
                            case JSON_VERBOSE:
                                // In verbose JSON a response goes through an EntityResponse
                                // writer; a request uses the factory writer fed by createEntry,
                                // which wraps the entity with no URI.
                                if (isResponse) {
                                    JsonEntryFormatWriter formatWriter = new JsonEntryFormatWriter(null);
                                    EntityResponse entityResponse = Responses.entity(oEntity);
                                    formatWriter.write(null, null, sw, entityResponse);
                                } else {
                                    @SuppressWarnings("unchecked")
                                    FormatWriter<Entry> formatWriter = FormatWriterFactory.getFormatWriter(Entry.class, null,
                                            FormatType.JSON.toString(), null);
                                    formatWriter.write(null, null, sw, createEntry(oEntity));
                                }
                                break;
                            case JSON_LITE:
                                @SuppressWarnings("unchecked")
                                FormatWriter<Entry> liteFormatWriter = FormatWriterFactory.getFormatWriter(Entry.class, null,
                                        FormatType.JSON_LITE.toString(), null);
                                liteFormatWriter.write(null, null, sw, createEntry(oEntity));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // When fqName names neither a complex nor an entity type, nothing is written and the
            // result is empty, or just the wrapper when isParameter is true.
            String result = sw.toString();
            // For example, a body of {"A":1} becomes { "request" : {"A":1}}.
            if (isParameter) {
                result = "{ \"request\" : " + result + "}";
            }
            return result;
        } catch (Exception e) { // NOSONAR : wrap the exception in an OsaRuntimeException
            copyTasks();
            throw new OsaRuntimeException(e);
        } finally {
            stopWatch();
            printWatchResults();
        }
    }

    /**
     * Build OData collection of OData object(s).
     * @param collection the collection of Java object(s).
     * @param fqName fully qualified name of the Java object's type.
     * @param paramList list of attributes to consider when applying reflection.
     * @return a collection of OData object(s).
     */
    private OCollection<OObject> buildOCollection(Object collection, String fqName, List<String> paramList) {
        // Stays null for an empty list, since the builder is only created inside the loop.
        OCollection<OObject> oCollection = null;

        @SuppressWarnings("unchecked")
        List<Object> osaObjects = (List<Object>) collection;
        if (!osaObjects.isEmpty()) {

            Builder<OObject> oCollectionBuilder = null;
            for (Object osaObject : osaObjects) {

                OObject oObject = null;
                // The same lookups are repeated for every element; the complex type wins when the
                // name exists in both.
                EdmType edmType = metadata.findEdmComplexType(fqName);
                if (edmType != null) {
                    oObject = buildOComplexObject((ODataType) osaObject);
                } else {
                    edmType = metadata.findEdmEntityType(fqName);
                    if (edmType != null) {
                        try {
                            List<EntityMetadata> entityMetadataList = new ArrayList<>();
                            buildEntityMetadata(osaObject.getClass(), entityMetadataList);
                            oObject = buildOEntity((AbstractEntity) osaObject, entityMetadataList, paramList);
                        } catch (Exception e) {
                            throw new OsaRuntimeException(e);
                        }
                    }
                }
                // Build collection.
                if (oCollectionBuilder == null) {
                    // The collection's item type is fixed by the first element's EDM type, and
                    // every later object is added under it.
                    oCollectionBuilder = OCollections.newBuilder(edmType);
                }
                oCollectionBuilder.add(oObject);
            }
            if (oCollectionBuilder != null) {
                oCollection = oCollectionBuilder.build();
            }
        }
        return oCollection;
    }

    /**
     * Convert an OSA Java object to an OData complex object.
     * @param oComplexObject the OSA Java object to convert.
     * @return the corresponding OData complex object.
     */
    private OComplexObject buildOComplexObject(ODataType oComplexObject) {

        // The EDM type is resolved from the Java object itself, so the runtime class decides the
        // complex type.
        EdmComplexType complexType = oDataConverter.resolveEdmComplexType(oComplexObject);
        List<OProperty<?>> properties = new ArrayList<>();
        try {
            // A null path helper passes no property path restrictions to the converter.
            oDataConverter.addPropertiesFromObject(null, oComplexObject, complexType, properties, null);
        } catch (Exception e) {
            // Any failure is rethrown with the fully qualified type name in the message and the
            // cause attached.
            throw new OsaRuntimeException("Failed convert complex type: [" + complexType.getFullyQualifiedTypeName()
                    + "]: " + e.getMessage(), e);
        }
        return OComplexObjects.create(complexType, properties);
    }

    /**
     * Convert an OSA Java object to an OData entity.
     * @param entity the OSA Java object to convert.
     * @param paramList list of attributes to consider when applying reflection.
     * @return the corresponding OData entity.
     */
    @SuppressWarnings("unchecked")
    private OEntity buildOEntity(AbstractEntity entity, List<EntityMetadata> entityMetadataList,
            List<String> paramList) {

        List<OProperty<?>> entityProperties = new ArrayList<>();
        List<OLink> links = new ArrayList<>();
        // Names in paramList are matched as the simple class name, a dot and the attribute, so
        // attribute amount of class Order is kept only if "Order.amount" is listed.
        String entityNamePrefix = entity.getClass().getSimpleName() + '.';
        // A null or empty paramList means no filtering, and every attribute is written.
        boolean isLimitParams = (paramList != null && !paramList.isEmpty());
        // Build property path helper
        QueryInfo queryInfo = new QueryInfo();
        // One helper built from an empty QueryInfo is shared by every complex attribute of this
        // entity.
        PropertyPathHelper pathHelper = new PropertyPathHelper(queryInfo);
        // Attribute values and type descriptors are read through bean getters by attribute name.
        BeanWrapper impl = new BeanWrapperImpl(entity);

        // Each metadata entry gives four attribute groups, handled in a fixed order: simple, enum,
        // complex and navigation.
        for (EntityMetadata entityMetadata : entityMetadataList) {

            // 1- Add simple type attributes
            for (String simpleTypeAttribute : entityMetadata.getSimpleAttributes()) {

                if (!isLimitParams || (isLimitParams && paramList.contains(entityNamePrefix + simpleTypeAttribute))) {

                    TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(simpleTypeAttribute);
                    Object propertyValue = impl.getPropertyValue(simpleTypeAttribute);
                    // Null values are left out completely, so the payload carries no property for
                    // them.
                    if (propertyValue != null) {
                        // OData property names are the attribute names with the first letter
                        // upper-cased, so amount becomes Amount.
                        String oPropertyName = StringUtil.upperCaseFirst(simpleTypeAttribute);

                        // For a collection of simple values the EDM type comes from the declared
                        // element type, for example String maps to the EDM string type; an empty
                        // collection writes no property.
                        if (typeDescriptor.isCollection()) {
                            Collection<?> propertyCollection = (Collection<?>) propertyValue;
                            if (!propertyCollection.isEmpty()) {
                                EdmSimpleType<Object> edmSimpleType = EdmSimpleType
                                        .forJavaType(typeDescriptor.getElementTypeDescriptor().getType());
                                Builder<OObject> oCollectionBuilder = OCollections.newBuilder(edmSimpleType);
                                for (Object item : propertyCollection) {
                                    oCollectionBuilder.add(OSimpleObjects.create(edmSimpleType, item));
                                }
                                entityProperties.add(OProperties.collection(oPropertyName, new EdmCollectionType(
                                        CollectionKind.List, edmSimpleType), oCollectionBuilder.build()));
                            }

                        } else {
                            // A single simple value is written with its EDM type inferred from the
                            // Java value.
                            entityProperties.add(OProperties.simple(oPropertyName, propertyValue));
                        }
                    }
                }
            }

            // 2- Add enum type attributes
            for (String enumAttribute : entityMetadata.getEnumAttributes()) {

                // Enum attributes follow the same paramList filter, but they are written as
                // numbers rather than names.
                if (!isLimitParams || (isLimitParams && paramList.contains(entityNamePrefix + enumAttribute))) {

                    if (!isLimitParams || (isLimitParams && paramList.contains(entityNamePrefix + enumAttribute))) {

                        TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(enumAttribute);

                        Object propertyValue = impl.getPropertyValue(enumAttribute);
                        if (propertyValue != null) {
                            String oPropertyName = StringUtil.upperCaseFirst(enumAttribute);

                            if (typeDescriptor.isCollection()) {
                                Collection<?> propertyCollection = (Collection<?>) propertyValue;
                                if (!propertyCollection.isEmpty()) {
                                    Class<?> clazz = typeDescriptor.getElementTypeDescriptor().getType();
                                    // Enum collections are always written as lists of Int32
                                    // ordinals.
                                    EdmSimpleType<Integer> edmSimpleType = EdmSimpleType.INT32;
                                    Builder<OObject> oCollectionBuilder = OCollections.newBuilder(edmSimpleType);
                                    for (Object item : propertyCollection) {
                                        // Each item is looked up by its string form in the
                                        // declared element enum, so an item that is not a constant
                                        // of that enum makes valueOf fail.
                                        Integer ordinal = getEnumOrdinal(clazz, item);
                                        oCollectionBuilder.add(OSimpleObjects.create(edmSimpleType, ordinal));
                                    }
                                    // The property gets a Value suffix, so attribute statuses
                                    // becomes StatusesValue.
                                    entityProperties.add(OProperties.collection(oPropertyName + "Value",
                                            new EdmCollectionType(CollectionKind.List, edmSimpleType),
                                            oCollectionBuilder.build()));
                                }
                            } else {
                                Integer value = null;
                                if (propertyValue != null) {
                                    // For example, with enum Level { LOW, HIGH } a value of HIGH
                                    // is written as LevelValue, or here as the attribute name plus
                                    // Value, with the number 1.
                                    value = ((Enum<?>) impl.getPropertyValue(enumAttribute)).ordinal();
                                    if (propertyValue != null) {
                                        entityProperties.add(
                                                OProperties.int32(StringUtil.upperCaseFirst(enumAttribute) + "Value", value));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 3- Add complex type attributes
            for (String complexTypeAttribute : entityMetadata.getComplexTypeAttributes()) {

                // Complex attributes are converted through the ODataConverter, with the shared
                // path helper.
                if (!isLimitParams || (isLimitParams && paramList.contains(entityNamePrefix + complexTypeAttribute))) {
                    TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(complexTypeAttribute);

                    Object propertyValue = impl.getPropertyValue(complexTypeAttribute);
                    if (propertyValue != null) {
                        String oPropertyName = StringUtil.upperCaseFirst(complexTypeAttribute);

                        if (typeDescriptor.isCollection()) {

                            Collection<?> propertyCollection = (Collection<?>) propertyValue;
                            if (!propertyCollection.isEmpty()) {

                                Builder<OObject> oCollectionBuilder = null;
                                for (Object item : propertyCollection) {

                                    // Each item's complex type is resolved from the item itself,
                                    // while the collection's item type comes from the first item.
                                    EdmComplexType type = oDataConverter.resolveEdmComplexType(item);
                                    List<OProperty<?>> properties = new ArrayList<>();
                                    try {
                                        oDataConverter.addPropertiesFromObject(null, item, type, properties, pathHelper);
                                    } catch (Exception e) {
                                        // A failure names the item class and the owning entity
                                        // class before it is rethrown.
                                        throw new OsaRuntimeException("Failed set property: ["
                                                + item.getClass().getName() + "] of entity: [" + entity.getClass()
                                                        .getName(),
                                                e);
                                    }
                                    OObject itemParam = OComplexObjects.create(type, properties);
                                    if (oCollectionBuilder == null) {
                                        oCollectionBuilder = OCollections.newBuilder(type);
                                    }
                                    oCollectionBuilder.add(itemParam);
                                }
                                if (oCollectionBuilder != null) {
                                    OCollection<OObject> param = oCollectionBuilder.build();
                                    // The collection's declared element type is taken from the
                                    // built collection, that is, from the first item's type.
                                    entityProperties.add(
                                            OProperties.collection(oPropertyName, new EdmCollectionType(
                                                    CollectionKind.List, param.getType()), param));
                                }
                            }
                        } else {
                            // A single complex value is resolved from its own runtime class in the
                            // same way as a collection item.
                            EdmComplexType edmComplexType = oDataConverter.resolveEdmComplexType(propertyValue);
                            List<OProperty<?>> oProperties = new ArrayList<>();
                            try {
                                oDataConverter.addPropertiesFromObject(null, propertyValue, edmComplexType,
                                        oProperties, pathHelper);
                            } catch (Exception e) {
                                throw new OsaRuntimeException(
                                        "Failed addPropertiesFromObject for: [" + propertyValue + "]", e);
                            }
                            // The nested properties built by the converter are written as one
                            // complex property under the upper-cased name.
                            entityProperties.add(OProperties.complex(oPropertyName, edmComplexType, oProperties));
                        }
                    }
                }
            }

            // 4- Add navigation attributes (recursive call)
            for (String navAttribute : entityMetadata.getNavigationAttributes()) {

                // Navigation attributes keep their original names in the links, without being
                // upper-cased.
                if (!isLimitParams || (isLimitParams && paramList.contains(entityNamePrefix + navAttribute))) {

                    Object propertyValue = impl.getPropertyValue(navAttribute);
                    TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(navAttribute);
                    try {
                        if (propertyValue != null) {
                            // Only attributes whose declared type name is exactly EntityCollection
                            // become a multi-entity link; any other declared type is read as a
                            // single related entity.
                            if (typeDescriptor != null && typeDescriptor.getName()
                                    .equals("com.calvelio.osa.odata.commons.core.EntityCollection")) {

                                List<OEntity> linkedOEntities = new ArrayList<>();
                                // The value is read again through Utils.getReflectedValue instead
                                // of reusing propertyValue.
                                EntityCollection<ODataType> linkedOsaEntities = (EntityCollection<ODataType>) Utils
                                        .getReflectedValue(entity, navAttribute);
                                if (linkedOsaEntities != null) {
                                    // Null members of the collection are skipped, so the link can
                                    // hold fewer entities than the collection.
                                    for (ODataType linkedOsaEntity : linkedOsaEntities.asList()) {
                                        OEntity linkedOEntity = null;
                                        if (linkedOsaEntity != null) {
                                            List<EntityMetadata> linkedEntityMetadataList = new ArrayList<>();
                                            buildEntityMetadata(linkedOsaEntity.getClass(), linkedEntityMetadataList);
                                            // The recursion passes the same paramList, so the
                                            // linked entity's attributes are filtered under its
                                            // own class name prefix.
                                            linkedOEntity = buildOEntity((AbstractEntity) linkedOsaEntity,
                                                    linkedEntityMetadataList, paramList);
                                            linkedOEntities.add(linkedOEntity);
                                        }
                                    }
                                }

                                // All linked entities are embedded inline in one link named after
                                // the attribute.
                                links.add(OLinks.relatedEntitiesInline(null, navAttribute, null, linkedOEntities));
                            } else {
                                Object linkedOsaEntity = Utils.getReflectedValue(entity, navAttribute);
                                OEntity linkedOEntity = null;
                                if (linkedOsaEntity != null) {
                                    List<EntityMetadata> linkedEntityMetadataList = new ArrayList<>();
                                    buildEntityMetadata(linkedOsaEntity.getClass(), linkedEntityMetadataList);
                                    linkedOEntity = buildOEntity((AbstractEntity) linkedOsaEntity,
                                            linkedEntityMetadataList, paramList);
                                }
                                // The single linked entity is embedded inline, built recursively
                                // in the same way as the collection members.
                                links.add(OLinks.relatedEntityInline(null, navAttribute, null, linkedOEntity));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while building the links, including one from a recursive
                        // call, is rethrown as an OsaRuntimeException.
                        throw new OsaRuntimeException("Failed addPropertiesFromObject for: [" + propertyValue + "]", e);
                    }
                }
            }
        }

        // The id is added as a string property named Id after all the gathered attributes, and
        // only when it is not null.
        if (entity.getId() != null) {
            entityProperties.add(OProperties.string("Id", entity.getId()));
        }

        // The entity set, type and key come from the converter, not from the attributes gathered
        // above; the entity's own type, so a derived type is not written as its set's base type.
        return OEntities.create(oDataConverter.resolveEdmEntitySet(entity), oDataConverter.resolveEdmEntityType(entity),
                oDataConverter.toOEntityKey(entity, false),
                entityProperties,
                links);
    }

    /**
     * Wraps an entity in the Entry interface that the factory writers expect, with no URI.
     */
    private Entry createEntry(final OEntity entity) {
        return new Entry() {
            @Override
            public String getUri() {
                return null;
            }

            @Override
            public OEntity getEntity() {
                return entity;
            }
        };
    }

    @Deprecated
    @Override
    public String getFQName(String body) {
        String type = null;
        int index = body.indexOf("\"type\"");
        String temp = body.substring(index + 6, body.length());
        index = temp.indexOf("\"");
        temp = temp.substring(index + 1, temp.length());
        index = temp.indexOf("\"");
        type = temp.substring(0, index);
        return type;
    }

    @Override
    public String getFQName(String body, ODataFormat oDataFormat) {
        String fqName = null;
        String temp = "";
        int index = -1;
        switch (oDataFormat) {
            case JSON_VERBOSE:
                index = body.indexOf("\"type\"");
                temp = body.substring(index + 6, body.length());
                index = temp.indexOf("\"");
                temp = temp.substring(index + 1, temp.length());
                index = temp.indexOf("\"");
                break;
            case JSON_LITE:
                index = body.indexOf("\"odata.type\"");
                temp = body.substring(index + 12, body.length());
                index = temp.indexOf("\"");
                temp = temp.substring(index + 1, temp.length());
                index = temp.indexOf("\"");
                break;
            default:
                break;
        }
        // index here points to the closing quote of the value inside temp.
        fqName = temp.substring(0, index);

        return fqName;
    }

    /**
     * Converts a parsed complex object. A validation failure propagates only in validation mode;
     * every other failure is logged and yields null.
     */
    private Object convert(OComplexObject entry, String fqName, List<String> paramList) {
        Object result = null;
        try {
            result = oDataConverter.fromOEntity(entry, fqName, paramList, validationMode);
        } catch (Exception e) {
            if (validationMode && e instanceof OsaValidationException) {
                throw e;
            } else {
                LOG.error("Failed to parse the complex type: {}", entry, e);
            }
        }
        return result;
    }

    /**
     * Converts a parsed entity with the same error rule as the complex-object variant.
     */
    private Object convert(OEntity entry, String fqName, List<String> paramList) {
        Object result = null;
        try {
            result = oDataConverter.fromOEntity(entry, fqName, paramList, validationMode);
        } catch (Exception e) {
            if (validationMode && e instanceof OsaValidationException) {
                throw e;
            } else {
                LOG.error("Failed to parse the entity: {}", entry, e);
            }
        }
        return result;
    }

    @Override
    public boolean isCollection(String body, boolean isResponse) {
        boolean isCollection = false;

        // The reader streams events, so nothing after the "results" key is read.
        JsonStreamReader jsr = JsonStreamReaderFactory.createJsonStreamReader(new StringReader(body));
        try {
            ensureNext(jsr);
            ensureStartObject(jsr.nextEvent());

            if (isResponse) {
                // check for response property 'd'
                ensureNext(jsr);
                ensureStartProperty(jsr.nextEvent(), DATA_PROPERTY);

                // next the object holding 'results'
                ensureNext(jsr);
                ensureStartObject(jsr.nextEvent());
            }

            // next start 'results' property
            ensureNext(jsr);
            // The key must be exactly "results" and must be the first property at that level; a
            // different first key makes the check fail.
            ensureStartProperty(jsr.nextEvent(), RESULTS_PROPERTY);

            // we're fine
            isCollection = true;

        } catch (Exception e) {
            LOG.error("Failed to deserialize JSON to collection", e);
        } finally {
            // The reader is closed whether the check succeeds or fails.
            jsr.close();
        }

        return isCollection;
    }

    /**
     * Throws when the event is not the start of a property with exactly the given name;
     * isCollection catches the exception and turns it into false.
     */
    private void ensureStartProperty(JsonEvent event, String name) {
        if (!event.isStartProperty() || !name.equals(event.asStartProperty().getName())) {
            throw new IllegalArgumentException("no valid OData JSON format" + " (expected StartProperty "
                    + name + " got " + event + ")");
        }
    }

    /**
     * Throws when the event does not open a JSON object.
     */
    private void ensureStartObject(JsonEvent event) {
        if (!event.isStartObject()) {
            throw new IllegalArgumentException("no valid OData JSON format" + " expected StartObject got " + event
                    + ")");
        }
    }

    /**
     * Throws when the stream has no further event, so the following nextEvent call never runs past
     * the end of the input.
     */
    private void ensureNext(JsonStreamReader jsr) {
        if (!jsr.hasNext()) {
            throw new IllegalArgumentException("no valid JSON format" + " exepected at least one more event");
        }
    }

    @Override
    public boolean isResponse(String body) {
        // The body counts as a response only when the quoted key "d" appears and its first
        // occurrence starts before the tenth character.
        boolean isResponse = false;
        String responseFlag = "\"" + DATA_PROPERTY + "\"";
        // For example {"d":{...}} has the key at index 1 and is a response, while a body whose
        // first "d" key comes after ten characters of other keys is not.
        if (body.contains(responseFlag) && body.indexOf(responseFlag) < 10) {
            isResponse = true;
        }
        return isResponse;
    }

    @Override
    public Integer getEnumOrdinal(Class clazz, Object value) {

        Integer ordinal = null;
        if (value != null) {
            Object enumeration = Enum.valueOf(clazz, value.toString());
            ordinal = ((Enum) enumeration).ordinal();
        }
        return ordinal;
    }

    @Override
    public Class<?> getType(String fqName) {
        Class<?> clazz = null;
        String osaType = getTypeName(fqName);
        try {
            clazz = Class.forName(osaType);
        } catch (ClassNotFoundException e) {
            LOG.error("Class not found for: {}", osaType, e);
        }
        return clazz;
    }

    @Override
    public Object deserialize(String body, Class<?> clazz, boolean isCollection, boolean isResponse,
            List<String> parameters, ODataHttpMethod oDataHttpMethod) {
        throw new NotImplementedException("Mot Implemented.");
    }

    @Override
    public String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters,
            boolean isResponse, boolean isParameter, ODataFormat oDataFormat, ODataHttpMethod oDataHttpMethod) {
        throw new NotImplementedException("Mot Implemented.");
    }

}
