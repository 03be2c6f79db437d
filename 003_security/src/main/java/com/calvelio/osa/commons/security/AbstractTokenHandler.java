/*
 * Provides the shared base for security-token handlers: it signs and checks XML signatures on
 * token content through an XmlSecurityProvider, evaluates configured claim rules against token
 * values, and resolves user, subject, login and delegate attributes across the local and issuer
 * security domains. Subclasses supply token-specific access (attribute lookup, value extraction,
 * unmarshalling, issuer detection), and the base methods combine these into higher-level answers
 * such as getUser. Configuration arrives through setCommonProperties, which should run before the
 * @PostConstruct init so that authority, session timeout and claims rules can be read from it.
 * Lifetime requirements live in a static map shared by every handler instance, and parsed token
 * objects can be cached under their signature value in a shared Ehcache cache.
 */
package com.calvelio.osa.commons.security;

import com.calvelio.osa.common.soap.api.types.DelegatedUser;
import com.calvelio.osa.common.soap.api.types.Domain;
import com.calvelio.osa.common.soap.api.types.LoginId;
import com.calvelio.osa.common.soap.api.types.SecurityDomainId;
import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.SessionTicket;
import com.calvelio.osa.common.soap.api.types.SubjectId;
import com.calvelio.osa.common.soap.api.types.User;
import com.calvelio.osa.common.soap.api.types.UserKey;
import com.calvelio.osa.common.soap.api.types.message.AuthenticationType;
import com.calvelio.osa.common.soap.api.types.security.Signature;
import com.calvelio.osa.commons.cache.OsaCacheManager;
import com.calvelio.osa.commons.config.Claim;
import com.calvelio.osa.commons.config.ClaimCompare;
import com.calvelio.osa.commons.config.SpecificDatetime;
import com.calvelio.osa.commons.config.StandardKey;
import com.calvelio.osa.commons.config.TokenRequirements;
import com.calvelio.osa.commons.config.TokenValidation;
import com.calvelio.osa.commons.config.TokenValidations;
import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.ClassLoaderUtils;
import com.calvelio.osa.commons.utils.JaxbRegistry;
import com.calvelio.osa.commons.utils.StringUtil;
import com.calvelio.osa.commons.utils.XmlUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.xml.namespace.QName;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.io.FilenameUtils;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handler type is inferred from the concrete class name, so a subclass named like
 * "SamlTokenHandlerImpl" is what links it to the TOKEN constant used for lifetime rules and claims
 * filtering.
 */
public abstract class AbstractTokenHandler implements SecurityTokenHandler {
    static final Logger log = LoggerFactory.getLogger(AbstractTokenHandler.class);

    public static final String TOKEN_CACHE_CONFIG = "security.tokencache.enabled";
    public static final String SECURITY_DATETIMEVERIFY_ENABLED = "security.datetimeverify.enabled";
    public static final String SECURITY_SESSIONTIMEOUT = "security.sessionTimeout";
    public static final String SECURITY_AUTHORITY = "security.domain.authority";
    public static final String SECURITY_SKEW_TOLERANCE = "security.skew.tolerance";
    public static final String SECURITY_REQUIRE_EXPIRATION = "security.validation.require-exp";
    public static final String SECURITY_REQUIRE_NOTBEFORE = "security.validation.require-nbf";
    public static final String SECURITY_CLAIMS_VALIDATION = "security.validation.claims-config";
    public static final String SECURITY_ISSUER_JWT = "security.issuer.jsontoken";

    public static final String MAPPING_PROPERTY_ISSUER = "issuerid";

    public static final String MAPPING_PROPERTY_LOGINID = "attributename.loginid";
    public static final String MAPPING_PROPERTY_SUBJECTID = "attributename.subjectid";
    public static final String MAPPING_PROPERTY_CATEGORY = "attributename.category";
    public static final String MAPPING_PROPERTY_DOMAIN = "attributename.domain";
    public static final String MAPPING_PROPERTY_NAME = "attributename.name";
    public static final String MAPPING_PROPERTY_ACCOUNT = "attributename.account";
    public static final String MAPPING_PROPERTY_DELEGATE = "attributename.delegate";
    
    public static final String OPENSAML_CACHE_NAME = "opensaml";

    public static final String FAILED_MESSAGE = "{} failed validation";

    /**
     * Pattern quotes the trailing Z as a literal, so output is only correct UTC when the
     * formatter's zone is set to UTC, as every use here does.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
    /**
     * Same pattern as DATE_FORMAT but immutable and thread-safe, so it can be shared statically;
     * SimpleDateFormat instances are instead created per call below because they are not
     * thread-safe.
     */
    public static final DateTimeFormatter DT_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT).withZone(UTC_TZ.toZoneId());

    protected QName signatureQName;

    /**
     * Compared against the issuer domain to decide whether mapped aliases and local attributes
     * apply.
     */
    protected SecurityDomainId mySecurityDomainId; // the security domain of the domain this XML security provider provides cryptographic services to
    protected String authority;
    protected XmlSecurityProvider provider; // xml security provider handling common security impl
    protected SecureRandom random;

    protected Properties commonProperties;

    /**
     * ALL and NONE are only keywords for lifetime configuration; they expand to sets of the real
     * token types and are never stored themselves.
     */
    protected enum TOKEN { SAML, JWT, OPEN, OSA, ALL, NONE };
    protected enum LIFETIME { EXP, NBF, IAT };

    protected TokenRequirements tokenClaims = null;
    /**
     * Populated from the session-timeout property in init; stays 0 when that property is missing
     * or not an integer.
     */
    protected int tokenExpirationMinutes = 0;
    /**
     * Default tolerance of half a second for clock differences between issuer and this host.
     */
    protected long tokenSkewToleranceMillis = 500L;

    /**
     * Static, so a lifetime setting parsed by any handler instance changes the requirement for
     * every handler; IAT has no entry and therefore is never required.
     */
    protected static EnumMap<LIFETIME, EnumSet<TOKEN>> lifetimeRequired = new EnumMap<>(LIFETIME.class);
    private DualHashBidiMap<?, ?> commonPropsBidi;

    /**
     * Maps the configuration property names to the attribute names looked up in tokens, for
     * example the login-id mapping key to "loginId".
     */
    private static final HashMap<String, String> propAttributes = new HashMap<>();
    /**
     * Both groups are greedy, so for "security.mapping.a.b.c" the alias captured is "a.b" and the
     * trailing "c" is the property.
     */
    private static final Pattern ALIAS_PATTERN = Pattern.compile( "security\\.mapping\\.(.*)\\.(.*)" );
    static JAXBContext CONFIG_CONTEXT;
    private static final List<String> TOKEN_NAME;

    static {
        propAttributes.put(MAPPING_PROPERTY_LOGINID, "loginId");
        propAttributes.put(MAPPING_PROPERTY_SUBJECTID, "subjectId");
        propAttributes.put(MAPPING_PROPERTY_CATEGORY, "userCategory");
        propAttributes.put(MAPPING_PROPERTY_NAME, "name");
        propAttributes.put(MAPPING_PROPERTY_ACCOUNT, "account");
        propAttributes.put(MAPPING_PROPERTY_DELEGATE, "delegate");

        lifetimeRequired.put(LIFETIME.EXP, EnumSet.of(TOKEN.JWT, TOKEN.OPEN));
        lifetimeRequired.put(LIFETIME.NBF, EnumSet.of(TOKEN.OPEN));

        // A failed context lookup leaves CONFIG_CONTEXT null, which makes both loadClaimsConfig
        // overloads return null so no claims rules get applied.
        try {
            CONFIG_CONTEXT = JaxbRegistry.getInstance().getContext(
                TokenValidations.class);
        } catch (Exception e) {
            CONFIG_CONTEXT = null;
            log.error("Unable to retrieve TokenValidations JAXB context", e);
        }

        TOKEN_NAME = List.of("Assertion", "jsonToken");
    }

    /**
     * Resolving the Signature QName is mandatory; a handler cannot be built without it, so the
     * lookup failure becomes an unchecked exception.
     */
    protected AbstractTokenHandler(XmlSecurityProvider provider) {
        this.provider = provider;

        random = new SecureRandom();

        try {
            this.signatureQName = JaxbRegistry.getQNameForJaxbType(Signature.class);
        } catch (NotFoundException e) {
            throw new OsaRuntimeException("Can't find signature QName");
        }
    }

    /**
     * Strips the "TokenHandlerImpl" suffix and upper-cases the rest, so "SamlTokenHandlerImpl"
     * gives SAML and "JsonTokenHandlerImpl" is mapped to JWT. An unknown prefix makes valueOf
     * throw, which is logged, and any class without the suffix falls through; both cases return
     * NONE.
     */
    private TOKEN typeFromSelf() {
        String clsName = getClass().getSimpleName();

        if (clsName.endsWith("TokenHandlerImpl")) {
            try {
                String type = clsName.substring(0, clsName.length() -
                    "TokenHandlerImpl".length()).toUpperCase();
                return "JSON".equals(type) ? TOKEN.JWT : TOKEN.valueOf(type);
            } catch (Exception e) {
                log.error("{} not in list of known token handlers;  unable " +
                    "to apply validation config", clsName);
            }
        }

        return TOKEN.NONE;
    }

    /**
     * With the default map, EXP is required for JWT and OPEN handlers and NBF only for OPEN; a
     * LIFETIME with no map entry is reported as not required.
     */
    protected boolean isLifetimeValueRequired(LIFETIME value) {
        EnumSet<TOKEN> required = lifetimeRequired.get(value);
        return (required != null) ? required.contains(typeFromSelf()) : false;
    }

    // configured with the number of minutes to view a token as valid
    public int getTokenExpirationMinutes() {
        return tokenExpirationMinutes;
    }

    public void setTokenExpirationMinutes(int minutes) {
        this.tokenExpirationMinutes = minutes;
    }

    // the number of milliseconds to allow as token lifetime differences
    //   before considering it a token expiration;  ie., when comparing
    //   current time to token NotBefore as a negative range and Expires
    //   as a positive tolerance
    public long getTokenSkewToleranceMillis() {
        return tokenSkewToleranceMillis;
    }

    /**
     * Stores the magnitude, so a configured -200 behaves like 200.
     */
    public void setTokenSkewToleranceMillis(long millis) {
        this.tokenSkewToleranceMillis = Math.abs(millis);
    }

    /**
     * Only the magnitudes of the two times are compared: with the default 500, t1=1000 and t2=1600
     * differ by 600 and return true, while t1=1000 and t2=1400 return false.
     */
    protected boolean isDiffOutsideSkewTolerance(long t1, long t2) {
        return
            Math.abs(Math.abs(t1) - Math.abs(t2)) > tokenSkewToleranceMillis;
    }

    @Override
    public SecurityDomainId getMySecurityDomainId() {
        return this.mySecurityDomainId;
    }

    /**
     * Converts the raw id string into the typed SecurityDomainId used by every domain comparison
     * below.
     */
    protected void setMySecurityDomainId(String mySecurityDomainId) {
        this.mySecurityDomainId = IdFactory.createId(SecurityDomainId.class,
            mySecurityDomainId);
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    /**
     * Signing replaces any existing XMLDSIG signature inside the content rather than adding a
     * second one, then makes sure the content has an ID so the signature reference can point at
     * it. Container and next-sibling QNames may be null, which makes getElementByQName return null
     * and lets the provider choose placement. Any failure, including a missing content element,
     * surfaces as SecurityTokenSignatureException.
     */
    public void sign(Element securityTokenElement, QName tokenContentQName, QName signatureContainerQName, QName signatureNextSiblingQName) throws SecurityTokenSignatureException {
        log.debug("Signing token...");
        Element tokenContentElement = null;
        try {
            tokenContentElement = getTokenContentElement(
                securityTokenElement, tokenContentQName);
            Element xmldsigSignatureElement =
                getElementByQName(tokenContentElement,
                OsaSecurityNamespaceContext.XMLDSIG_QNAME);
            if (xmldsigSignatureElement != null) {
                XmlUtil.getParentElement(xmldsigSignatureElement).removeChild(
                    xmldsigSignatureElement);
                if (log.isDebugEnabled()) {
                    log.debug("Removed existing signature");
                }
            }

            // make sure the content carries an ID attribute registered as XML ID
            enforceIdAttribute(tokenContentElement);

            Element signatureParent =
                getElementByQName(tokenContentElement, signatureContainerQName);
            Element signatureNextSibling = getElementByQName(
                tokenContentElement, signatureNextSiblingQName);
            provider.sign(tokenContentElement, signatureParent,
                signatureNextSibling, getReferenceId(tokenContentElement));
            log.debug("Signed token");
        } catch (Exception e) {
            throw new SecurityTokenSignatureException(
                "Failed to sign SecurityToken content", e);
        }
    }

    /**
     * Lookup of the content element throws SecurityTokenValidationException when none matches, so
     * the null check covers only a null return. A token without any XMLDSIG signature passes this
     * method unchanged; trust is then left to the caller.
     */
    public void validate(Element securityTokenElement, QName tokenContentQName)
        throws SecurityTokenValidationException,
        UnknownSignatureException {
        log.debug("Validating token...");
        Element tokenContentElement =
            getTokenContentElement(securityTokenElement, tokenContentQName);

        if (tokenContentElement == null) {
            throw new UnknownSignatureException("no security token found");
        }

        // register an existing ID attribute as XML ID in the DOM
        if (tokenContentElement.hasAttribute("ID")) {
            tokenContentElement.setIdAttribute("ID", true);
        }

        // The returned list excludes the element itself, hence the +1 in the message: two other
        // tokens sharing the ID report 3.
        List<Element> duplicates = checkUniquenessOfReference(
            tokenContentElement);
        if (!duplicates.isEmpty()) {
            throw new SecurityTokenValidationException(
                (duplicates.size() + 1) + " SecurityTokens with token content" +
                    " were found that have the same XML ID. Remove duplicate" +
                    " tokens");
        }
        Element xmldsigSignatureElement = getElementByQName(
            tokenContentElement, OsaSecurityNamespaceContext.XMLDSIG_QNAME);
        if (xmldsigSignatureElement == null) {
            log.info("No XML DSIG signature found. Cannot establish trust, " +
                "leaving it for implementation platform");
            // Leaving it and moving on. Let the application do whatever it thinks is best
            return;
        }

        try {
            provider.validate(xmldsigSignatureElement);
        } catch (InvalidSignatureException e) {
            log.debug("Invalid security token", e);
            throw new SecurityTokenValidationException(
                "SecurityToken's XML Signature is not valid", e);
        }
        log.debug("Valid security token");
    }

    protected abstract String getAttributePropertyByName(SecurityToken securityToken,
        String name);

    /**
     * Expects exactly one element with the given QName below the token element; absence is turned
     * into a validation error.
     */
    protected Element getTokenContentElement(Element securityTokenElement, QName tokenContentQName)
        throws SecurityTokenValidationException {
        try {
            return XmlUtil.findUniqueQualifiedElement(securityTokenElement,
                tokenContentQName);
        } catch (NotFoundException e) {
            throw new SecurityTokenValidationException(
                "None of the content elements in the SecurityToken represent an OsaToken type. Cannot handle this token");
        }
    }

    /**
     * Non-Element content is skipped. Without a QName the first Element wins. With a QName the
     * namespace and local name must match, and an element marked xsi:nil="true" is accepted only
     * when it is the token's sole content item.
     */
    protected Element getFirstMatchingElement(SecurityToken securityToken,
        QName contentTypeQName) {
        if (securityToken == null) {
            return null;
        }
        for (Object contentElement : securityToken.getSecurityTokenAny()) {
            if (contentElement instanceof Element) {
                Element currentElement = (Element) contentElement;
                if (contentTypeQName != null) {
                    if (contentTypeQName.getNamespaceURI().equals(
                        currentElement.getNamespaceURI()) &&
                        contentTypeQName.getLocalPart().equals(
                            currentElement.getLocalName()) &&
                        ((securityToken.getSecurityTokenAny().size() == 1) ||
                         (!"true".equals(currentElement.getAttributeNS(
                             "http://www.w3.org/2001/XMLSchema-instance",
                             "nil"))))) {
                        return currentElement;
                    }
                    continue;
                }
                return currentElement;
            }
        }
        return null;
    }

    /**
     * Looks for XMLDSIG Signature elements anywhere under the first content element and returns
     * one only when there is exactly one; zero or several yield null.
     */
    protected Element getSignatureElement(SecurityToken securityToken) {
        Element tokenElement = this.getFirstMatchingElement(securityToken, null);
        NodeList signatureList = tokenElement != null ?
            tokenElement.getElementsByTagNameNS(
            "http://www.w3.org/2000/09/xmldsig#", "Signature") : null;
        if ((signatureList != null) && (signatureList.getLength() == 1)) {
            return (Element)signatureList.item(0);
        }

        return null;
    }

    /**
     * The search root itself counts as a match, so asking for the root's own QName returns it;
     * otherwise exactly one descendant must match, and absence yields null instead of an
     * exception.
     */
    protected Element getElementByQName(Element searchroot, QName qname) {
        if (qname == null) {
            return null;
        }
        try {
            if (searchroot.getNamespaceURI().equals(qname.getNamespaceURI()) &&
                searchroot.getLocalName().equals(qname.getLocalPart())) {
                return searchroot;
            }
            return XmlUtil.findUniqueQualifiedElement(searchroot, qname);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Creates the element in the parent's owner document so it can be appended without importing
     * it.
     */
    protected Element addElementByQName(Element parent, QName qname) {
        Element newElement = parent.getOwnerDocument().createElementNS(
            qname.getNamespaceURI(), qname.getLocalPart());
        parent.appendChild(newElement);
        return newElement;
    }

    /**
     * Unlike getElementByQName, a missing element is an error here, because callers rely on the
     * removal having happened.
     */
    protected void removeElementByQName(Element root, QName qname)
        throws SecurityTokenSignatureException {
        Element element = getElementByQName(root, qname);
        if (element == null) {
                throw new SecurityTokenSignatureException(
                    "Could not find element " + qname +
                    " so couldn't remove it");
        }
        Element parent = XmlUtil.getParentElement(element);
        parent.removeChild(element);
    }

    /**
     * Searches the whole owner document, not just this token, for osaToken elements in the common
     * types namespace whose ID equals this element's ID.
     */
    private List<Element> checkUniquenessOfReference(Element securityOsaTokenElement) {
        List<Element> duplicates = new ArrayList<Element>();
        String myId = getReferenceId(securityOsaTokenElement);
        NodeList nodeList = securityOsaTokenElement.getOwnerDocument().getElementsByTagNameNS("http://services.example/types/common", "osaToken");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element tokenContentElement = (Element) nodeList.item(i);
            String otherId = getReferenceId(tokenContentElement);
            if (otherId.equals(myId) && !tokenContentElement.equals(securityOsaTokenElement)) {
                duplicates.add(tokenContentElement);
            }
        }
        return duplicates;
    }

    /**
     * Uses the plain "ID" attribute, the same name enforceIdAttribute creates and validate
     * registers.
     */
    String getReferenceId(Element element) {
        return element.getAttribute("ID");
    }

    /**
     * A missing ID is generated as "_" plus a random number below 100000000, for example
     * "_4821937"; an existing ID is kept. Either way the attribute is marked as an XML ID so
     * getElementById-style resolution used by signature references finds it.
     */
    private void enforceIdAttribute(Element element) {
        Attr xmlId = null;
        if (!element.hasAttribute("ID")) {
            xmlId = element.getOwnerDocument().createAttributeNS(null, "ID");
            String referencedId = String.valueOf("_" + ThreadLocalRandom.current().nextLong(100000000L));
            xmlId.setValue(referencedId);
            element.setAttributeNode(xmlId);
        }
        else {
            xmlId = element.getAttributeNode("ID");
        }
        element.setIdAttributeNode(xmlId, true);
    }

    /**
     * Synchronized so a concurrent call cannot interleave the property swap with cache and
     * lifetime setup. A null argument disables the token cache but leaves the static lifetime
     * requirements as they were.
     */
    public synchronized void setCommonProperties(Properties commonProperties) {
        this.commonProperties = commonProperties;

        commonPropsBidi =
            (commonProperties != null) ?
                new DualHashBidiMap<>(commonProperties) :
                null;

        setCacheEnabled((commonProperties == null) ? false :
            Boolean.parseBoolean(commonProperties.getProperty(
                TOKEN_CACHE_CONFIG)));

        // Lifetime settings are written into the static map, so this call also changes
        // requirements seen by other handler instances.
        if (commonProperties != null) {
            parseLifetimeConfig(LIFETIME.EXP,
                commonProperties.getProperty(SECURITY_REQUIRE_EXPIRATION));
            parseLifetimeConfig(LIFETIME.NBF,
                commonProperties.getProperty(SECURITY_REQUIRE_NOTBEFORE));
        }
    }

    /**
     * Config is a comma list of TOKEN names, case-insensitive. "saml, jwt" gives {SAML, JWT};
     * "all" gives every real type (SAML, JWT, OPEN, OSA); "none" clears the set and stops reading
     * further names. Names after "all" are added to the full set and are redundant. An unknown
     * name makes valueOf throw IllegalArgumentException out of this method. A type with no map
     * entry, such as IAT, is ignored.
     */
    protected void parseLifetimeConfig(LIFETIME type, String config) {
        if (!StringUtil.isEmpty(config)) {
            EnumSet<TOKEN> set = lifetimeRequired.get(type);
            if (set != null) {
                synchronized (lifetimeRequired) {
                    String[] split = (config.trim()).split("\\s*,\\s*");
                    EnumSet<TOKEN> required = EnumSet.noneOf(TOKEN.class);
                    boolean none = false;
                    for (String s : split) {
                        if (!StringUtil.isEmpty(s)) {
                            TOKEN token = TOKEN.valueOf(s.toUpperCase());
                            switch (token) {
                                case ALL:
                                    required = EnumSet.complementOf(
                                        EnumSet.of(TOKEN.ALL, TOKEN.NONE));
                                    break;
                                case NONE:
                                    required = EnumSet.noneOf(TOKEN.class);
                                    none = true;
                                    break;
                                default:
                                    required.add(token);
                            }
                            if (none) {
                                break;
                            }
                        }
                    }
                    // An explicit "none" must be stored even though the set is empty; an empty
                    // result without it means nothing usable was parsed, so the previous setting
                    // is kept.
                    if (!required.isEmpty() || none) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Setting %s = %s for %s",
                                type.toString(),
                                ((none) ? "NONE" : required.toString()),
                                getClass().getSimpleName()));
                        }
                        lifetimeRequired.put(type, required);
                    }
                }
            }
        }
    }

    /**
     * Reads only from commonProperties, so it depends on setCommonProperties having run first;
     * with no properties every setting keeps its default.
     */
    @PostConstruct
    public void init() {
        if (commonProperties != null) {
            this.authority = (String)commonProperties.getProperty(
                SECURITY_AUTHORITY);
            String timeoutProperty = commonProperties.getProperty(
                SECURITY_SESSIONTIMEOUT);
            // A missing property reaches parseInt as null and throws NumberFormatException, so it
            // is logged and tokenExpirationMinutes keeps its prior value.
            try {
                tokenExpirationMinutes = Integer.parseInt(timeoutProperty);
            } catch (NumberFormatException e) {
                log.error("Invalid {} value: {}.  Using default.",
                    SECURITY_SESSIONTIMEOUT, timeoutProperty);
            }

            String claimsValidationPath = commonProperties.getProperty(
                SECURITY_CLAIMS_VALIDATION);
            // Claims loading failures are logged rather than thrown, leaving the handler without
            // claims rules instead of failing startup.
            try {
                loadClaimsValidation(claimsValidationPath);
            } catch (Exception e) {
                log.error("Failed to load claims validation: {}",
                    claimsValidationPath, e);
            }
        }
    }

    public void setTokenRequirements(TokenRequirements requirements) {
        tokenClaims = requirements;
    }

    public TokenRequirements getTokenRequirements() {
        return tokenClaims;
    }

    /**
     * Loads the file, then keeps only the rules for this handler type; a null result disables
     * claim checks in validateClaims.
     */
    protected void loadClaimsValidation(String path) throws JAXBException {
        tokenClaims = filterValidations(loadClaimsConfig(path));

        if (tokenClaims == null) {
            log.trace("{}: no claims validation configured",
                getClass().getSimpleName());
        }
    }

    /**
     * The first validation whose token type name equals this handler's TOKEN name wins; otherwise
     * the config's default entry is used. A null config, or no match and no default, returns null.
     */
    public TokenRequirements filterValidations(TokenValidations config) {
        Object found = null;
        TOKEN localType = typeFromSelf();

        if (config != null) {
            for (TokenValidation tv : config.getValidations()) {
                if ((tv.getTokenType() != null) &&
                    localType.name().equals(tv.getTokenType().name())) {
                    found = tv;
                    log.debug("{}-specific claims validation found", localType);
                    break;
                }
            }

            if (found == null) {
                found = config.getDefault();
                if (found == null) {
                    log.debug("No claims validation for {}", localType);
                    return (TokenRequirements)found;
                }
            }

            return (TokenRequirements)found;
        }

        return (TokenRequirements)found;
    }

    /**
     * Tries the classpath first and then the file system using the normalized path. Opening errors
     * are logged and a missing or unreadable file returns null. The stream is closed in the
     * finally block after unmarshalling has consumed it.
     */
    public static TokenValidations loadClaimsConfig(String path)
        throws JAXBException {
        if ((path != null) && (CONFIG_CONTEXT != null)) {
            InputStream stream = null;
            try {
                URL url = ClassLoaderUtils.getResource(path,
                    AbstractTokenHandler.class);
                try {
                    stream = (url != null) ? url.openStream() : null;

                    if (stream == null) {
                        File file = new File(FilenameUtils.normalize(path));
                        if (file.exists() && file.canRead()) {
                            stream = new FileInputStream(file);
                        }
                    }
                } catch (Exception e) {
                    log.error("Error opening {}", path, e);
                }

                if (stream != null) {
                    return loadClaimsConfig(stream);
                }

                log.error(
                    "{} was not found on the classpath or file system.", path);
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    log.error("Unable to close stream", e);
                }
            }
        }
        return null;
    }

    /**
     * Does not close the stream; the path overload owns and closes it.
     */
    public static TokenValidations loadClaimsConfig(InputStream stream)
        throws JAXBException {
        if ((stream != null) && (CONFIG_CONTEXT != null)) {
            Unmarshaller unmarshaller = CONFIG_CONTEXT.createUnmarshaller();
            return (TokenValidations)unmarshaller.unmarshal(stream);
        }
        return null;
    }

    /**
     * Subclasses extract the raw value for a claim key from their own token representation; lists,
     * Calendar, temporal and numeric values get special treatment in compare.
     */
    protected abstract Object getTokenValue(Object token, String key);

    protected Object getTokenValue(Object token, StandardKey key) {
        return getTokenValue(token, mapStandardKey(key));
    }

    /**
     * Standard keys are looked up by their XML value; a subclass can override this to translate
     * them into token-specific names.
     */
    protected String mapStandardKey(StandardKey key) {
        if (key == null) {
            throw new IllegalArgumentException("Null StandardKey");
        }
        return key.value();
    }

    /**
     * Returns false whenever the token value or test value is null, except for EX. Lists match
     * when any element matches, except LT/GT, which reject lists. testKey is not consulted in any
     * branch.
     */
    private boolean compare(
        Object testKey, Object tokenValue, Object testValue,
        ClaimCompare comparison) {
        switch (comparison) {
            // EX only checks presence: a non-null value, or a non-empty list.
            case EX:
                return (tokenValue != null) ?
                    ((tokenValue instanceof List) ?
                        (!((List)tokenValue).isEmpty()) : true) : false;

            // EQ is case-sensitive, EQN ignores case. Dates accept either a 10-digit epoch-seconds
            // string or a formatted text, and numbers accept a plain digit string compared as a
            // long.
            case EQ:
            case EQN:
                if ((tokenValue != null) && (testValue != null)) {
                    String testString = testValue.toString();
                    if (tokenValue instanceof List) {
                        for (Object o : (List)tokenValue) {
                            if (comparison.equals(ClaimCompare.EQ) ?
                                (o.toString().equals(testString)) :
                                (o.toString().equalsIgnoreCase(testString))) {
                                return true;
                            }
                        }
                    } else if (tokenValue instanceof Calendar) {
                        // A 10-digit test string is read as epoch seconds; milliseconds are
                        // truncated, so a Calendar at 1234567890999 ms equals "1234567890".
                        if (testString.matches("\\d{10}")) {
                            return testString.equals(String.valueOf(
                                ((Calendar) tokenValue).getTimeInMillis() / 1000L));
                        } else {
                            // Otherwise the Calendar is rendered as UTC text like DATE_FORMAT and
                            // compared as a string, so the test value must use that exact layout.
                            SimpleDateFormat format =
                                new SimpleDateFormat(DATE_FORMAT);
                            format.setTimeZone(UTC_TZ);
                            String test =
                                format.format(((Calendar)tokenValue).getTime());
                            return (comparison.equals(ClaimCompare.EQ)) ?
                                test.equals(testString) :
                                    test.equalsIgnoreCase(testString);
                        }
                    } else if (tokenValue instanceof TemporalAccessor) {
                        Instant tokenInstant =
                            Instant.from(((TemporalAccessor)tokenValue));

                        // Same epoch-seconds shortcut as for Calendar; other text must parse as
                        // ISO zoned date-time and is compared as an instant, so EQ and EQN behave
                        // alike here. A parse failure throws and is wrapped by validateClaims.
                        if (testString.matches("\\d{10}")) {
                            return testString.equals(String.valueOf(
                                tokenInstant.getEpochSecond()));
                        } else {
                            Instant testInstant = DateTimeFormatter.
                                ISO_ZONED_DATE_TIME.parse(testString,
                                    Instant::from);
                            return tokenInstant.equals(testInstant);
                        }
                    } else if ((tokenValue instanceof Number) &&
                        testString.matches("\\d+")) {
                        return Long.valueOf(testString).equals(
                            ((Number)tokenValue).longValue());
                    } else {
                        return (comparison.equals(ClaimCompare.EQ)) ?
                            tokenValue.toString().equals(testString) :
                                tokenValue.toString().equalsIgnoreCase(
                                    testString);
                    }
                }
                break;

            // SB tests substring containment case-sensitively and SBN after upper-casing both
            // sides; dates are first rendered in the DATE_FORMAT layout in UTC.
            case SB:
            case SBN:
                if ((tokenValue != null) && (testValue != null)) {
                    String testString = testValue.toString();
                    if (tokenValue instanceof List) {
                        for (Object o : (List)tokenValue) {
                            if (comparison.equals(ClaimCompare.SB) ?
                                (o.toString().contains(testString)) :
                                (o.toString().toUpperCase().contains(
                                    testString.toUpperCase()))) {
                                return true;
                            }
                        }
                    } else if (tokenValue instanceof Calendar) {
                        SimpleDateFormat format =
                            new SimpleDateFormat(DATE_FORMAT);
                        format.setTimeZone(UTC_TZ);
                        String test =
                            format.format(((Calendar)tokenValue).getTime());
                        return (comparison.equals(ClaimCompare.SB)) ?
                            test.contains(testString) :
                                test.toUpperCase().contains(
                                    testString.toUpperCase());
                    } else if (tokenValue instanceof TemporalAccessor) {
                        String test =
                            DT_FORMATTER.format((TemporalAccessor)tokenValue);
                        return (comparison.equals(ClaimCompare.SB)) ?
                            test.contains(testString) :
                                test.toUpperCase().contains(
                                    testString.toUpperCase());
                    } else {
                        return (comparison.equals(ClaimCompare.SB)) ?
                            tokenValue.toString().contains(testString) :
                                tokenValue.toString().toUpperCase().contains(
                                    testString.toUpperCase());
                    }
                }
                break;

            // Dates are compared in epoch milliseconds against testValueToEpochMillis. Numbers
            // need a digit-only test string. Anything else uses lexicographic String.compareTo,
            // where "10" is less than "9".
            case LT:
            case GT:
                if ((tokenValue != null) && (testValue != null)) {
                    if (tokenValue instanceof List) {
                        throw new OsaRuntimeException(
                            "Invalid comparison on List token value");
                    } else if (tokenValue instanceof Calendar) {
                        long tokenMillis =
                            ((Calendar)tokenValue).getTimeInMillis();
                        long testMillis = testValueToEpochMillis(testValue);
                        return (comparison.equals(ClaimCompare.GT)) ?
                            tokenMillis > testMillis :
                                tokenMillis < testMillis;
                    } else if (tokenValue instanceof TemporalAccessor) {
                        long tokenMillis = Instant.from(
                            (TemporalAccessor)tokenValue).toEpochMilli();
                        long testMillis = testValueToEpochMillis(testValue);
                        return (comparison.equals(ClaimCompare.GT)) ?
                            tokenMillis > testMillis :
                                tokenMillis < testMillis;
                    } else if ((tokenValue instanceof Number) &&
                        testValue.toString().matches("\\d+")) {
                        return (comparison.equals(ClaimCompare.GT)) ?
                            ((Number)tokenValue).longValue() >
                                Long.valueOf(testValue.toString()) :
                                    ((Number)tokenValue).longValue() <
                                        Long.valueOf(testValue.toString());
                    } else {
                        return (comparison.equals(ClaimCompare.GT)) ?
                            tokenValue.toString().compareTo(
                                testValue.toString()) > 0 :
                                    tokenValue.toString().compareTo(
                                        testValue.toString()) < 0;
                    }
                }
                break;

            // Test value must be a String; the NOW datetime produces a Long and is rejected.
            // String.matches needs the whole value to match, so "abc" does not match "b" but
            // matches ".*b.*".
            case REG:
                if ((tokenValue != null) && (testValue != null)) {
                    if (!(testValue instanceof String)) {
                        throw new OsaRuntimeException(
                            "Invalid use of SpecificDatetime for REGEX comparison");
                    } else {
                        String testString = testValue.toString();
                        if (tokenValue instanceof List) {
                            for (Object o : (List)tokenValue) {
                                if (o.toString().matches(testString)) {
                                    return true;
                                }
                            }
                        } else if (tokenValue instanceof Calendar) {
                            SimpleDateFormat format =
                                new SimpleDateFormat(DATE_FORMAT);
                            format.setTimeZone(UTC_TZ);
                            String test = format.format(
                                ((Calendar)tokenValue).getTime());
                            return test.matches(testString);
                        } else if (tokenValue instanceof TemporalAccessor) {
                            String test = DT_FORMATTER.format(
                                (TemporalAccessor)tokenValue);
                            return test.matches(testString);
                        } else {
                            return tokenValue.toString().matches(testString);
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Numbers are taken as milliseconds already, as produced for NOW. A 10-digit string is epoch
     * seconds scaled up, so "1234567890" becomes 1234567890000. Other text must be an ISO zoned
     * date-time with an offset or zone; failures become OsaRuntimeException.
     */
    private long testValueToEpochMillis(Object testValue) {
        Long testMillis = null;
        if (testValue instanceof Number) {
            testMillis = ((Number)testValue).longValue();
        }

        if (testMillis == null) {
            String testString = testValue.toString();
            if (testString.matches("\\d{10}")) {
                testMillis = Long.valueOf(testString) * 1000L;
            } else {
                try {
                    Instant instant = DateTimeFormatter.ISO_ZONED_DATE_TIME.
                        parse(testString, Instant::from);
                    testMillis = instant.toEpochMilli();
                } catch (Exception e) {
                    throw new OsaRuntimeException("Failed to parse date for " +
                        testValue.toString(), e);
                }
            }
        }

        return testMillis;
    }

    /**
     * Explicit keys take precedence over standard keys. The test value is the claim's value, or
     * the current time in milliseconds for the NOW datetime, or null only for EX. The negate flag
     * inverts the final result.
     */
    protected boolean evaluateClaim(Object token, Claim claim) {
        if ((token == null) || (claim == null)) {
            throw new IllegalArgumentException("Can't evaluate null " +
                ((token == null) ? "token" : "claim"));
        }

        if (claim.getComparison() == null) {
            throw new IllegalStateException("Claim has no comparison specified");
        }

        Object tokenValue;
        Object tokenKey = claim.getKey();
        if (tokenKey != null) {
            tokenValue = getTokenValue(token, tokenKey.toString());
        } else{
            if (claim.getStandardKey() == null) {
                throw new IllegalStateException("Claim has no key specified");
            }
            tokenKey = claim.getStandardKey();
            tokenValue = getTokenValue(token, claim.getStandardKey());
        }
        Object testValue = claim.getValue();
        if (testValue == null) {
            if (claim.getDatetime() != null) {
                if (SpecificDatetime.NOW.equals(claim.getDatetime())) {
                    testValue = System.currentTimeMillis();
                } else {
                    throw new OsaRuntimeException(
                        "Unknown SpecificDatetime");
                }
            } else if (ClaimCompare.EX.equals(
                claim.getComparison())) {
                testValue = null;
            } else {
                throw new IllegalStateException("Claim has no test value");
            }
        }

        boolean valid = compare(tokenKey, tokenValue, testValue,
            claim.getComparison());

        return (claim.isNegate() != null) && claim.isNegate() ? !valid : valid;
    }

    /**
     * Builds a readable form for debug logs, such as "aud not EQ svc", using placeholders where
     * key, value or comparison are missing instead of throwing.
     */
    protected String stringifyClaim(Claim claim) {
        if (claim == null) {
            return "null";
        }

        String key = claim.getKey();
        if (key == null) {
            key = (claim.getStandardKey() != null) ?
                mapStandardKey(claim.getStandardKey()) : "NULLKEY!";
        }

        String value = claim.getValue();
        if (value == null) {
            value = (claim.getDatetime() != null) ?
                claim.getDatetime().name() : "NOVALUE!";
        }

        String compare = (claim.getComparison() != null) ?
            claim.getComparison().name() : "NOCOMPARE!";

        String negated =
            (claim.isNegate() != null && claim.isNegate()) ? "not " : "";

        return String.format("%s %s%s %s", key, negated, compare, value);
    }

    /**
     * Applies up to three groups in order: the single claim, then the AND list (stops at the first
     * failing claim), then the OR list (needs one passing claim). Each later group runs only while
     * the result is still valid. Any exception from evaluation is wrapped, and a false outcome
     * throws rather than returning.
     */
    protected void validateClaims(Object token)
        throws SecurityTokenValidationException {
        if (tokenClaims == null) {
            return;
        }

        Claim claim;
        boolean valid = true;

        try {
            if (tokenClaims.getClaim() != null) {
                valid = evaluateClaim(token, tokenClaims.getClaim());
                if (valid == false) {
                    if (log.isDebugEnabled()) {
                        log.debug(FAILED_MESSAGE, stringifyClaim(tokenClaims.getClaim()));
                    }
                }
            }

            if (valid && (tokenClaims.getAnd() != null)) {
                // Holds the last evaluated claim so the failing one can be logged after the loop;
                // an empty AND list leaves it null and valid unchanged.
                claim = null;

                Iterator<Claim> iterator =
                    tokenClaims.getAnd().getClaims().iterator();
                while (iterator.hasNext()) {
                    claim = (Claim)iterator.next();
                    if (!evaluateClaim(token, claim)) {
                        valid = false;
                        break;
                    }
                }

                if ((valid == false) && log.isDebugEnabled()) {
                    log.debug(FAILED_MESSAGE, stringifyClaim(claim));
                }
            }

            if (valid && (tokenClaims.getOr() != null)) {
                // An empty OR list counts as satisfied; otherwise one passing claim is needed.
                boolean or = tokenClaims.getOr().getClaims().isEmpty();

                for (Claim orClaim : tokenClaims.getOr().getClaims()) {
                    if (evaluateClaim(token, orClaim)) {
                        or = true;
                        break;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(FAILED_MESSAGE, stringifyClaim(orClaim));
                        }
                    }
                }

                valid = valid && or;
            }
        } catch (Exception e) {
            throw new SecurityTokenValidationException(
                "Error during claims validation", e);
        }

        if (valid == false) {
            throw new SecurityTokenValidationException("Claims validation failed");
        }
    }

    /**
     * Builds keys of the form "security.mapping.<alias>.<propertyName>", so alias "partner" with
     * "attributename.loginid" reads "security.mapping.partner.attributename.loginid"; without
     * properties it returns null.
     */
    protected String getMappedPropertyName(String propertyName, String alias) {
        String fullPropertyName = "security.mapping." + alias + "." + propertyName;
        return commonProperties != null ? commonProperties.getProperty(fullPropertyName) : null;
    }

    @Override
    public abstract void validate(SecurityToken securityToken) throws UnknownSignatureException,
        SecurityTokenValidationException, SecurityTokenExpiredException;

    @Override
    public abstract String getAttributeProperty(SecurityToken securityToken, String name);

    @Override
    public abstract String getAttributeProperty(SecurityToken securityToken,
        SecurityDomainId securityDomainId, String commonPropertyName);

    @Override
    public abstract void addAttributeProperty(SecurityToken securityToken, SecurityDomainId securityDomainId, String commonPropertyName, String value);

    @Override
    public abstract String getSessionTicket(SecurityToken securityToken);

    @Override
    public abstract void addAuthority(SecurityToken securityToken, String authority);

    @Override
    public abstract List<String> getAuthorities(SecurityToken securityToken);

    @Override
    public abstract boolean isTokenFromDomain(SecurityToken securityToken,
        SecurityDomainId securityDomainId);

    @Override
    public abstract void sign(SecurityToken securityToken) throws SecurityTokenSignatureException;

    @Override
    public abstract void setAuthenticationMethod(SecurityToken securityToken,
        AuthenticationType authenticationType);

    @Override
    public abstract AuthenticationType getAuthenticationMethod(SecurityToken securityToken);

    @Override
    public abstract void addTicket(SecurityToken securityToken, String ticketElementName,
        String ticket);

    @Override
    public abstract SecurityDomainId getIssuerSecurityDomainId(SecurityToken securityToken);

    @Override
    public abstract String getSerializedToken(SecurityToken securityToken, boolean... format);

    @Override
    public abstract boolean isTokenSigned(SecurityToken securityToken);

    /**
     * Produces the "domain:key" form that parseAttributeName splits back apart.
     */
    protected String createAttributeName(String securityDomainId, String key) {
        return securityDomainId + ":" + key;
    }

    /**
     * Splits on the last colon so domains may contain colons: "dom:a:key" gives ["dom:a", "key"].
     * A string without a colon, or with the colon first such as ":key", returns null; "dom:" gives
     * an empty key.
     */
    protected String[] parseAttributeName(String attributeName) {
        String[] name = null;

        if (attributeName != null) {
            int split = attributeName.lastIndexOf(":");
            String securityDomainId = (split > 0) ?
                attributeName.substring(0, split) : null;
            String key =
                (securityDomainId != null) ? attributeName.substring(split+1) :
                    null;
            name = (key != null) ?
                (new String[] {securityDomainId, key}) : null;
        }

        return name;
    }

    /**
     * Finds a property whose value equals the issuer id and whose key has the mapping form,
     * returning the alias segment; with "security.mapping.partner.issuerid" set to the id, the
     * result is "partner". Properties iterate in hash order, so if several mapping keys share the
     * value, which alias is returned is not defined.
     */
    protected String reverseLookupIssuerAlias(String propertyValue) {
        if ((propertyValue != null) && (commonProperties != null)) {
            for (Map.Entry<Object, Object> entry : commonProperties.entrySet()) {
                if (propertyValue.equals(entry.getValue())) {
                    String key = String.valueOf(entry.getKey());
                    Matcher matcher = ALIAS_PATTERN.matcher(key);
                    if (matcher.matches()) {
                        return matcher.group(1);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Default for handlers that cannot build a token from raw text; subclasses that can override
     * it.
     */
    public SecurityToken parseBlob(String blob) {
        throw new UnsupportedOperationException(getClass().getSimpleName() +
            " unable to parse raw token");
    }

    public abstract SecurityToken createSecurityToken(String issuerId, String supplementalSecurityTokenXml,
        AuthenticationType authenticationType);
    public abstract SecurityToken createSecurityToken(User user, SessionTicket sessionTicket,
        AuthenticationType authenticationType);
    public abstract boolean canHandle(SecurityToken securityToken);

    /**
     * Uses the issuer's mapping alias to find which token attribute name holds the property, then
     * reads that attribute through the subclass; no alias or no attribute value gives null.
     */
    protected String getMappedId(SecurityToken securityToken, String property) {
        String mappingAlias = getMappingAlias(securityToken);
        if (mappingAlias != null) {
            String mappedAttributeValue = getAttributePropertyByName(
                securityToken, getMappedPropertyName(property, mappingAlias));
            if (mappedAttributeValue != null) {
                return mappedAttributeValue;
            }
        }
        return null;
    }

    /**
     * Only "security." keys are resolved. The global value is the base, and an issuer-specific
     * "security.mapping.<alias>.<rest>" value replaces it, so "security.datetimeverify.enabled"
     * for alias "partner" is overridden by "security.mapping.partner.datetimeverify.enabled".
     */
    protected String getEffectiveSecurityProperty(String mappingAlias, String property) {
        if (!property.startsWith("security.")) {
            return null;
        }
        String result = commonProperties.getProperty(property);
        String propertyName = property.substring("security.".length());
        if (mappingAlias != null) {
            String value = getMappedPropertyName(propertyName, mappingAlias);
            if (value != null) {
                result = value;
            }
        }
        return result;
    }

    private String getMappingAlias(SecurityToken securityToken) {
        SecurityDomainId domainId = getIssuerSecurityDomainId(securityToken);
        return (domainId != null) ? reverseLookupIssuerAlias(domainId.getId()) : null;
    }

    /**
     * An unset property parses as false, so datetime validation is off unless it is explicitly
     * enabled globally or for the issuer's alias.
     */
    protected boolean isDatetimeValidationEnabled(Element securityTokenElement) {
        SecurityDomainId issuerSecurityDomainId = getIssuerSecurityDomainId(securityTokenElement);
        String propertyValue;
        if (issuerSecurityDomainId != null) {
            propertyValue = getEffectiveSecurityProperty(reverseLookupIssuerAlias(issuerSecurityDomainId.getId()),
                SECURITY_DATETIMEVERIFY_ENABLED);
        } else {
            propertyValue = commonProperties.getProperty(SECURITY_DATETIMEVERIFY_ENABLED);
        }
        return Boolean.parseBoolean(propertyValue);
    }

    public abstract SecurityDomainId getIssuerSecurityDomainId(Element securityTokenElement);
    public abstract SubjectId getIssuerSubjectId(SecurityToken securityToken);

    public SubjectId getSubjectIdAttributeForDomain(SecurityToken securityToken,
        SecurityDomainId securityDomainId) {
        return IdFactory.createId(SubjectId.class,
            getAttributeProperty(securityToken, securityDomainId,
                "subjectId"));
    }

    /**
     * Passing a single domain, even a null one, replaces the default domain order; a null domain
     * is skipped and the result is then null.
     */
    public LoginId getLoginIdForDomain(SecurityToken securityToken,
        SecurityDomainId securityDomainId) {
        return IdFactory.createId(LoginId.class,
            getTokenAttribute(MAPPING_PROPERTY_LOGINID, securityToken, securityDomainId));
    }

    /**
     * With no domains given, the local domain is tried before the issuer's. For the local domain
     * the issuer-specific mapped attribute is tried first, then the standard attribute name from
     * propAttributes; the first non-null value found is returned.
     */
    private String getTokenAttribute(String propertyName, SecurityToken securityToken,
        SecurityDomainId... securityDomainId) {
        SecurityDomainId localDomain = getMySecurityDomainId();
        if (securityDomainId.length == 0) {
            securityDomainId = new SecurityDomainId[] { localDomain,
                getIssuerSecurityDomainId(securityToken)
            };
        }

        for (int i = 0 ; i < securityDomainId.length ; i++) {
            if (securityDomainId[i] == null) {
                continue;
            }
            if ((localDomain != null) && localDomain.getId().equals(securityDomainId[i].getId())) {
                String alias = getMappedId(securityToken, propertyName);
                if (alias != null) {
                    return alias;
                }
            }

            String attribute = getAttributeProperty(
                securityToken, securityDomainId[i], propAttributes.get(propertyName));
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }

    public String getCategoryForDomain(SecurityToken securityToken,
        SecurityDomainId securityDomainId) {
        return getTokenAttribute(MAPPING_PROPERTY_CATEGORY, securityToken, securityDomainId);
    }

    /**
     * Resolution order: the issuer domain answers with the issuer's own subject; the local domain
     * tries an issuer-mapped attribute; any other case, or a miss, falls back to the "subjectId"
     * attribute stored for that domain.
     */
    @Override
    public SubjectId getSubjectIdForDomain(SecurityToken securityToken, SecurityDomainId securityDomainId) {
        if (securityDomainId == null) {
            return null;
        }
        SecurityDomainId domainId = getIssuerSecurityDomainId(securityToken);
        if ((domainId != null) && (domainId.getId() != null) && domainId.getId().equals(securityDomainId.getId())) {
            return getIssuerSubjectId(securityToken);
        }
        domainId = getMySecurityDomainId();
        if ((domainId != null) && (domainId.getId() != null) && domainId.getId().equals(securityDomainId.getId())) {
            String alias = this.getMappedId(securityToken, MAPPING_PROPERTY_SUBJECTID);
            if (alias != null) {
                return IdFactory.createId(SubjectId.class, alias);
            }
        }
        return getSubjectIdAttributeForDomain(securityToken, securityDomainId);
    }

    /**
     * Tickets are stored as attributes of this handler's own domain.
     */
    @Override
    public String getTicket(SecurityToken securityToken, String ticketElementName) {
        return getAttributeProperty(securityToken, getMySecurityDomainId(),
            ticketElementName);
    }

    @Override
    public void addSubjectIdForDomain(SecurityToken securityToken,
        SecurityDomainId securityDomainId, SubjectId subjectId) {
        addAttributeProperty(securityToken, securityDomainId,
            "subjectId", subjectId.getId());
    }

    /**
     * The delegate key is stored as a "delegate" attribute under the delegate's own domain, which
     * getDelegate later finds through the default domain order.
     */
    @Override
    public void addDelegateUser(SecurityToken token, DelegatedUser delegate) {
        if ((token == null) || !canHandle(token)) {
            throw new IllegalArgumentException(String.format("%s cannot add " +
                "delegate to %s token", getClass().getSimpleName(),
                (token == null) ? "null" : "this"));
        } else if ((delegate == null) || (delegate.getDelegateUserKey() == null)) {
            throw new IllegalArgumentException("Null delegate");
        } else {
            addAttributeProperty(token, delegate.getDelegateDomain(), "delegate",
                delegate.getDelegateUserKey().getId());
        }
    }

    /**
     * The returned object carries only the delegate key; other user fields are filled by getUser.
     */
    public DelegatedUser getDelegate(SecurityToken token) {
        if ((token == null) || !canHandle(token)) {
            throw new IllegalArgumentException(String.format("%s cannot get " +
                "delegate from %s token", getClass().getSimpleName(),
                (token == null) ? "null" : "this"));
        } else {
            String delegate = getTokenAttribute(MAPPING_PROPERTY_DELEGATE, token);
            if (delegate != null) {
                DelegatedUser user = new DelegatedUser();
                user.setDelegateUserKey(IdFactory.createId(UserKey.class, delegate));
                return user;
            } else {
                return null;
            }
        }
    }

    /**
     * Subject is sought in the local domain first and then in the issuer's; the Domain reflects
     * where it was found, or holds a null id when neither yields one. When the token names a
     * delegate, the returned object is that DelegatedUser with the remaining fields overwritten,
     * so callers can tell delegation by its type.
     */
    @Override
    public User getUser(SecurityToken securityToken) {
        if (!canHandle(securityToken)) {
            throw new OsaRuntimeException("Given SecurityToken is not of the right type for a " +
                getClass().getSimpleName() + " handler");
        }
        SubjectId subjectId;
        Domain domain;
        SecurityDomainId localDomain = getMySecurityDomainId();
        subjectId = getSubjectIdForDomain(securityToken, localDomain);
        if (subjectId != null) {
            domain = IdFactory.createId(Domain.class, localDomain.getId());
        } else {
            SecurityDomainId domainId = getIssuerSecurityDomainId(securityToken);
            subjectId = getSubjectIdForDomain(securityToken, domainId);
            domain = IdFactory.createId(Domain.class, (subjectId != null) && (domainId != null) ? domainId.getId() : null);
        }

        LoginId loginId = IdFactory.createId(LoginId.class,
            getTokenAttribute(MAPPING_PROPERTY_LOGINID, securityToken));
        String category = getTokenAttribute(MAPPING_PROPERTY_CATEGORY, securityToken);
        String name = getTokenAttribute(MAPPING_PROPERTY_NAME, securityToken);
        String account = getTokenAttribute(MAPPING_PROPERTY_ACCOUNT, securityToken);
        DelegatedUser delegate = getDelegate(securityToken);
        User result = (delegate != null) ? delegate : new User();
        result.setUserKey(IdFactory.createId(UserKey.class, subjectId != null ? subjectId.getId() : null));
        result.setLoginId(loginId);
        result.setUserCategory(category);
        result.setDomain(domain);
        result.setName(name);
        result.setAccount(account);

        return result;
    }

    @Override
    public SessionTicket getSessionTicketObject(SecurityToken securityToken) {
        String sessionTicketString = getSessionTicket(securityToken);
        if (sessionTicketString == null) {
            return null;
        }
        SessionTicket sessionTicket = new SessionTicket();
        sessionTicket.setTicket(sessionTicketString);
        return sessionTicket;
    }

    protected abstract Object unmarshalFromToken(SecurityToken securityToken);

    /**
     * The signature value text identifies a signed token; unsigned tokens, or those with zero or
     * several signatures, give no key and are never cached.
     */
    protected String getCacheKey(SecurityToken token) {
        Element signature = getSignatureElement(token);
        Element sigValue = null;
        try {
            sigValue = (signature != null) ? XmlUtil.findUniqueQualifiedElement(
                signature, OsaSecurityNamespaceContext.XMLDSIG_VALUE_QNAME) :
                    null;
        } catch (NotFoundException e) {}

        return (sigValue != null) ? sigValue.getTextContent() : null;
    }

    /**
     * On a hit the cached parsed object is returned as is, so callers share it; on a miss the
     * token is unmarshalled and stored when caching is active, else just returned.
     */
    protected Object checkCache(SecurityToken token) {
        String key = getCacheKey(token);

        if ((key != null) && cacheEnabled && (cache != null)) {
            Object target = cache.get(key);
            if (target != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Token cache hit");
                }
                return target;
            }
        }

        Object target = unmarshalFromToken(token);

        if ((key != null) && cacheEnabled && (cache != null)) {
            cache.put(key, target);
            if (log.isTraceEnabled()) {
                log.trace("Token cache miss");
            }
        }

        return target;
    }

    @Autowired(required = false)
    protected OsaCacheManager cacheManager;
    protected Cache<String, Object> cache;
    protected boolean cacheEnabled = false;

    /**
     * Enabling fetches or creates the shared cache once and keeps it; disabling only clears the
     * flag and withdraws the cache from SecurityTokenFactory, so later re-enabling reuses the same
     * cache.
     */
    public void setCacheEnabled(boolean enable) {
        if (enable && (cache == null)) {
            CacheManager mgr = OsaCacheManager.getManager();
            cache = mgr.getCache(OPENSAML_CACHE_NAME, String.class, Object.class);
            if (cache == null) {
                cache = mgr.createCache(OPENSAML_CACHE_NAME, OsaCacheManager.DEFAULT_CACHE_CONFIGURATION);
            }
        }
        SecurityTokenFactory.setTokenCache(enable ? cache : null);
        cacheEnabled = enable;
    }
}
