package com.calvelio.osa.odata4j.core.utils;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;

import java.util.List;

import org.odata4j.core.OCollection;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OProperty;
import org.odata4j.core.OSimpleObject;
import org.odata4j.core.OStructuralObject;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.edm.EdmType;
import org.odata4j.producer.PropertyPathHelper;

/**
 * Conversion operations between OData types and Java - OSA types
 * 
 */
public interface ODataConverter<T> {
	/**
	 * Resolves a {@link Class} from a fully qualified name.
	 * 
	 * @param className
	 *            fully qualified class name.
	 * @return a {@link Class}, null if the class was not found.
	 */
	Class<?> getOsaClass(String className);

	/**
	 * Converts an oObject into an OSA type by recursively processing its
	 * properties.
	 * 
	 * @param oObject
	 *            the OData object to convert.
	 * @param fullyQualifiedTypeName
	 *            the fully qualified type name of the object to convert.
	 * @return a serializable object or entity, otherwise null.
	 */
	default ODataType fromOEntity(OStructuralObject oObject, String fullyQualifiedTypeName) {
		// Delegates with midnightFix false; callers that need it use the three-argument form.
		return fromOEntity(oObject, fullyQualifiedTypeName, false);
	}

	/**
	 * Converts an oObject into an OSA type by recursively processing its
	 * properties.
	 * 
	 * @param oObject
	 *            the OData object to convert.
	 * @param fullyQualifiedTypeName
	 *            the fully qualified type name of the object to convert.
	 * @param midnightFix
	 *            midnight fix flag
	 * @return a serializable object or entity, otherwise null.
	 */
	ODataType fromOEntity(OStructuralObject oObject, String fullyQualifiedTypeName, boolean midnightFix);

	/**
	 * Converts an oObject into a given OSA type by recursively processing its
	 * properties.
	 * 
	 * @param oObject
	 *            the OData object to convert.
	 * @param fullyQualifiedTypeName
	 *            the fully qualified type name of the object to convert.
	 * @param entityNames
	 *            the list of entity properties to be converted. If the list is
	 *            null or empty, all the native entity properties will be
	 *            converted.
	 * @return a serializable object or entity, otherwise null.
	 */
	default ODataType fromOEntity(OStructuralObject oObject, String fullyQualifiedTypeName, List<String> entityNames) {
		// Delegates with midnightFix false, keeping the same entityNames filter.
		return fromOEntity(oObject, fullyQualifiedTypeName, entityNames, false);
	}

	/**
	 * Converts an oObject into a given OSA type by recursively processing its
	 * properties.
	 * 
	 * @param oObject
	 *            the OData object to convert.
	 * @param fullyQualifiedTypeName
	 *            the fully qualified type name of the object to convert.
	 * @param entityNames
	 *            the list of entity properties to be converted. If the list is
	 *            null or empty, all the native entity properties will be
	 *            converted.
	 * @param midnightFix
	 *            midnight fix flag
	 * @return a serializable object or entity, otherwise null.
	 */
	ODataType fromOEntity(OStructuralObject oObject, String fullyQualifiedTypeName, List<String> entityNames,
			boolean midnightFix);

	/**
	 * Converts a osaObject into a {@link OEntity}.
	 * 
	 * @param edmEntitySet
	 *            the related {@link EdmEntitySet}.
	 * @param osaObject
	 *            an object to convert
	 * @return the related {@link OEntity}.
	 */
	OEntity toOEntity(EdmEntitySet edmEntitySet, Object osaObject, PropertyPathHelper propertyPathHelper);

	/**
	 * Converts a osaObject properties into a list of {@link OProperty}.
	 * 
	 * @param edmEntitySet
	 *            the related {@link EdmEntitySet}.
	 * @param entity
	 *            an object to convert
	 * @param edmStructuralType
	 * @param oProperties
	 *            the list of {@link OProperty} to add the object properties to.
	 * @throws Exception
	 */
	void addPropertiesFromObject(final EdmEntitySet edmEntitySet, final Object entity,
			final EdmStructuralType edmStructuralType, final List<OProperty<?>> oProperties,
			final PropertyPathHelper propertyPathHelper) throws Exception;

	/**
	 * Converts an entity into a {@link OCollection}.
	 * 
	 * @param entity
	 *            an object to convert
	 * @param edmEntitySet
	 *            the related {@link EdmEntitySet}.
	 * @param edmCollectionType
	 *            the related {@link EdmCollectionType}.
	 * @param oProperties
	 *            the list of {@link OProperty} to add the object properties to.
	 * @return a {@link OCollection} instance.
	 * @throws Exception
	 */
	OCollection<?> getCollectionFromObject(Object entity, final EdmEntitySet edmEntitySet,
			final EdmCollectionType edmCollectionType, final List<OProperty<?>> oProperties,
			PropertyPathHelper propertyPathHelper) throws Exception;

	/**
	 * Extracts the entity identifier from an osaObject.
	 * 
	 * @param osaObject
	 *            the object to extract the identifier from.
	 * @param auditable
	 *            it's true if we want to add audit info of the object.
	 * @return the entity identifier, otherwise null.
	 */
	OEntityKey toOEntityKey(Object osaObject, boolean auditable);

	/**
	 * Delegates with auditable false, so no audit info is added.
	 */
	default void buildProperties(Object osaObject, List<OProperty<?>> osaProperties, List<String> entityNames)
			throws Exception {
		buildProperties(osaObject, osaProperties, entityNames, false);
	}

	/**
	 * Builds the properties of an AbstractEntity in the provided list.
	 * 
	 * @param osaObject
	 *            the AbstractEntity to convert.
	 * @param oProperties
	 *            the list to add the properties to.
	 * @param entityNames
	 *            the list of entity properties to be converted. If the list is
	 *            null or empty, all the native entity properties will be
	 *            converted.
	 * @throws Exception
	 *             an exception if something gone wrong.
	 */
	void buildProperties(Object osaObject, List<OProperty<?>> oProperties, List<String> entityNames, boolean auditable)
			throws Exception;

	default ODataType createOsaObject(List<OProperty<?>> oProperties,
			Class<ODataType> osaObjectClass, List<String> entityNames) {
		// Delegates with midnightFix false.
		return createOsaObject(oProperties, osaObjectClass, entityNames, false);
	}

	/**
	 * Creates an instance of an OSA class based on the list of OProperty
	 * passed.
	 * 
	 * @param oProperties
	 *            the properties to map over the instance of the class.
	 * @param osaObjectClass
	 *            the class instance to map the properties.
	 * @param entityNames
	 *            the list of entity properties to be converted. If the list is
	 *            null or empty, all the native entity properties will be
	 *            converted.
	 * @return an instance of the provided class with the related values.
	 */
	ODataType createOsaObject(List<OProperty<?>> oProperties,
			Class<ODataType> osaObjectClass, List<String> entityNames,
			boolean midnightFix);
	/**
	 * Resolves the {@link EdmEntitySet} from an object.
	 * 
	 * @param obj
	 *            an object to resolve from.
	 * @return the resolved {@link EdmEntitySet}.
	 */
	EdmEntitySet resolveEdmEntitySet(Object obj);

	/**
	 * Resolves the {@link EdmEntityType} from an object.
	 * 
	 * @param obj
	 *            an object to resolve from.
	 * @return the resolved {@link EdmEntityType}.
	 */
	EdmEntityType resolveEdmEntityType(Object obj);

	/**
	 * Resolves the {@link EdmComplexType} from an object.
	 * 
	 * @param obj
	 *            an object to resolve from.
	 * @return the resolved {@link EdmComplexType}.
	 */
	EdmComplexType resolveEdmComplexType(Object obj);

	/**
	 * Returns the metadata instance.
	 * 
	 * @return metadata instance.
	 */
	EdmDataServices getMetadata();

	/**
	 * Returns the number of an EdmType enum entry defined
	 * 
	 * @param edmType
	 * @param simpleObject
	 *            enum value
	 * @return ordinal of enum object
	 */
	public Integer getEnumOrdinal(EdmType edmType, Object simpleObject);

	/**
	 * convert OSimpleObject to simple object
	 * 
	 * @param oObject
	 *            OSimpleObject to convert from
	 * @return converted simple object
	 */
	public Object convertSimpleObject(OSimpleObject<?> oObject);

	default Object convertStructuralObject(OStructuralObject oObject) {
		// Delegates with midnightFix false.
		return convertStructuralObject(oObject, false);
	}

	/**
	 * convert OStructuralObject to structural object without EDM type
	 * 
	 * @param oObject
	 *            OStructuralObject to convert from
	 * @param midnightFix
	 *            midnight fix flag
	 * @return converted structural object
	 */
	Object convertStructuralObject(OStructuralObject oObject, boolean midnightFix);

	default Object convertStructuralObject(final OStructuralObject oObject, EdmType edmType) {
		// Delegates with midnightFix false. A literal null second argument binds to this overload,
		// because null cannot convert to boolean.
		return convertStructuralObject(oObject, edmType, false);
	}

	/**
	 * convert OStructuralObject to structural object with EDM type
	 * 
	 * @param oObject
	 *            OStructuralObject to convert from
	 * @param edmType
	 *            EDM type
	 * @param midnightFix
	 *            midnight fix flag
	 * @return converted structural object
	 */
	Object convertStructuralObject(OStructuralObject oObject, EdmType edmType, boolean midnightFix);

	/**
	 * @return mapper
	 */
	ODataTypeMapper getODataTypeMapper();

	String getDomainName();
}
