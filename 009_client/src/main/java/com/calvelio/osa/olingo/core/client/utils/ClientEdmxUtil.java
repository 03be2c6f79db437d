package com.calvelio.osa.olingo.core.client.utils;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.data.ValueType;

/**
 * Edmx utility class.
 */
public class ClientEdmxUtil {

    /**
     * Private and throwing, so the class cannot be instantiated even through reflection; all
     * members are static.
     */
    private ClientEdmxUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Get Edm full qualified name from ClientEntity
     *
     * @param type         can be null, in such a case the fully qualified name will be taken entityFQN or edmx
     * @param clientEntity the client entity
     * @param entityFQN    the entity full qualified name
     * @return Entity full qualified name as string
     */
    public static String getEntityEdmFQN(Class<?> type, ClientEntity clientEntity, String entityFQN) {
        // Precedence is the type name carried by the entity, then a name built from the class,
        // then entityFQN. Null is returned when all three are missing.
        String originFQN = null;
        if (clientEntity != null && clientEntity.getTypeName() != null) {
            originFQN = clientEntity.getTypeName().getFullQualifiedNameAsString();
        }
        if (originFQN == null && type != null) {
            // For a class Customer whose mapped namespace is named Sales, this gives
            // "Sales.Customer".
            originFQN = Utils.getMappedNamespace(type).name() + "." + type.getSimpleName();
        }
        if (originFQN == null) {
            originFQN = entityFQN;
        }
        return originFQN;
    }

    /**
     * Simple value conversion
     *
     * @param clientValue      client value
     * @param typeName         full qualified name type of value
     * @param oDataConverter used to convert object
     * @param <T>              used primarily for void return type
     * @return object value
     * @throws Exception
     */
    public static <T> T convertOperationSimpleValue(ClientValue clientValue, String typeName,
                                                    ODataClientConverter oDataConverter) throws Exception {
        T result = null;
        ValueType valueType = getClientValueType(clientValue);
        switch (valueType) {
            case PRIMITIVE:
                // Strips the namespace so the name matches the short names primitiveValueToObject
                // checks, e.g. "Edm.Int32" becomes "Int32".
                String name = typeName.replace("Edm.", "");
                // The value's own runtime class is passed as the destination type.
                result = (T) ClientInternalUtils.primitiveValueToObject(clientValue.asPrimitive(), clientValue.asPrimitive().toValue().getClass(), name);
                break;
            case ENUM:
                result = (T) oDataConverter.fromOClientProperty(clientValue, typeName);
                break;
            // COMPLEX values are not converted here and give null.
            default:
                break;
        }
        return result;
    }


    /**
     * Returns ValueType based on ClientValue
     *
     * @param clientValue ClientValue
     * @return ValueType
     */
    public static ValueType getClientValueType(ClientValue clientValue) {
        // Collections and any other kind are rejected with an exception, so callers never get a
        // null ValueType.
        ValueType result = null;
        if (clientValue.isPrimitive()) {
            result = ValueType.PRIMITIVE;
        } else if (clientValue.isEnum()) {
            result = ValueType.ENUM;
        } else if (clientValue.isComplex()) {
            result = ValueType.COMPLEX;
        } else {
            throw new OsaRuntimeException("ValueType " + clientValue.getTypeName() + " is not allowed");
        }

        return result;
    }

}
