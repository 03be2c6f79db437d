package com.calvelio.osa.commons.security;

import java.util.Date;

/**
 * Interface for determining when an apikey expires.
 */
public interface ApikeyValidator
{
    /** Whether or not apikey validation is enabled. */
    public static final String CFG_ENABLED = "security.apikey.enabled";
    /** The comma-delimited list of apikeys used to initialize DefaultApikeyValidator. */
    public static final String CFG_INIT = "security.apikey.init";
    /** Whether or not unknown apikeys are ignored. */
    public static final String CFG_IGNORE_UNKNOWN = "security.apikey.ignore.unknown";
    /** The max number of keys allows in a given request. */
    public static final String CFG_MAX_PER_REQUEST = "security.apikey.max.per.request";

    /** The RESTful header. */
    public static final String HEADER_NAME = "X-Osa-Apikey";

    /**
     * Add a new API key that doesn't expire.
     * @param apikey The apikey to add.
     * @throws InvalidApikeyException If {@apikey} is null or empty.
     */
    public void add(String apikey) throws InvalidApikeyException;

    /**
     * Add a new API key with expiration.
     * @param apikey The apikey to add.
     * @param expires The expiration date.
     * @throws InvalidApikeyException If {@apikey} is null or empty.
     */
    public void add(String apikey, Date expires) throws InvalidApikeyException;

    /**
     * Remove an existing apikey.
     * @param apikey The apikey to remove.
     * @throws InvalidApikeyException isUnknownOrExistingKeyError is true and apikey was not found.
     */
    public void remove(String apikey) throws InvalidApikeyException;

    /**
     * Set the expiration of an existing apikey.
     * @param apikey the apikey to change.
     * @param expires the expiration date.
     * @throws InvalidApikeyException isUnknownOrExistingKeyError is true and apikey was not found.
     */
    public void setExpiration(String apikey, Date expires) throws InvalidApikeyException;


    /**
     * @return True if key lookup throws an InvalidApikeyException if the key does not exist.
     * The default is false, making isApikeyValid work as expected.
     */
    public boolean isUnknownOrExistingKeyError();

    /**
     * Setting {@arg error} to true will cause operations on an apikey that does not exist (or adding one that
     * already exists) to throw InvalidApikeyException. Use {@link #isApikeyExpired(String)} to detect an expired key
     * after the expiration date has passed.
     * @param error True to enable exceptions, false (default) to disable them.
     */
    public void setUnknownOrExistingKeyError(boolean error);

    /**
     * Look up a key in the apikey map.
     * @param apikey The apikey to lookup.
     * @return True if the apikey is found, false otherwise.
     */
    public boolean isApikeyKnown(String apikey);
    
    
    /**
     * Check the key expiration date.
     * @param apikey Apikey to check.
     * @return True if {@arg apikey} has expired.
     * @throws InvalidApikeyException If unknownOrExistingKeyError is true and key does not exist.
     */
    public boolean isApikeyExpired(String apikey) throws InvalidApikeyException;
    
    /**
     * Check if an apikey is valid. This does not check expiration date, only existence in the validator.
     * @param apikey to check.
     * @return True if {@arg apikey} exists.
     */
    public boolean isApikeyValid(String apikey);
    
    /**
     * Validate an apikey.
     * @param apikey Apikey to check.
     * @throws InvalidApikeyException If the key has not been found in the map.
     * @throws ApikeyExpiredException If the key has expired.
     */
    public void validate(String apikey) throws InvalidApikeyException, ApikeyExpiredException;
}
