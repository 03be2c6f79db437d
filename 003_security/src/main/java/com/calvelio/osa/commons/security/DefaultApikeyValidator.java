package com.calvelio.osa.commons.security;

import com.calvelio.osa.commons.utils.StringUtil;

import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple apikey validator that uses configuration to control apikey validation. Keys can be added and removed,
 * but expirations are not supported: add with an expiration date and setExpiration always throw
 * UnsupportedOperationException. The current state of the key list can be accessed using isApikeyKnown or
 * isApikeyValid which treat all keys the same.
 *
 * To enable or disable key validation, use security.apikey.enabled. The default is false.
 * To ignore unknown keys in the request, use security.apikey.ignore.unknown.
 * To enable keys, use security.apikey.init, a comma-delimited list of apikeys.
 *
 */
public class DefaultApikeyValidator implements ApikeyValidator
{
    static protected final Logger log = LoggerFactory.getLogger(DefaultApikeyValidator.class);

    /** The set of apikeys. */
    protected Set<String> keys = new CopyOnWriteArraySet<String>();

    /** False by default */
    protected boolean unknownOrExistingKeyError = false;

    /** e.g. 'Empty apikey'. */
    public static final String EMPTY_APIKEY_MSG = "Apikey must not be empty";
    

    /** Zero argument constructor for Spring. */
    public DefaultApikeyValidator() { }

    /**
     * Constructor using arguments from properties. Properties control whether apikey
     * validation is enabled and also what values are used to initialize the validator
     * with a list of keys. The second property, security.apikey.init, can contain
     * a comma-delimited list of apikeys to be loaded.
     */
    public DefaultApikeyValidator(Properties args)
    {
        // A missing args object or property gives false, and only "true" (any case) enables. This
        // flag only decides whether a missing key list is warned about; it does not switch
        // validation on or off.
        boolean enabled = Boolean.valueOf(args != null ? args.getProperty(ApikeyValidator.CFG_ENABLED) : null);
        String keys = args != null ? args.getProperty(ApikeyValidator.CFG_INIT) : null;
        if (!StringUtil.isEmpty(keys))
        {
            // Zero means every listed entry was rejected, e.g. " , , ".
            if (loadCommaDelimitedString(keys) == 0)
            {
                log.warn("Using EMPTY DefaultApikeyValidator (check your configuration)");
            }
        }
        else if (enabled)
        {
            log.warn(ApikeyValidator.CFG_INIT + " is not set");
        }
    }

    /**
     * Initialize the apikey lookup (rest). Null or rejected arguments are logged and skipped.
     * @param init Array of apikeys.
     */
    public DefaultApikeyValidator(String[] init)
    {
        if (init != null)
        {
            for (String line : init)
            {
                try
                {
                    add(line);
                }
                catch (Exception e)
                {
                    // One bad entry is logged and skipped so the rest still load. During
                    // construction the flag still holds its default of false, so only null or
                    // empty entries are rejected.
                    log.warn("Constructor arg has some nulls" + (unknownOrExistingKeyError ? " or repeats" : ""), e);
                }
            }
        }
        else
        {
            log.info("Creating empty validator");
        }
    }

    /** Load apikeys from a comma-delimited string. Return the number of apikeys added. */
    public int loadCommaDelimitedString(String line)
    {
        // Trims the line, then splits on commas with surrounding whitespace. For example, " a ,
        // b,,c " gives "a","b","","c". The empty part is rejected by add and not counted, so the
        // result is 3.
        String[] parts = StringUtil.isEmpty(line) ? new String[0] : line.trim().split("\\s*,\\s*");
        int count = 0;
        for (String part : parts)
        {
            try
            {
                add(part);
                ++count;
            }
            catch (Exception e)
            {
                log.warn("Apikey list has some extra commas" + (unknownOrExistingKeyError ? " or repeats" : ""), e);
            }
        }
        return count;
    }


    /** Add a new apikey using default behavior. */
    public void add(String apikey) throws InvalidApikeyException
    {
        // Only null or zero-length keys are rejected. Whitespace-only keys are accepted as they
        // stand.
        if (apikey == null || apikey.length() == 0)
        {
            String msg = EMPTY_APIKEY_MSG;
            throw new InvalidApikeyException(msg);
        }
        else if (unknownOrExistingKeyError && keys.contains(apikey))
        {
            // Duplicates fail only when the flag is set. Otherwise re-adding leaves the set
            // unchanged.
            String msg = apikey + " has already been added";
            throw new InvalidApikeyException(msg);
        }
        else
        {
            // The copy-on-write set lets request threads read keys without locking while keys are
            // added or removed; each write copies the set.
            keys.add(apikey);
            log.debug("Added apikey");
        }
    }


    /** This method is not implemented. Always throws UnsupportedOperationException. */
    public void add(String apikey, Date expires) throws InvalidApikeyException
    {
        throw new UnsupportedOperationException("Expiration is not supported by this validator");
    }

    /** Remove an apikey from the set. */
    public void remove(String apikey) throws InvalidApikeyException
    {
        // The removal always happens. The flag only decides whether a missing key is an error.
        if (!keys.remove(apikey) && unknownOrExistingKeyError)
        {
            String msg = apikey + " is not a valid apikey";
            throw new InvalidApikeyException(msg);
        }
    }

    /** This method is not implemented. Always throws UnsupportedOperationException. */
    public void setExpiration(String apikey, Date expires) throws InvalidApikeyException
    {
        throw new UnsupportedOperationException("Expiration is not supported by this validator");
    }

    /** Look up a key in the current lookup set. */
    public boolean isApikeyKnown(String apikey)
    {
        return keys.contains(apikey);
    }
    
    public boolean isUnknownOrExistingKeyError()
    {
        return this.unknownOrExistingKeyError;
    }

    public void setUnknownOrExistingKeyError(boolean unknownOrExistingKeyError)
    {
        this.unknownOrExistingKeyError = unknownOrExistingKeyError;
    }

    /** In this implementation, there is no difference between known apikeys and valid apikeys. */
    public boolean isApikeyValid(String apikey)
    {
        return keys.contains(apikey);
    }

    /** In this implementation, there is no difference between known and valid so this is always false. */
    public boolean isApikeyExpired(String apikey) throws InvalidApikeyException
    {
        if (unknownOrExistingKeyError && !isApikeyKnown(apikey))
        {
            throw new InvalidApikeyException(apikey + " is not a valid apikey");
        }
        // Keys carry no expiry here, so a key that gets past the check is never reported as
        // expired.
        return false;
    }

    
    /**
     * Validate an apikey that was read from the request and return normally if it's OK.
     * @throws InvalidApikeyException If the key has not been found.
     */
    public void validate(String apikey) throws InvalidApikeyException, ApikeyExpiredException
    {
        // The existence check runs first, so validate rejects unknown keys whatever the
        // unknownOrExistingKeyError setting.
        if (!isApikeyKnown(apikey))
        {
            throw new InvalidApikeyException(apikey + " is not a valid apikey");
        }
        // isApikeyExpired returns false in this class whenever it returns at all, so only an
        // override can reach this branch.
        if (isApikeyExpired(apikey))
        {
            // NOTE: There is no way to know whether the given apikey was ever valid.
            throw new ApikeyExpiredException(apikey + " has expired");
        }
    }

}
