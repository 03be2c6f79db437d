/*
 * Reads, edits, signs and validates security tokens whose content is an XML element named by
 * tokenQName inside a SecurityToken's any-content. Read methods first check canHandle, then get an
 * EncodedTokenWrapper through checkCache, and return null or UNKNOWN for tokens they cannot
 * handle. Write methods call verifyTokenType, change the wrapper, then call saveToken to write it
 * back into the SecurityToken. Signing marshals the whole token to DOM and swaps the signed
 * content element back in. Validation always checks claims, and checks dates only when the issuing
 * domain's configuration enables it.
 */
package com.calvelio.osa.commons.security;

import com.calvelio.osa.common.soap.api.types.SecurityDomainId;
import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.SessionTicket;
import com.calvelio.osa.common.soap.api.types.SubjectId;
import com.calvelio.osa.common.soap.api.types.User;
import com.calvelio.osa.common.soap.api.types.message.AuthenticationType;
import com.calvelio.osa.common.soap.api.types.security.EncodedToken;
import com.calvelio.osa.commons.config.StandardKey;
import com.calvelio.osa.commons.utils.JaxbRegistry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//handles tokens carried as an encoded element (matching tokenQName) inside the content of the SecurityToken;
//only the first matching element is used
public abstract class EncodedTokenHandler extends AbstractTokenHandler implements SecurityTokenHandler, SecurityTokenXmlHandler {

    private final Logger log = LoggerFactory.getLogger(EncodedTokenHandler.class);

    /**
     * Never assigned in this class, yet getBlobValue, getChildElement callers and sign read its
     * namespace and local part directly, so it must be set before any of those run.
     */
    protected QName tokenQName;

    /**
     * The domain id recorded here is what both createSecurityToken overloads write into new tokens
     * as the issuer.
     */
    public EncodedTokenHandler(XmlSecurityProvider provider, String mySecurityDomainId) {
        super(provider);
        setMySecurityDomainId(mySecurityDomainId);
    }

    public abstract EncodedTokenWrapper createTokenWrapper(EncodedToken encodedToken);

    /**
     * Both createSecurityToken overloads start from the wrapper this returns and fill in subject,
     * issuer, values and expiration before saving it.
     */
    public abstract EncodedTokenWrapper createNewDefaultWrapper();

    @Override
    public void initialize() {
        provider.initialize();
    }

    @Override
    public boolean isTokenSigned(SecurityToken securityToken) {
        // A token counts as signed only when getSignatureElement finds a signature element;
        // nothing is verified here.
        return getSignatureElement(securityToken) != null;
    }

    /**
     * Used by every mutating method, so editing a token of the wrong type fails with an unchecked
     * exception, while read methods use canHandle and quietly return null instead.
     */
    protected Element verifyTokenType(SecurityToken token) {
        Element tokenElement = getFirstMatchingElement(token, tokenQName);
        if (tokenElement == null)
            throw new RuntimeException("Wrong handler invoked for the given token");
        return tokenElement;
    }

    @Override
    public AuthenticationType getAuthenticationMethod(SecurityToken securityToken) {
        // Three cases all end in UNKNOWN: an unhandled token, a missing authMethod value, and a
        // value AuthenticationType.fromValue rejects, which is logged rather than thrown.
        if (canHandle(securityToken)) {
            EncodedTokenWrapper token = (EncodedTokenWrapper)checkCache(securityToken);
            String authType = token.getTokenValue("authMethod");
            if (authType != null) {
                try {
                    return AuthenticationType.fromValue(authType);
                } catch (Exception e) {
                    log.warn("Unknown {} found in token: {}", "authMethod", authType);
                }
            }
        }
        return AuthenticationType.UNKNOWN;
    }

    @Override
    public void setAuthenticationMethod(SecurityToken securityToken, AuthenticationType method){
        verifyTokenType(securityToken);

        // The change only reaches the caller's SecurityToken through saveToken; changing the
        // cached wrapper alone leaves the token content unchanged.
        EncodedTokenWrapper token = (EncodedTokenWrapper)checkCache(securityToken);
        token.setTokenValue("authMethod", (method != null) ? method.value() : null);
        token.saveToken(securityToken);
    }

    @Override
    public boolean isTokenFromDomain(SecurityToken securityToken, SecurityDomainId securityDomainId) {
        SecurityDomainId domain = getIssuerSecurityDomainId(securityToken);
        // Compares id strings, and returns false when either side is null, including when this
        // handler cannot read the token.
        return domain != null && securityDomainId != null && domain.getId().equals(securityDomainId.getId());
    }

    @Override
    public SecurityDomainId getIssuerSecurityDomainId(SecurityToken securityToken) {
        if (canHandle(securityToken)) {
            EncodedTokenWrapper token = (EncodedTokenWrapper)checkCache(securityToken);
            return IdFactory.createId(SecurityDomainId.class, token.getSecurityDomainId());
        }
        return null;
    }

    @Override
    protected String getAttributePropertyByName(SecurityToken token, String attributeName) {
        // Only prefixed names such as "domain:key" are accepted; the two parts from
        // parseAttributeName become the domain id and key for the domain-then-plain lookup in
        // getAttributeProperty.
        if (attributeName == null || !(attributeName.contains(":"))) {
            return null;
        }
        //use standard prefix notation
        if (canHandle(token)) {
            final String[] attributeNameParts = parseAttributeName(attributeName);
            return getAttributeProperty(token, IdFactory.createId(SecurityDomainId.class, attributeNameParts[0]), attributeNameParts[1]);
        }
        return null;
    }

    @Override
    public SecurityToken createSecurityToken(String subjectId, String sessionTicket, AuthenticationType authMethod) {
        SecurityToken token = new SecurityToken();
        EncodedTokenWrapper wrapper = createNewDefaultWrapper();

        wrapper.setSubjectId(subjectId);
        wrapper.setSecurityDomainId((getMySecurityDomainId() != null)? getMySecurityDomainId().getId() : null);
        wrapper.setTokenValue("sessionTicket", sessionTicket);

        wrapper.setTokenValue("authMethod", (authMethod != null) ? authMethod.value() : null);

        // A positive tokenExpirationMinutes is used as configured; zero or a negative value falls
        // back to the fixed value shown.
        wrapper.setExpirationFromNow((tokenExpirationMinutes > 0) ? tokenExpirationMinutes : 10000000);

        wrapper.saveToken(token);
        return token;
    }

    @Override
    public SecurityToken createSecurityToken(User user, SessionTicket sessionTicket, AuthenticationType authMethod) {
        SecurityToken token = new SecurityToken();
        EncodedTokenWrapper wrapper = createNewDefaultWrapper();

        // A null user or user key leaves the subject null, and the same null checks below write
        // null values for every user field.
        wrapper.setSubjectId((user != null && user.getUserKey() != null)? user.getUserKey().getId() : null);
        // For the JSON subclass a non-empty configured issuer replaces this handler's own domain
        // id, and that replacement persists for later calls on the same instance, not just this
        // token.
        if (this instanceof JsonTokenHandler) {
            String jwtIssuer = commonProperties.getProperty("security.issuer.jsontoken");
            if (jwtIssuer != null && !jwtIssuer.isEmpty()) {
                setMySecurityDomainId(jwtIssuer);
            }
        }
        wrapper.setSecurityDomainId((getMySecurityDomainId() != null)? getMySecurityDomainId().getId() : null);
        wrapper.setTokenValue("sessionTicket", (sessionTicket != null)? sessionTicket.getTicket() : null);

        wrapper.setTokenValue("authMethod", (authMethod != null) ? authMethod.value() : null);
        wrapper.setTokenValue("loginId", (user != null && user.getLoginId()!= null) ? user.getLoginId().getId() : null);

        wrapper.setTokenValue("name", (user != null) ? user.getName() : null);
        wrapper.setTokenValue("userCategory", (user != null) ? user.getUserCategory() : null);
        wrapper.setTokenValue("account", (user != null) ? user.getAccount() : null);

        wrapper.setExpirationFromNow((tokenExpirationMinutes > 0) ? tokenExpirationMinutes : 10000000);

        wrapper.saveToken(token);

        return token;
    }

    @Override
    public void sign(SecurityToken securityToken) throws SecurityTokenSignatureException {
        verifyTokenType(securityToken);

        Element securityTokenElement = null;
        try {
            // The whole SecurityToken is marshalled so that sign(Element) can locate the
            // tokenQName content element inside it; marshalling errors surface as unchecked
            // exceptions.
            securityTokenElement = JaxbRegistry.getInstance().marshalToDomElement(securityToken,
                    JaxbRegistry.getInstance().getContext(SecurityToken.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        sign(securityTokenElement); //sign the complete marshalled envelope

        //return the signed token back - clear the content and replace
        securityToken.getSecurityTokenAny().clear();
        securityToken.getSecurityTokenAny().add(getChildElement(securityTokenElement, tokenQName));
    }

    @Override
    public void validate(SecurityToken securityToken) throws UnknownSignatureException, SecurityTokenValidationException, SecurityTokenExpiredException {
        // A token without a matching element fails in verifyTokenType with an unchecked exception
        // before any validation exception can be thrown.
        validateTokenContentElement(verifyTokenType(securityToken));
    }

    @Override
    public boolean canHandle(SecurityToken securityToken) {
        return getFirstMatchingElement(securityToken, tokenQName) != null;
    }

    @Override
    public SecurityDomainId getIssuerSecurityDomainId(Element securityTokenElement) {
        // The element overload has no SecurityToken, so wrapTokenElement puts the found element in
        // a temporary one to reuse the cached wrapper path.
        if (canHandle(securityTokenElement)) {
            return IdFactory.createId(SecurityDomainId.class,
                    wrapTokenElement(getChildElement(securityTokenElement, tokenQName)).getSecurityDomainId());
        }
        return null;
    }

    @Override
    public SubjectId getIssuerSubjectId(SecurityToken token) {
        if (canHandle(token)) {
            EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(token);
            return IdFactory.createId(SubjectId.class, wrapper.getSubjectId());
        }
        return null;
    }

    @Override
    public String getAttributeProperty(SecurityToken token, SecurityDomainId securityDomainId, String key) {
        if (key != null && canHandle(token)) {
            EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(token);

            // The domain-qualified name is tried first and the bare key is the fallback: for
            // domain "d1" and key "role", the value under createAttributeName("d1", "role") wins,
            // otherwise the value under "role" is returned.
            String value = (securityDomainId != null) ? wrapper.getTokenValue(createAttributeName(securityDomainId.getId(), key)) : null;
            return (value != null) ? value : wrapper.getTokenValue(key);
        }
        return null;
    }

    @Override
    public String getAttributeProperty(SecurityToken token, String key) {
        if (key != null && canHandle(token)) {
            EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(token);
            return wrapper.getTokenValue(key);
        }
        return null;
    }

    @Override
    public void addAttributeProperty(SecurityToken token, SecurityDomainId securityDomainId, String key, String attributeValue) {
        // The token type is checked before the key, so a wrong token fails with RuntimeException
        // even when the key is also null; with a null domain the value is stored under the bare
        // key.
        verifyTokenType(token);
        if (key != null) {
            EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(token);

            wrapper.setTokenValue((securityDomainId != null) ? createAttributeName(securityDomainId.getId(), key) : key, attributeValue);
            wrapper.saveToken(token);
        } else {
            throw new IllegalArgumentException("Invalid null");
        }
    }

    @Override
    public void addTicket(SecurityToken securityToken, String ticketName, String ticketValue) {
        verifyTokenType(securityToken);
        EncodedTokenWrapper token = (EncodedTokenWrapper)checkCache(securityToken);
        // The ticket name is used as a plain value key, so a ticket named "sessionTicket"
        // overwrites the value getSessionTicket returns.
        token.setTokenValue(ticketName, ticketValue);
        token.saveToken(securityToken);
    }

    @Override
    public String getSessionTicket(SecurityToken securityToken) {
        if (canHandle(securityToken)) {
            EncodedTokenWrapper token = (EncodedTokenWrapper)checkCache(securityToken);
            return token.getTokenValue("sessionTicket");
        }
        return null;
    }

    /**
     * Wraps a bare content element in a new SecurityToken so that checkCache can resolve it; the
     * cache key comes from getCacheKey, which depends only on the blob text.
     */
    protected EncodedTokenWrapper wrapTokenElement(Element tokenElement) {
        SecurityToken token = new SecurityToken();
        token.getSecurityTokenAny().add(tokenElement);

        return (EncodedTokenWrapper)checkCache(token);
    }

    @Override
    protected String getCacheKey(SecurityToken token) {
        // Passes null rather than tokenQName; the key is the decimal String.hashCode of the blob
        // text, so two tokens with the same blob text share one cache entry, and a token without a
        // blob yields a null key.
        final Element tokenElement = getFirstMatchingElement(token, null);
        String blob = getBlobValue(tokenElement);
        return (blob != null) ? String.valueOf(blob.hashCode()) : null;
    }

    @Override
    public String getSerializedToken(SecurityToken token, boolean... osaFormatting) {
        if (token == null) {
            throw new IllegalArgumentException("SecurityToken is NULL");
        }
        // Only the first flag is read: true returns the SecurityTokenFactory encoding of the whole
        // token, while false or no flag returns the raw blob text and throws if none exists.
        if (osaFormatting != null && osaFormatting.length != 0 && osaFormatting[0]) {
            return new String(SecurityTokenFactory.encodeSecurityToken(token));
        } else {
            final Element tokenElement = getFirstMatchingElement(token, null);
            String blob = getBlobValue(tokenElement);
            if (blob == null) {
                throw new IllegalArgumentException("Encountered token of unknown type");
            }
            return blob;
        }
    }

    @Override
    protected Object getTokenValue(Object token, StandardKey key){
        // Subject, expiration, not-before and authorities use typed wrapper accessors, issued-at
        // is read as a date under its mapped name, and every other standard key is read raw under
        // the mapped name.
        if (token == null || !(token instanceof EncodedTokenWrapper)) {
            throw new IllegalArgumentException("Expected EncodedTokenWrapper");
        }
        final EncodedTokenWrapper wrapper = (EncodedTokenWrapper)token;
        switch (key) {
            case SUB:
                return wrapper.getSubjectId();
            case EXP:
                return wrapper.getTokenValidEnd();
            case NBF:
                return wrapper.getTokenValidStart();
            case IAT:
                return wrapper.getDateValue(mapStandardKey(key));
            case AUTHORITIES:
                return wrapper.getAuthorities();
            default:
                return wrapper.getRawTokenValue(mapStandardKey(key));
        }
    }

    @Override
    protected Object getTokenValue(Object token, String key) {
        if (token == null || !(token instanceof EncodedTokenWrapper)) {
            throw new IllegalArgumentException("Expected EncodedTokenWrapper");
        }
        return ((EncodedTokenWrapper)token).getRawTokenValue(key);
    }
    /**
     * getElementsByTagNameNS searches all descendants, so this returns the text of the first
     * "blob" element in tokenQName's namespace at any depth, or null when the element is null or
     * has none.
     */
    protected String getBlobValue(Element tokenElement) {
        NodeList tokenList = (tokenElement != null) ? tokenElement.getElementsByTagNameNS(tokenQName.getNamespaceURI(), "blob") : null;
        if (tokenList != null && tokenList.getLength() > 0) {
            return tokenList.item(0).getTextContent();
        }
        return null;
    }

    /**
     * Despite the name this matches descendants at any depth, not only direct children, and picks
     * the first in document order; the root itself is never matched.
     */
    protected Element getChildElement(Element root, QName name) {
        NodeList tokenList = (root != null) ? root.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalPart()) : null;
        if (tokenList != null && tokenList.getLength() > 0) {
            return (Element)tokenList.item(0);
        }
        return null;
    }

    @Override
    public boolean canHandle(Element securityTokenElement) {
        return getChildElement(securityTokenElement, tokenQName) != null;
    }

    @Override
    public void sign(Element securityTokenElement) throws SecurityTokenSignatureException {
        Element tokenContentElement = getChildElement(securityTokenElement, tokenQName);
        if (tokenContentElement == null) {
            //NOTE: don't use verifyTokenType since this is the SecurityToken wrapped message
            throw new SecurityTokenSignatureException(String.format("Wrong handler invoked:  no %s found", tokenQName.getLocalPart()));
        }

        //make sure an (empty) signature element exists in the token content before signing
        Element signatureElement = getChildElement(tokenContentElement, signatureQName);
        if (signatureElement == null) {
            addElementByQName(tokenContentElement, signatureQName);
        }
        // The base class signs the envelope, given the content element name and the signature
        // element name that was just ensured to exist.
        super.sign(securityTokenElement, tokenQName, signatureQName, null);
    }

    /**
     * Resolves the flag for the issuer's alias when a domain is known, and falls back to the
     * common property otherwise; an unset property parses as false, so date checks are off unless
     * set to "true" in any letter case.
     */
    protected boolean isValidateDateConstraints(String securityDomainId) {
        String propertyValue = null;
        if (securityDomainId != null) {
            propertyValue = getEffectiveSecurityProperty(reverseLookupIssuerAlias(securityDomainId), "security.datetimeverify.enabled");
        } else if (commonProperties != null) {
            propertyValue = commonProperties.getProperty("security.datetimeverify.enabled");
        }
        return Boolean.parseBoolean(propertyValue);
    }

    protected void validateTokenContentElement(Element tokenContentElement)
            throws SecurityTokenValidationException, SecurityTokenExpiredException {
        String domain = null;
        // Reading the domain can fail on malformed content, and that failure is reported as a
        // validation error rather than propagating raw.
        final EncodedTokenWrapper wrapper = wrapTokenElement(tokenContentElement);
        try {
            domain = wrapper.getSecurityDomainId();
        } catch (Exception e) {
            throw new SecurityTokenValidationException("Invalid token", e);
        }

        //datetime validation is enabled per issuing domain
        if (isValidateDateConstraints(domain)) {
            // Claims are always validated, but dates only when enabled for the token's own issuing
            // domain.
            validateDateConstraints(wrapper);
        }
        validateClaims(wrapper);
    }

    @Override
    public void validate(Element securityTokenElement)
            throws SecurityTokenValidationException, SecurityTokenExpiredException, UnknownSignatureException {
        // Unlike sign, this locates content through getTokenContentElement rather than
        // getChildElement.
        final Element tokenContentElement = getTokenContentElement(securityTokenElement, tokenQName);
        validateTokenContentElement(tokenContentElement);
    }

    protected void validateDateConstraints(EncodedTokenWrapper wrapper)
            throws SecurityTokenValidationException, SecurityTokenExpiredException {
        Calendar validStart = null;
        Calendar validEnd = null;

        // The formatter only renders times in exception messages, so both sides are shown in UTC;
        // it is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        dateFormat.setTimeZone(UTC_TZ);
        try {
            // Unparseable validity dates become a validation error, not an expiry error.
            validStart = wrapper.getTokenValidStart();
            validEnd = wrapper.getTokenValidEnd();
        } catch (Exception e) {
            throw new SecurityTokenValidationException("Invalid date format", e);
        }

        Calendar now = Calendar.getInstance();

        if (validStart != null) {
            // A start time in the future is rejected only when its distance from now is outside
            // the skew tolerance, so a slightly early token still passes.
            if (validStart.compareTo(now) > 0 && isDiffOutsideSkewTolerance(validStart.getTimeInMillis(), now.getTimeInMillis())) {
                throw new SecurityTokenExpiredException(String.format("Token is not yet valid: %s > %s",
                        dateFormat.format(validStart.getTime()), dateFormat.format(now.getTime())));
            }
            // Equal start and end times also count as invalid, because a validity window needs a
            // start strictly before its end.
            if (validEnd != null && validStart.compareTo(validEnd) >= 0) {
                throw new SecurityTokenValidationException("Invalid date constraints");
            }
        } else if (isLifetimeValueRequired(LIFETIME.NBF)) {
            throw new SecurityTokenValidationException("Missing NotBefore constraint");
        }

        if (validEnd != null) {
            // As with the start, a past expiry fails only beyond the skew tolerance; a missing
            // expiry fails only when required.
            if (validEnd.compareTo(now) < 0 && isDiffOutsideSkewTolerance(validEnd.getTimeInMillis(), now.getTimeInMillis())) {
                throw new SecurityTokenExpiredException(String.format("Token has expired: %s < %s",
                        dateFormat.format(validEnd.getTime()), dateFormat.format(now.getTime())));
            }
        } else if (isLifetimeValueRequired(LIFETIME.EXP)) {
            throw new SecurityTokenValidationException("Missing Expiration constraint");
        }
    }

    @Override
    public void encrypt(Element securityTokenElement) {
        // Encryption is not applied at the XML level, so both encrypt and decrypt reject every
        // call.
        throw new UnsupportedOperationException("EncodedTokens are not encrypted at the xml level");
    }

    @Override
    public void decrypt(Element securityTokenElement) {
        throw new UnsupportedOperationException("EncodedTokens are not encrypted at the xml level");
    }

    @Override
    public List<String> getAuthorities(SecurityToken securityToken) {
        // Returns null rather than an empty list for tokens this handler cannot read.
        if (canHandle(securityToken)) {
            EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(securityToken);
            return wrapper.getAuthorities();
        }
        return null;
    }

    @Override
    public void addAuthority(SecurityToken securityToken, String authority) {
        verifyTokenType(securityToken);
        EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(securityToken);
        // Like every mutator here, the change is kept only because saveToken writes the wrapper
        // back into the SecurityToken.
        wrapper.addAuthority(authority);
        wrapper.saveToken(securityToken);
    }

    @Override
    public List<String> getRoles(SecurityToken securityToken) {
        // As with authorities, an unhandled token yields null, not an empty list.
        if (canHandle(securityToken)) {
            EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(securityToken);
            return wrapper.getRoles();
        }
        return null;
    }

    @Override
    public void addRole(SecurityToken securityToken, String role) {
        verifyTokenType(securityToken);
        EncodedTokenWrapper wrapper = (EncodedTokenWrapper)checkCache(securityToken);
        wrapper.addRole(role);
        wrapper.saveToken(securityToken);
    }

}
