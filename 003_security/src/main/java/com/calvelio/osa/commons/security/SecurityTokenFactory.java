package com.calvelio.osa.commons.security;

import com.calvelio.osa.common.soap.api.types.SecurityDomainId;
import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.SessionTicket;
import com.calvelio.osa.common.soap.api.types.User;
import com.calvelio.osa.common.soap.api.types.message.AuthenticationType;
import com.calvelio.osa.commons.exceptions.ConfigurationException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.JaxbRegistry;
import com.calvelio.osa.commons.utils.StringUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static registry of token handlers, plus helpers to encode, decode, cache, slice and create
 * SecurityTokens. All state is static, so the Spring setters called on any instance change it for
 * every caller.
 */
public class SecurityTokenFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityTokenFactory.class);

    private static SecurityDomainId mySecurityDomainId;
    /**
     * Keys are a handler's simple class name, or for addHandler the blueprint component name when
     * one is given. Lookups lock on this map, so a scan sees a stable set of handlers.
     */
    private static Map<String, AbstractTokenHandler> handlerMap = new ConcurrentHashMap<>();
    private static Class<? extends SecurityTokenHandler> defaultHandler;
    private static final QName SECURITY_TOKEN_QNAME;
    private static Cache<String, Object> tokenCache;
    private static final SAXParserFactory SAX_PARSER_FACTORY;

    static {
        try {
            // Registers a context that knows both SecurityToken and SecurityTokenFromString, under
            // the subclass's canonical name. Any failure in this block aborts class loading with
            // OsaRuntimeException.
            SECURITY_TOKEN_QNAME = JaxbRegistry.getQNameForJaxbType(SecurityToken.class);
            JaxbRegistry.getInstance().register(SecurityTokenFromString.class.getCanonicalName(), JAXBContext.newInstance(SecurityToken.class, SecurityTokenFromString.class));
            SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
            SAX_PARSER_FACTORY.setNamespaceAware(true);
            // External entities and external DTD loading are turned off, so parsing decompressed
            // token XML does not resolve outside resources.
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        }
    }

    private static final XMLInputFactory XML_FACTORY;

    static {
        try {
            XML_FACTORY = XMLInputFactory.newInstance();
            // DTD support and external entities are off for the files read by loadToken.
            XML_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XML_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        }
    }

    /**
     * Returns the first registered handler whose canHandle accepts the token. Throws
     * ConfigurationException when none does.
     */
    public static SecurityTokenHandler getHandler(SecurityToken securityToken) {
        if (securityToken == null) {
            throw new IllegalArgumentException("No handler for null token");
        }
        return getDelegate(securityToken);
    }

    /**
     * Returns the first handler whose key starts with the class's simple name, ignoring case, or
     * whose class is assignable to it.
     */
    public static SecurityTokenHandler getHandler(Class<? extends SecurityTokenHandler> securityHandler) {
        if (securityHandler == null) {
            throw new IllegalArgumentException("No handler for null class");
        }
        return getDelegate(securityHandler);
    }

    /**
     * An instance setter that writes the static default, so it affects every caller.
     */
    public void setDefaultHandler(Class<? extends SecurityTokenHandler> defaultHandler) {
        SecurityTokenFactory.defaultHandler = defaultHandler;
    }

    public static Class<? extends SecurityTokenHandler> getDefaultHandler() {
        return defaultHandler;
    }

    /**
     * The injection is optional; with no handler beans the map stays as it is. Each bean must be
     * an AbstractTokenHandler or the cast throws ClassCastException. A bean with the same simple
     * class name replaces the earlier entry.
     */
    @Autowired(required = false)
    public void setHandlers(List<SecurityTokenHandler> handlers) {
        if (handlers != null) {
            for (SecurityTokenHandler handler : handlers) {
                handlerMap.put(handler.getClass().getSimpleName(), (AbstractTokenHandler) handler);
            }
        }
    }

    /**
     * The key is the blueprint component name when present, else the simple class name. An entry
     * under the same key is replaced. service.bundleid is only logged.
     */
    public static void addHandler(AbstractTokenHandler handler, Map<?, ?> properties) {
        if (handler != null) {
            Object prop = properties != null ? properties.get("osgi.service.blueprint.compname") : null; //Make sure this is out of synchronized scope
            Object key = prop != null ? prop : handler.getClass().getSimpleName();
            prop = properties != null ? properties.get("service.bundleid") : null;
            LOG.info("Adding {} token handler ({})", key, prop);
            synchronized (handlerMap) {
                handlerMap.put(key.toString(), handler);
            }
        } else {
            LOG.warn("Attempt to add null token handler");
        }
    }

    /**
     * Uses the same key rule as addHandler and does not compare instances, so whatever is stored
     * under that key is removed.
     */
    public static void removeHandler(AbstractTokenHandler handler, Map<?, ?> properties) {
        if (handler != null) {
            Object prop = properties != null ? properties.get("osgi.service.blueprint.compname") : null; //Make sure this is out of synchronized scope
            Object key = prop != null ? prop : handler.getClass().getSimpleName();
            prop = properties != null ? properties.get("service.bundleid") : null;
            LOG.info("Removing {} odata token handler ({})", key, prop);
            synchronized (handlerMap) {
                handlerMap.remove(key.toString());
            }
        } else {
            LOG.warn("Attempt to remove null token handler");
        }
    }

    public synchronized void setMySecurityDomainId(String mySecurityDomainId) {
        SecurityTokenFactory.mySecurityDomainId = IdFactory.createId(SecurityDomainId.class, mySecurityDomainId);
    }

    public static synchronized SecurityDomainId getMySecurityDomainId() {
        return mySecurityDomainId;
    }

    /**
     * Only the first entry picks the handler. A token with several entries is reduced to a
     * one-entry copy, and the caller's token is left unchanged. Map iteration order is not
     * insertion order, so when several handlers accept a token, which one wins is not fixed.
     */
    private static SecurityTokenHandler getDelegate(SecurityToken token) {
        //Reduce my SecurityToken if more than one entry
        if (token.getSecurityTokenAny().size() > 1) {
            //Extract only the first one
            SecurityToken temp = new SecurityToken();
            temp.getSecurityTokenAny().add(token.getSecurityTokenAny().get(0));
            token = temp;
        }
        synchronized (handlerMap) {
            for (AbstractTokenHandler handler : handlerMap.values()) {
                if (handler.canHandle(token)) {
                    return handler;
                }
            }
        }
        throw new ConfigurationException("There is no handler for this SecurityToken");
    }

    /**
     * The name test is a case-insensitive prefix: type JsonTokenHandler matches the keys
     * "jsontokenhandler" and "JsonTokenHandlerV2". Passing SecurityToken Handler itself matches
     * any handler through isAssignableFrom.
     */
    private static AbstractTokenHandler getDelegate(Class<? extends SecurityTokenHandler> tokenHandlerType) {
        // Only checked when assertions are enabled. getHandler rejects null before reaching this.
        assert tokenHandlerType != null : "parameter tokenHandlerType cannot be null when calling SecurityTokenFactory.getDelegate()";

        synchronized (handlerMap) {
            for (Map.Entry<String, AbstractTokenHandler> e : handlerMap.entrySet()) {
                if (e.getKey().toLowerCase().startsWith(tokenHandlerType.getSimpleName().toLowerCase()) ||
                        tokenHandlerType.isAssignableFrom(e.getValue().getClass())) {
                    return e.getValue();
                }
            }
        }
        throw new ConfigurationException("There is no handler for this type: " + tokenHandlerType.getName());
    }

    /**
     * Compressed, Base64 encoded JAXB fragment for the given token.
     * Base64 padding characters are replaced with '*'.
     *
     * @param token to encode
     * @return encoded bytes
     */
    public static byte[] encodeSecurityToken(SecurityToken token) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(os);
            JAXBContext context = JaxbRegistry.getInstance().getContext(SecurityToken.class);
            Marshaller marshaller = context.createMarshaller();
            // Fragment mode writes no XML declaration or start-document event.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            JAXBElement<SecurityToken> element = new JAXBElement<>(SECURITY_TOKEN_QNAME, SecurityToken.class, token);
            marshaller.marshal(element, writer);
            // Closing flushes the writer, so os holds the complete XML before compression.
            writer.close();
            deflater.setInput(os.toByteArray());
            // finish is called first, then deflate runs until the end of the stream is written.
            // Short input can come out longer than it went in.
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!deflater.finished()) {
                compressed.write(buf, 0, deflater.deflate(buf));
            }
            byte[] compressedTrunced = compressed.toByteArray();
            byte[] base64bytes = Base64.encodeBase64(compressedTrunced);
            // '=' padding becomes '*', and decodeSecurityToken reverses this. For example, 4
            // compressed bytes encode to 8 characters ending "==", which become "**".
            for (int i = 0; i < base64bytes.length; ++i) {
                if (base64bytes[i] == '=') {
                    base64bytes[i] = '*';
                }
            }
            return base64bytes;
        } catch (Exception e) {
            throw new OsaRuntimeException(e);
        } finally {
            deflater.end();
        }
    }


    /**
     * Takes a Base64 encoded SecurityToken.
     *
     * @param encodedToken compressed, Base64 encoded token; '*' characters are replaced in place with '='
     * @return decoded SecurityToken
     */
    public static SecurityToken decodeSecurityToken(byte[] encodedToken) {
        Inflater inflater = new Inflater();
        try {
            // The caller's array is changed in place: every '*' becomes '='.
            for (int i = 0; i < encodedToken.length; ++i) {
                if (encodedToken[i] == '*') {
                    encodedToken[i] = '=';
                }
            }
            byte[] compressed = Base64.decodeBase64(encodedToken);
            inflater.setInput(compressed);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Inflates in 1 KB chunks until the stream ends or all input is consumed. A round
            // yielding zero bytes stops the loop, and a stream that asks for a preset dictionary
            // is rejected as malformed.
            while (!inflater.needsInput() && !inflater.finished()) {
                int count = inflater.inflate(buf);
                if (inflater.needsDictionary()) {
                    throw new IllegalArgumentException("Malformed token");
                } else if (count == 0) {
                    break;
                }
                os.write(buf, 0, count);
            }
            ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
            JAXBContext context = JaxbRegistry.getInstance().getContext(SecurityToken.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // The parser comes from getXxeSafeParser, so the entity settings from the static block
            // apply to the decompressed XML.
            JAXBElement<SecurityToken> jaxbObject = unmarshaller.unmarshal(new SAXSource(getXxeSafeParser().getXMLReader(), new InputSource(is)), SecurityToken.class);
            return jaxbObject.getValue();
        } catch (JAXBException | DataFormatException | SAXException e) {
            throw new OsaRuntimeException(e);
        } finally {
            inflater.end();
        }
    }

    /**
     * SAXParserFactory instances are not required to be thread-safe, so creation is serialized.
     * Each caller gets its own parser.
     */
    public static synchronized SAXParser getXxeSafeParser() {
        try {
            return SAX_PARSER_FACTORY.newSAXParser();
        } catch (SAXException | ParserConfigurationException e) {
            throw new OsaRuntimeException(e);
        }
    }

    /**
     * Support class to keep object byte representation.
     */
    public static class SecurityTokenFromString extends SecurityToken {
        static final long serialVersionUID = -7777899516589837154L;
        private String encoded;

        /**
         * Copies the token's entry list, sharing the entries themselves, and keeps the string it
         * was decoded from. A null token or an empty string throws.
         */
        public SecurityTokenFromString(final SecurityToken token, final String encoded) {
            if (token == null || StringUtil.isEmpty(encoded)) {
                throw new IllegalArgumentException("Null/empty args");
            }
            this.encoded = encoded;
            getSecurityTokenAny().addAll(token.getSecurityTokenAny());
        }

        public String getEncoded() {
            return encoded;
        }
    }

    /**
     * Looks up the cache for the provided encoded blob, if not found then decodes it and store it in cache.
     *
     * @param blob encoded token
     * @return Decompressed SecurityToken
     */
    static SecurityToken checkCache(final String blob){
        if (blob == null){
            throw new IllegalArgumentException("Encoded token is null");
        }
        // The key is "SecurityToken" followed by the 64-character SHA-256 hex of the blob, 77
        // characters in all, so equal blobs share one entry.
        final String key = "SecurityToken" + DigestUtils.sha256Hex(blob);
        // Caching is optional; without setTokenCache every call decodes afresh.
        if (tokenCache != null) {
            Object target = tokenCache.get(key);
            if (target != null) {
                return (SecurityToken) target;
            }
        }
        SecurityToken token = null;
        Class<? extends SecurityTokenHandler> handlerClass = null;
        // JWT and SAML blobs go to their registered handlers. Any other type is taken as the
        // compressed Base64 form made by encodeSecurityToken.
        switch (EncodedTokenWrapper.getTypeFromBlob(blob)) {
            case JWT:
                handlerClass = JsonTokenHandler.class;
                break;
            case SAML:
                handlerClass = SAMLTokenHandler.class;
                break;
            default:
                // getBytes gives a fresh array, so the in-place '*' replacement never touches
                // blob.
                token = new SecurityTokenFromString(decodeSecurityToken(blob.getBytes(StandardCharsets.UTF_8)), blob);
                break;
        }
        if (token == null && handlerClass != null) {
            token = parseBlob(handlerClass, blob);
        }
        if (tokenCache != null) {
            tokenCache.put(key, token);
        }
        return token;
    }

    private static SecurityToken parseBlob(final Class<? extends SecurityTokenHandler> handlerClass, final String blob) {
        // Throws ConfigurationException when no handler of that type is registered.
        final AbstractTokenHandler handler = getDelegate(handlerClass);
        return handler.parseBlob(blob);
    }

    /**
     * Passing null turns caching off.
     */
    public static void setTokenCache(final Cache<String, Object> cache){
        tokenCache = cache;
    }

    /**
     * Given a blob this will parse it and return a Security Token, using the internal cache.
     *
     * If it is one of the OSA normal blob it extracts and unmarshals it.
     * If it is a JWT or SAML it is parsed by the matching handler.
     *
     * @param blob encoded token
     * @return parsed SecurityToken
     */
    public static SecurityToken decodeSecurityToken(final String blob){
        if (StringUtil.isEmpty(blob)) {
            throw new IllegalArgumentException("Null/empty argument");
        }
        return checkCache(blob);
    }

    /**
     * Number of entries in the incoming security token.
     *
     * @param token to inspect, may be null
     * @return number of entries, 0 for null
     */
    public static int getTokenCount(final SecurityToken token){
        return token != null ? token.getSecurityTokenAny().size() : 0;
    }

    /**
     * Appends the element content of the additional SecurityToken to the target SecurityToken,
     * setting the ID attribute of a copy from names where given.
     *
     * @param target to append to
     */
    public static void appendTokenContent(SecurityToken target, SecurityToken additional, String... names){
        // Nothing happens if either token is null. Names match entries of additional by position,
        // counting non-Element entries too, which are skipped. A named element is deep-cloned so
        // the ID lands on the copy. An unnamed element is added as the same instance, shared by
        // both tokens.
        if (target != null && additional != null) {
            for (int i = 0; i < additional.getSecurityTokenAny().size() ; ++i) {
                Object o = additional.getSecurityTokenAny().get(i);
                if (o instanceof Element){
                    Element copy = (Element) o;
                    if (i < names.length && !StringUtil.isEmpty(names[i])){
                        Element clone = (Element) copy.cloneNode(true);
                        clone.setAttribute("ID", names[i]);
                        copy = clone;
                    }
                    target.getSecurityTokenAny().add(copy);
                }
            }
        }
    }


    /**
     * Returns a Security Token with only one of the elements in the tokenAny by index.
     *
     * @param token to extract object from
     * @return new object
     */
    public static SecurityToken getTokenByIndex(final SecurityToken token, final int index){
        if (token == null) {
            throw new IllegalArgumentException("Null token");
        }
        SecurityToken token2 = new SecurityToken();
        // An out-of-range index throws IndexOutOfBoundsException. The entry is shared, not copied.
        token2.getSecurityTokenAny().add(token.getSecurityTokenAny().get(index));
        return token2;
    }

    /**
     * Returns a Security Token with only one of the elements in the tokenAny by name.
     *
     * @param token to extract object from
     * @return new object
     */
    public static SecurityToken getTokenByName(final SecurityToken token, final String name){
        // Matches on the ID attribute, and the first match wins. An empty name matches the first
        // Element without an ID, because DOM getAttribute returns an empty string when the
        // attribute is absent.
        if (token != null && name != null) {
            for (Iterator<Object> i = token.getSecurityTokenAny().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof Element){
                    if (name.equals(((Element) o).getAttribute("ID"))) {
                        SecurityToken token2 = new SecurityToken();
                        token2.getSecurityTokenAny().add(o);
                        return token2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the tokenAny indicated with the given index from the given SecurityToken
     *
     * @param token to remove from
     * @param index of the entry to remove
     * @return the given token
     */
    public static SecurityToken deleteTokenContentByIndex(final SecurityToken token, final int index){
        if (token == null) {
            throw new IllegalArgumentException("Null token");
        }
        // Changes the given token in place. A bad index throws IndexOutOfBoundsException.
        token.getSecurityTokenAny().remove(index);
        return token;
    }

    /**
     * Removes the first tokenAny with the given name from the given SecurityToken
     *
     * @param token
     * @param name to remove
     * @return target token with the element removed
     */
    public static SecurityToken deleteTokenContentByName(final SecurityToken token, final String name){
        // Uses the same ID matching as getTokenByName. Only the first match is removed, and the
        // token is returned unchanged when nothing matches.
        if (token != null && name != null) {
            for (Iterator<Object> i = token.getSecurityTokenAny().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof Element){
                    if (name.equals(((Element) o).getAttribute("ID"))) {
                        i.remove();
                        return token;
                    }
                }
            }
        }
        return token;
    }

    /**
     * Uses the particular SecurityTokenHandler for the given user, optionally session ticket, to create and
     * return a SecurityToken for that user. These correspond to SubjectIds
     * originating from various SecurityDomains. They are embedded in a SecurityToken and the SecurityToken
     * MUST be included in all interactions with remote services for authentication and
     * authorization purposes.
     *
     * @param user          representing the user data for whom a SecurityToken is to be created.
     * @param sessionTicket represents session data for whom a SecurityToken is to be created.
     * @return a SecurityToken compliant with the SecurityTokenHandlers type.
     */
    public static SecurityToken createSecurityToken(final User user, final String sessionTicket) {
        // A SessionTicket is always built, even for a null string, so the handler receives a
        // wrapper whose ticket is null.
        SessionTicket ticket = new SessionTicket();
        ticket.setTicket(sessionTicket);
        return createSecurityToken(user, ticket);
    }

    /**
     * Uses the particular SecurityTokenHandler for the given user, optionally session ticket, to create and
     * return a SecurityToken for that user. These correspond to SubjectIds
     * originating from various SecurityDomains. They are embedded in a SecurityToken and the SecurityToken
     * MUST be included in all interactions with remote services for authentication and
     * authorization purposes.
     *
     * @param user          representing the user data for whom a SecurityToken is to be created.
     * @param sessionTicket represents session data for whom a SecurityToken is to be created (optional).
     * @return a SecurityToken compliant with the SecurityTokenHandlers type.
     */
    public static SecurityToken createSecurityToken(final User user, final SessionTicket sessionTicket) {
        // With no default handler, the first handler in map iteration order is used and the token
        // is marked UNKNOWN. With a default, it is marked ID_AND_PASSWORD.
        Class<? extends SecurityTokenHandler> handler = defaultHandler;
        if (handler == null && !handlerMap.isEmpty()) { //Use first occurrence
            return handlerMap.values().iterator().next().createSecurityToken(user, sessionTicket, AuthenticationType.UNKNOWN);
        }
        return createSecurityToken(user, sessionTicket, defaultHandler);
    }

    /**
     * Uses the particular SecurityTokenHandler for the given user to create and return
     * a SecurityToken for that user. These correspond to SubjectIds
     * originating from various SecurityDomains. They are embedded in a SecurityToken and the SecurityToken
     * MUST be included in all interactions with remote services for authentication and
     * authorization purposes.
     *
     * @param user representing the user data for whom a SecurityToken is to be created.
     * @return a SecurityToken compliant with the SecurityTokenHandlers type.
     */
    public static SecurityToken createSecurityToken(final User user) {
        // The cast selects the SessionTicket overload, and a null ticket passes through to the
        // handler.
        return createSecurityToken(user, (SessionTicket) null);
    }

    /**
     * User the particular SecurityTokenHandler for specified user and sessionTicket.
     *
     * @param user
     * @param sessionTicket
     * @param handlerType
     * @return SecurityToken generated for the handler.
     */
    public static SecurityToken createSecurityToken(User user, SessionTicket sessionTicket, Class<? extends SecurityTokenHandler> handlerType) {
        // Tokens created here are always marked ID_AND_PASSWORD.
        return getDelegate(handlerType).createSecurityToken(user, sessionTicket, AuthenticationType.ID_AND_PASSWORD);
    }

    /**
     * User the particular SecurityTokenHandler for specified user and sessionTicket.
     *
     * @param user
     * @param sessionTicket
     * @param handlerType
     * @return SecurityToken generated for the handler.
     */
    public static SecurityToken createSecurityToken(User user, String sessionTicket, Class<? extends SecurityTokenHandler> handlerType) {
        SessionTicket sessionTicketObject = new SessionTicket();
        sessionTicketObject.setTicket(sessionTicket);
        return SecurityTokenFactory.createSecurityToken(user, sessionTicketObject, handlerType);

    }

    /**
     * User the particular SecurityDomain and session ticket to create the SecurityToken.
     *
     * @param subjectId
     * @param token
     * @param handlerType
     * @return SecurityToken generated for the handler.
     */
    public static SecurityToken createSecurityToken(final String subjectId, final String token, final Class<? extends SecurityTokenHandler> handlerType) {
        return getDelegate(handlerType).createSecurityToken(subjectId, token, AuthenticationType.ID_AND_PASSWORD);
    }

    /**
     * Simple security token load from a resource file.
     * Returns a new instance every time someone calls this.
     *
     * @param tokenFilename in the resources or a full filepath
     * @return loaded parsed SecurityToken
     */
    public static SecurityToken loadToken(String tokenFilename) {
        JaxbRegistry jaxbRegistry = JaxbRegistry.getInstance();

        URL url = Thread.currentThread().getContextClassLoader().getResource(tokenFilename);
        if (url == null) { //Try to load as filesystem resource than local classpath one
            try {
                url = new URL("file:///" + tokenFilename);
            } catch (MalformedURLException e) {
                throw new OsaRuntimeException(e);
            }
        }
        try (InputStream is = url.openStream()) {
            JAXBContext context = jaxbRegistry.getContext(SecurityToken.class);
            // Uses XML_FACTORY, so DTDs and external entities in the file are not processed.
            XMLStreamReader xmlStreamReader = XML_FACTORY.createXMLStreamReader(is);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            JAXBElement<SecurityToken> result = unmarshaller.unmarshal(xmlStreamReader, SecurityToken.class);
            return result.getValue();
        } catch (IOException | JAXBException | XMLStreamException e) {
            throw new OsaRuntimeException(e);
        }
    }


}
