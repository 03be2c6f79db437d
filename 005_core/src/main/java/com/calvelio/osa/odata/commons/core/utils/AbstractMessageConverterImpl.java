package com.calvelio.osa.odata.commons.core.utils;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.OsaTimer;
import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.EntityMetadata;
import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to contain common methods for the serializers/deserializers
 * classes for the conversion of OSA entity domain objects and JSON-encoded
 * strings, to and from the OData domain objects defined in OSA. These carry
 * out automatic (un)marshalling to/from the appropriate type of object.
 */
public abstract class AbstractMessageConverterImpl implements MessageConverter {

    /**
     * The common OSA prefix name to be appended to an OData typename
     */
    protected static final String COMMON_API_PACKAGE = "com.calvelio.osa.common.odata.api.";

    /**
     * The action name to benchmark unmarshalling
     */
    protected static final String UNMARSHALL_PAYLOAD = "Unmarshall payload";

    /**
     * The action name to benchmark marshalling
     */
    protected static final String MARSHALL_PAYLOAD = "Marshall payload";

    /**
     * The action name to benchmark OSA from OData object conversion
     */
    protected static final String CONVERT_ODATA_OBJECT = "Convert OData object to OSA object";

    /**
     * The action name to benchmark OData from OSA object conversion
     */
    protected static final String CONVERT_OSA_OBJECT = "Convert OSA object to OData object";

    /**
     * Package name of resulting OSA entity objects.
     */
    protected String domainPackage = "";

    /**
     * Create a new AbstractMessageConverterImpl.
     *
     * @param domainPackage package name for result OSA entity objects
     */
    public AbstractMessageConverterImpl(final String domainPackage) {
        this.domainPackage = domainPackage;
    }

    @Override
    public Object deserialize(final String body) {
        // Passes a fresh empty list, so this path never hands null parameters to the next
        // overload.
        return deserialize(body, new ArrayList<>());
    }

    @Override
    public Object deserialize(final String body, final List<String> parameters) {

        // The format has to be known first, because the key that holds the type name differs:
        // "type" inside __metadata for verbose, "odata.type" for lite.
        final ODataFormat oDataFormat = getFormat(body);
        final String fqName = getFQName(body, oDataFormat);

        Class<?> clazz = getType(fqName);
        // isResponse is worked out before isCollection because the collection check takes it as
        // input.
        final boolean isResponse = isResponse(body);
        final boolean isCollection = isCollection(body, isResponse);

        // For a collection, the resolved type is replaced by its topmost ancestor below
        // AbstractEntity, via getParent.
        if (isCollection) {
            clazz = getParent(clazz);
        }

        return deserialize(body, clazz, isCollection, isResponse, parameters);
    }

    @Override
    @Deprecated
    public String serialize(final Object osaObject, final String className, final List<String> parameters) {
        // The deprecated chain fills in isResponse = true and isParameter = false, and always ends
        // in JSON_VERBOSE.
        return serialize(osaObject, className, parameters, true);
    }

    @Override
    @Deprecated
    public String serialize(final Object osaObject, final String className, final List<String> parameters, final boolean isResponse) {
        return serialize(osaObject, className, parameters, isResponse, false);
    }

    @Override
    @Deprecated
    public String serialize(final Object osaObject, final String className, final List<String> parameters, final boolean isResponse, final boolean isParameter) {
        // None of the deprecated overloads takes a format, so they are fixed to JSON_VERBOSE.
        return serialize(osaObject, className, parameters, isResponse, isParameter, ODataFormat.JSON_VERBOSE);
    }
    
    @Override
    @Deprecated
    public String serialize(final Object osaObject, final String fqName, final boolean isCollection, final List<String> parameters) {
    	return serialize(osaObject, fqName, isCollection, parameters, true);
    }
    
    @Override
    @Deprecated
    public String serialize(final Object osaObject, final String fqName, final boolean isCollection, final List<String> parameters, final boolean isResponse) {
    	return serialize(osaObject, fqName, isCollection, parameters, isResponse, false);
    }

    @Override
    @Deprecated
  public String serialize(final Object osaObject, final String fqName, final boolean isCollection, final List<String> parameters, final boolean isResponse, final boolean isParameter) {
    	// Same JSON_VERBOSE default as the className-based deprecated chain.
    	return serialize(osaObject, fqName, isCollection, parameters, isResponse, isParameter, ODataFormat.JSON_VERBOSE);
  }
    
    @Override
	public String serialize(Object osaObject, String className, List<String> parameters, ODataFormat oDataFormat) {
		// Defaults to isResponse = true, as in the deprecated overloads.
		return serialize(osaObject, className, parameters, true, oDataFormat);		
	}
	
    @Override
	public String serialize(Object osaObject, String className, List<String> parameters, boolean isResponse, ODataFormat oDataFormat) {
		return serialize(osaObject, className, parameters, isResponse, false, oDataFormat);
	}
	
    @Override
	public String serialize(Object osaObject, String className, List<String> parameters, boolean isResponse, boolean isParameter, ODataFormat oDataFormat) {

        Class<?> clazz = null;
        // The element type of a List can't be read from the list at runtime, so for lists the
        // class name argument is what supplies the type.
        final boolean isCollection = osaObject instanceof List<?>;
        String fqName = null;

        // An empty class name is treated the same as an absent one.
        if (className != null && !className.isEmpty()) {
            fqName = className;
        }

        if (isCollection) {
            try {
                clazz = Class.forName(fqName);
            } catch (final ClassNotFoundException e) {
                throw new OsaRuntimeException("Class is not found: " + className, e);
            }
        } else {
            // For a single object the runtime class is used and className is ignored.
            clazz = osaObject.getClass();
        }

        // The name passed on is always the mapped namespace plus the simple class name, never the
        // caller's className. For example, class a.b.Foo with namespace "ns" gives "ns.Foo".
        fqName = getOriginFQName(clazz);

        return serialize(osaObject, fqName, isCollection, parameters, isResponse, isParameter, oDataFormat);
	}
	
    @Override
	public String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters,
			ODataFormat oDataFormat) {
		return serialize(osaObject, fqName, isCollection, parameters, true, oDataFormat);
	}
	
    @Override
	public String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters,
			boolean isResponse, ODataFormat oDataFormat) {
		return serialize(osaObject, fqName, isCollection, parameters, isResponse, false, oDataFormat);
	}

    /**
     * Builds the metadata for the requested class in the argument, also looks up the super classes
     * for possible metadata.
     *
     * @param clazz is THE class
     * @param entityMetadataList is list of metadatas
     */
    protected void buildEntityMetadata(final Class<?> clazz, final List<EntityMetadata> entityMetadataList) {

        // Walks from clazz up through its superclasses, adding each metadata entry in that order.
        // Any exception, such as a class without the _OSA_ENTITY_METADATA field, stops the walk
        // silently and keeps the entries found so far.
        if (clazz != null) {
            try {
                final EntityMetadata entityMetadata = (EntityMetadata) Utils.getDeclaredReflectedValue(clazz,
                        "_OSA_ENTITY_METADATA");

                entityMetadataList.add(entityMetadata);

                if (clazz.getSuperclass() != null) {
                    buildEntityMetadata(clazz.getSuperclass(), entityMetadataList);
                }
            } catch (final Exception e) {
                // classes without metadata end the lookup
            }
        }
    }

    @Override
    @Deprecated
    public String getFQName(final String body) {

        String type = null;

        // This is a plain text scan, not JSON parsing, so the first "type" key in the body wins. 6
        // is the length of "type" including its quotes. Example: {"__metadata":{"type":"ns.Foo"}}
        // skips to the value's opening quote and then takes everything up to the closing quote,
        // giving ns.Foo.
        int index = body.indexOf("\"type\"");

        String temp = body.substring(index + 6, body.length());

        index = temp.indexOf("\"");

        temp = temp.substring(index + 1, temp.length());

        index = temp.indexOf("\"");

        type = temp.substring(0, index);

        return type;
    }
    
    @Override
    public String getFQName(final String body, ODataFormat oDataFormat) {
    	// First parameters with __metadata.type / odata.type should be the first occurence in serialized JSON
    	String fqName = null;
    	
    	String temp = "";
    	int index = -1;
    	
    	// Only the two JSON formats locate a type key; the index arithmetic mirrors the deprecated
    	// getFQName.
    	switch (oDataFormat) {
    	case JSON_VERBOSE:
    		index = body.indexOf("\"type\"");
			
	        temp = body.substring(index + 6, body.length());

	        index = temp.indexOf("\"");
	        temp = temp.substring(index + 1, temp.length());

	        index = temp.indexOf("\"");
			break;
    	case JSON_LITE:
    		// 12 is the length of "odata.type" including its quotes.
    		index = body.indexOf("\"odata.type\"");
    		
    		temp = body.substring(index + 12, body.length());
    		
    		index = temp.indexOf("\"");
    		temp = temp.substring(index + 1, temp.length());
    		
    		index = temp.indexOf("\"");
			break;
    	default:
    		break;
    	}
    	
        fqName = temp.substring(0, index);
        
        return fqName;
    }

    @Override
    public String getTypeName(final String fqName) {
        String packageName;
        // Names that start with "common." resolve into COMMON_API_PACKAGE; all other names resolve
        // into the domainPackage given to the constructor.
        if (fqName.startsWith("common.")) {
            packageName = COMMON_API_PACKAGE;
        } else {
            packageName = domainPackage;
        }
        return packageName + Utils.resolveTypeNameFromEdm(fqName, false,
                false);
    }

    /**
     * Retrieve superreference-class metadata of any given class reference
     * 
     * @param clazz is THE class
     * 
     * @return The mapped class
     */
    @Override
	public Class<?> getParent(Class<?> clazz) {
        // Climbs while the superclass is neither AbstractEntity nor one of its supertypes. For A
        // extends B extends AbstractEntity, getParent(A) returns B. A class whose superclass is
        // null or Object is returned unchanged.
        if (clazz.getSuperclass() != null && !clazz.getSuperclass().isAssignableFrom(AbstractEntity.class)) {
            return getParent(clazz.getSuperclass());
        } else {
            return clazz;
        }
    }

    /**
     * Retrieves the mapped name for a requested class reference
     *
     * @param clazz is THE class
     * 
     * @return The mapped name
     */
    protected String getOriginFQName(final Class<?> clazz) {
        final MappedNamespace mappedNamespace = Utils.getMappedNamespace(clazz);
        // Throws here instead of returning null, so serialize never builds a name like "null.Foo".
        if (mappedNamespace == null) {
            throw new OsaRuntimeException("Mapped class is not found: " + clazz.getName());
        }
        final String originNamespace = mappedNamespace.name();
        return originNamespace + "." + clazz.getSimpleName();
    }

    /**
     * Trims the parameter content to extract the parameter value
     *
     * @param body is the request body
     * 
     * @return The trimmed content of the parameter
     */
    protected String trimParameterContent(String body) {
        String result = body;
        int start;
        int end;
        // Unwraps only when "request" appears at index 1 to 7, that is, as a leading key. Example:
        // {"request":{"a":1}} finds it at 2 and cuts from after the first ':' up to the last '}',
        // giving {"a":1}. Any other body is returned unchanged.
        int index = body.indexOf("request");
        if (index > 0 && index < 8) {
            start = body.indexOf(':') + 1;
            end = body.lastIndexOf('}');
            result = body.substring(start, end);
        }
        return result;
    }
    
    @Override
    public ODataFormat getFormat(String body) {
    	// First parameters with __metadata.type / odata.type should be the first occurrence in serialized JSON
    	ODataFormat format = ODataFormat.JSON_VERBOSE;
    	
    	// Detection depends only on whether a "__metadata" key appears anywhere in the body. Every
    	// other body, including an empty one, counts as JSON_LITE.
    	if (!body.contains("\"__metadata\"")) {
    		format = ODataFormat.JSON_LITE;
    	}
    	
    	return format;
    }

    /**
     * Initialization of the benchmark facility to measure conversion/(de)serialization performance.
     * <br/><br/>An empty method, to be overriden by the descending classes.
     * 
     * @param timer is THE timer instance
     */
    protected void initWatch(final OsaTimer timer) {
    }

    /**
     * Starts to watch how long a specified task takes.
     *
     * @param taskName is the task
     */
    protected void startWatch(final String taskName) {
    }

    /**
     * Stops the internal benchmark timer
     */
    protected void stopWatch() {
    }

    /**
     * Start to watch how long the Deserialization/Conversion require.
     *
     * @param taskName is the task
     */
    protected void startMainTask(final String taskName) {
    }

    /**
     * Prints out the benchmarking results onto the log
     */
    protected void printWatchResults() {
    }

    /**
     * Copies the current task list.
     */
    protected void copyTasks() {
    }

    /**
     * Method to cover the {@link Enum} which uses the ordinal value, based on
     * the value of an instance.
     *
     * @param clazz class of the enum
     * @param value valule of the instance
     * 
     * @return ordinal value of enum
     */
    public Integer getEnumOrdinal(final @SuppressWarnings("rawtypes") Class<? extends Enum> clazz, final Object value) {
        Integer ordinal = null;
        if (value != null) {
            // Matching goes by the exact constant name from value.toString(); Enum.valueOf throws
            // IllegalArgumentException when nothing matches. A null value gives null, not an
            // ordinal.
            ordinal = Enum.valueOf(clazz, value.toString()).ordinal();
        }
        return ordinal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract Object deserialize(String body, Class<?> clazz, boolean isCollection, boolean isParameter, List<String> parameters);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters, boolean isResponse, boolean isParameter, ODataFormat oDataFormat);

    /**
     * Detects if the object is of type List
     *
     * @param body The content of the message
     * 
     * @param isResponse depicts if is message is a response message
     * 
     * @return true if the object is List
     */
    @Override
    public abstract boolean isCollection(String body, boolean isResponse);

    /**
     * Finds whether the received message is a response entity.
     *
     * @param body The JSON body of the entity received via OData service
     * 
     * @return true if the object is a response
     */
    @Override
    public abstract boolean isResponse(String body);

    /**
     * Returns the type of the entity
     *
     * @param fqName the type name requested
     * 
     * @return the class object pertaining to the type requested
     */
    @Override
    public abstract Class<?> getType(String fqName);
}
