package com.calvelio.osa.commons.security;

import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.security.EncodedToken;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.JaxbRegistry;
import com.calvelio.osa.commons.utils.MapUtils;

import jakarta.xml.bind.JAXBContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.jose4j.json.internal.json_simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Basic abstract class wrapping the contents of a token in a value map,
 * allowing for easy retrieval/serialization of key/token-values in the Token.
 */
public abstract class EncodedTokenWrapper {

    /**
     * The logger takes the runtime class, so messages carry the concrete subclass name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Potential types of tokens contained in the Blob
	 */
	public enum TYPE {

		/** Blob starting with the "OpenToken " prefix */
		OPEN_MAGIC,

		/** Blob starting with "T1RL" */
		OPEN,

		/** JSON Web Token Prefix */
		JWT,

		/** Token not supported. */
		UNKNOWN,

		/** SAML 2.0 Assertion */
		SAML
	}

	/**
	 * The value is stored either as one plain string or as a list of strings. See
	 * setTokenMultiStringValue.
	 */
	public static final String AUTHORITIES = "authorities";

	/**
	 * Stored in the same single-string-or-list form as AUTHORITIES.
	 */
	public static final String ROLES = "roles";

	/**
	 * Primitive for a content blob, which would be an encoded value of map's
	 * content.
	 */
	protected String blob;

	/**
	 * Flag to indicate the blob needs to be reencoded to refresh
	 */
	protected boolean isDirty = false;

    /**
     * Flag to indicate token values should be returned as JSON strings
     */
    protected boolean useJSON = false;


	/**
	 * Lazy-instantiation of parsed values from the Blob, represented in memory
	 * by this map. Synchronize on the map to make changes to it.
	 */
	protected volatile Map<String, Object> map;

	/**
	 * Marshal the calendar object in the way it will be marshaled by the
	 * JAXBContext
	 *
	 * @param calendarDate
	 * @return an object set to the date/time in the calendar
	 */
	protected abstract Object marshalDate(Calendar calendarDate);

	/**
	 * Parse from the given object to a calendar object.
	 *
	 * @param dateObject
	 */
	protected abstract Calendar unmarshalDate(Object dateObject);

	/**
	 * Serialize the map to an encoded string.
	 *
	 * @param map
	 * @return the encoded map
	 */
	protected abstract String serialize(Map<String, Object> map);

	/**
	 * Deserialize the encoded blob from a string to a map of key/value pairs.
	 *
	 * @param blob
	 * @return a map of the key/values
	 */
	protected abstract Map<String, Object> deserialize(String blob);

	/**
	 * Called once per saveToken. The bean it returns only receives the blob, so each save starts
	 * from a fresh token.
	 */
	public abstract EncodedToken createToken();

	/**
	 * Returns the property name for the subject id
	 *
	 * @return property name for the subject id
	 */
	public abstract String getSubjectKey();

	/**
	 * Returns the property name for the security domain id
	 *
	 * @return property name for the security domain id
	 */
	public abstract String getSecurityDomainKey();

	/**
	 * The value under this key is in the form marshalDate produces, not a Calendar.
	 */
	public abstract String getValidStartKey();

	public abstract String getValidEndKey();

	/**
	 * Set the subject id property of the token. If the id is null, the
	 * property is removed.
	 *
	 * @param subjectId
	 */
	public void setSubjectId(String subjectId) {
		setTokenValue(getSubjectKey(), subjectId);
	}

	public String getSubjectId() {
		return getTokenValue(getSubjectKey());
	}

	/**
	 * Set the security domain id property of the token. If the id is null,
	 * the property is removed.
	 *
	 * @param domainId
	 */
	public void setSecurityDomainId(String domainId) {
		setTokenValue(getSecurityDomainKey(), domainId);
	}

	public String getSecurityDomainId() {
		return getTokenValue(getSecurityDomainKey());
	}

	public Calendar getTokenValidStart() {
		return getDateValue(getValidStartKey());
	}

	public Calendar getTokenValidEnd() {
		return getDateValue(getValidEndKey());
	}

	public void setTokenValidStart(Calendar start) {
		setDateValue(getValidStartKey(), start);
	}

	public void setTokenValidEnd(Calendar end) {
		setDateValue(getValidEndKey(), end);
	}

	protected Calendar getDateValue(String key) {
		Object serializedDate = getRawTokenValue(key);
		if (serializedDate != null) {
			return unmarshalDate(serializedDate);
		}
		return null;
	}

	protected void setDateValue(String key, Calendar date) {
		setTokenValue(key, date != null ? marshalDate(date) : null);
	}

	/**
	 * Start and end come from one instant. The Calendar is changed after the start is stored, so
	 * marshalDate must not keep a reference to it. With 30 at 10:00, start is 10:00 and end is
	 * 10:30. A negative value puts end before start.
	 */
	public void setExpirationFromNow(int expirationMins) {
		Calendar date = Calendar.getInstance();
		setTokenValidStart(date);
		date.add(Calendar.MINUTE, expirationMins);
		setTokenValidEnd(date);
	}

    /**
     * Write the token object in this wrapper to the format accepted by the remote service.
     *
     * @param token Token bean to fill in with the blob. Must not be null.
     */
    public void saveToken(SecurityToken token) {
        if (token == null) {
            throw new IllegalArgumentException("Invalid SecurityToken");
        }
        // With no blob and no pending changes there is nothing to write.
        if (blob == null && !isDirty) {
            throw new IllegalStateException("Token is empty");
        }

        try {
            EncodedToken encodedToken = createToken();

            // Re-encode only after a change. Otherwise the original blob is passed through byte
            // for byte. Holding the map lock keeps serialize and the flag reset atomic with
            // setTokenValue.
            if (isDirty) {
                synchronized (map) {
                    this.blob = serialize(map);
                    isDirty = false;
                }
            }
            encodedToken.setBlob(this.blob);
            log.debug("Setting EncodedToken Blob");
            marshalToSecurityToken(token, encodedToken);
        } catch (Exception e) {
            throw new OsaRuntimeException("Failed to save EncodedToken", e);
        }
    }

    /**
     * Marshal the encoded token into the security token, replacing its previous content.
     *
     * @param token
     * @param content
     */
    public static void marshalToSecurityToken(SecurityToken token, EncodedToken content) {
        if (token == null || content == null) {
            throw new IllegalArgumentException("Token cannot be null");
        } else {
            try {
                // The JAXB context is chosen by the package of the concrete EncodedToken class.
                JAXBContext context = JaxbRegistry.getInstance().getContext(content.getClass().getPackage().getName());
                Element tokenElement = JaxbRegistry.getInstance().marshalToDomElement(content, context);
                // Clear before adding, so the token always ends up holding exactly this one
                // element.
                token.getSecurityTokenAny().clear();
                token.getSecurityTokenAny().add(tokenElement);
            } catch (Exception e) {
                throw new OsaRuntimeException(e);
            }
        }
    }

    /**
     * Get the type of token from the given blob.
     *
     * @param blob Content to resolve to a token type
     * @return TYPE of the token's string, or UNKNOWN
     */
    public static TYPE getTypeFromBlob(String blob) {
    	// The checks run in order, so the prefix forms win over the SAML and JWT tests.
    	if (blob != null) {
    		if (blob.startsWith("OpenToken ")) {
    			return TYPE.OPEN_MAGIC;
    		} else if (blob.startsWith("T1RL")) {
    			return TYPE.OPEN;
    		} else {
    			final int i = blob.indexOf("Assertion");
    			// 9 is the length of "Assertion". The SAML namespace must appear after that word,
    			// and the word must not be at position 0.
    			final int j = blob.indexOf("urn:oasis:names:tc:SAML:2.0:assertion", i > 0 ? i + 9 : 0);
    			if (i > 0 && j > i) {
    				return TYPE.SAML;
    			} else {
    				// Any blob with two or more dots whose first dot is not at the start counts as
    				// a JWT. "a.b.c" gives k=1 and l=3. "a.b" has k == l and is not a JWT.
    				final int k = blob.indexOf(".");
    				final int l = blob.lastIndexOf(".");
    				if (k > 0 && l > k) {
    					return TYPE.JWT;
    				}
    			}
    		}
    	}
    	return TYPE.UNKNOWN;
    }

    /**
     * Set the value for the given key in the internal map of token data.
     *
     * @param key   Key to assign.
     * @param value Value to assign to the key.
     */
    public void setTokenValue(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("Token name must not be null");
        }

        // getMap decodes the blob first, so changes merge into the existing content rather than
        // replacing it.
        Map<String, Object> temp = getMap();
        synchronized (temp) {
            Object previous = map.get(key);
            // Null removes the key. Setting an equal value leaves isDirty unchanged, so saveToken
            // can reuse the current blob.
            if (value == null) {
                if (previous != null) {
                    map.remove(key);
                    isDirty = true;
                }
            } else {
                if (previous == null || !previous.equals(value)) {
                    map.put(key, value);
                    isDirty = true;
                }
            }
        }
    }

    /**
     * Set the value that is a list of strings for the given key. A single value is
     * stored as a plain string, multiple values as the list itself.
     *
     * @param key   Key to assign.
     * @param values list of strings to assign to the key
     */
    public void setTokenMultiStringValue(String key, List<String> values) {
    	// A single value is stored as a plain string. The getters split such a string on commas
    	// when reading it back.
    	if (values == null || values.isEmpty()) {
    		setTokenValue(key, null);
    	} else if (values.size() == 1) {
    		setTokenValue(key, values.get(0));
    	} else {
    		setTokenValue(key, values);
    	}
    }


	/**
	 * Get the string value that represents the given key in the token map,
	 * as JSON if useJSON is set.
	 *
	 * @param key
	 * @return String containing the extracted value.
	 */
	public String getTokenValue(String key) {
		final Object value = getRawTokenValue(key);
		// With useJSON set, a string comes back quoted, so abc is returned as "abc" with the
		// quotes.
		return value != null ? (useJSON ? JSONValue.toJSONString(value) : value.toString()) : null;
	}


	/**
	 * Returns the raw map object associated to the value
	 *
	 * @param key
	 */
	public Object getRawTokenValue(String key) {
		if (key == null) {
			return null;
		}
		Map<String, Object> temp = getMap();
		synchronized (temp) {
			return map.get(key);
		}
	}

	/**
	 * Double-checked locking on the volatile field means deserialize runs at most once per
	 * instance, even with concurrent callers. blob may still be null here.
	 */
	private Map<String, Object> getMap() {
		Map<String, Object> temp = map;
		if (temp == null) {
			synchronized (this) {
				temp = map;
				if (temp == null) {
				    map = deserialize(blob);
				    if (log.isDebugEnabled()) {
				        log.debug("Decoded EncodedToken:\n {}", MapUtils.prettyPrintMap(map));
				    }
				    temp = map;
				}
			}
		}
		return temp;
	}

	/**
	 * Sets the authority claims in the token
	 *
	 * @param authorities
	 */
	public void setAuthorities(List<String> authorities) {
		setTokenMultiStringValue(AUTHORITIES, authorities);
	}

	/**
	 * Returns the authority values in the token
	 */
	public List<String> getAuthorities() {
		List<String> authorities = new ArrayList<>();
		Object value = getRawTokenValue(AUTHORITIES);
		if (value != null) {
			// A stored list is copied element by element. A string is split on commas with
			// surrounding spaces dropped, so "a, b ,c" gives [a, b, c] and "" gives one empty
			// entry.
			if (value instanceof List) {
				for (Object obj : (List) value) {
					authorities.add(obj.toString());
				}
			} else {
				String[] split = value.toString().split("\\s*,\\s*");
				authorities.addAll(Arrays.asList(split));
			}
		}
		return authorities;
	}

	public void addAuthority(String authority) {
		// getAuthorities returns a new list, so nothing is stored until setAuthorities. Duplicates
		// are kept.
		List<String> authorities = getAuthorities();
		if (authorities == null) {
			authorities = new ArrayList<>();
		}
		authorities.add(authority);
		setAuthorities(authorities);
	}

	/**
	 * Sets the roles claim in the token
	 *
	 * @param roles
	 */
	public void setRoles(List<String> roles) {
		setTokenMultiStringValue(ROLES, roles);
	}

	/**
	 * Returns the roles values in the token
	 */
	public List<String> getRoles() {
		// Same list-or-comma-string handling as getAuthorities.
		List<String> roles = new ArrayList<>();
		Object value = getRawTokenValue(ROLES);
		if (value != null) {
			if (value instanceof List) {
				for (Object obj : (List) value) {
					roles.add(obj.toString());
				}
			} else {
				String[] split = value.toString().split("\\s*,\\s*");
				roles.addAll(Arrays.asList(split));
			}
		}
		return roles;
	}

	public void addRole(String role) {
		// getRoles returns a new list. Nothing changes until setRoles, and duplicates are kept.
		List<String> roles = getRoles();
		if (roles == null) {
			roles = new ArrayList<>();
		}
		roles.add(role);
		setRoles(roles);
	}
}
