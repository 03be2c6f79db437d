package com.calvelio.osa.odata.commons.core.utils;

import com.calvelio.osa.odata.commons.core.ODataFormat;
import com.calvelio.osa.odata.commons.core.ODataHttpMethod;

import java.util.List;

/**
 * Interface for marshalling and unmarshalling.
 */
public interface MessageConverter {

    /**
     * Deserialisation from JSON to OSA's classes
     *
     * @param body The JSON entity to serialize
     * @return The built object
     * @deprecated {@link MessageConverter#deserialize(String, Class, boolean, boolean, List, ODataHttpMethod)} should be used instead
     */
    @Deprecated
    Object deserialize(final String body);

    /**
     * Deserialisation of a parameter from JSON to OSA's object
     *
     * @param body The JSON entity to serialize
     * @param parameters The list of directly-mapped parameters of the remote function
     * @return The built parameter
     * @deprecated {@link MessageConverter#deserialize(String, Class, boolean, boolean, List, ODataHttpMethod)} should be used instead
     */
    @Deprecated
    Object deserialize(final String body, List<String> parameters);
    
    /**
     * Deserialisation from JSON to OSA's classes
     * 
     * @param body The JSON entity to deserialize
     * @param clazz type of object that is to be deserialized
     * @param isCollection whether it's a collection of objects
     * @param isResponse boolean isResponse -> whether is response
     * @param parameters the list of parameters
     * @return The built object
     */
    Object deserialize(final String body, Class<?> clazz, boolean isCollection, boolean isResponse, List<String> parameters);
    
	/**
	 * Deserialises a JSON body into an instance of clazz, or into a collection of it when
	 * isCollection is set. The deprecated deserialize(String) and deserialize(String, List)
	 * overloads refer to this method. isResponse marks the body as a response message, parameters
	 * lists the directly-mapped parameters of the remote function, and httpMethod is the HTTP
	 * method of the exchange.
	 */
	Object deserialize(String body, Class<?> clazz, boolean isCollection, boolean isResponse, List<String> parameters,
			ODataHttpMethod httpMethod);


    /**
     * Serializes an OSA object into an OData entity
     *
     * @param osaObject is the object
     * @param className is the FQN Class name (or ArrayList)
     * @param parameters the list of properties to be serialized (the subset of fields open to the world, 
     *                   besides the local or private variables)
     * @return The JSON representations of the Objects
     * @deprecated {@link MessageConverter#serialize(Object, String, boolean, List, boolean, boolean, ODataFormat)} should be used instead
     */
    @Deprecated
    String serialize(final Object osaObject, final String className, final List<String> parameters);
    
    /**
     * Serializes an OSA object into an OData entity
     *
     * @param osaObject added to get if it's collection or not
     * @param className a FQN Class name
     * @param parameters the list of properties to be serialized (the subset of fields open to the world, 
     *                   besides the local or private variables)
     * @param isResponse boolean isResponse -> whether is response
     * 
     * @return The JSON representation of the Objects
     * @deprecated {@link MessageConverter#serialize(Object, String, boolean, List, boolean, boolean, ODataFormat)} should be used instead
     */
    @Deprecated
    String serialize(Object osaObject, String className, List<String> parameters, boolean isResponse);

    /**
     * Serializes an OSA object into an OData entity
     *
     * @param osaObject added to get if it's collection or not
     * @param className a FQN Class name
     * @param parameters the list of properties to be serialized (the subset of fields open to the world, 
     *                   besides the local or private variables)
     * @param isResponse whether is response
     * @param isParameter whether is parameter
     * 
     * @return The JSON representation of the Objects
     * @deprecated {@link MessageConverter#serialize(Object, String, boolean, List, boolean, boolean, ODataFormat)} should be used instead
     */
    @Deprecated
    String serialize(Object osaObject, String className, List<String> parameters, boolean isResponse, boolean isParameter);
    
    /**
     * Serializes an OSA object into an OData entity
     * 
     * @param osaObject object to be serialized
     * @param fqName for POJO class
     * @param isCollection whether it's collection object
     * @param parameters list of parameters needed when serializing function parameterts
     * @return The JSON representations of the Objects
     * @deprecated {@link MessageConverter#serialize(Object, String, boolean, List, boolean, boolean, ODataFormat)} should be used instead
     */
    @Deprecated
    String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters);

    /**
     * Serializes an OSA object into an OData entity
     * @param osaObject object to be serialized
     * @param fqName for POJO class
     * @param isCollection whether it's collection object
     * @param parameters list of parameters needed when serializing function parameterts
     * @param isResponse isResponse boolean isResponse -> whether is response
     * @return The JSON representation of the Objects
     * @deprecated {@link MessageConverter#serialize(Object, String, boolean, List, boolean, boolean, ODataFormat)} should be used instead
     */
    @Deprecated
    String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters,
            boolean isResponse);
    
    /**
     * Serializes an OSA object into an OData entity
     * @param osaObject object to be serialized
     * @param fqName for POJO class
     * @param isCollection whether it's collection object
     * @param parameters list of parameters needed when serializing function parameterts
     * @param isResponse boolean isResponse -> whether is response
     * @param isParameter boolean isParameter -> whether is parameter ( based on th flag isParameter the 
     *                    nested structure of the request body JSON is determined) 
     * @return The JSON representation of the Objects
     * @deprecated {@link MessageConverter#serialize(Object, String, boolean, List, boolean, boolean, ODataFormat)} should be used instead
     */
    @Deprecated
    String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters,
            boolean isResponse, boolean isParameter);

	/**
	 * Serializes an OSA object into an OData entity
	 *
	 * @param osaObject added to get if it's collection or not
	 * @param className a FQN Class name
	 * @param parameters the list of properties to be serialized (the subset of fields open to the world, 
	 *                   besides the local or private variables)
	 *
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization
	 * 
	 * @return The JSON representation of the Objects
	 */
    String serialize(Object osaObject, String className, List<String> parameters, ODataFormat oDataFormat);

	/**
	 * Serializes an OSA object into an OData entity
	 *
	 * @param osaObject added to get if it's collection or not
	 * @param className a FQN Class name
	 * @param parameters the list of properties to be serialized (the subset of fields open to the world, 
	 *                   besides the local or private variables)
	 *
	 * @param isResponse whether is response
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization
	 * 
	 * @return The JSON representation of the Objects
	 */
    String serialize(Object osaObject, String className, List<String> parameters, boolean isResponse, ODataFormat oDataFormat);

	/**
	 * Serializes an OSA object into an OData entity
	 *
	 * @param osaObject added to get if it's collection or not
	 * @param className a FQN Class name
	 * @param parameters the list of properties to be serialized (the subset of fields open to the world, 
	 *                   besides the local or private variables)
	 * @param isResponse whether is response
	 * @param isParameter whether is parameter
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization
	 *
	 * @return The JSON representation of the Objects
	 */
    String serialize(Object osaObject, String className, List<String> parameters, boolean isResponse, boolean isParameter, ODataFormat oDataFormat);

	/**
	 * Serializes an OSA object into an OData entity
	 *                 
	 * @param osaObject object to be serialized
	 * @param fqName for POJO class
	 * @param isCollection whether it's collection object
	 * @param parameters list of parameters needed when serializing function parameterts
	 * 
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization
	 * 
	 * @return The JSON representations of the Objects
	 */
    String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters, ODataFormat oDataFormat);

	/**
	 * Serializes an OSA object into an OData entity
	 * @param osaObject object to be serialized
	 * @param fqName for POJO class
	 * @param isCollection whether it's collection object
	 * @param parameters list of parameters needed when serializing function parameterts
	 * @param isResponse isResponse boolean isResponse -> whether is response
	 * 
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization 
	 * 
	 * @return The JSON representation of the Objects
	 */
    String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters, boolean isResponse, ODataFormat oDataFormat);

	/**
	 * Serializes an OSA object into an OData entity
	 * @param osaObject object to be serialized
	 * @param fqName for POJO class
	 * @param isCollection whether it's collection object
	 * @param parameters list of parameters needed when serializing function parameterts
	 * @param isResponse isResponse boolean isResponse -> whether is response
	 * @param isParameter boolean isParameter -> whether is parameter ( based on th flag isParameter the 
	 *                    nested structure of the request body JSON is determined) 
	 * 
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization 
	 * 
	 * @return The JSON representation of the Objects
	 */
    String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters,
            boolean isResponse, boolean isParameter, ODataFormat oDataFormat);

	/**
	 * Serializes an OSA object into an OData entity
	 * @param osaObject object to be serialized
	 * @param fqName for POJO class
	 * @param isCollection whether it's collection object
	 * @param parameters list of parameters needed when serializing function parameterts
	 * @param isResponse boolean isResponse -> whether is response
	 * @param isParameter boolean isParameter -> whether is parameter ( based on the flag isParameter the
	 *                    nested structure of the request body JSON is determined)
	 *
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization
	 *
	 * @param httpMethod the HTTP method
	 *
	 * @return The JSON representation of the Objects
	 */
    String serialize(Object osaObject, String fqName, boolean isCollection, List<String> parameters,
            boolean isResponse, boolean isParameter, ODataFormat oDataFormat, ODataHttpMethod httpMethod);

    /**
     * Detects if the object is of type List
     *
     * @param body is the original message
     * @param isResponse depicts if is message is a response message
     * 
     * @return true if the object is List
     */
    boolean isCollection(String body, boolean isResponse);

    /**
     * Returns the type name of an entity
     *
     * @param fqName is the type name
     * 
     * @return The properly formatted type name of an entity
     */
    String getTypeName(String fqName);

    /**
     * Returns the type of the entity
     *
     * @param fqName the type name requested
     * 
     * @return the class object pertaining to the type requested
     */
    Class<?> getType(String fqName);

    /**
     * Finds the parent of the entity
     *
     * @param clazz the entity for which the parent is found
     * 
     * @return the parent of the entity
     */
    Class<?> getParent(Class<?> clazz);

    /**
     * Returns the fully qualified name contained in a message body.
     *
     * @param body is the original message
     * 
     * @return The fully qualified name parsed from the input
     * @deprecated {@link MessageConverter#getFQName(String, ODataFormat)} should be used instead
     */
    @Deprecated
    String getFQName(String body);

	/**
	 * Returns the fully qualified name contained in a message body.
	 *
	 * @param body is the original message
	 * @param oDataFormat ODataFormat oDataFormat -> whether JSON_VERBOSE or JSON_LITE version of the serialization
	 *
	 * @return The fully qualified name parsed from the input
	 */
    String getFQName(String body, ODataFormat oDataFormat);
 
    /**
     * Identifies the format of the OData message (JSON_VERBOSE or JSON_LITE)
     *
     * @param body The entity to deserialize
     *
     * @return OdataFormat the identified format of the OData message
     */
    ODataFormat getFormat(String body);

    /**
     * Finds whether the received message is a response entity.
     *
     * @param body is the original message
     * 
     * @return true if the message is a response message.
     */
    boolean isResponse(String body);
}
