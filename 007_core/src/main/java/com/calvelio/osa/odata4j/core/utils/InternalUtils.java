package com.calvelio.osa.odata4j.core.utils;

import com.calvelio.osa.commons.exceptions.OsaValidationException;
import com.calvelio.osa.odata.commons.core.Constants;
import com.calvelio.osa.odata.commons.core.TypeData;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import org.odata4j.core.Guid;
import org.odata4j.edm.EdmType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal utils
 * 
 */
public class InternalUtils {
	private InternalUtils() {}
	private static final Logger LOG = LoggerFactory.getLogger(InternalUtils.class);

	/**
	 * set reflected value on entity object
	 * 
	 * @param entity
	 *            object to set value
	 * @param name
	 *            property name
	 * @param value
	 *            property value
	 * @param edmType
	 *            property edm type
	 * @throws Exception
	 */
	public static void setReflectedValue(Object entity, String name, Object value, EdmType edmType) throws Exception {
		// A missing field only logs a warning; nothing is thrown and the entity is unchanged.
		Field field = Utils.findReflectedValue(entity.getClass(), name);
		if (field != null) {

			field.setAccessible(true);

			// Guid values are stored as a UUID parsed from their string form.
			if (value instanceof Guid) {
				Object simpleObject = convertSimpleObject(value, edmType);
				field.set(entity, simpleObject);

			} else if (!field.getType().isEnum()) {
				// Assigned as is; a type mismatch makes reflection throw, and that is not caught
				// here.
				field.set(entity, value);
			} else {
				// The value is read as a constant index, so 2 selects the third constant. Only
				// OsaValidationException is rethrown; parse and other failures are logged and
				// leave the field as it was.
				try {
					Field enumField = Utils.findReflectedValue(entity.getClass(), name);
					enumField.setAccessible(true);
					int enumIndex = Integer.parseInt(value.toString());
					Enum[] constants = (Enum[]) enumField.getType().getEnumConstants();
					if (enumIndex >= 0 && enumIndex < constants.length) {
						enumField.set(entity, constants[enumIndex]);
					} else
						throw new OsaValidationException("Invalid enum index " + enumIndex + " for property " + name);
				} catch (Exception e) {
					LOG.warn("Cannot map enum field " + name + " on ODataType " + entity.getClass().getSimpleName() + ": " + e.getMessage());
					if (e instanceof OsaValidationException) {
						throw e;
					}
				}
			}
		} else {
			LOG.warn("Cannot map field " + name + " on ODataType " + entity.getClass().getSimpleName());
		}
	}

	/**
	 * convert simple object
	 * 
	 * @param oObject
	 *            a simple object to convert into
	 * @param type
	 *            EDM type
	 * @return converted object
	 */
	public static Object convertSimpleObject(Object oObject, EdmType type) {
		// Only Guid values change; everything else is returned as passed.
		if (oObject instanceof Guid) {
			return UUID.fromString(oObject.toString());
		}
		return oObject;
	}

	/**
	 * Returns fully qualified name for simple EDM types
	 * 
	 * @param typeName
	 * @return fully qualified name for simple EDM types or ""
	 */
	public static String getEdmFQName(String typeName) {
		// Returns an empty string when no entry matches. The first entry whose Java type equals
		// typeName wins, so an entry keyed String yields "Edm.String".
		String fqName = "";
		for (Map.Entry<String, TypeData> entry : Constants.primitiveTypeMap.entrySet()) {
			if (typeName.equals(entry.getValue().getJavaType())) {
				fqName = "Edm." + entry.getKey();
				break;
			}
		}
		return fqName;
	}
}
