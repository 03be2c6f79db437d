/*
 * Turns raw property values, such as strings or Olingo-parsed objects, into the Java types that
 * OSA entity fields hold, and writes them into entity objects by reflection. setReflectedValue
 * finds the field, then toValue picks a conversion from the Edm type name, whether the field is an
 * enum and whether it holds an entity collection. The other static helpers map between Java and
 * Edm type names, find entity sets by short entity name, read property classes from getters and
 * pick an Olingo content type for an OData format. No state is kept between calls.
 */
package com.calvelio.osa.olingo.core.utils;

import com.calvelio.osa.commons.utils.StringUtil;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.Constants;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.TypeData;
import com.calvelio.osa.odata.commons.core.utils.DateTimeUtils;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.format.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class to map ODataV4 Olingo entities
 */
public class InternalUtils {
    private static final Logger LOG = LoggerFactory.getLogger(InternalUtils.class);

    private InternalUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Set Reflected value.
     */
    public static void setReflectedValue(Object entity, String name, Object value, String edmTypeFQN)
            throws Exception {

        // The field is skipped when it cannot be found, when the value is null, or when the value
        // is the literal string "null". The field type is passed as toValue's enumType, which is
        // only used for enum fields.
        Field field = Utils.findReflectedValue(entity.getClass(), name);

        if (field == null || value == null || "null".equals(value)) {
            LOG.trace("Cannot map field {} on ODataType {}", name, entity.getClass().getName());
        } else {
            // Allows writing private fields; conversion errors from toValue propagate to the
            // caller.
            field.setAccessible(true);

            Object convertedValue = toValue(value, edmTypeFQN, field.getType().isEnum(),
                                            field.getType(), Utils.isEntityCollection(field));
            field.set(entity, convertedValue);
        }
    }

    /**
     * Resolves EdmEntitySet by Edm entity name.
     *
     * @param entityName the entity name
     * @return resolved entity set
     */
    public static EdmEntitySet resolveEntitySetByEntity(String entityName, Edm edm) {
        EdmEntitySet resultEntitySet = null;

        if (edm.getSchemas() != null) {
            for (EdmSchema edmSchema : edm.getSchemas()) {
                if (edmSchema.getEntityContainer() != null &&
                        edmSchema.getEntityContainer().getEntitySets() != null) {
                    for (EdmEntitySet edmEntitySet : edmSchema.getEntityContainer()
                            .getEntitySets()) {
                        // Unlike EdmxUtil.resolveEntitySetByEntity, this compares only the
                        // unqualified type name, so "Customer" matches ns.Customer in any schema.
                        // The break ends only this container's scan, so a match in a later schema
                        // replaces it.
                        if (entityName.equals(edmEntitySet.getEntityType().getFullQualifiedName().getName())) {
                            resultEntitySet = edmEntitySet;
                            break;
                        }
                    }
                }
            }
        }

        return resultEntitySet;
    }

    /**
     * Converts a raw value to the Java representation of the given Edm type.
     */
    public static Object toValue(Object value, String edmTypeFQN, boolean isEnum,
                                 Class<?> enumType, boolean isEntityCollection)
            throws Exception {
        Object result = null;

        // Checks run in order. Collections come first, so a list is never converted element by
        // element whatever edmTypeFQN says. The enum test comes before the numeric and boolean
        // branches, so an enum field typed Edm.Int32 gets an enum value, not an Integer.
        if (value instanceof EntityCollection) {
            result = value;
        } else if (value instanceof ArrayList) {
            // With isEntityCollection the list is wrapped in a new EntityCollection; other lists
            // pass through unchanged.
            if (isEntityCollection) {
                @SuppressWarnings("unchecked")
                EntityCollection<AbstractEntity> entityCollection =
                        new EntityCollection();
                entityCollection.setEntities((List<AbstractEntity>) value);
                result = entityCollection;
            } else {
                result = value;
            }

        } else if ("Edm.Date".equals(edmTypeFQN)) {
            // Edm.Date values become a LocalDateTime at midnight. A string must be an ISO local
            // date, which is parsed and then extended to the start of the day.
            if (value instanceof LocalDate) {
                result = ((LocalDate) value).atStartOfDay();
            } else if (value instanceof GregorianCalendar) {
                result = DateTimeUtils.calendarToDate((GregorianCalendar) value);
            } else {
                result = LocalDate.parse(value.toString()).atStartOfDay();
            }
        } else if ("Edm.DateTimeOffset".equals(edmTypeFQN)) {
            if (value instanceof ZonedDateTime) {
                result = value;
            } else {
                // Any other value is parsed from its text, which must be an ISO date-time with an
                // offset; otherwise a DateTimeParseException propagates.
                result = ZonedDateTime.parse(value.toString());
            }
        } else if ("Edm.TimeOfDay".equals(edmTypeFQN)) {
            if (value instanceof LocalTime) {
                result = value;
            } else if (value instanceof LocalDateTime) {
                result = ((LocalDateTime) value).toLocalTime();
            } else if (value instanceof GregorianCalendar) {
                Date date = ((GregorianCalendar) value).getTime();
                Instant instant = Instant.ofEpochMilli(date.getTime());
                // The calendar's instant is read in the JVM's default zone, so the same calendar
                // can give different times of day on machines set to different zones.
                result = LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalTime();
            } else {
                // The string may be a time or a full local date-time; only its time part is kept.
                String text = value.toString();
                result = text.indexOf('T') >= 0 ? LocalDateTime.parse(text).toLocalTime()
                                                : LocalTime.parse(text);
            }
        } else if ("Edm.Duration".equals(edmTypeFQN)) {
            if (value instanceof BigDecimal) {
                // A BigDecimal is converted by DateTimeUtils; other values must be ISO-8601
                // durations such as PT1H30M.
                result = DateTimeUtils.decimalToDuration((BigDecimal) value);
            } else {
                result = Duration.parse(value.toString());
            }
        } else if ("Edm.Guid".equals(edmTypeFQN)) {
            if (value instanceof UUID) {
                result = value;
            } else {
                result = UUID.fromString(value.toString());
            }
        } else if (isEnum && enumType != null) {
            // if enum, convert to the enum type
            result = Utils.toEnumValue(value, enumType);
        } else if ("Edm.Decimal".equals(edmTypeFQN)) {
            if (value instanceof BigDecimal) {
                result = value;
            } else {
                result = new BigDecimal(value.toString());
            }
        } else if ("Edm.Int64".equals(edmTypeFQN)) {
            if (value instanceof Long) {
                result = value;
            } else {
                // Unparseable text, such as "abc", throws NumberFormatException to the caller; the
                // same holds for the other numeric branches.
                result = Long.parseLong(value.toString());
            }
        } else if ("Edm.Boolean".equals(edmTypeFQN)) {
            if (value instanceof Boolean) {
                result = value;
            } else {
                // Any text other than "true", ignoring case, gives false rather than an error.
                result = Boolean.parseBoolean(value.toString());
            }
        } else if ("Edm.Double".equals(edmTypeFQN)) {
            if (value instanceof Double) {
                result = value;
            } else {
                result = Double.parseDouble(value.toString());
            }
        } else if ("Edm.Int32".equals(edmTypeFQN)) {
            if (value instanceof Integer) {
                result = value;
            } else {
                result = Integer.parseInt(value.toString());
            }
        } else if ("Edm.Int16".equals(edmTypeFQN)) {
            if (value instanceof Short) {
                result = value;
            } else {
                result = Short.parseShort(value.toString());
            }
        } else if ("Edm.Byte".equals(edmTypeFQN)) {
            if (value instanceof Short) {
                // byteValue keeps only the low eight bits, so 300 becomes 44 and 200 becomes -56.
                result = ((Short)value).byteValue();
            } else if (value instanceof Byte) {
                result = value;
            } else {
                result = Byte.parseByte(value.toString());
            }
        } else {
            // Unknown Edm type names, including null, return the value unchanged.
            result = value;
        }
        return result;
    }

    /**
     * Determines the Java type of a property from its getter.
     */
    public static Class<?> getPropertyClass(Class<?> entityClass, String propertyName) {
        Class<?> propertyClass = null;

        try {
            // Looks for a public no-argument getter named get plus the capitalised property, so
            // name gives getName. A missing getter, including a boolean is-getter, is logged and
            // yields null.
            Method getter = entityClass.getMethod("get" + StringUtil.upperCaseFirst(propertyName));
            if (getter != null) {
                propertyClass = getter.getReturnType();
            }
        } catch (Exception e) {
            LOG.error("Could not determine the Java type of {}", propertyName, e);
        }

        return propertyClass;
    }

    /**
     * Looks up the Edm primitive type name for a Java type name.
     */
    public static String getEdmFQName(String typeName) {
        String fqName = "";
        // Reverse lookup that returns "Edm." plus the key of the first entry, in the map's
        // iteration order, whose Java type name equals typeName. With no match the result is the
        // empty string.
        for (Map.Entry<String, TypeData> entry : Constants.primitiveTypeMapV4.entrySet()) {
            if (typeName.equals(entry.getValue().getJavaType())) {
                fqName = "Edm." + entry.getKey();
                break;
            }
        }

        return fqName;
    }

    public static String getTypeEdmFQName(Class<?> typeClass) {
        String fqName = null;
        // void maps to the fixed name common.VoidResult. Otherwise Utils.getODataTypeName is tried
        // first, and the primitive table, searched by the class's full name such as
        // java.lang.String, is the fallback.
        if (void.class == typeClass) {
            fqName = "common.VoidResult";
        } else {
            fqName = Utils.getODataTypeName(typeClass);
            if (fqName == null) {
                fqName = InternalUtils.getEdmFQName(typeClass.getName());
            }
        }
        return fqName;
    }

    /**
     * Maps an OData format to the matching content type.
     */
    public static ContentType getContentType(ODataFormat oDataFormat) {
        ContentType contentType = null;
        // Any other format, including null, falls back to Atom XML.
        if (oDataFormat == ODataFormat.V4_JSON_MINIMAL) {
            contentType = ContentType.JSON;

        } else if (oDataFormat == ODataFormat.V4_JSON_FULL) {
            contentType = ContentType.JSON_FULL_METADATA;

        } else if (oDataFormat == ODataFormat.V4_JSON_NONE) {
            contentType = ContentType.JSON_NO_METADATA;

        } else {
            contentType = ContentType.APPLICATION_ATOM_XML;
        }

        return contentType;
    }

}
