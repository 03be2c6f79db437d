package com.calvelio.osa.commons.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract common base class for wsdl-first web-services providing methods for extracting and
 * validating apikeys from SOAP headers and URI query parameters.
 *
 */
public abstract class AbstractApikeyHandler
{
    /**
     * Shared by the static query and DOM helpers below, so their trace output is logged under this
     * class even when a subclass calls them.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractApikeyHandler.class);

    /** True to enable apikey validation. */
    protected boolean apikeyEnabled = true;

    /** True to allow up to M apikeys in the request as long as one of them is valid. */
    protected boolean ignoreUnknownApikeys = true;

    /** Max number of keys allowed in the request */
    protected int nMaxApikeysPerRequest = 5;

    /** Apikey validator lookup. */
    protected ApikeyValidator apikeyValidator;

    /** Properties for creating defaults */
    protected Properties initProperties;

    public AbstractApikeyHandler() {}

    public AbstractApikeyHandler(int nMaxApikeysPerRequest)
    {
        this.nMaxApikeysPerRequest = nMaxApikeysPerRequest;
    }

    public AbstractApikeyHandler(int nMaxApikeysPerRequest, boolean ignoreUnknownApikeys)
    {
        this.nMaxApikeysPerRequest = nMaxApikeysPerRequest;
        this.ignoreUnknownApikeys = ignoreUnknownApikeys;
    }

    /** Set the apikey validator strategy object. */
    @Autowired(required=false)
    public void setApikeyValidator(ApikeyValidator apikeyValidator)
    {
        this.apikeyValidator = apikeyValidator;
    }

    /** Create a default apikey validator from the init properties. */
    protected void createDefaultApikeyValidator()
    {
        // If initProperties is still null, the validator starts with no keys and no request key
        // can pass validateApikeys.
        this.apikeyValidator = new DefaultApikeyValidator(initProperties);
    }

    /**
     * Standard query string decoder.
     */
    public static List<String> parseQueryString(String queryString, String name)
    {
        ArrayList<String> values = new ArrayList<String>();
        if (queryString != null && name != null)
        {
            // Pairs are split on '&' only and values are returned as they stand, without URL
            // decoding. Names match case-insensitively, e.g. "a=1&A=2&b" with name "a" gives
            // ["1","2"].
            for (String qp : queryString.split("&"))
            {
                int eq = qp.indexOf("=");
                // eq > 0 skips pairs with no '=' and pairs with an empty name. "a=" still matches
                // and yields an empty value.
                if (eq > 0 && eq < qp.length() && name.equalsIgnoreCase(qp.substring(0, eq)))
                {
                    // Only the first '=' splits the pair, so "k=x=y" yields "x=y".
                    String value = qp.substring(eq + 1);
                    values.add(value);
                    log.trace("Found {} query param: {}", name, value);
                }
            }
        }
        return values;
    }

    /** Return the list of text values from all child DOMs of parent that matches the given namespace and local name */
    public static List<String> getChildTextValues(Element parent, String namespaceUri, String localName)
    {
        ArrayList<String> values = new ArrayList<String>();
        if (parent != null)
        {
            // A null namespace or local name becomes the "*" wildcard. The search covers all
            // descendants, not just direct children.
            NodeList nodes = parent.getElementsByTagNameNS(
                    namespaceUri != null ? namespaceUri : "*", localName != null ? localName : "*");
            if (nodes != null)
            {
                for (int i=0; i < nodes.getLength(); ++i)
                {
                    // Text of the element and all its descendants, concatenated with whitespace
                    // kept.
                    String value = nodes.item(i).getTextContent();
                    values.add(value);
                    log.trace("Found {} child: {}", localName, value);
                }
            }
        }
        return values;
    }

    /**
     * Validate apikeys extracted from a web-service request.
     *
     * @param apikeys the list of keys extracted from the SOAP header and/or URI query parameters of the request. This
     *        may be null, which is treated as no keys.
     * @throws InvalidApikeyException If an unknown key is validated because 'ignoreUnknownApikeys' is set to false.
     * @throws RuntimeException If no keys, too many keys or no valid key are found.
     */
    protected void validateApikeys(List<String> apikeys)
        throws InvalidApikeyException, ApikeyExpiredException
    {
        // Everything has to be checked
        if (apikeyValidator == null)
        {
            // Checked first, so a missing validator fails even when the request has no keys.
            throw new IllegalStateException("apikeyValidator has not been initialized");
        }

        // Null counts as no keys. Duplicates count once toward the limit, e.g. ["k","k","k"]
        // counts as 1.
        HashSet<String> requestKeys = new HashSet<String>(apikeys != null ? apikeys : Collections.<String>emptyList());
        if (requestKeys.size() == 0)
        {
            // No keys found
            throw new RuntimeException("No apikeys in the request");
        }
        // A limit of zero or below turns the count check off.
        if (nMaxApikeysPerRequest > 0 && requestKeys.size() > nMaxApikeysPerRequest)
        {
            // Too many keys
            throw new RuntimeException("Too many apikeys in the request");
        }

        // At least one valid key must be present
        boolean valid = false;
        // Walks the original list in order, duplicates included, and stops at the first key that
        // validates. apikeys cannot be null here because the empty check already threw.
        for (String key : apikeys)
        {
            // With ignoreUnknownApikeys false, the first key always goes to validate, so an
            // unknown first key throws and later keys are never tried. With it true, unknown keys
            // are skipped, but a known expired key still throws.
            if (!ignoreUnknownApikeys || apikeyValidator.isApikeyKnown(key))
            {
                // The key is known or we are being cautious (should throw)
                apikeyValidator.validate(key);
                log.debug("Validated apikey");
                valid = true;
                break;
            }
            log.debug("Skipped unknown apikey");
        }

        // Reached only when every key was unknown and skipped.
        if (!valid)
        {
            // No keys found
            throw new RuntimeException("No valid apikey found in the request");
        }
    }

    public void setIgnoreUnknownApikeys(boolean ignoreUnknownApikeys)
    {
        this.ignoreUnknownApikeys = ignoreUnknownApikeys;
    }

    public boolean getIgnoreUnknownApikeys()
    {
        return this.ignoreUnknownApikeys;
    }

    public void setMaxApikeysPerRequest(int nMaxApikeysPerRequest)
    {
        this.nMaxApikeysPerRequest = nMaxApikeysPerRequest;
    }

    public int getMaxApikeysPerRequest()
    {
        return this.nMaxApikeysPerRequest;
    }

    public void setApikeyEnabled(boolean apikeyEnabled)
    {
        this.apikeyEnabled = apikeyEnabled;
    }

    public boolean getApikeyEnabled()
    {
        return apikeyEnabled;
    }

    public void setInitProperties(Properties props)
    {
        this.initProperties = props;
    }
}
