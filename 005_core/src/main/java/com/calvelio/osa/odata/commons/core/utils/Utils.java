package com.calvelio.osa.odata.commons.core.utils;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.Constants;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;
import com.calvelio.osa.odata.commons.core.annotations.LinkedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.MappedEntitySet;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;
import com.calvelio.osa.odata.commons.core.annotations.MappedOperationSet;
import com.calvelio.osa.odata.commons.core.annotations.RepositoryBehavior;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ClassUtils;

/**
 * Static helpers shared by the server and client layers: entity ids and URL encoding, the mapping
 * annotations, reflection on entities and repositories, and value conversion.
 */
public class Utils {

    /**
     * Mappers registered by {@link com.calvelio.osa.odata.commons.core.DefaultODataTypeMapper};
     * findMappedClass asks them in registration order.
     */
    private static final List<ODataTypeMapper> TYPE_MAPPERS = new CopyOnWriteArrayList<>();

    @RepositoryBehavior
    private static final class DefaultBehavior {
    }

    private Utils() {
        throw new IllegalStateException("Utility class");
    }

    // ids and URLs

    /**
     * Builds the relative id URI of an entity: ("Books", "7") gives Books('7'). Quotes in the id are
     * doubled and the id is URL-encoded.
     */
    public static URI createId(String entitySetName, String id) {
        return URI.create(entitySetName + "('" + encode(id.replace("'", "''")) + "')");
    }

    /**
     * Reverse of createId for an id URI or a Location header: "http://h/svc/Books('a%20b')" gives
     * "a b". Text without parentheses is decoded as a whole.
     */
    public static String parseId(String idUri) {
        String key = idUri;
        int open = idUri.lastIndexOf('(');
        int close = idUri.lastIndexOf(')');
        if (open >= 0 && close > open) {
            key = idUri.substring(open + 1, close);
        }
        key = (String) decode(key);
        if (key.length() > 1 && key.startsWith("'") && key.endsWith("'")) {
            key = key.substring(1, key.length() - 1).replace("''", "'");
        }
        return key;
    }

    /**
     * URL-decodes a String (a '+' stays a plus sign); any other value is returned as it is.
     */
    public static Object decode(Object value) {
        if (value instanceof String) {
            return URLDecoder.decode(((String) value).replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return value;
    }

    /**
     * URL-encodes with %20 for spaces, so the result fits both path segments and query values.
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Strings are encoded; numbers and other values need no encoding and are returned as they are.
     */
    public static Object encode(Object value) {
        if (value instanceof String) {
            return encode((String) value);
        }
        return value;
    }

    /**
     * With doubleEscape the encoded text is encoded once more, for servers that decode twice
     * (odata.url.double.escape).
     */
    public static Object encode(Object value, boolean doubleEscape) {
        Object result = encode(value);
        return doubleEscape ? encode(result) : result;
    }

    /**
     * Encodes an entity id once, whatever the double escape setting.
     */
    public static String encodeId(String id) {
        return encode(id);
    }

    /**
     * Like encode, but single quotes stay as they are, so literals in a filter or a quoted skip token
     * keep their delimiters: "Name eq 'a b'" gives "Name%20eq%20'a%20b'".
     */
    public static String encodeWithoutQuote(String value, boolean doubleEscape) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split("'", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append('\'');
            }
            result.append(encode((Object) parts[i], doubleEscape));
        }
        return result.toString();
    }

    // mapping annotations

    /**
     * The MappedNamespace on the class itself, or null.
     */
    public static MappedNamespace getMappedNamespace(Class<?> clazz) {
        return clazz.getAnnotation(MappedNamespace.class);
    }

    /**
     * The first MappedNamespace found on the class or its superclasses, or null.
     */
    public static MappedNamespace findMappedNamespace(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            MappedNamespace namespace = c.getAnnotation(MappedNamespace.class);
            if (namespace != null) {
                return namespace;
            }
        }
        return null;
    }

    /**
     * The name in the first MappedEntitySet found up the class hierarchy (so Spring proxies resolve
     * too). An empty name or a missing annotation gives the simple name of the class.
     */
    public static String getMappedEntitySetName(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            MappedEntitySet set = c.getAnnotation(MappedEntitySet.class);
            if (set != null) {
                return set.name().isEmpty() ? c.getSimpleName() : set.name();
            }
        }
        return ClassUtils.getUserClass(clazz).getSimpleName();
    }

    /**
     * Same lookup as getMappedEntitySetName, for MappedOperationSet.
     */
    public static String getMappedOperationSetName(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            MappedOperationSet set = c.getAnnotation(MappedOperationSet.class);
            if (set != null) {
                return set.name().isEmpty() ? c.getSimpleName() : set.name();
            }
        }
        return ClassUtils.getUserClass(clazz).getSimpleName();
    }

    /**
     * The entity set of an entity class: the name in the first LinkedEntitySet up the hierarchy, so
     * a derived type without its own annotation uses its base type's set. Null for classes without
     * one, such as complex types.
     */
    public static String getLinkedEntitySetName(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            LinkedEntitySet set = c.getAnnotation(LinkedEntitySet.class);
            if (set != null) {
                return set.name();
            }
        }
        return null;
    }

    /**
     * The qualified OData name, mapped namespace plus simple class name ("common.Address"), or null
     * for classes without a mapped namespace, such as String.
     */
    public static String getODataTypeName(Class<?> clazz) {
        MappedNamespace namespace = findMappedNamespace(clazz);
        if (namespace == null) {
            return null;
        }
        return namespace.name() + "." + clazz.getSimpleName();
    }

    /**
     * Lets findMappedClass resolve names through the given mapper.
     */
    public static void registerTypeMapper(ODataTypeMapper typeMapper) {
        if (!TYPE_MAPPERS.contains(typeMapper)) {
            TYPE_MAPPERS.add(typeMapper);
        }
    }

    /**
     * Resolves a qualified OData type name to its class through the registered type mappers; the
     * first mapper that knows the name wins.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> findMappedClass(String fqName) {
        for (ODataTypeMapper typeMapper : TYPE_MAPPERS) {
            try {
                Class<? extends ODataType> clazz = typeMapper.mapType(fqName);
                return (Class<T>) clazz;
            } catch (OsaRuntimeException e) {
                // not mapped by this mapper
            }
        }
        throw new OsaRuntimeException(Constants.ERROR_TYPE_IS_NOT_MAPPED + fqName);
    }

    /**
     * The RepositoryBehavior of the object's class (inherited from superclasses); without one, the
     * annotation's defaults, so the result is never null.
     */
    public static RepositoryBehavior getRepositoryBehavior(Object repository) {
        RepositoryBehavior behavior = repository.getClass().getAnnotation(RepositoryBehavior.class);
        if (behavior == null) {
            behavior = DefaultBehavior.class.getAnnotation(RepositoryBehavior.class);
        }
        return behavior;
    }

    /**
     * The annotations declared on the named method of the object, keyed by annotation type; empty
     * when there is no such method.
     */
    public static Map<Class<?>, Annotation> resolveDeclaredAnnotations(Object target, String methodName) {
        try {
            return resolveDeclaredAnnotations(resolveMethod(target, methodName));
        } catch (NoSuchMethodException e) {
            return new HashMap<>();
        }
    }

    /**
     * The annotations declared on the method, keyed by annotation type; empty for null.
     */
    public static Map<Class<?>, Annotation> resolveDeclaredAnnotations(Method method) {
        Map<Class<?>, Annotation> result = new HashMap<>();
        if (method != null) {
            for (Annotation annotation : method.getDeclaredAnnotations()) {
                result.put(annotation.annotationType(), annotation);
            }
        }
        return result;
    }

    /**
     * Turns an EDM type name into a Java type name relative to the package its root namespace maps
     * to: "common.message.RequestInfo" gives "message.RequestInfo". A "Collection(...)" wrapper is
     * dropped. keepRootNamespace keeps the first segment; simpleNameOnly returns the last segment.
     */
    public static String resolveTypeNameFromEdm(String fqName, boolean keepRootNamespace, boolean simpleNameOnly) {
        String name = fqName;
        if (name.startsWith("Collection(") && name.endsWith(")")) {
            name = name.substring("Collection(".length(), name.length() - 1);
        }
        if (simpleNameOnly) {
            return name.substring(name.lastIndexOf('.') + 1);
        }
        if (!keepRootNamespace && name.indexOf('.') >= 0) {
            name = name.substring(name.indexOf('.') + 1);
        }
        return name;
    }

    /**
     * Resolves a reference URL against the classpath location of the referring file:
     * ("schemas/domain/Domain.edmx", "../common/Common.edmx") gives "schemas/common/Common.edmx".
     * A URL starting with '/' is taken from the classpath root.
     */
    public static String convertRelativePathToClasspath(String basePath, String relativeUrl) {
        String path;
        if (relativeUrl.startsWith("/")) {
            path = relativeUrl.substring(1);
        } else {
            path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + relativeUrl;
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if ("..".equals(segment) && !segments.isEmpty() && !"..".equals(segments.get(segments.size() - 1))) {
                segments.remove(segments.size() - 1);
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                segments.add(segment);
            }
        }
        return String.join("/", segments);
    }

    // reflection

    /**
     * The public method of that name on the object's class, or null when there is none (callers
     * fall back to another name). Declared with NoSuchMethodException for callers that treat the
     * lookup as a reflective step.
     */
    public static Method resolveMethod(Object target, String methodName) throws NoSuchMethodException {
        return findMethod(ClassUtils.getUserClass(target.getClass()), methodName);
    }

    /**
     * The first public method of that name, bridge methods aside; null when there is none.
     */
    public static Method findMethod(Class<?> clazz, String methodName) {
        Method found = null;
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && (found == null || found.isBridge())) {
                found = method;
            }
        }
        return found;
    }

    /**
     * Picks among the overloads of a repository method: with isEntityExpand the one whose last
     * parameter takes the parent entity, otherwise one whose last parameter does not. Null when
     * none fits.
     */
    public static Method findMethod(Class<?> clazz, String methodName, boolean isEntityExpand) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && !method.isBridge()) {
                Class<?>[] types = method.getParameterTypes();
                boolean takesEntity = types.length > 0 && ODataType.class.isAssignableFrom(types[types.length - 1]);
                if (takesEntity == isEntityExpand) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The instance field backing a property, looked up up the class hierarchy by the property name
     * as given and uncapitalized ("Id" finds field id, not the static name constant Id); null when
     * there is none.
     */
    public static Field findReflectedValue(Class<?> clazz, String name) {
        String fieldName = StringUtils.uncapitalize(name);
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        && (field.getName().equals(name) || field.getName().equals(fieldName))) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Reads a property: from its field, else from its "get" getter. A property with neither, or a
     * failing read, throws OsaRuntimeException.
     */
    public static Object getReflectedValue(Object object, String name) {
        try {
            Field field = findReflectedValue(object.getClass(), name);
            if (field != null) {
                field.setAccessible(true);
                return field.get(object);
            }
            Method getter = findMethod(object.getClass(), "get" + StringUtils.capitalize(name));
            if (getter != null && getter.getParameterCount() == 0) {
                return getter.invoke(object);
            }
        } catch (ReflectiveOperationException e) {
            throw new OsaRuntimeException("Cannot read property " + name + " of " + object.getClass().getName(), e);
        }
        throw new OsaRuntimeException("No property " + name + " in " + object.getClass().getName());
    }

    /**
     * Reads a static field declared on the class itself (not inherited).
     */
    public static Object getDeclaredReflectedValue(Class<?> clazz, String name) throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * The element type of a List or EntityCollection property, from its field or getter; null when
     * it cannot be told.
     */
    public static Class<?> getListType(Class<?> clazz, String propertyName) {
        Type type = null;
        Field field = findReflectedValue(clazz, propertyName);
        if (field != null) {
            type = field.getGenericType();
        } else {
            Method getter = findMethod(clazz, "get" + StringUtils.capitalize(propertyName));
            if (getter != null) {
                type = getter.getGenericReturnType();
            }
        }
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argument instanceof WildcardType) {
                argument = ((WildcardType) argument).getUpperBounds()[0];
            }
            if (argument instanceof ParameterizedType) {
                argument = ((ParameterizedType) argument).getRawType();
            }
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return null;
    }

    public static boolean isEntityCollection(Field field) {
        return EntityCollection.class.isAssignableFrom(field.getType());
    }

    /**
     * Whether a navigation value is already set: null and empty lists or collections count as not
     * set, so they are loaded from the repository.
     */
    public static boolean isPropertyModified(Object value) {
        if (value instanceof EntityCollection) {
            List<?> entities = ((EntityCollection<?>) value).asList();
            return entities != null && !entities.isEmpty();
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        return value != null;
    }

    // values

    /**
     * An enum constant from a constant of that type, an index (number or digits, "2" is the third
     * constant) or a constant name (exact, else ignoring case). Null stays null.
     */
    public static Object toEnumValue(Object value, Class<?> enumType) {
        if (value == null || enumType.isInstance(value)) {
            return value;
        }
        Object[] constants = enumType.getEnumConstants();
        String text = value.toString().trim();
        if (value instanceof Number || text.matches("\\d+")) {
            int index = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
            if (index >= 0 && index < constants.length) {
                return constants[index];
            }
        } else {
            for (Object constant : constants) {
                if (((Enum<?>) constant).name().equals(text)) {
                    return constant;
                }
            }
            for (Object constant : constants) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
        }
        throw new OsaRuntimeException("Value " + value + " does not match enum " + enumType.getName());
    }

    /**
     * Converts a raw value (usually text) to the Java type of an Edm primitive type, or to the enum
     * constant when isEnum is set. Unknown types and values already of the target type pass
     * through.
     */
    public static Object toValue(Object value, String edmTypeFQN, boolean isEnum, Class<?> enumType) {
        if (value == null) {
            return null;
        }
        if (isEnum && enumType != null) {
            return toEnumValue(value, enumType);
        }
        String text = value.toString();
        switch (StringUtils.removeStart(String.valueOf(edmTypeFQN), "Edm.")) {
            case "String":
                return text;
            case "Boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            case "Byte":
                return value instanceof Byte ? value : Byte.valueOf((byte) Integer.parseInt(text));
            case "SByte":
                return value instanceof Byte ? value : Byte.valueOf(text);
            case "Int16":
                return value instanceof Short ? value : Short.valueOf(text);
            case "Int32":
                return value instanceof Integer ? value : Integer.valueOf(text);
            case "Int64":
                return value instanceof Long ? value : Long.valueOf(text);
            case "Single":
                return value instanceof Float ? value : Float.valueOf(text);
            case "Double":
                return value instanceof Double ? value : Double.valueOf(text);
            case "Decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case "Guid":
                return value instanceof UUID ? value : UUID.fromString(text);
            case "Date":
                return value instanceof LocalDateTime ? value : LocalDate.parse(text).atStartOfDay();
            case "DateTimeOffset":
                return value instanceof ZonedDateTime ? value : ZonedDateTime.parse(text);
            case "TimeOfDay":
                return value instanceof LocalTime ? value : LocalTime.parse(text);
            case "Duration":
                return value instanceof Duration ? value : Duration.parse(text);
            default:
                return value;
        }
    }

    /**
     * Joins the message and the arguments; a Throwable argument adds ": " and its message (its class
     * name when it has none). ("Failed to get entities from ", "Books", e) gives
     * "Failed to get entities from Books: timeout".
     */
    public static String formatErrorMessage(String message, Object... args) {
        StringBuilder result = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                Throwable t = (Throwable) arg;
                result.append(": ").append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
            } else {
                result.append(arg);
            }
        }
        return result.toString();
    }
}
