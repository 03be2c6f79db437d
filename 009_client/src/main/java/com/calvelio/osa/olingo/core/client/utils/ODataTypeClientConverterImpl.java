/*
 * Converts between OSA ODataType objects and Olingo client domain objects, in both directions,
 * using the EDM from the parent converter to steer every step. Inbound, fromOClientEntity creates
 * the mapped class and copies each client property by kind (collection, primitive, enum or
 * complex) through reflection. It then falls back to the id URI for a missing Id and recurses into
 * inline navigation links. Outbound, toOClientEntity walks the EDM property names, reads matching
 * fields reflectively, and adds navigation links: inline entities when creating, otherwise bind
 * links built from reference ids. The inherited typeMapper, edm, wrappers and the validation flags
 * are shared by all methods; validationMode decides whether inbound failures throw or are only
 * logged.
 */
package com.calvelio.osa.olingo.core.client.utils;

import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.StringUtil;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.AddedLink;
import com.calvelio.osa.odata.commons.core.CollectionMetadata;
import com.calvelio.osa.odata.commons.core.ComplexObjectWrapper;
import com.calvelio.osa.odata.commons.core.ConstantKey;
import com.calvelio.osa.odata.commons.core.Constants;
import com.calvelio.osa.odata.commons.core.DeletedEntity;
import com.calvelio.osa.odata.commons.core.DeletedLink;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.EntityLink;
import com.calvelio.osa.odata.commons.core.MediaEntity;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;
import com.calvelio.osa.odata.commons.core.client.EntityContainer;
import com.calvelio.osa.odata.commons.core.utils.DateTimeUtils;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.olingo.core.config.EdmProvider;
import com.calvelio.osa.olingo.core.utils.InternalUtils;
import com.calvelio.osa.olingo.core.utils.ODataTypeConverterImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientDeletedEntity;
import org.apache.olingo.client.api.domain.ClientDeltaLink;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientInlineEntity;
import org.apache.olingo.client.api.domain.ClientInlineEntitySet;
import org.apache.olingo.client.api.domain.ClientLink;
import org.apache.olingo.client.api.domain.ClientLinkType;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.client.core.ConfigurationImpl;
import org.apache.olingo.client.core.domain.ClientCollectionValueImpl;
import org.apache.olingo.client.core.domain.ClientComplexValueImpl;
import org.apache.olingo.client.core.domain.ClientEntityImpl;
import org.apache.olingo.client.core.domain.ClientEntitySetImpl;
import org.apache.olingo.client.core.domain.ClientEnumValueImpl;
import org.apache.olingo.client.core.domain.ClientPrimitiveValueImpl;
import org.apache.olingo.client.core.domain.ClientPropertyImpl;
import org.apache.olingo.client.core.uri.URIBuilderImpl;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds client-side conversion to the shared converter base; it keeps no state of its own beyond
 * the logger, so all mapping and validation settings come from the superclass.
 */
public class ODataTypeClientConverterImpl extends ODataTypeConverterImpl implements ODataClientConverter {

    private static final Logger LOG = LoggerFactory.getLogger(ODataTypeClientConverterImpl.class);

    public ODataTypeClientConverterImpl(
            ODataTypeMapper typeMapper,
            EdmProvider edmProvider,
            ComplexObjectWrapper<ODataType> wrapper,
            boolean validationMode,
            boolean validationRestrictions,
            boolean enableETag) {
        // Every argument is handed to the superclass; this constructor stores nothing itself.
        super(typeMapper, edmProvider, wrapper, validationMode, validationRestrictions, enableETag);
    }

    @Override
    public <T extends ODataType> T fromOClientEntity(ClientEntity oEntity, String fqName, ODataFormat oDataFormat) {
        // Passes a fresh empty parameter list, so no caller selection list is applied to this
        // conversion.
        return fromOClientEntity(oEntity, fqName, new ArrayList<String>(), oDataFormat);
    }

    @Override
    public <T extends ODataType> T fromOClientEntity(ClientEntity oEntity, String fqName,
                                                     List<String> parameters, ODataFormat oDataFormat) {
        // Stays null if the mapped type cannot be instantiated and validationMode is off, so
        // callers can receive null.
        T odataType = null;
        try {
            // The instance is created before the null check. With a null entity and validationMode
            // off, the caller gets back an empty instance rather than null.
            odataType = (T) typeMapper.mapType(fqName).getDeclaredConstructor().newInstance();
            if (oEntity == null) {
                // Thrown inside the try, so it is handled by the same catch as every other
                // conversion failure below.
                throw new OsaRuntimeException("Entity : [" + fqName + "] must not be null");
            }
            // Properties must be copied before setId, because setId only writes Id when no
            // non-null Id property arrived here.
            buildClientProperties(odataType, fqName, oEntity.getProperties(), parameters, oDataFormat);
            setId(odataType, oEntity);
            // Media entities also keep the media content type and media ETag of the source entity.
            if (odataType instanceof MediaEntity) {
                ((MediaEntity) odataType).setMediaContentType(oEntity.getMediaContentType());
                ((MediaEntity) odataType).setMediaEntityTag(oEntity.getMediaETag());
            }
            // convert navigation properties
            fillNavigationPropertiesFromClientEntity(oEntity.getNavigationLinks(), fqName, odataType, oDataFormat);
        } catch (Exception e) {
            // In validation mode any failure is rethrown wrapped with the type name. Otherwise it
            // is only logged and the partly filled object is returned.
            if (validationMode) {
                LOG.error(e.getMessage());
                throw new OsaRuntimeException(Utils.formatErrorMessage("Failed convert entity: [", fqName, "]", e), e);
            }
            LOG.warn("Failed convert entity {}: {}: {}", oEntity, e.getClass().getName(), e.getMessage());
        }
        // May be a fully converted object, a partly filled one after a logged failure, or null.
        return odataType;
    }

    @Override
    public <T extends ODataType> T fromODeletedEntity(ClientDeletedEntity oEntity) {
        // The Id is parsed from the string form of the id URI, and the reason is stored as the
        // enum constant's name.
        return (T) DeletedEntity.builder()
                .setId(Utils.parseId(oEntity.getId().toString()))
                .setReason(oEntity.getReason().name())
                .build();
    }

    @Override
    public <T extends ODataType> T fromODeltaLink(ClientDeltaLink oDeltaLink, boolean isAdded) {
        // The builder type follows isAdded: AddedLink for true, DeletedLink for false. It is cast
        // to the common EntityLinkBuilder so the same setters apply to both.
        return (T) ((EntityLink.EntityLinkBuilder) (isAdded ? AddedLink.builder() : DeletedLink.builder()))
                .setSource(oDeltaLink.getSource())
                .setTarget(oDeltaLink.getTarget())
                .setRelationship(oDeltaLink.getRelationship()).build();
    }

    /**
     * Sets the Id from the entity's id URI when no non-null Id property was delivered.
     */
    private void setId(Object osaEntity, ClientEntity oEntity) throws Exception {
        boolean isIdExist = false;
        for (ClientProperty property : oEntity.getProperties()) {
            String propertyName = property.getName();
            Object propertyValue = property.getValue();
            // The name match ignores case, so "ID" or "id" also count; the first match with a
            // non-null value ends the scan.
            if (propertyName.equalsIgnoreCase("Id") && propertyValue != null) {
                isIdExist = true;
                break;
            }
        }
        if (!isIdExist) {
            // The fallback runs only when the entity has an id URI. It parses the Id from that
            // URI and sets it as an Edm.String.
            URI oEntityKey = oEntity.getId();
            if (oEntityKey != null) {
                Object id = Utils.parseId(oEntityKey.toString());
                // If parseId yields null, the Id field is left as it is.
                if (id != null) {
                    InternalUtils.setReflectedValue(osaEntity, "Id", id, "Edm.String");
                }
            }
        }
    }

    /**
     * Client Property to OSA Entity.
     *
     * @throws Exception
     */
    private void buildClientProperties(ODataType odataType,
                                       String fqName,
                                       List<ClientProperty> properties,
                                       List<String> parameters,
                                       ODataFormat oDataFormat) throws Exception {
        for (ClientProperty property : properties) {
            String propertyName = property.getName();
            // Selection entries must use the simple class name plus property name, for example
            // "Customer.Name", not the EDM qualified name.
            String entityFQName = odataType.getClass().getSimpleName() + "." + propertyName;
            boolean isLimitParams = isLimitParams(parameters);
            //when the selection is limited, only selected properties are converted
            if (!isLimitParams || (isLimitParams && parameters.contains(entityFQName))) {
                // The kind checks run in this order. A property matching none of the four kinds is
                // not written, so its field keeps whatever the new instance holds.
                if (property.hasCollectionValue()) {
                    setClientPropertyCollectionValue(property, fqName, odataType, oDataFormat);
                } else if (property.hasPrimitiveValue()) {
                    setClientPropertyPrimitiveValue(property, fqName, odataType, oDataFormat);
                } else if (property.hasEnumValue()) {
                    // Enum properties pass the raw enum value with the type name "Edm.Enum";
                    // setReflectedValue performs the final conversion.
                    InternalUtils.setReflectedValue(
                            odataType,
                            propertyName,
                            property.getEnumValue().getValue(),
                            "Edm.Enum");
                } else if (property.hasComplexValue()) {
                    setClientPropertyComplexValue(property, odataType, oDataFormat);
                }
            }
        }
    }

    private void setClientPropertyPrimitiveValue(ClientProperty property, String fqName, ODataType odataType, ODataFormat oDataFormat) throws Exception {
        String propertyName = property.getName();
        // A name ending in the count suffix is a count annotation, not a field. The suffix is
        // stripped to get the navigation property name, and the count is stored in that property's
        // collection metadata.
        if (propertyName.endsWith(Constants.get(ConstantKey.JSON_COUNT_SUFFIX))) {
            String name = propertyName.replace(Constants.get(ConstantKey.JSON_COUNT_SUFFIX), "");
            setInnerCount((AbstractEntity) odataType, name, property);
        } else {
            // The EDM property supplies the nullability and facet limits used by checkValue.
            EdmStructuredType edmType = findTypeByFQN(fqName);
            EdmProperty edmProperty = getEdmProperty(edmType, propertyName);
            // The check runs before assignment, so a restriction failure aborts the whole entity
            // conversion through fromOClientEntity's catch.
            checkValue(
                    property.getPrimitiveValue(),
                    edmProperty.isNullable(),
                    edmProperty.getMaxLength(),
                    edmProperty.getPrecision(),
                    edmProperty.getScale());
            // The actual type conversion and setter call happen in ClientInternalUtils, driven by
            // the EDM property and the format.
            ClientInternalUtils.setPropertyValue(odataType, property, edmProperty, oDataFormat);
        }
    }

    private void setClientPropertyCollectionValue(ClientProperty property,
                                                  String fqName,
                                                  ODataType odataType,
                                                  ODataFormat oDataFormat) throws Exception {
        List<Object> collectionValues = new ArrayList<>();
        // The owning type must be in the EDM; otherwise the collection cannot be resolved and
        // NotFoundException is raised.
        EdmStructuredType edmType = findTypeByFQN(fqName);
        if (edmType == null) {
            throw new NotFoundException("Type is not mapped: " + property.getName());
        }


        // Only the first element is read here. Its kind decides how every element of the
        // collection is converted, so the collection is treated as all one kind.
        ClientValue firstClientValue = null;
        if (property.getCollectionValue() != null && !property.getCollectionValue().isEmpty()) {
            if (property.getCollectionValue().iterator().hasNext()) {
                firstClientValue = property.getCollectionValue().iterator().next();
            }
        }
        // For an empty collection nothing is added, and the empty list below still replaces the
        // field's value.
        if (firstClientValue != null) {
            collectionValues.addAll(getCollectionValue(
                    property,
                    firstClientValue,
                    edmType,
                    odataType,
                    oDataFormat));
        }
        // The collection's own type name is passed as the reflected value's type.
        InternalUtils.setReflectedValue(
                odataType,
                property.getName(),
                collectionValues,
                property.getCollectionValue().getTypeName());
    }

    private List<Object> getCollectionValue(ClientProperty property,
                                            ClientValue firstClientValue,
                                            EdmStructuredType edmType,
                                            ODataType odataType,
                                            ODataFormat oDataFormat) throws Exception {
        // The kind comes from the first element only; getCollectionValue then applies that kind to
        // every element.
        ValueType valueType = ClientEdmxUtil.getClientValueType(firstClientValue);
        List<Object> collectionValues = new ArrayList<>();
        switch (valueType) {
            case PRIMITIVE:
                // The element class is taken from the generic type of the list field on the target
                // class, so each element converts to the declared list element type.
                Class<?> field = Utils.getListType(odataType.getClass(), property.getName());
                EdmProperty edmProperty = getEdmProperty(edmType, property.getName());
                // Each element is checked against the same EDM facets before conversion; one
                // failing element aborts the whole property.
                for (ClientValue clientValue : property.getCollectionValue()) {
                    checkValue(
                            clientValue.asPrimitive(),
                            edmProperty.isNullable(),
                            edmProperty.getMaxLength(),
                            edmProperty.getPrecision(),
                            edmProperty.getScale());
                    collectionValues.add(
                            ClientInternalUtils.primitiveValueToObject(
                                    clientValue.asPrimitive(), field, edmProperty.getType().getName()));
                }
                break;
            case ENUM:
                // Each enum element is converted against the class mapped from that element's own
                // type name.
                for (ClientValue clientValue : property.getCollectionValue()) {
                    collectionValues.add(Utils.toValue(
                            clientValue.asEnum().getValue(),
                            clientValue.getTypeName(),
                            true,
                            typeMapper.mapType(clientValue.getTypeName())));
                }
                break;
            case COMPLEX:
                // Complex elements replace the list built so far with objects created through
                // createClientOsaObject.
                collectionValues = getComplexCollectionValue(property, edmType, oDataFormat);
                break;
            // Any other kind yields an empty list, which still gets assigned by the caller.
            default:
                break;
        }
        return collectionValues;
    }

    private List<Object> getComplexCollectionValue(ClientProperty property,
                                                   EdmStructuredType edmType,
                                                   ODataFormat oDataFormat) throws NotFoundException {
        List<Object> collectionValues = new ArrayList<>();
        Object value = null;
        for (ClientValue clientValue : property.getCollectionValue()) {
            // Elements that are not complex values are skipped, so the result can be shorter than
            // the source collection.
            if (clientValue.asComplex() != null) {
                Class<?> typeName = null;
                // Without a type name on the element, the class comes from the EDM property's
                // declared type. With one, the element's own type name is mapped, which allows a
                // derived type per element.
                if (clientValue.getTypeName() == null) {
                    EdmElement edmElement = edmType.getProperty(property.getName());
                    if (edmElement != null) {
                        typeName = typeMapper.mapType(edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString());
                    }
                } else {
                    typeName = typeMapper.mapType(clientValue.getTypeName());
                }
                // Any element whose class cannot be resolved stops the whole collection with
                // NotFoundException.
                if (typeName == null) {
                    throw new NotFoundException("Type is not mapped: " + property.getName());
                }
                // Nested objects get an empty parameter list, so the caller's selection is not
                // applied inside complex values.
                value = createClientOsaObject(clientValue.asComplex(), (Class<ODataType>) typeName,
                        new ArrayList<>(), oDataFormat);
                collectionValues.add(value);

            }
        }
        return collectionValues;
    }

    private void setClientPropertyComplexValue(ClientProperty property,
                                               ODataType odataType,
                                               ODataFormat oDataFormat) throws Exception {
        ODataType complexObject = null;
        if (property.getComplexValue() != null) {
            Class<?> typeName = null;
            // Without a type name, the class is the return type of the owner's getter, for example
            // property "address" leads to getAddress.
            if (property.getComplexValue().getTypeName() == null) {
                Method getter = Utils.findMethod(odataType.getClass(), "get" + StringUtil.upperCaseFirst(property.getName()));
                typeName = getter.getReturnType();
            } else {
                // With a type name, the mapper's class is used, which may be a subtype of the
                // getter's return type.
                typeName = typeMapper.mapType(property.getComplexValue().getTypeName());
            }

            if (typeName == null) {
                throw new NotFoundException("Type is not mapped: " + property.getName());
            }

            // The nested object is built with an empty parameter list and may be replaced by its
            // registered wrapper.
            complexObject = createClientOsaObject(property.getComplexValue(),
                    (Class<ODataType>) typeName, new ArrayList<>(), oDataFormat);
        }
        // If the complex value was null, the field is set to null.
        InternalUtils.setReflectedValue(
                odataType,
                property.getName(),
                complexObject,
                property.getComplexValue().getTypeName());
    }

    @Override
    public <T extends ODataType> ClientEntity toOClientEntity(T oDataType, URI serviceUri,
                                                              URI entityId, boolean isCreateEntity) {
        // No references are passed, so bind links are never produced. Navigation links come only
        // from inline entities, and only when isCreateEntity is true.
        return toOClientEntity(oDataType, null, serviceUri, entityId, isCreateEntity);
    }

    @Override
    public ClientEntity toOClientEntity(EntityContainer entityContainer, URI serviceUri,
                                        URI entityId, boolean isCreateEntity) {
        // The container provides both the entity and its reference ids by navigation property
        // name, which become bind links.
        return toOClientEntity(entityContainer.getEntity(), entityContainer.getReferences(),
                serviceUri, entityId, isCreateEntity);
    }

    private ClientEntity toOClientEntity(ODataType oDataType, Map<String, List<String>> references,
                                         URI serviceUri, URI entityId, boolean isCreateEntity) {

        // The qualified name is built from the class's mapped namespace enum name and its simple
        // class name, so the class name must match the EDM type name.
        FullQualifiedName fqName = new FullQualifiedName(
                Utils.getMappedNamespace(oDataType.getClass()).name(),
                oDataType.getClass().getSimpleName());
        ClientEntity clientEntity = null;
        EdmStructuredType edmEntityType;
        // Entities get an id and their EDM entity type. Any other ODataType is treated as complex
        // and typed by the resolved complex type's qualified name.
        if (oDataType instanceof AbstractEntity) {
            clientEntity = new ClientEntityImpl(fqName);
            // A null or empty entityId leaves the client entity without an id.
            if (entityId != null && !entityId.toString().isEmpty()) {
                clientEntity.setId(entityId);
            }
            edmEntityType = edm.getEntityType(fqName);
        } else {
            edmEntityType = resolveEdmComplexType(oDataType);
            clientEntity = new ClientEntityImpl(edmEntityType.getFullQualifiedName());
        }
        try {
            // If the EDM has no matching type, the entity is returned with no properties or links.
            if (edmEntityType != null) {
                fillClientEntityProperties(oDataType, edmEntityType, clientEntity, serviceUri, entityId, isCreateEntity);
                fillClientEntityNavigationProperties(oDataType, references, edmEntityType, clientEntity,
                        serviceUri, entityId, isCreateEntity);
            }
        } catch (Exception e) {
            // Every checked failure during filling surfaces as OsaRuntimeException.
            throw new OsaRuntimeException(e);
        }
        return clientEntity;
    }


    private void fillClientEntityNavigationProperties(ODataType object, Map<String, List<String>> references,
                                                      EdmStructuredType edmStructuredType, ClientEntity entity,
                                                      URI serviceUri, URI entityId, boolean isCreateEntity) throws Exception {
        List<ClientLink> navigationLinks = new ArrayList<>();
        // Only navigation properties declared in the EDM are considered; other fields on the
        // object are ignored.
        for (String propertyName : edmStructuredType.getNavigationPropertyNames()) {
            EdmElement edmElement = edmStructuredType.getProperty(propertyName);
            if (edmElement.isCollection()) {
                navigationLinks.addAll(
                        buildClientNavigationPropertyCollection(
                                propertyName, edmElement, object, references, serviceUri, entityId, isCreateEntity));
            } else {
                navigationLinks.addAll(
                        buildClientNavigationProperty(
                                propertyName, edmElement, object, references, serviceUri, entityId, isCreateEntity));

            }
        }
        // Links are added only after all are built, so a failure partway through adds none.
        entity.getNavigationLinks().addAll(navigationLinks);

    }

    private List<ClientLink> buildClientNavigationProperty(String propertyName, EdmElement edmElement,
                                                           ODataType object, Map<String, List<String>> references,
                                                           URI serviceUri, URI entityId, boolean isCreateEntity) throws Exception {
        List<ClientLink> navigationLinks = new ArrayList<>();
        ODataType inlineEntity = (ODataType) Utils.getReflectedValue(object, propertyName);
        // On create with a value present, the related object is sent inline (deep insert). Its own
        // references are null, so no nested bind links are made for it.
        if (isCreateEntity && inlineEntity != null) {
            ClientEntity clientEntity = toOClientEntity(inlineEntity, null, serviceUri, entityId, isCreateEntity);
            navigationLinks.add(new ClientInlineEntity(null, ClientLinkType.ENTITY_NAVIGATION, propertyName, clientEntity));
        } else {
            // Otherwise a bind link is built from the first reference id for this property, if
            // any.
            ClientLink clientLink = buildBindEntityLink(propertyName, edmElement, references, serviceUri);
            if (clientLink != null) {
                // Only a non-null link is added, so a property without references produces no
                // link.
                navigationLinks.add(buildBindEntityLink(propertyName, edmElement, references, serviceUri));
            }
        }
        return navigationLinks;
    }

    private List<ClientLink> buildClientNavigationPropertyCollection(String propertyName, EdmElement edmElement,
                                                                     ODataType object, Map<String, List<String>> references,
                                                                     URI serviceUri, URI entityId, boolean isCreateEntity) throws Exception {
        List<ClientLink> navigationLinks = new ArrayList<>();
        EntityCollection<ODataType> inlineEntities = (EntityCollection<ODataType>) Utils.getReflectedValue(object, propertyName);
        // Inline sending needs create mode and a non-empty collection; an empty or null collection
        // falls through to bind links.
        if (isCreateEntity && inlineEntities != null && !inlineEntities.asList().isEmpty()) {
            navigationLinks.add(buildClientInlineEntitySet(propertyName, inlineEntities.asList(), serviceUri, entityId, isCreateEntity));
        } else {
            // Without inline data, one bind link is built per reference id.
            navigationLinks.addAll(buildBindEntitiesLink(propertyName, edmElement, references, serviceUri));
        }
        return navigationLinks;
    }

    private ClientInlineEntitySet buildClientInlineEntitySet(String propertyName, List<ODataType> inlineEntities,
                                                             URI serviceUri, URI entityId, boolean isCreateEntity) {
        ClientEntitySetImpl impl = new ClientEntitySetImpl();
        for (ODataType inlineEntity : inlineEntities) {
            // Null elements are skipped rather than sent as empty entities.
            if (inlineEntity != null) {
                ClientEntity clientEntity = toOClientEntity(inlineEntity, null, serviceUri, entityId, isCreateEntity);
                ((ClientEntitySet) impl).getEntities().add(clientEntity);
            }
        }
        // The inline set carries the navigation property name as its title and no URI.
        return new ClientInlineEntitySet(null, ClientLinkType.ENTITY_SET_NAVIGATION, propertyName, (ClientEntitySet) impl);
    }

    /**
     * @param edmElement edm element of navigation property
     * @param references reference ids of coupled osa entities by property name
     * @return list of client link for navigation collection property
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    private List<ClientLink> buildBindEntitiesLink(String propertyName, EdmElement edmElement,
                                                   Map<String, List<String>> references, URI serviceUri)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        List<ClientLink> bindEntitiesLink = new ArrayList<>();
        // A null map or a property with no entry gives an empty list.
        if (references != null) {
            List<String> referenceIds = references.get(propertyName);
            if (referenceIds != null) {
                for (String referenceId : referenceIds) {
                    // Each reference id yields one ENTITY_SET_NAVIGATION link.
                    bindEntitiesLink.add(getClientLink(edmElement, propertyName, referenceId, serviceUri, true));
                }
            }
        }
        return bindEntitiesLink;
    }

    /**
     * @param edmElement edm element of navigation property
     * @param references reference ids of coupled osa entities by property name
     * @return client link for navigation property
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    private ClientLink buildBindEntityLink(String propertyName, EdmElement edmElement, Map<String, List<String>> references,
                                           URI serviceUri)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        ClientLink clientLink = null;
        if (references != null) {
            List<String> referenceIds = references.get(propertyName);
            if (referenceIds != null) {
                // Only the first id is used for a single-valued navigation, so extra ids are
                // ignored.
                String referenceId = referenceIds.get(0);
                clientLink = getClientLink(edmElement, propertyName, referenceId, serviceUri, false);
            }
        }
        return clientLink;
    }

    @Override
    public void fillClientEntityProperties(Object object, EdmStructuredType edmStructuredType, ClientEntity entity,
                                           URI serviceUri, URI entityId, boolean isCreateEntity) {
        // The EDM's property names drive the loop; each is read from the object by that exact
        // name.
        for (String propertyName : edmStructuredType.getPropertyNames()) {
            try {
                Object value = Utils.getReflectedValue(object, propertyName);
                // A null Id is left out of the payload, while other null properties are still
                // added with a null or empty value.
                if (propertyName.equals("Id") && value == null) {
                    continue;
                }
                ClientValue clientValue = null;
                EdmElement edmElement = edmStructuredType.getProperty(propertyName);
                // A non-null single complex value is converted recursively, and its properties are
                // copied into a complex value named by the EDM type's qualified name.
                if (value != null && !edmElement.isCollection() && edmElement.getType().getKind() == EdmTypeKind.COMPLEX) {
                    ODataType oDataType = (ODataType) value;
                    ClientEntity clientEntity = toOClientEntity(oDataType, null, serviceUri, entityId, isCreateEntity);
                    ClientComplexValueImpl impl = new ClientComplexValueImpl(clientEntity.getTypeName().getFullQualifiedNameAsString());
                    for (ClientProperty clientProperty : clientEntity.getProperties()) {
                        impl.add(clientProperty);
                    }
                    clientValue = impl;
                } else {
                    // Collections, primitives, enums and null complex values go through the
                    // general path in toClientValue.
                    clientValue = toClientValue(value, edmElement, false, serviceUri, entityId, isCreateEntity);
                }
                ClientProperty property = new ClientPropertyImpl(propertyName, clientValue);
                entity.getProperties().add(property);
            } catch (Exception e) {
                // Any failure on one property aborts the whole fill.
                throw new OsaRuntimeException(e);
            }
        }
    }

    @Override
    public Object fromOClientProperty(ClientValue clientValue, String type) {
        Object value = null;
        try {
            // The value is always read as an enum; the type argument is used only in the failure
            // message.
            value = Utils.toValue(
                    clientValue.asEnum().getValue(),
                    clientValue.getTypeName(),
                    true,
                    typeMapper.mapType(clientValue.getTypeName()));
        } catch (Exception e) {
            // In validation mode the failure is rethrown; otherwise it is logged and null is
            // returned.
            if (validationMode) {
                LOG.error(e.getMessage());
                throw new OsaRuntimeException("Failed convert property: [" + type + "]", e);
            }
            LOG.warn("Failed convert property {}: {}: {}", clientValue, e.getClass().getName(), e.getMessage());
        }
        return value;
    }

    private ClientValue toClientValue(Object value, EdmElement edmElement,
                                      boolean isFromCollection, URI serviceUri, URI entityId, boolean isCreateEntity) {
        ClientValue clientValue = null;
        try {
            // Collection elements share the collection's EDM element, which reports isCollection.
            // isFromCollection sends them to the per-kind branches instead of back into collection
            // handling.
            if (edmElement.isCollection() && !isFromCollection) {
                clientValue = buildClientCollectionValue(value, edmElement, serviceUri, entityId, isCreateEntity);
            } else if (edmElement.getType().getKind().equals(EdmTypeKind.PRIMITIVE)) {
                clientValue = buildClientPrimitiveValue(value, edmElement);
            } else if (edmElement.getType().getKind().equals(EdmTypeKind.ENUM)) {
                clientValue = buildClientEnumValue(value, edmElement);
            } else if (edmElement.getType().getKind().equals(EdmTypeKind.COMPLEX)) {
                // Other kinds match no branch and produce a null value.
                clientValue = buildClientComplexValue(value, serviceUri, entityId, isCreateEntity);
            }
        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        }
        return clientValue;
    }

    private ClientValue buildClientPrimitiveValue(Object value, EdmElement edmElement) {
        // The EDM type's simple name selects the enum constant, for example "String" gives
        // EdmPrimitiveTypeKind.String; a name without a constant throws IllegalArgumentException
        // from valueOf.
        EdmPrimitiveTypeKind primitiveTypeKind = EdmPrimitiveTypeKind.valueOf(edmElement.getType().getName());
        Object clientValue = toPropertyPrimitiveValue(primitiveTypeKind, value);
        return new ClientPrimitiveValueImpl.BuilderImpl()
                .setType(primitiveTypeKind).setValue(clientValue).build();
    }

    private Object toPropertyPrimitiveValue(EdmPrimitiveTypeKind primitiveTypeKind, Object value) {
        if (value == null) {
            return null;
        }
        Object result = value;
        // Date fields must hold a LocalDateTime; its time part is dropped. Duration fields must
        // hold a Duration, which is converted to a BigDecimal. All other kinds pass through
        // unchanged.
        if (EdmPrimitiveTypeKind.Date.equals(primitiveTypeKind)) {
            result = LocalDate.from((LocalDateTime) value);
        } else if (EdmPrimitiveTypeKind.Duration.equals(primitiveTypeKind)) {
            result = DateTimeUtils.durationToBigDecimal((Duration) value);
        }
        return result;
    }

    private ClientValue buildClientCollectionValue(Object value, EdmElement edmElement,
                                                   URI serviceUri, URI entityId, boolean isCreateEntity) {
        // The collection is typed by its element type's qualified name, not a collection type
        // name.
        ClientCollectionValueImpl<ClientValue> clientCollectionValue
                = new ClientCollectionValueImpl<>(edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString());
        List<?> clientCollectionValues = (List<?>) value;

        // A null list becomes an empty collection value rather than a null one.
        if (clientCollectionValues == null) {
            clientCollectionValues = new ArrayList<>();
        }

        for (Object collectionValue : clientCollectionValues) {
            // isFromCollection is true so each element converts by its kind rather than recursing
            // as a collection.
            clientCollectionValue.add(toClientValue(collectionValue, edmElement, true, serviceUri, entityId, isCreateEntity));
        }
        return clientCollectionValue;
    }

    private ClientValue buildClientComplexValue(Object value, URI serviceUri, URI entityId, boolean isCreateEntity) {
        ClientComplexValueImpl impl = null;
        ODataType oDataType = null;

        if (value != null) {
            oDataType = (ODataType) value;
            // The wire type name is the mapper's reverse lookup from the Java class name, unlike
            // the EDM name used in fillClientEntityProperties.
            String originFQName = typeMapper.getOriginTypeName(value.getClass().getName());
            ClientEntity clientEntity = toOClientEntity(oDataType, null, serviceUri, entityId, isCreateEntity);
            impl = new ClientComplexValueImpl(originFQName);
            for (ClientProperty clientProperty : clientEntity.getProperties()) {
                impl.add(clientProperty);
            }
        }

        // A null value gives a null complex value.
        return impl;
    }

    private ClientValue buildClientEnumValue(Object value, EdmElement edmElement) {
        ClientEnumValueImpl impl = null;
        String enumValue = null;

        if (value != null) {
            // The enum value is the object's toString form, which for a Java enum is its constant
            // name unless toString is overridden.
            enumValue = String.valueOf(value);
            impl = new ClientEnumValueImpl(edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString(), enumValue);
        }

        // Null input gives a null enum value.
        return impl;
    }

    private ODataType createClientOsaObject(ClientComplexValue clientComplexValue,
                                            Class<ODataType> odataTypeClass, List<String> paramList, ODataFormat oDataFormat) {
        try {
            // The target class needs a no-argument constructor.
            ODataType odataType = odataTypeClass.getDeclaredConstructor().newInstance();
            String fqName = Utils.getODataTypeName(odataTypeClass);
            // The complex value's properties are converted like an entity's, with the same
            // per-kind rules and checks.
            buildClientProperties(odataType, fqName, IteratorUtils.toList(clientComplexValue.iterator()), paramList, oDataFormat);
            fillNavigationPropertiesFromClientEntity(clientComplexValue.getNavigationLinks(), fqName, odataType, oDataFormat);
            // A registered wrapper for the class replaces the built object, so callers may receive
            // the wrapped form.
            if (this.wrappers.containsKey(odataTypeClass)) {
                odataType = ((ComplexObjectWrapper) this.wrappers.get(odataTypeClass)).wrap(odataType);
            }
            return odataType;
        } catch (Exception e) {
            // Failures here always throw, regardless of validationMode.
            throw new OsaRuntimeException(e);
        }
    }

    /**
     * @param edmElement  navigation property name edm element
     * @param referenceId coupled link to external resource
     * @return coupled client link
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    private ClientLink getClientLink(EdmElement edmElement,
                                      String propertyName,
                                      String referenceId,
                                      URI serviceUri,
                                      boolean isCollection)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        ClientLink clientLink = null;
        // A null reference id yields no link.
        if (referenceId != null) {
            String entitySetName = null;
            ODataType osaEntity = null;
            String fqName = edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString();
            // An instance of the linked type is created only to find its entity set name from its
            // class.
            osaEntity = (ODataType) typeMapper.mapType(fqName).getDeclaredConstructor().newInstance();

            if (osaEntity == null) {
                throw new OsaRuntimeException("OSA type is not mapped: " + fqName);
            }

            // The entity set name comes from the linked class, not from the navigation property
            // name.
            entitySetName = Utils.getLinkedEntitySetName(osaEntity.getClass());
            // Links built here never append the $ref segment.
            clientLink = buildClientLink(entitySetName, referenceId, propertyName, isCollection, false, serviceUri);

        }
        return clientLink;
    }

    private ClientLink buildClientLink(String entitySetName, String linkedId, String propertyName,
                                       boolean isCollection, boolean isRef, URI baseUri) {
        ClientLinkType clientLinkType;
        if (isCollection) {
            clientLinkType = ClientLinkType.ENTITY_SET_NAVIGATION;
        } else {
            clientLinkType = ClientLinkType.ENTITY_NAVIGATION;
        }

        // A null base URI leaves the link relative, starting at the entity set segment.
        String url = "";
        if (baseUri != null) {
            url = baseUri.toString();
        }

        // The link is the base URI, then the entity set segment, then a key segment built from the
        // linked id.
        URIBuilder uriBuilder = new URIBuilderImpl(new ConfigurationImpl(), url)
                .appendEntitySetSegment(entitySetName)
                .appendKeySegment(linkedId);
        // With isRef true the $ref segment is appended, addressing the reference instead of the
        // entity.
        if (isRef) {
            uriBuilder.appendRefSegment();
        }
        // The navigation property name becomes the link title, which is the name the server
        // matches the link to.
        return new ClientLink
                       .Builder().setURI(uriBuilder.build())
                .setType(clientLinkType)
                .setTitle(propertyName)
                .build();
    }


    private void fillNavigationPropertiesFromClientEntity(List<ClientLink> links, String fqName,
                                                          Object osaEntity, ODataFormat oDataFormat)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // fqName must be "Namespace.Name"; it is split into namespace and name to find the entity
        // type.
        EdmEntityType edmEntityType = edm.getEntityType(new FullQualifiedName(fqName));
        for (ClientLink link : links) {
            // Each link's name must be a navigation property of this type.
            EdmNavigationProperty edmNavigationProperty = edmEntityType.getNavigationProperty(link.getName());
            // Set links are applied only when the EDM says the property is a collection and the
            // link carries an inline set. Plain URI links are ignored.
            if (link.getType() == ClientLinkType.ENTITY_SET_NAVIGATION) {
                if (edmNavigationProperty.isCollection() && link.asInlineEntitySet() != null) {
                    // The setter name is "set" plus the link name, for example "Orders" gives
                    // "setOrders", so the link name's case must match the setter.
                    setRelatedEntities("set" + link.getName(), osaEntity,
                            new Object[]{buildClientEntityCollecion(link, oDataFormat)});
                }
            } else if (link.getType() == ClientLinkType.ENTITY_NAVIGATION && link.asInlineEntity() != null) {
                // A single inline entity is converted with its own type name, so a derived type
                // maps to its own class.
                Object convertedEntity = fromOClientEntity(
                        link.asInlineEntity().getEntity(),
                        link.asInlineEntity().getEntity().getTypeName().getFullQualifiedNameAsString(),
                        oDataFormat);
                setRelatedEntities("set" + link.getName(), osaEntity, new Object[]{convertedEntity});
            }
        }
    }

    private EntityCollection<ODataType> buildClientEntityCollecion(ClientLink link, ODataFormat oDataFormat) {
        List<ODataType> convertedEntities = new ArrayList<>();
        EntityCollection<ODataType> entityCollection = new EntityCollection<>();
        // Each inline entity is converted through fromOClientEntity; with validationMode off, a
        // failed element can be added as null.
        for (ClientEntity inlineEntity : link.asInlineEntitySet().getEntitySet().getEntities()) {
            ODataType convertedEntity =
                    fromOClientEntity(inlineEntity, inlineEntity.getTypeName().getFullQualifiedNameAsString(), oDataFormat);
            convertedEntities.add(convertedEntity);
        }
        entityCollection.setEntities(convertedEntities);
        // Count, next link and delta link are copied from the inline set, so paging information is
        // kept.
        entityCollection.setCount(link.asInlineEntitySet().getEntitySet().getCount());
        entityCollection.setNext(link.asInlineEntitySet().getEntitySet().getNext());
        entityCollection.setDeltaLink(link.asInlineEntitySet().getEntitySet().getDeltaLink());
        return entityCollection;
    }

    private void checkValue(ClientPrimitiveValue clientPrimitiveValue,
                            Boolean isNullable, Integer maxLength, Integer precision, Integer scale)
            throws EdmPrimitiveTypeException {

        // With validationRestrictions off, no nullability or facet checks are done.
        if (validationRestrictions) {
            String value = null;
            if (clientPrimitiveValue.toValue() != null) {
                // The string form is trimmed before the facet checks, so "  abc " is measured as
                // "abc".
                value = clientPrimitiveValue.toValue().toString().trim();
            }

            if (value == null) {
                // A null nullability flag is treated as nullable, so only an explicit false
                // rejects a null value.
                if (isNullable != null && !isNullable) {
                    throw new EdmPrimitiveTypeException("The value NULL is not allowed.");
                }
            } else {
                // Max length, precision and scale are enforced by the superclass's
                // validateRestrictions.
                validateRestrictions(value, maxLength, precision, scale);
            }
        }
    }

    private void setInnerCount(AbstractEntity entityBean, String name, ClientProperty clientProperty) {
        ClientPrimitiveValue clientPrimitiveValue = (ClientPrimitiveValue) clientProperty.getValue();
        // The count's text is parsed as an int, for example "42" gives 42; non-integer text throws
        // NumberFormatException.
        Integer count = Integer.parseInt(clientPrimitiveValue.asPrimitive().toString());
        ((CollectionMetadata) AbstractEntity.getNavigationCollectionAttributes(entityBean).get(name)).setCount(count);
    }

}
