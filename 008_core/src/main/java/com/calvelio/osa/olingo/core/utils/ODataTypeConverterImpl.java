/*
 * Converts between the project's OData domain objects and the Olingo EDM held by the given
 * provider. It resolves entity and complex types by class or qualified name, reads key values by
 * reflection and checks string literals against maxLength, precision and scale facets. The EDM is
 * read from the provider once, in the constructor. Wrappers for complex objects are kept in a map
 * keyed by wrapped class, filled by the constructor and then by the optional setter injection.
 */
package com.calvelio.osa.olingo.core.utils;

import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.ComplexObjectWrapper;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;
import com.calvelio.osa.odata.commons.core.WrappedType;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.olingo.core.config.EdmProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmKeyPropertyRef;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.core.edm.primitivetype.EdmPrimitiveTypeFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.TypeDescriptor;

public class ODataTypeConverterImpl implements ODataConverter {
  
  protected static final String ID = "Id";
  /**
   * Keyed by the class each wrapper wraps, so a later wrapper for the same class replaces an
   * earlier one.
   */
  protected Map<Class<?>, ComplexObjectWrapper<ODataType>> wrappers = new HashMap<>();
  protected final Edm edm;
  private EdmProvider edmProvider;
  protected final ODataTypeMapper typeMapper;
  protected final boolean validationMode;
  protected final boolean validationRestrictions;
  protected final boolean enableETag;
  
  public ODataTypeConverterImpl(ODataTypeMapper typeMapper, EdmProvider edmProvider, ComplexObjectWrapper<ODataType> wrapper, boolean validationMode,
                        boolean validationRestrictions, boolean enableETag) {
    if (wrapper != null) {
      wrappers.put(wrapper.getWrappedType(), wrapper);
    }
    this.typeMapper = typeMapper;
    this.edmProvider = edmProvider;
    // The EDM is captured once here; later changes on the provider are not seen through getEdm().
    this.edm = edmProvider.getEdm();
    this.validationMode = validationMode;
    this.validationRestrictions = validationRestrictions;
    this.enableETag = enableETag;
  }

  /**
   * Optional injection: runs after construction, so wrappers added here override the constructor's
   * wrapper for the same wrapped type.
   */
  @Autowired(required = false)
  public void setWrappers(List<ComplexObjectWrapper<ODataType>> wrappers) {
    for (ComplexObjectWrapper<ODataType> wrapper : wrappers) {
      this.wrappers.put(wrapper.getWrappedType(), wrapper);
    }
  }
  
  @Override
  public Edm getEdm() {
    return edm;
  }
  
  @Override
  public EdmProvider getEdmProvider() {
    return edmProvider;
  }

  @Override
  public ODataTypeMapper getODataTypeMapper() {
    return this.typeMapper;
  }

  @Override
  public String getDomainName() {
    // Strips everything from "ODataTypeMapper" onward in the mapper's simple class name, e.g.
    // SalesODataTypeMapper gives Sales; if the suffix is absent the full simple name comes back.
    return StringUtils.substringBefore(typeMapper.getClass().getSimpleName(), "ODataTypeMapper");
  }

  @Override
  public <T extends ODataType> Class<T> getOsaClass(String fqn) {
    return typeMapper.mapType(fqn);
  }

  @Override
  public EdmEntityType resolveEdmEntityType(Object entry) {
    String entityName = Utils.getODataTypeName(entry.getClass());
    return edm.getEntityType(new FullQualifiedName(entityName));
  }

  @Override
  public EdmComplexType resolveEdmComplexType(Object entry) {
    // Wrapped values are unwrapped first so the complex type is resolved from the inner object's
    // class, not the wrapper's.
    if (entry instanceof WrappedType) {
      entry = ((WrappedType) entry).unwrap();
    }
    return EdmxUtil.resolveComplexType(entry.getClass(), edm);
  }

  /* SIMPLE BUILDER FOR OENTITY KEYS */
  @Override
  public List<Object> toOEntityKeys(Object entity) throws Exception {
    // The entity type is found from the class's mapped namespace plus its simple name, so the
    // class name must match the EDM type name.
    EdmEntityType edmEntityType = edm.getEntityType(new FullQualifiedName(Utils.getMappedNamespace(entity.getClass()).name(), entity.getClass().getSimpleName()));
    List<Object> keys = new ArrayList<>();
    // Values follow the key-ref order; null key values are skipped, so the list can be shorter
    // than the number of keys.
    for (EdmKeyPropertyRef keyPropertyRef : edmEntityType.getKeyPropertyRefs()) {
      Object name = Utils.getReflectedValue(entity, keyPropertyRef.getName());
      if (name != null) {
        keys.add(name);
      }
    }
    return keys;
  }
  
  @Override
  public <T extends ODataType> void copyNavAttributes(T entity) {
    BeanWrapperImpl impl = new BeanWrapperImpl(entity);
    List<EntityMetadata> entityMetadataList = new ArrayList<>();
    // Collects the metadata of the entity's class and its superclasses, nearest class first.
    buildEntityMetadata(entity.getClass(), entityMetadataList);
    for (EntityMetadata entityMetadata : entityMetadataList) {
      for (String navAttribute : entityMetadata.getNavigationAttributes()) {
        Object propertyValue = impl.getPropertyValue(navAttribute);
        TypeDescriptor typeDescriptor = impl.getPropertyTypeDescriptor(navAttribute);        
        if ((propertyValue != null) && (typeDescriptor != null) && (!typeDescriptor.isCollection())) {
          List<AbstractEntity> toEntities = new ArrayList<>(1);
          toEntities.add((AbstractEntity)propertyValue);
        }
      }
    }    
  }

  protected void setRelatedEntities(final String name, final Object result, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Resolves the named method on the result object by reflection and invokes it with the given
    // arguments.
    Method setRelatedEntities = Utils.resolveMethod(result, name);
    setRelatedEntities.invoke(result, args);
  }

  protected EdmStructuredType resolveODataType(ODataType odataType) throws NotFoundException {
    // Complex types are tried before entity types; only if both yield null is NotFoundException
    // thrown.
    Object o = resolveEdmComplexType(odataType);
    if (o == null) {
      o = resolveEdmEntityType(odataType);
    }
    if (o == null) {
      throw new NotFoundException("Type is not mapped: " + odataType.getClass().getName());
    }
    return (EdmStructuredType)o;
  }
  
  protected EdmProperty getEdmProperty(EdmStructuredType edmType, String name) {
    // Looks the property up on this type, then walks the base-type chain until found or no base
    // type remains.
    EdmProperty edmProperty = (EdmProperty) edmType.getProperty(name);
    if (edmProperty == null && edmType.getBaseType() != null) {
      edmProperty = getEdmProperty(edmType.getBaseType(), name);
    }
    
    return edmProperty;
  }

  protected void validateRestrictions(String value, Integer maxLength, Integer precision, Integer scale) throws EdmPrimitiveTypeException {
    // A null maxLength skips the length check.
    if (maxLength != null && maxLength < value.length()) { 
      throw new EdmPrimitiveTypeException("The literal '"+ value +"' does not match the maxLength constraints: " + maxLength);
    }
    // Temporal properties carry a Precision facet too; only a decimal literal (any scale) is held
    // to precision and scale.
    if ((precision != null || scale != null) && validatePrecisionAndScale(value, null, Integer.MAX_VALUE)
        && !validatePrecisionAndScale(value, precision, scale)) {
      throw new EdmPrimitiveTypeException("The literal '"+ value +"' does not match the precision and scale constraints: " + precision + ", " + scale);
    }
  }
  
  protected boolean validatePrecisionAndScale(String value, Integer precision, Integer scale) {
    // Decimal validation is used for every caller here regardless of the property's actual type.
    EdmPrimitiveType edmPrimitiveType = EdmPrimitiveTypeFactory.getInstance(EdmPrimitiveTypeKind.Decimal);
    return edmPrimitiveType.validate(value, null, null, precision, scale, null);
  }

  protected boolean isLimitParams(List<String> parameters) {
    boolean isLimitParams = false;
    // True only for a non-null, non-empty list.
    if (parameters != null && !parameters.isEmpty()) {
      isLimitParams = true;
    }
    return isLimitParams;
  }

  protected EdmStructuredType findTypeByFQN(String fqName) {
    // Entity types take priority over complex types of the same name; null is returned when
    // neither exists.
    EdmStructuredType type = (EdmEntityType) edm.getEntityType(new FullQualifiedName(fqName));
    if (type == null) {
      type = (EdmStructuredType) edm.getComplexType(new FullQualifiedName(fqName));
    }
    return type;
  }
  
  /**
   * Reads the static _OSA_ENTITY_METADATA field from each class up the hierarchy.
   */
  private void buildEntityMetadata(Class<?> clazz, List<EntityMetadata> entityMetadataList) {
    if (clazz != null) {
      try {
        EntityMetadata entityMetadata = (EntityMetadata) Utils.getDeclaredReflectedValue(clazz, "_OSA_ENTITY_METADATA");
        entityMetadataList.add(entityMetadata);
        // The recursion sits inside the try, so the walk stops at the first class where the field
        // lookup throws, leaving only the metadata gathered so far.
        if (clazz.getSuperclass() != null) {
          buildEntityMetadata(clazz.getSuperclass(), entityMetadataList);
        }
      } catch (Exception e) {
      }
    }
  }
}
