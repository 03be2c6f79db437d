/*
 * Builds mock object graphs by reflection, for use as test data. The public entry points
 * (generateType, generateTypeList and generateTypeCollection) all reach the private generateType.
 * That method sends InputStream requests to a fixed text stream and ODataType subclasses to
 * createODataTypeInstance. Enums get a random constant, and other classes go to
 * generateSimpleProperty. createODataTypeInstance calls every one-argument setter with a
 * recursively generated value. Depth drops only when entering an AbstractEntity subclass, and a
 * path of "SimpleName:Property" keys stops cycles through non-entity types. lightweightCopy copies
 * the non-null values of properties that are not entities or collections into a new instance.
 */
package com.calvelio.osa.server.mock.data;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.RegexPatternTypeFilter;

public class StaticTypeGen {
    private static final Logger LOG = LoggerFactory.getLogger(StaticTypeGen.class);
    /**
     * With the default of 2, a top-level entity is built at depth 1, a nested entity at 0, and a
     * third nested level at -1, which becomes null. So three levels of entities are filled.
     */
    private static final int DEFAULT_GRAPH_DEPTH = 2;
    private static final int DEFAULT_COLLECTION_SIZE = 3;
    private static final SecureRandom RANDOM = new SecureRandom();

    private StaticTypeGen() {
        throw new IllegalStateException("Utility class");
    }

    private static <T> Object generateSimpleProperty(Class<T> clazz, String propertyName) {
        if (String.class == clazz) {
            if (propertyName != null) {
                if ("Id".equals(propertyName)) {
                    return UUID.randomUUID().toString();
                } else if ("MediaEntityTag".equals(propertyName)) {
                    return "\"" + UUID.randomUUID().toString() + "\"";
                } else if ("MediaContentType".equals(propertyName)) {
                    return "text/plain";
                } else {
                    return propertyName + " mock";
                }
            } else {
                return "String property mock";
            }
        } else if (Byte.class == clazz) {
            // nextInt(Byte.MAX_VALUE) yields 0 to 126, so mock bytes are never negative. The Short
            // branch below works the same way.
            return (byte) RANDOM.nextInt(Byte.MAX_VALUE);
        } else if (Short.class == clazz) {
            return (short) RANDOM.nextInt(Short.MAX_VALUE);
        } else if (Integer.class == clazz) {
            // Unlike Byte and Short, Integer, Long and BigDecimal cover the full signed range,
            // including negatives.
            return RANDOM.nextInt();
        } else if (Long.class == clazz) {
            return RANDOM.nextLong();
        } else if (Float.class == clazz) {
            return RANDOM.nextFloat();
        } else if (Double.class == clazz) {
            return RANDOM.nextDouble();
        } else if (BigDecimal.class == clazz) {
            return new BigDecimal(RANDOM.nextInt());
        } else if (Boolean.class == clazz) {
            return RANDOM.nextBoolean();
        } else if (Duration.class == clazz) {
            // Bound is 86400 seconds, so the duration is between zero and 23:59:59.
            return Duration.ofSeconds(RANDOM.nextInt(24 * 60 * 60));
        } else if (LocalTime.class == clazz) {
            return LocalTime.now();
        } else if (LocalDateTime.class == clazz) {
            return LocalDateTime.now();
        } else if (ZonedDateTime.class == clazz) {
            return ZonedDateTime.now();
        } else if (UUID.class == clazz) {
            return UUID.randomUUID();
        } else {
            throw new OsaRuntimeException("Unexpected simple property type: " + clazz.getName());
        }
    }

    public static <T> EntityCollection<T> generateTypeCollection(Class<T> clazz, Integer depth, Integer count) {
        return new EntityCollection<>(generateTypeList(clazz, depth, count, null));
    }

    private static <T> EntityCollection<T> generateTypeCollection(Class<T> clazz, Integer depth, Integer count, List<String> propertyPath) {
        return new EntityCollection<>(generateTypeList(clazz, depth, count, propertyPath));
    }

    public static <T> List<T> generateTypeList(Class<T> clazz, Integer depth, Integer count) {
        return generateTypeList(clazz, depth, count, null);
    }

    /**
     * A null count means 3, and a count of 0 gives an empty list. The loop stops at the first null
     * element, so entities past the depth limit, or abstract types with no concrete subclass,
     * produce an empty list rather than nulls.
     */
    private static <T> List<T> generateTypeList(Class<T> clazz, Integer depth, Integer count, List<String> propertyPath) {
        if (count == null) {
            count = DEFAULT_COLLECTION_SIZE;
        }

        List<T> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            T instance = generateType(clazz, depth, null, propertyPath);
            if (instance == null) {
                break;
            }
            list.add(instance);
        }

        return list;
    }

    public static <T> T generateType(Class<T> clazz, Integer depth) {
        return generateType(clazz, depth, null, null);
    }

    /**
     * The order of checks matters: InputStream is tested before ODataType. A null clazz passes
     * both checks, because isSuccessor returns false for null, and ends at the "Type cannot be
     * null" exception.
     */
    private static <T> T generateType(Class<T> clazz, Integer depth, String propertyName, List<String> propertyPath) {
            if (depth == null) {
                depth = DEFAULT_GRAPH_DEPTH;
            }

            if (InputStream.class == clazz) {
                LOG.debug("InputStream requested: {}", clazz.getName());
                return (T) new ByteArrayInputStream("Plain text stream...".getBytes());
            }

            if (isSuccessor(clazz, ODataType.class)) {
                LOG.debug("ODataType requested: {}", clazz.getName());
                try {
                    // Only entities use up a depth level; complex types keep the caller's depth
                    // and rely on the propertyPath check to stop recursion.
                    return createODataTypeInstance(clazz, (isSuccessor(clazz, AbstractEntity.class)) ? depth - 1 : depth, propertyPath);
                } catch (Exception e) {
                    throw new OsaRuntimeException(String.format("Error generating type %s", clazz.getName()), e);
                }
            }

            if (clazz != null) {
                if (clazz.isEnum()) {
                    LOG.debug("Enum requested: {}", clazz.getName());
                    T[] values = clazz.getEnumConstants();
                    // An enum with no constants makes nextInt(0) throw IllegalArgumentException.
                    return values[RANDOM.nextInt(values.length)];
                } else {
                    LOG.debug("Simple type requested: {}", clazz.getName());
                    // Only the boxed classes listed in generateSimpleProperty match. A primitive
                    // parameter type such as int.class falls through to the "Unexpected simple
                    // property type" exception.
                    return (T) generateSimpleProperty(clazz, propertyName);
                }
            } else {
                throw new OsaRuntimeException("Type cannot be null");
            }
    }

    /**
     * Needs a no-argument constructor, and a public "get" getter for every setter that is not
     * skipped. A property exposed only through an "is" getter makes getMethod throw, which is
     * wrapped in OsaRuntimeException.
     */
    public static <T extends AbstractEntity> T lightweightCopy(T entity) {
        LOG.debug("lightweightCopy called for {}", entity.getClass().getName());
        T copy;
        try {
            copy = (T) entity.getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new OsaRuntimeException(String.format("Error coping type %s", entity.getClass().getName()), e);
        }

        Method[] methods = entity.getClass().getMethods();
        for (Method setter : methods) {
            if (setter.getName().startsWith("set") && setter.getParameterTypes().length == 1) {
                String propertyName = setter.getName().substring(3);
                Class<?> setterType = setter.getParameterTypes()[0];
                LOG.debug("Setter found: {}({})", setter.getName(), setterType.getName());

                // ignore complex properties
                if (setterType.equals(EntityCollection.class) || isSuccessor(setterType, AbstractEntity.class)) {
                    continue;
                }

                try {
                    Method getter = entity.getClass().getMethod("get" + propertyName);
                    Object value = getter.invoke(entity);
                    if (value != null) {
                        // Null values are skipped, so the copy keeps whatever its constructor set
                        // for them.
                        setter.invoke(copy, value);
                    }
                } catch (Exception e) {
                    throw new OsaRuntimeException(String.format("Error coping type %s", entity.getClass().getName()), e);
                }
            }
        }

        return copy;
    }

    private static <T> T createODataTypeInstance(Class<T> clazz, int depth, List<String> propertyPath) throws Exception {
        if (depth < 0) {
            LOG.debug("Skipping ODataType creation: depth limit exceeded");
            return null;
        }

        // An abstract type is replaced by a randomly chosen concrete subclass found in its
        // package. If none is found, null is returned, just as when the depth limit is hit.
        if (Modifier.isAbstract(clazz.getModifiers())) {
            LOG.debug("{} is abstract", clazz.getName());
            List<Class<T>> subClasses = findNotAbstractSubClasses(clazz);
            if (subClasses.isEmpty()) {
                LOG.debug("Unable to find not abstract successors for {}", clazz.getName());
                return null;
            }
            clazz = subClasses.get(RANDOM.nextInt(subClasses.size()));
            LOG.debug("Found not abstract successors {}", clazz.getName());
        }

        if (propertyPath == null) {
            propertyPath = new ArrayList<>();
        }
        
        // This uses the concrete class, which may be a subclass of the requested type, so the path
        // keys below carry the subclass's simple name.
        T instance = clazz.getDeclaredConstructor().newInstance();

        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
                String propertyName = method.getName().substring(3);
                LOG.debug("Setter found: {}({})", method.getName(), method.getParameterTypes()[0].getName());

                Object value = null;

                String typeProperty = clazz.getSimpleName() + ":" + propertyName;
                // Example: a complex type Address with a setter setAddress. The outer call adds
                // "Address:Address" to the path. The inner Address then finds that key already
                // present and skips the setter, so the nesting stops after two levels. Entities
                // skip this check and are bounded by depth instead.
                if (propertyPath.contains(typeProperty) && !isSuccessor(clazz, AbstractEntity.class)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Skipping circular complex type property: {} -> {}", StringUtils.join(propertyPath, "/"), typeProperty);
                    }
                    continue;
                }

                // Each property gets its own copy of the path, so sibling properties do not see
                // each other's keys.
                List<String> propertyPathNext = new ArrayList<>(propertyPath);
                propertyPathNext.add(typeProperty);

                // The parameter type must be exactly List or EntityCollection. Subtypes such as
                // ArrayList go to generateType and end in the simple-property exception.
                if (method.getParameterTypes()[0].equals(List.class)) {
                    Class<?> listType = Utils.getListType(clazz, propertyName);
                    // The current depth is passed on unchanged; entity elements are reduced by
                    // generateType itself.
                    value = generateTypeList(listType, depth, null, propertyPathNext);
                } else if (method.getParameterTypes()[0].equals(EntityCollection.class)) {
                    Class<?> listType = Utils.getListType(clazz, propertyName);
                    value = generateTypeCollection(listType, depth, null, propertyPathNext);
                } else {
                    value = generateType(method.getParameterTypes()[0], depth, propertyName, propertyPathNext);
                }

                // Also invoked with null (for example, a nested entity beyond the depth limit),
                // which overwrites any value the constructor set.
                method.invoke(instance, value);
            }
        }

        return instance;
    }

    private static <T> List<Class<T>> findNotAbstractSubClasses(Class<T> clazz) throws ClassNotFoundException {
        List<Class<T>> result = new ArrayList<>();
        // Passing false turns off the default filters. The ".*" regex then admits every scanned
        // class under the package, and each one is loaded with Class.forName before the subtype
        // check.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*")));
        Set<BeanDefinition> classes = provider.findCandidateComponents(clazz.getPackageName());
        for (BeanDefinition bean : classes) {
            Class<?> pClazz = Class.forName(bean.getBeanClassName());
            if (isSuccessor(pClazz, clazz) && !Modifier.isAbstract(pClazz.getModifiers())) {
                result.add((Class<T>) pClazz);
            }
        }

        return result;
    }

    /**
     * Follows getSuperclass links only, so implemented interfaces never count. Reaching null at
     * the top of the chain returns false.
     */
    private static boolean isSuccessor(Class<?> clazz, Class<?> superClazz) {
        if (clazz == null) {
            return false;
        }
        if (clazz == superClazz) {
            return true;
        }
        return isSuccessor(clazz.getSuperclass(), superClazz);
    }
}
