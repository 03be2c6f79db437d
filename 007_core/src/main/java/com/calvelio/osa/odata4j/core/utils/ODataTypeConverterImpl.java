/*
 * Converts between odata4j objects (entities, complex, enum, collection and simple values) and OSA
 * domain objects in both directions, using reflection. Inbound, fromOEntity maps a fully qualified
 * EDM name to a class through the type mapper and creates an instance. It fills that instance with
 * buildProperties, sets its Id, then recursively converts inline links into related objects or
 * EntityCollections. Outbound, toOEntity looks up the entity set and type for the object's class
 * in the EDM metadata, gathers properties with addPropertiesFromObject and
 * getCollectionFromObject, and emits deferred or inline links according to what the
 * PropertyPathHelper marks as expanded. Metadata and type mapper are fixed at construction, while
 * the wrapper map lets complex objects be wrapped on the way in and unwrapped on the way out.
 */
package com.calvelio.osa.odata4j.core.utils;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.exceptions.OsaValidationException;
import com.calvelio.osa.odata.commons.core.ComplexObjectWrapper;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaEntity;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;
import com.calvelio.osa.odata.commons.core.WrappedType;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;
import org.core4j.Enumerable;
import org.odata4j.core.Guid;
import org.odata4j.core.OCollection;
import org.odata4j.core.OCollections;
import org.odata4j.core.OComplexObjects;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEnumObjects;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OMediaStreamEntity;
import org.odata4j.core.OObject;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.core.OStructuralObject;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.edm.EdmType;
import org.odata4j.producer.PropertyPathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state apart from the wrapper map, so one instance can serve many
 * conversions once its wrappers are registered.
 */
public class ODataTypeConverterImpl<T extends ODataType> implements ODataConverter<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ODataTypeConverterImpl.class);
    /**
     * Property and field name used by setId when it fills in the identifier from the entity key.
     */
    private static final String ID = "Id";

    /**
     * Keyed by the domain class each wrapper handles; createOsaObject consults it after filling a
     * new complex object, and a later registration for the same class replaces the earlier one.
     */
    private Map<Class, ComplexObjectWrapper> wrappers = new HashMap<>();

    private final EdmDataServices metadata;
    private final ODataTypeMapper typeMapper;


    @SuppressWarnings("unchecked")
    public ODataTypeConverterImpl(ODataTypeMapper typeMapper, OSAEdmGenerator metadataGenerator, ComplexObjectWrapper wrapper) {
        // The constructor wrapper is optional; a null one leaves the map empty until setWrappers
        // runs.
        if (wrapper != null) {
            wrappers.put(wrapper.getWrappedType(), wrapper);
        }
        this.typeMapper = typeMapper;
        // Metadata is read once here, so every later lookup of entity sets, entity types and
        // complex types runs against this snapshot.
        this.metadata = metadataGenerator.getMetadata();
    }

    /**
     * Spring may skip this injection when no wrapper beans exist; otherwise each wrapper is added
     * on top of the one given to the constructor.
     */
    @Autowired(required = false)
    public void setWrappers(List<ComplexObjectWrapper> wrappers) {
        for (ComplexObjectWrapper wrapper : wrappers) {
            this.wrappers.put(wrapper.getWrappedType(), wrapper);
        }
    }

    @Override
    public Class<?> getOsaClass(String fqn) {
        return typeMapper.mapType(fqn);
    }


    @Override
    public ODataType fromOEntity(OStructuralObject oEntity, String fqName, boolean validationMode) {
        // An empty parameter list means no property filtering in buildProperties, so every
        // non-null property is copied.
        return fromOEntity(oEntity, fqName, new ArrayList<String>(), validationMode);
    }

    @Override
    public ODataType fromOEntity(OStructuralObject oEntity, String fqName, List<String> parameters, boolean validationMode) {
        ODataType osaEntity = null;
        try {
            // The mapped class must have a no-argument constructor; a failure here falls into the
            // generic catch and surfaces as an OsaRuntimeException.
            osaEntity = (ODataType) typeMapper.mapType(fqName).getDeclaredConstructor().newInstance();
            buildProperties(osaEntity, oEntity.getProperties(), parameters, validationMode);
            // Runs after buildProperties so that an Id taken from the payload takes precedence
            // over the entity key.
            setId(osaEntity, oEntity);
            if (oEntity instanceof OEntity) {
                // A link may carry a single related entity, a list of related entities, or both;
                // each present part is converted and passed to the setter named "set" plus the
                // link title, for example setCustomer for a link titled Customer.
                for (OLink link : ((OEntity) oEntity).getLinks()) {
                    OStructuralObject relatedEntity = link.getRelatedEntity();
                    if (relatedEntity != null) {
                        String name = ((OEntity) relatedEntity).getEntityType().getName();
                        // Recursion goes through convert, which builds the fully qualified name
                        // from the related entity's own namespace, so related entities need not
                        // share the parent's namespace.
                        Object convertedEntity = convert(relatedEntity, name, parameters, validationMode);
                        setRelatedEntities("set" + link.getTitle(), osaEntity, convertedEntity);
                    }

                    List<OEntity> relatedEntities = link.getRelatedEntities();
                    if (relatedEntities != null) {
                        List<Object> convertedEntities = new ArrayList<>();
                        EntityCollection<Object> entityCollection = new EntityCollection<>();
                        for (OEntity entity : relatedEntities) {
                            String name = entity.getEntityType().getName();
                            Object convertedEntity = convert(entity, name, parameters, validationMode);
                            convertedEntities.add(convertedEntity);
                        }
                        entityCollection.setEntities(convertedEntities);
                        // Paging hints from the inline feed are carried over so the caller can
                        // request the next page: the skip token as is and the href as a URI.
                        if (link.getSkipToken() != null) {
                            entityCollection.setSkipToken(link.getSkipToken());
                        }
                        if (link.getHref() != null) {
                            entityCollection.setNext(UriBuilder.fromPath(link.getHref()).build());
                        }
                        setRelatedEntities("set" + link.getTitle(), osaEntity, entityCollection);

                    }
                }
            }
        } catch (OsaValidationException ove) {
            throw ove;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new OsaRuntimeException("Failed convert entity: [" + oEntity.getClass().getName() + "]", e);
        }
        return osaEntity;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void buildProperties(Object osaOdataObject, List<OProperty<?>> properties, List<String> parameters, boolean validationMode) throws Exception {
        for (OProperty<?> property : properties) {
            String propertyName = property.getName();
            Object propertyValue = property.getValue();
            // Filter key built from the target's simple class name and the property name, for
            // example "Order.Status", matched against the caller's parameter list.
            String entityFQName = osaOdataObject.getClass().getSimpleName() + "." + propertyName;
            boolean isLimitParams = parameters != null && !parameters.isEmpty();
            // Properties with a null value are always skipped; when a parameter list is given,
            // only properties whose key appears in it are copied.
            if ((!isLimitParams || isLimitParams && parameters.contains(entityFQName)) && property.getValue() != null) {
                if (propertyValue instanceof OCollection) {
                    boolean isFirst = true;
                    List<Object> list = new ArrayList<>();
                    // Each item is converted by its own EDM type: complex items recurse through
                    // fromOEntity, enum items become enum constants, simple items are copied, and
                    // any other kind aborts the conversion.
                    for (OObject oObject : (OCollection<OObject>) propertyValue) {
                        if (oObject.getType() instanceof EdmComplexType) {
                            String typeName = ((EdmComplexType) oObject.getType()).getName();
                            String fqName = ((EdmComplexType) oObject.getType()).getNamespace() + '.' + typeName;
                            // This overload starts a fresh empty parameter list, so nested complex
                            // items are not filtered by the caller's parameters.
                            Object convertedObject = fromOEntity((OStructuralObject) oObject, fqName, validationMode);
                            list.add(convertedObject);
                        } else if (oObject.getType() instanceof EdmEnumType) {
                            Class<?> clazz = typeMapper.mapType(oObject.getType().getFullyQualifiedTypeName());
                            Method method = Utils.findMethod(clazz, "values");
                            // The static values() method is invoked reflectively and the item's
                            // text is read as the ordinal index; an item "2" picks the third
                            // constant.
                            Object[] values = (Object[]) method.invoke(clazz);
                            list.add(values[Integer.parseInt(oObject.toString())]);
                            // On the first enum item only, a trailing "Value" is stripped from the
                            // property name, so a collection named "ColorsValue" is stored in the
                            // field "Colors"; an empty collection keeps the original name.
                            if (isFirst) {
                                if (property.getName().endsWith("Value")) {
                                    propertyName = property.getName().substring(0, property.getName().length() - 5);
                                } else {
                                    propertyName = property.getName();
                                }
                                isFirst = false;
                            }
                        } else if (oObject.getType() instanceof EdmSimpleType) {
                            Object value = ((OSimpleObject<?>) oObject).getValue();
                            if (value instanceof Guid) {
                                // odata4j Guid values are turned into java.util.UUID through their
                                // string form.
                                list.add(UUID.fromString(value.toString()));
                            } else {
                                list.add(value);
                            }
                        } else {
                            throw new OsaRuntimeException("Failed to convert OData object property: " + oObject.getType().getFullyQualifiedTypeName() + " EDM type is unknown.");
                        }
                    }
                    // A null EDM type is passed for collections, so InternalUtils receives the
                    // assembled list without type information.
                    setReflectedValue(osaOdataObject, propertyName, list, null, validationMode);
                } else if (property.getType() instanceof EdmEnumType) {
                    setReflectedValue(osaOdataObject, propertyName, propertyValue, property.getType(), validationMode);
                } else if (property.getType() instanceof EdmSimpleType) {
                    setReflectedValue(osaOdataObject, propertyName, propertyValue, property.getType(), validationMode);
                } else if (property.getType() instanceof EdmComplexType) {
                    String typeName = ((EdmComplexType) property.getType()).getName();
                    String fqName = ((EdmComplexType) property.getType()).getNamespace() + '.' + typeName;
                    // A complex property value is its list of nested properties; createOsaObject
                    // builds the object, applies the caller's parameter filter, and wraps it if a
                    // wrapper is registered.
                    ODataType complexObject = createOsaObject((List<OProperty<?>>) property.getValue(), typeMapper.mapType(fqName), parameters, validationMode);
                    setReflectedValue(osaOdataObject, propertyName, complexObject, property.getType(), validationMode);
                }
            }
        }
    }

    /**
     * Lets one bad value be ignored outside validation mode: the validation exception is swallowed
     * and the field keeps its previous value; in validation mode it is rethrown to abort the
     * conversion.
     */
    private void setReflectedValue(Object entity, String name, Object value, EdmType edmType, boolean validationMode) throws Exception {
        try {
            InternalUtils.setReflectedValue(entity, name, value, edmType);
        } catch (OsaValidationException ove) {
            if (validationMode) {
                throw ove;
            }
        }
    }

    @Override
    public ODataType createOsaObject(List<OProperty<?>> properties, Class<ODataType> odataTypeClass, List<String> paramList, boolean validationMode) {
        try {
            ODataType result = (ODataType) odataTypeClass.getDeclaredConstructor().newInstance();
            buildProperties(result, properties, paramList, validationMode);
            // Lookup uses the exact class passed in, so a wrapper registered for a superclass is
            // not applied.
            if (wrappers.containsKey(odataTypeClass)) {
                result = wrappers.get(odataTypeClass).wrap(result);
            }
            return result;
        } catch (OsaValidationException ove) {
            throw ove;
        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        }
    }

    private Object convert(OStructuralObject relatedEntity, String name, List<String> paramList, boolean validationMode) {
        // Fully qualified name is built from the related entity's namespace and the given type
        // name.
        String fqName = ((OEntity) relatedEntity).getEntityType().getNamespace() + '.' + name;
        return fromOEntity(relatedEntity, fqName, paramList, validationMode);
    }

    /**
     * Resolves the setter on the target object by name and invokes it reflectively; reflection
     * errors propagate to fromOEntity, which wraps them.
     */
    private void setRelatedEntities(String name, Object result, Object... args) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method setRelatedEntities = Utils.resolveMethod(result, name);
        setRelatedEntities.invoke(result, args);
    }


    /**
     * Converts an ODataType object to an OEntity.
     *
     * @param ees          entity set
     * @param object       OSA data object
     * @param pathHelper   helper to track the properties that have been expanded.
     * @return new OEntity
     */
    @Override
    public OEntity toOEntity(final EdmEntitySet ees, final Object object, final PropertyPathHelper pathHelper) {
        if (null == object) {
            return null;
        }

        final List<OProperty<?>> properties = new ArrayList<>();
        final List<OLink> links = new ArrayList<>();

        // Entity set and type come from the object's class rather than from the ees argument,
        // which is used only when the OEntity is created.
        final EdmEntitySet resolvedEdmEntitySet = resolveEdmEntitySet(object);
        final EdmEntityType edmEntityType = resolveEdmEntityType(object);

        try {
            addPropertiesFromObject(resolvedEdmEntitySet, object, edmEntityType, properties, pathHelper);

            // Navigation properties not expanded in the current path become deferred links
            // carrying the base URI; expanded ones are converted inline.
            for (EdmNavigationProperty navProp : edmEntityType.getNavigationProperties()) {
                if (!pathHelper.hasExpandedProperty(navProp.getName())) {
                    if (navProp.getToRole().getMultiplicity() == EdmMultiplicity.MANY) {
                        links.add(OLinks.relatedEntities(null, navProp.getName(), pathHelper.getBaseUri()));
                    } else {
                        links.add(OLinks.relatedEntity(null, navProp.getName(), pathHelper.getBaseUri()));
                    }
                } else {
                    // navigate and popPath bracket the recursive conversion so that nested expand,
                    // select and page-size checks apply relative to this navigation property.
                    pathHelper.navigate(navProp.getName());
                    // Convert navigation link properties
                    if (navProp.getToRole().getMultiplicity() == EdmMultiplicity.MANY) {
                        // Find the list (iterable) of navigation entities
                        List<OEntity> relatedEntities = new ArrayList<>();
                        EdmEntitySet relEntitySet = null;
                        int count = 1;
                        String skipToken = null;
                        // Paging check: with a page size of 2, the first entity gives count 1, the
                        // second reaches count 2 and its key becomes the skip token before the
                        // loop stops, so only two entities are sent inline.
                        for (Object entity : getRelatedEntities(navProp, object)) {
                            relEntitySet = resolveEdmEntitySet(entity);
                            final OEntity oEntity = toOEntity(relEntitySet, entity, pathHelper);
                            relatedEntities.add(oEntity);
                            // The page size is looked up per related entity, using that entity's
                            // own set name; when neither a set-specific size nor maxResults is
                            // present it is null and the whole collection is emitted.
                            Integer pageSize = getPageSize(relEntitySet.getName(), pathHelper);
                            if (pageSize != null && pageSize == count) {
                                skipToken = oEntity.getEntityKey().toKeyStringWithoutParentheses();
                                break;
                            }
                            count++;
                        }
                        links.add(OLinks.relatedEntitiesInline(null, navProp.getName(), null, relatedEntities, skipToken, pathHelper.getMaxResults()));
                    } else {
                            // Find the single related entity
                        Object entity = Utils.getReflectedValue(object, navProp.getName());
                        OEntity relatedEntity = null;
                        // A null related object still yields an inline link, with a null entity.
                        if (entity != null) {
                            EdmEntitySet relEntitySet = resolveEdmEntitySet(entity);
                            relatedEntity = toOEntity(relEntitySet, entity, pathHelper);
                        }
                        links.add(OLinks.relatedEntityInline(null, navProp.getName(), null, relatedEntity));
                    }

                    pathHelper.popPath();
                }
            }

            final OEntity oEntity;
            // Only types flagged as having a stream must be MediaEntity instances; their content
            // type and entity tag are attached through StreamEntity.
            if (Boolean.TRUE.equals(edmEntityType.getHasStream())) {
                final MediaEntity mediaEntity = (MediaEntity) object;
                // Key values are encoded here because the key ends up in URIs.
                oEntity = OEntities.create(ees, edmEntityType, toOEntityKey(object, true), properties, links,
                                new StreamEntity(mediaEntity.getMediaContentType(), mediaEntity.getMediaEntityTag()));
            } else {
                oEntity = OEntities.create(ees, edmEntityType, toOEntityKey(object, true), properties, links);
            }
            return oEntity;

        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        }
    }


    /**
     * Reads the related value through the navigation target role's name, which therefore has to
     * match a property on the source object.
     */
    @SuppressWarnings("unchecked")
    public Iterable<?> getRelatedEntities(EdmNavigationProperty navProp, Object srcObject) throws Exception {
        if (navProp.getToRole().getMultiplicity() == EdmMultiplicity.MANY) {
            EntityCollection<ODataType> expandedEntities = (EntityCollection<ODataType>) Utils.getReflectedValue(srcObject, navProp.getToRole().getRole());
            // For a many-valued role the property must hold an EntityCollection; a null one yields
            // an empty list.
            return expandedEntities == null ? Collections.EMPTY_LIST : expandedEntities.asList();
        }
        // A single-valued role yields a one-element list, which can contain null.
        return Collections.singletonList(Utils.getReflectedValue(srcObject, navProp.getToRole().getRole()));
    }



    /**
     * Add/fill-in the OProperty list from a data object and set of property definitions. This could
     * be EdmEntityType, EdmcomplexType, etc...
     * @param structuralType
     * @param object
     * @param properties
     * @throws Exception
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void addPropertiesFromObject(EdmEntitySet edmEntitySet, Object object, EdmStructuralType structuralType, List<OProperty<?>> properties, PropertyPathHelper pathHelper) throws Exception {
        LOG.trace("addPropertiesFromObject: {}", structuralType.getFullyQualifiedTypeName());

        // Base-type properties are meant to be merged in by concatProperties before trimProperties
        // drops the duplicated "Value" collections.
        Enumerable<EdmProperty> allProperties = structuralType.getProperties();
        concatProperties(structuralType, allProperties);

        List<EdmProperty> edmProperties = trimProperties(allProperties);
        for (EdmProperty property : edmProperties) {
            // Verify that the property is in the the select list (unless it is part of a complex type)
            if (structuralType instanceof EdmEntityType) {
                if (pathHelper != null && !pathHelper.isSelected(property.getName())) {
                    continue;
                }
            }

            Object value = null;
            if (property.getCollectionKind() == EdmProperty.CollectionKind.NONE) {
                if (property.getType().isSimple()) {
                    EdmProperty eprop = null;
                    String enumName = null;
                    // A simple property named "StatusValue" is skipped when the type also declares
                    // "Status", so only one of the pair is emitted.
                    if (property.getName().endsWith("Value")) {
                        enumName = property.getName().substring(0, property.getName().length() - 5);
                        eprop = structuralType.findProperty(enumName);
                    }
                    if (eprop == null) {
                        value = getPropertyValue(object, property.getName());
                        properties.add(OProperties.simple(property.getName(), (EdmSimpleType<?>) property.getType(), value));
                    }
                } else if (property.getType() instanceof EdmComplexType) {
                    List<OProperty<?>> cprops = null;
                    EdmComplexType edmType = metadata.findEdmComplexType(property.getType().getFullyQualifiedTypeName());
                    value = getPropertyValue(object, property.getName());
                    // The declared complex type is replaced by the type mapped from the runtime
                    // class when the mapper knows it, so subclasses keep their own properties.
                    if (value != null) {
                        String name = typeMapper.getOriginTypeName(value.getClass().getName());
                        if (name != null) {
                            edmType = metadata.findEdmComplexType(name);
                        }
                    }
                    // A null complex value is still emitted, with a null property list.
                    if (value != null) {
                        cprops = new ArrayList<>();
                        addPropertiesFromObject(edmEntitySet, value, edmType, cprops, pathHelper);
                    }
                    properties.add(OProperties.complex(property.getName(), edmType, cprops));
                } else if (property.getType() instanceof EdmEnumType) {
                    value = getPropertyValue(object, property.getName());
                    // Drops an earlier property of the same name when the enum value is non-null,
                    // so the enum form replaces it; a null value keeps the earlier entry.
                    removeEmptyEnumProperty(property.getName(), value, properties);
                    // The enum is sent as its ordinal, and a null value gives a null ordinal.
                    properties.add(OProperties.enum_(property.getName(), (EdmEnumType) property.getType(), getEnumOrdinal(property.getType(), value)));
                }
            } else {
                EdmCollectionType edmType = (EdmCollectionType) property.getType();
                value = getPropertyValue(object, property.getName());
                // Any non-NONE collection kind is sent as a plain Collection of the same item
                // type.
                OCollection<?> collection = getCollectionFromObject(value, edmEntitySet, edmType, properties, pathHelper);
                properties.add(OProperties.collection(property.getName(),
                        new EdmCollectionType(EdmProperty.CollectionKind.Collection, edmType.getItemType()), collection));
            }
        }
    }


    /**
     * A null object yields null without reflection, which lets properties of absent complex values
     * be emitted empty.
     */
    private Object getPropertyValue(Object object, String name) throws Exception {
        Object value = null;
        if (object != null) {
            value = Utils.getReflectedValue(object, name);
        }
        LOG.trace("  prop: {} val: {}", name, value);
        return value;
    }


    /**
     * Add/fill in OCollection property values from object/property meta-data
     *
     * @param funcResultList
     * @param collectionType
     * @param properties
     * @return
     * @throws Exception
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public OCollection<?> getCollectionFromObject(Object funcResultList, EdmEntitySet edmEntitySet, EdmCollectionType collectionType, List<OProperty<?>> properties, PropertyPathHelper pathHelper) throws Exception {

        LOG.trace("addCollectionPropertiesFromObject: {}", collectionType.getFullyQualifiedTypeName());
        OCollection<?> results;
        // The raw value must be a List or null; any other type fails the cast.
        List<?> values = (List<?>) funcResultList;
        OCollection.Builder<OObject> collectionBuilder = OCollections.newBuilder(collectionType.getItemType());

        // TODO - pay attention to paging options (skip, top)
        if (values != null) {
            for (Object value : values) {
                // Null items are added as null entries instead of being dropped.
                if (value == null) {
                    collectionBuilder.add((OObject) value);
                } else if (collectionType.getItemType().isSimple()) {
                    collectionBuilder.add(OSimpleObjects.create((EdmSimpleType) collectionType.getItemType(), (Object) value));
                } else {
                    List<OProperty<?>> cprops = new ArrayList<>();
                    if (collectionType.getItemType() instanceof EdmComplexType) {
                        // Wrapped items are unwrapped first so the complex type is resolved from
                        // the underlying class.
                        if (value instanceof WrappedType) {
                            value = ((WrappedType) value).unwrap();
                        }
                        EdmComplexType type = EdmxUtils.resolveComplexType(value.getClass(), metadata);
                        addPropertiesFromObject(edmEntitySet, value, type, cprops, pathHelper);
                        collectionBuilder.add(OComplexObjects.create(type, cprops));
                    } else if (collectionType.getItemType() instanceof EdmEnumType) {
                        // Enum items are sent as ordinals, in the same way as single enum
                        // properties.
                        Integer enumValue = getEnumOrdinal(collectionType.getItemType(), value);
                        collectionBuilder.add(OEnumObjects.create((EdmEnumType) collectionType.getItemType(), enumValue));
                    } else {
                        // Entity items are converted through toOEntity, which looks up the entity
                        // type and entity set from the item's class.
                        addPropertiesFromObject(edmEntitySet, value, (EdmEntityType) collectionType.getItemType(), cprops, pathHelper);
                        collectionBuilder.add(toOEntity(edmEntitySet, value, pathHelper));
                    }
                }
            }
        }
        // A null list still produces an empty collection of the declared item type.
        results = collectionBuilder.build();
        return results;
    }

    /**
     * Extract the EdmEntityType.Key references as key/value pairs from the object.
     *
     * @param entry target entity.
     * @return EdmEntityType Key name/values
     */
    @Override
    public OEntityKey toOEntityKey(final Object entry, boolean encode) {
        final EdmEntityType entityType = resolveEdmEntityType(entry);
        Map<String, Object> keyKVPair = new HashMap<>();
        // Every key property of the entity type must be non-null; for a key "Id" holding 42 the
        // result is the key {Id=42}, encoded first when requested.
        for (String key : entityType.getKeys()) {
            Object value = null;
            try {
                value = Utils.getReflectedValue(entry, key);
            } catch (Exception e) {
                throw new OsaRuntimeException(e);
            }
            if (value == null) {
                throw new OsaRuntimeException("Id cannot be null in entity: " + entry.getClass().getSimpleName());
            }
            if (encode) {
                value = Utils.encode(value);
            }
            keyKVPair.put(key, value);
        }
        return OEntityKey.create(keyKVPair);
    }

    /**
     * Resolve EdmEntitySet object from entry.
     *
     * @param entry
     * @return
     */
    @Override
    public EdmEntitySet resolveEdmEntitySet(final Object entry) {
        // The entity set is found by the set name linked to the object's class, not by its type
        // name.
        final String entitySetName = Utils.getLinkedEntitySetName(entry.getClass());
        return metadata.findEdmEntitySet(entitySetName);
    }

    /**
     * Resolve EdmEntityType object from entry.
     *
     * @param entry
     * @return
     */
    @Override
    public EdmEntityType resolveEdmEntityType(final Object entry) {
        final String entityName = Utils.getODataTypeName(entry.getClass());
        // Looked up by the OData type name derived from the class, so the class has to be
        // registered in the metadata.
        return (EdmEntityType) metadata.findEdmEntityType(entityName);
    }

    /**
     * Resolve EdmComplexType object from entry.
     *
     * @param entry
     * @return
     */
    @Override
    public EdmComplexType resolveEdmComplexType(Object entry) {
        if (entry == null) {
            return null;
        }
        // A wrapped object is unwrapped first so the complex type is resolved from the domain
        // class underneath.
        if (entry instanceof WrappedType) {
            entry = ((WrappedType) entry).unwrap();
        }
        return EdmxUtils.resolveComplexType(entry.getClass(), metadata);
    }

    @Override
    public Object convertSimpleObject(OSimpleObject<?> oObject) {
        return InternalUtils.convertSimpleObject(oObject.getValue(), oObject.getType());
    }

    @Override
    public Object convertStructuralObject(OStructuralObject oObject, boolean validationMode) {
        try {
            // Derives the fully qualified name from the object itself before delegating to
            // fromOEntity.
            String fqName = getFQN(oObject);
            return fromOEntity(oObject, fqName, validationMode);
        } catch (Exception e) {
            throw new OsaRuntimeException("Failed convert complex type: [" + oObject.getType().getFullyQualifiedTypeName() + "]", e);
        }
    }

    @Override
    public Object convertStructuralObject(OStructuralObject oObject, EdmType edmType, boolean validationMode) {
        try {
            // Uses the caller's EDM type instead of the object's own type, which decides the
            // domain class that gets created.
            String fqName = edmType.getFullyQualifiedTypeName();
            return fromOEntity(oObject, fqName, validationMode);
        } catch (Exception e) {
            throw new OsaRuntimeException("Failed convert complex type: [" + oObject.getType().getFullyQualifiedTypeName() + "]", e);
        }
    }

    /**
     * For an entity the name comes from its entity type; for any other object from its own type.
     */
    private String getFQN(OObject entity) {
        String fqName = null;
        if (entity instanceof OEntity) {
            fqName = ((OEntity) entity).getEntityType().getFullyQualifiedTypeName();
        } else {
            fqName = entity.getType().getFullyQualifiedTypeName();
        }
        return fqName;
    }

    /**
     * Walks the base type chain recursively, calling concat on the enumerable with each ancestor's
     * properties.
     */
    private void concatProperties(EdmStructuralType structuralType, Enumerable<EdmProperty> allProperties) {
        if (structuralType.getBaseType() != null) {
            allProperties.concat(structuralType.getBaseType().getProperties());
            concatProperties(structuralType.getBaseType(), allProperties);
        }
    }


    /**
     * Works out which collection properties named "XValue" have a companion property "X" and
     * removes those collections from the result.
     */
    private List<EdmProperty> trimProperties(Enumerable<EdmProperty> allProperties) {
        List<EdmProperty> edmPropertyList = IteratorUtils.toList(allProperties.iterator());
        List<EdmProperty> edmPropertyTempList = new ArrayList<>();
        Map<String, EdmProperty> edmPropertyMap = new HashMap<>();

        for (EdmProperty edmProperty : allProperties) {
            if (edmProperty.getCollectionKind() != EdmProperty.CollectionKind.NONE) {
                if (edmProperty.getName().endsWith("Value")) {
                    int endIndex = edmProperty.getName().lastIndexOf("Value");
                    // endIndex is greater than zero only when something precedes "Value", so a
                    // property named just "Value" is ignored.
                    if (endIndex > 0) {
                        String name = edmProperty.getName().substring(0, endIndex);
                        edmPropertyMap.put(name, edmProperty);
                    }
                }
            }
        }
        // A candidate is removed only when a property with the stripped name exists; for example
        // "TagsValue" is dropped when "Tags" is present, and kept otherwise.
        for (Map.Entry<String, EdmProperty> entry : edmPropertyMap.entrySet()) {
            for (EdmProperty edmProperty : allProperties) {
                if (edmProperty.getName().equals(entry.getKey())) {
                    edmPropertyTempList.add(entry.getValue());
                }
            }
        }
        for (EdmProperty edmProperty : edmPropertyTempList) {
            edmPropertyList.remove(edmProperty);
        }
        return edmPropertyList;
    }

    /**
     * Fills the Id field from the entity key only when the payload has no non-null property named
     * "Id", ignoring case.
     */
    private void setId(Object osaEntity, OStructuralObject oEntity) throws Exception {
        boolean isIdExist = false;
        for (OProperty<?> property : oEntity.getProperties()) {
            String propertyName = property.getName();
            Object propertyValue = property.getValue();
            if (propertyName.equalsIgnoreCase(ID)
                    && propertyValue != null) {
                isIdExist = true;
                break;
            }
        }
        if (!isIdExist && oEntity instanceof OEntity) {
            OEntityKey oEntityKey = ((OEntity) oEntity).getEntityKey();
            if (oEntityKey != null) {
                // The single key value is decoded before being set, mirroring the encoding applied
                // in toOEntityKey.
                Object id = Utils.decode(oEntityKey.asSingleValue());
                if (id != null) {
                    // A null EDM type is passed, so InternalUtils sets the decoded value without
                    // type information.
                    InternalUtils.setReflectedValue(osaEntity, ID, id, null);
                }
            }
        }
    }


    /**
     * Holds the media content type and entity tag that toOEntity attaches to media-link entities.
     */
    private class StreamEntity implements OMediaStreamEntity {

        String mediaContentType;
        String mediaEntityTag;

        public StreamEntity(String mediaContentType, String mediaEntityTag) {
            this.mediaContentType = mediaContentType;
            this.mediaEntityTag = mediaEntityTag;
        }

        public String getMediaContentType() {
            return mediaContentType;
        }

        public String getMediaEntityTag() {
            return mediaEntityTag;
        }

    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Integer getEnumOrdinal(EdmType edmType, Object value) {
        // The enum class is found through the mapper, and the value's text must match a constant
        // name exactly; for "RED" the result is RED's ordinal, and an unknown name makes
        // Enum.valueOf throw IllegalArgumentException.
        Class clazz = typeMapper.mapType(edmType.getFullyQualifiedTypeName());
        Integer ordinal = null;
        if (value != null) {
            ordinal = Enum.valueOf(clazz, value.toString()).ordinal();
        }
        return ordinal;
    }

    @Override
    public EdmDataServices getMetadata() {
        return this.metadata;
    }

    /**
     * Removes at most one entry, the first with a matching name, and only when the new value is
     * non-null; breaking right after the removal avoids iterating the list after it has changed.
     */
    private void removeEmptyEnumProperty(String name, Object value, List<OProperty<?>> properties) {
        for (OProperty<?> oProperty : properties) {
            if (oProperty.getName().equals(name) && value != null) {
                properties.remove(oProperty);
                break;
            }
        }
    }


    /**
     * A page size set for the entity set wins over the overall maximum result count; both missing
     * gives null, meaning no limit.
     */
    private Integer getPageSize(String entitySetName, PropertyPathHelper pathHelper) {
        Integer resultPageSize = (Integer) pathHelper.getPageSizes().get(entitySetName);
        if (resultPageSize == null) {
            resultPageSize = pathHelper.getMaxResults();
        }
        return resultPageSize;
    }


    @Override
    public String getDomainName() {
        // Takes the mapper's simple class name up to "ODataTypeMapper", so a mapper class named
        // "SalesODataTypeMapper" yields "Sales"; a name without that suffix is returned whole.
        return StringUtils.substringBefore(typeMapper.getClass().getSimpleName(), "ODataTypeMapper");
    }


    @Override
    public ODataTypeMapper getODataTypeMapper() {
        return typeMapper;
    }
}
