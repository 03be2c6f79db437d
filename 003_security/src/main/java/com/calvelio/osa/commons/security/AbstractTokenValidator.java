package com.calvelio.osa.commons.security;

import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.commons.exceptions.NotSupportedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class is to be used with OSA SOAP services for authenticating consumer requests, mainly using {@link SecurityToken}s.
 *
 *
 * <p>
 * <b>To enable security in osa security handler</b><br>
 * <code>osaSecurityHandler.setEnableValidation(true);</code>
 * </p>
 *
 *
 * <p>
 * <b>Allowing specific anonymous access operations with security enabled</b><br>
 * <code>osaSecurityHandler.setExemptOperations("Login, Echo"); </code>
 *</p>
 *
 * <p>
 * <b>Enabling apikey validation</b><br>
 * <code>final DefaultApikeyValidator validator = new DefaultApikeyValidator();<br>
 *validator.add("apikey");<br>
 *osaSecurityHandler.setApikeyValidator(validator);<br>
 *osaSecurityHandler.setApikeyEnabled(true);
 *</code>
 *</p>
 *
 */
public abstract class AbstractTokenValidator extends AbstractApikeyHandler
{
    /** For log messages. */
    static final Logger log = LoggerFactory.getLogger(AbstractTokenValidator.class);

    /** The set of operations to be exempt from authentication. Add respective operation names through 'exemptOperations' property */
    protected final Set<String> exemptOperations = new HashSet<String>();

    /** Flag for deciding whether to enable valiation or not. Valid token checks are disabled by default. */
    protected boolean enableValidation = false;

    /** Find out the operation name from the request object */
    protected abstract String getOperationName(Object request);
    

    /**  Just validate encoded token. Handy for direct and test calls. */
    public void validateEncodedToken(String encodedToken) throws UnknownSignatureException, SecurityTokenExpiredException, SecurityTokenValidationException
    {
        // A null token raises NotSupportedException rather than one of the declared validation
        // exceptions.
        if (encodedToken != null)
        {
            SecurityToken token = null;
            try
            {
                // Any decode failure, checked or unchecked, is wrapped in NotSupportedException
                // carrying the raw token text. Callers therefore see a single type for malformed
                // input.
                token = SecurityTokenFactory.decodeSecurityToken(encodedToken);
            }
            catch (Exception ex)
            {
                throw new NotSupportedException(String.format("Unable to decode token [%s]",  encodedToken), ex);
            }
            // Validation is delegated to whichever handler the factory picks for this token, and
            // its exceptions propagate unchanged.
            SecurityTokenFactory.getHandler(token).validate(token);
        }
        else
        {
            throw new NotSupportedException("Null token");
        }
    }

    /** Returns an unmodifiable view of the exempted operations. */
    public Set<String> queryExemptOperations()
    {
        // Read-only view backed by the live set, so later setExemptOperations calls show through
        // it.
        return Collections.unmodifiableSet(exemptOperations);
    }

    /**
     * Resets the set of exempted operations with the operations specified in the method parameter.
     *
     * @param exemptOperations a string with the operation names comma delimited.
     */
    public void setExemptOperations(String exemptOperations)
    {
        // Replaces rather than appends. A null or blank argument clears every exemption.
        this.exemptOperations.clear();
        this.exemptOperations.addAll(parseList(exemptOperations));
    }

    /**
     * Set to true to validate the request Security token.
     *
     * The request operation must not be in the exempt set.
     */
    public void setEnableValidation(boolean enableValidation)
    {
        this.enableValidation = enableValidation;
    }

    /**
     * Flag to check whether the validation is enabled.
     * @returns the current validation state of the security handler.
     */
    public boolean isEnableValidation()
    {
        return enableValidation;
    }

    /**
     * Parse the given string of items into a list of strings by splitting at commas. It will also trim every item found.
     * @param itemString A string of items separated by commas e.g. first, second, third.
     * @return A list of items found.
     */
     public static List<String> parseList(String itemString)
    {
        ArrayList<String> items = new ArrayList<String>();
        if (itemString != null)
        {
            // Example: " Login, ,Echo ," gives ["Login","Echo"], with blank items dropped.
            // Duplicates stay in the list and collapse only in the exempt set.
            String[] strs = itemString.split(",");
            for (int i=0; i < strs.length; ++i)
            {
                String trim = strs[i] != null ? strs[i].trim() : "";
                if (trim.length() > 0)
                {
                    items.add(trim);
                    log.debug("Added {} to list", trim);
                }
            }
        }
        return items;
    }

}
