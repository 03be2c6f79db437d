/*
 * Signs DOM elements with an enveloped XML digital signature using a private key from a keystore
 * or one set directly, and validates incoming signatures by resolving the signer's key from the
 * subject name in KeyInfo. That lookup tries JSON Web Keys fetched from configured endpoints, then
 * keystore certificates, then a certificate carried in the message that must also be in the
 * keystore. The class also acts as a key provider that returns signing and verification keys by
 * alias or issuer. Setup is lazy: sign and validate call initialize, which loads the keystore once
 * per instance and schedules JWKS fetches that all instances share. setCommonProperties must
 * therefore run before the first sign or validate for JWKS keys to load. JWKS keys live in a
 * static concurrent map keyed by issuer and key id, and a scheduled executor can refresh them.
 */
package com.calvelio.osa.commons.security;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.StreamUtils;
import com.calvelio.osa.commons.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.commons.io.FilenameUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Default XmlSecurityProvider implementation that signs and validates XML digital
 * signatures using keys from a keystore, and verifies with keys read from JWKS endpoints.
 *
 * If setInitWithoutPersistentKeystore(true) is called, the keystore file does not
 * have to exist for the provider to become operational.
 *
 * Password and keystore fields are set by calling:
 *  * setKeypassword(String);
 *  * setKeystorepassword(String)
 *  * setKeystoretype(String)
 *  * setKeystorefile(String)
 *  * setKeyAlias(String)
 *  * setInitWithoutPersistentKeystore(boolean)
 *  * setIncludeCert(Boolean), default = FALSE; TRUE adds cert to KeyInfo element
 */
public class OsaXmlSecurityProvider implements XmlSecurityProvider, KeyProvider {
    
    /**
     * Provider class names tried in this order by findXmlSignatureProvider; the first that loads
     * and builds through a no-argument constructor is used.
     */
    private static final String JDK_PROVIDER = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
    private static final String APACHE_PROVIDER = "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI";
    
    private final Logger log = LoggerFactory.getLogger(OsaXmlSecurityProvider.class);
    /**
     * Before use, the path goes through StringUtil.resolveSystemProperties and is then normalized
     * in initializeKeyStore.
     */
    private String keystorefile = System.getProperty("user.home")+"/.keystore";
    /**
     * These defaults apply unless the setters below are called before the first initialize,
     * because the keystore is loaded only once.
     */
    private String keystorepassword = "password";
    private String keystoretype = "JKS";
    private String mykeyalias = "osa";
    private String keypassword = "password";
    /**
     * When true, a missing keystore file gives an empty in-memory keystore. When false, a missing
     * file is also tolerated if a signing key was already set with setSignatureKey.
     */
    private boolean initWithoutPersistentKeystore = false;
    /**
     * When true, createXMLSignature adds the signer certificate to X509Data next to the subject
     * name, so a receiver can fall back to the certificate itself.
     */
    private Boolean includeCert = false;

    /**
     * Volatile because it may be set on one thread and read on another, by initializeJwks for
     * endpoint entries and by getLocalKeys for per-alias key passwords.
     */
    private volatile Properties commonProperties;
    /**
     * One-shot guard for keystore loading in this instance. It is flipped to false before loading,
     * so a load that throws is not retried on later calls.
     */
    private AtomicBoolean doInit = new AtomicBoolean(true);

    /**
     * Static, so shared by every instance. It becomes true once a JWKS initialization has started
     * and is reset to false when commonProperties was missing, so a later call can try again. The
     * same object serves as the lock in initializeJwks.
     */
    protected static final AtomicBoolean jwksInit = new AtomicBoolean(false);
    /**
     * Keys from every endpoint, keyed by joinIssuerAlias(issuer, kid). A key with kid "Key1" from
     * issuer "IssuerA" is stored under "issuera", the delimiter, then "key1". Entries are added or
     * replaced on each fetch and never removed.
     */
    protected static final Map<String,JsonWebKey> jwksKeys = new ConcurrentHashMap<>();
    /**
     * Replaced on each JWKS initialization; any earlier executor is shut down first.
     */
    protected static ScheduledThreadPoolExecutor jwksRefresh = null;
    /**
     * Separator placed between issuer and key id in jwksKeys map keys; unjoinIssuerAlias splits on
     * it.
     */
    protected static final String ISSUER_DELIMITER = "\u256C";

    
    /**
     * Signing key and certificate used by sign. It is set by setSignatureKey or loaded from the
     * keystore alias in initializeKeyStore, and while it is null, sign fails.
     */
    protected PrivateKeyEntry keyEntry;
    /**
     * Null until initializeKeyStore runs. While it is null, getSignKey throws, getVerifyKey skips
     * the keystore and getLocalKeys returns an empty map.
     */
    protected KeyStore keyStore;

    @Override
    public void initialize() {
        // Does not wait for JWKS fetches, so keys may still be arriving when this returns.
        initialize(false);
    }
    
    
    protected void initialize(boolean wait) {
        // Only the first call in this instance loads anything; later calls return at once because
        // of doInit.
        initializeKeyStore(keystoretype,keystorefile,keystorepassword,mykeyalias,keypassword);

        // Read before initializeJwks flips jwksInit, so only the call that actually starts JWKS
        // loading waits. Calls made after another caller started it do not wait.
        boolean needKeys = wait && !jwksInit.get();
        // The list is empty unless this call scheduled the fetches.
        List<Future<?>> futures = initializeJwks(false);
        long start = System.currentTimeMillis();
        int nDone;
        // Busy-polls for up to about one second until every future reports done. An empty list
        // ends the wait at once, since 0 >= 0. With a refresh interval the futures are periodic
        // and never report done, so the wait lasts the full second.
        while (needKeys && ((System.currentTimeMillis() - start) < 1000)) {
            nDone = 0;
            for (Future<?> future : futures) {
                nDone += future.isDone()? 1 : 0;
            }
            if (nDone >= futures.size()) {
                needKeys = false;
                break;
            }
        }
    }

    
    /**
     * Replaces any keystore-derived signing key. If called before the first initialize,
     * initializeKeyStore keeps this key and a missing keystore file is tolerated.
     */
    public void setSignatureKey(PrivateKey key, Certificate cert) {
        if (key==null || cert == null) {
            throw new IllegalArgumentException("Null parameter");
        }
        else {   
            // A chain of one certificate; sign casts it to X509Certificate when it builds KeyInfo,
            // so the certificate must be X.509.
            keyEntry = new PrivateKeyEntry(key,new Certificate[]{cert});
        }        
    }
    
   
    /**
     * Lazily initializes, checks its preconditions, builds a signature with a reference to "#"
     * plus referencedId, and signs it into signatureParent with the configured private key. With
     * debug logging on, it then logs the canonical SignedInfo and each reference's pre-digest
     * content.
     */
    @Override
    public void sign(Element signatureReferenceElement, Element signatureParent, Element nextSiblingNode,final String referencedId) throws MarshalException, XMLSignatureException {
                
        // lazy initialize XML security framework
        initialize();
        
        // Checked in this order, so a missing key is reported even when the elements are also
        // wrong.
        if (keyEntry == null) {
            throw new XMLSignatureException("No signing key was configured");
        } else if (signatureParent == null) {
            throw new XMLSignatureException("SignatureElement was not found in DOM tree of outgoing message");
        } else if (!signatureReferenceElement.hasAttribute("ID")) {
            throw new XMLSignatureException("The Reference element does not have a 'id' attribute");
        }
        
        DOMSignContext dsc = null;
        // Without a next sibling, the Signature element is appended as the last child of
        // signatureParent; otherwise it is inserted just before nextSiblingNode.
        if (nextSiblingNode == null) {
            dsc = new DOMSignContext(keyEntry.getPrivateKey(), signatureParent );
        }
        else {
            dsc = new DOMSignContext(keyEntry.getPrivateKey(), signatureParent, nextSiblingNode );
        }

        // Signature elements are written with the "sig" prefix.
        dsc.setDefaultNamespacePrefix("sig");
        dsc.putNamespacePrefix("xmldsig", "http://www.w3.org/2000/09/xmldsig#");
        // Caching keeps the canonical SignedInfo and the pre-digest reference data, which the
        // debug logging below reads back.
        dsc.setProperty("javax.xml.crypto.dsig.cacheReference",Boolean.TRUE);
        
        // The certificate supplies the subject name, and optionally the certificate itself, for
        // the KeyInfo.
        XMLSignature signature = createXMLSignature((X509Certificate)keyEntry.getCertificate(),referencedId);

        signature.sign(dsc);
        
        // Logged only after sign, because canonical SignedInfo data is available only once signing
        // has run.
        if (log.isDebugEnabled()) {
            log.debug("Signed Canonicalized SignedInfo:\n{}", getCanonicalizedSignedInfo(signature.getSignedInfo()));
            Iterator i =  signature.getSignedInfo().getReferences().iterator();
            int j = 0;
            while (i.hasNext()) {
                Reference reference = (Reference)i.next();
                log.debug("Signed Pre-digest Reference {} content:\n{}", reference.getURI(), getPreDigestReferenceContent(reference));
                j++;
            }
        }
    }
    
    /**
     * Blocks up to about one second on the first JWKS load, checks the namespace, then unmarshals
     * and core-validates the signature with TrustedKeySelectorBySubjectName. A failure is reported
     * per reference, and unmarshal or XML signature errors are wrapped in
     * InvalidSignatureException.
     */
    @Override
    public void validate(Element xmldsigSignatureElement) throws InvalidSignatureException,
    UnknownSignatureException {
        
        try {            
            // lazy initialize XML security framework
            // if jwks keys are to be used, we have to block for a second to read from the provider(s)
            initialize(true);
            
            // Any element outside the XMLDSig namespace is rejected as unknown rather than
            // invalid, so callers can tell the two cases apart.
            if ( !XMLSignature.XMLNS.equals(xmldsigSignatureElement.getNamespaceURI()) ) {
                throw new UnknownSignatureException(
                    "The Signature to validate wasn't an XML Digital Signature using NS "+XMLSignature.XMLNS);
            }
            // The selector resolves the verification key from the X509SubjectName in KeyInfo: JWKS
            // first, then keystore certificates, then the embedded certificate if it is in the
            // keystore.
            DOMValidateContext valContext = new DOMValidateContext(new TrustedKeySelectorBySubjectName(), xmldsigSignatureElement);
            
            // enable secure validation and caching anyhow
            valContext.setProperty("javax.xml.crypto.dsig.cacheReference",Boolean.TRUE);
            // Secure validation makes the provider apply its built-in limits during validation.
            valContext.setProperty("org.jcp.xml.dsig.secureValidation",Boolean.TRUE);
            XMLSignatureFactory fac = getXmlSignatureFactory();
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            
            // Core validity requires the SignatureValue check and every Reference digest check to
            // succeed.
            boolean coreValidity = signature.validate(valContext);
            
            if (log.isDebugEnabled()) {
                log.debug("Validated Canonicalized SignedInfo:\n{}", getCanonicalizedSignedInfo(signature.getSignedInfo()));
            }
            
            // Check core validation status.
            if (!coreValidity) {
                StringBuilder s = new StringBuilder();
                s.append("XML Signature FAILED core validation").append("\n");
                // The two kinds of check are repeated one by one only to build the diagnostic
                // text; the result is always an exception.
                boolean sv = signature.getSignatureValue().validate(valContext);
                s.append("\tSignature's validation status: ").append(sv).append("\n");
                Iterator i =  signature.getSignedInfo().getReferences().iterator();
                int j = 0;
                while (i.hasNext()) {
                    Reference reference = (Reference)i.next();
                    boolean refValid = reference.validate(valContext);
                    s.append("\tref[").append(j).append("] with Id "+reference.getURI()+" digest validity status: ").append(refValid).append("\n") ;
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Pre-digest Reference {} content:\n{}", reference.getURI(), getPreDigestReferenceContent(reference));
                    }
                    j++;
                }
                
                log.error("Signature is not valid: {}", s);
                
                // The per-reference statuses are in the message, so callers see which digest
                // failed.
                throw new InvalidSignatureException("Signature is not valid\n"+s.toString());
            } else {
                log.debug("XML Signature PASSED core validation");
            }
            
            // After a successful validation, the pre-digest content is logged only at debug level;
            // it is available because reference caching is enabled.
            if (log.isDebugEnabled()) {
                Iterator i =  signature.getSignedInfo().getReferences().iterator();
                int j = 0;
                while (i.hasNext()) {
                    Reference reference = (Reference)i.next();
                    log.debug("Pre-digest Reference {} content:\n{}", reference.getURI(), getPreDigestReferenceContent(reference));
                    j++;
                }
            }            
            
        }catch (MarshalException e) {
            // Malformed Signature markup is reported as an invalid signature, not an unknown one.
            throw new InvalidSignatureException("Failed to unmarshal the signature",e);
        } catch (XMLSignatureException e) {
            // catches xml structure issues ...
            throw new InvalidSignatureException(e);        
        }              
    }
    
    /**
     * Each call makes a new provider instance and a new factory; nothing is cached.
     */
    private XMLSignatureFactory getXmlSignatureFactory() {
        
        Provider provider = findXmlSignatureProvider(JDK_PROVIDER,APACHE_PROVIDER);
        return XMLSignatureFactory.getInstance("DOM",provider);
        
    }
    
    /**
     * Tries each name in turn and swallows any loading or instantiation error so the next name is
     * tried. If none works, a runtime exception is thrown.
     */
    private Provider findXmlSignatureProvider(String... names) {
        
        for ( String name : names ) {
            try {
                Class<?> provider = Class.forName(name);
                return (Provider) provider.getDeclaredConstructor().newInstance();
            }catch(ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | 
            InvocationTargetException | NoSuchMethodException | SecurityException ignore) {
                // try the next provider
            }
        }
        
        throw new OsaRuntimeException("Could not find XMLSignatureProvider on the classpath");
    }    
    
    /**
     * Builds one Reference to "#" plus referencedId with the enveloped transform followed by
     * exclusive canonicalization, a SHA-1 digest and an RSA-SHA1 signature method. The SignedInfo
     * is also canonicalized exclusively. KeyInfo holds one X509Data with the signer's subject
     * name.
     */
    protected XMLSignature createXMLSignature(X509Certificate cert,String referencedId) {
        
        try {
            XMLSignatureFactory fac = getXmlSignatureFactory();
            
            Transform envelopedTransform = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null);
            Transform conanonTransform =  fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec)null);
            List<Transform> transforms = new ArrayList<>();
            
            // Order matters: the enveloped transform first removes the Signature element from the
            // referenced content, and canonicalization then runs on what remains.
            transforms.add(envelopedTransform);
            transforms.add(conanonTransform);
            
            DigestMethod digestMethod = fac.newDigestMethod(DigestMethod.SHA1, null);
            Reference ref = fac.newReference("#"+referencedId, digestMethod,transforms, null, null);
            
            CanonicalizationMethod canonicalizationMethod = fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,(C14NMethodParameterSpec)null );
            SignatureMethod signatureMethod = fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null );
            SignedInfo si = fac.newSignedInfo(canonicalizationMethod,signatureMethod,Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            List<Object> x509Content = new ArrayList<>();
            // The subject name is in RFC 2253 form, which TrustedKeySelectorBySubjectName parses
            // back with X500Principal on validation.
            String name = cert.getSubjectX500Principal().getName();
            
            // A String in X509Data content is written as an X509SubjectName element.
            x509Content.add(name);
            
            if (includeCert) {
                x509Content.add(cert);
            }
            
            X509Data xd = kif.newX509Data(x509Content);
            
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
            
            return fac.newXMLSignature(si, ki);
            
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            // Algorithm errors here depend on the provider, not on input, so they are turned into
            // an unchecked exception.
            throw new OsaRuntimeException(e);
        }
    }

    /**
     * Synchronized, and guarded by doInit, so the keystore is opened once per instance even under
     * concurrent first calls.
     */
    protected synchronized void initializeKeyStore(String keystoretype,String keystorefilename, String keystorepassword, String keyalias,
    String keypassword) {

        if (doInit.compareAndSet(true, false)) {
            try {
                // The resolved path is then normalized so relative segments are collapsed before
                // the existence check.
                keystorefilename = StringUtil.resolveSystemProperties(keystorefilename);
                keyStore = KeyStore.getInstance(keystoretype);
                File keyStoreFile = new File(FilenameUtils.normalize(keystorefilename));

                // The file is loaded when it exists. It is also opened when it is absent, no
                // signing key is set and persistent-keystore mode is required; that open fails and
                // becomes an OsaRuntimeException. In every other case an empty keystore is used.
                if (keyStoreFile.exists() || (!initWithoutPersistentKeystore && keyEntry == null)) {
                    
                    try (FileInputStream fileInputStream = new FileInputStream(keyStoreFile)) {
                        keyStore.load(fileInputStream, keystorepassword.toCharArray());
                    }

                    // A key from setSignatureKey takes precedence; the keystore is still loaded
                    // for verification lookups.
                    if (keyEntry != null) {
                        log.debug("Signing key already set; keystore alias [{}] not used for signing", keyalias);
                    }
                    else if (keyStore.entryInstanceOf(keyalias, KeyStore.PrivateKeyEntry.class)) {
                        // The key password may differ from the keystore password; a wrong one
                        // raises UnrecoverableEntryException, which is wrapped below.
                        keyEntry =
                            (PrivateKeyEntry) keyStore.getEntry(keyalias, new KeyStore.PasswordProtection(keypassword.toCharArray()));
                    }
                    else {
                        log.warn("Keystore alias [{}] not found; SAML signing attempts will FAIL.", keyalias);
                    }
                }
                else {
                    log.info("{} does not exist, but provider is configured to startup anyways.  Attempts to sign/validate may fail if no keys are available.", keystorefilename);
                    // Loading from null produces an empty but usable keystore, so later lookups
                    // find nothing instead of failing.
                    keyStore.load(null);
                }
            }
            catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException
            | UnrecoverableEntryException e) {
                // Any load or entry failure stops startup. Because doInit is already false, later
                // calls do not retry.
                throw new OsaRuntimeException(e);
            }
        }
        
    }

    /**
     * Schedules one fetch task per "security.jsontoken.keystore." property, running once or at a
     * fixed rate, and returns their futures. force reschedules even when initialization already
     * happened; otherwise only the first caller across all instances schedules anything.
     */
    protected List<Future<?>> initializeJwks(final boolean force) {
        List<Future<?>> futures = new ArrayList<Future<?>>();
        
        // Set before taking the lock; the compareAndSet inside is skipped when force is true, so
        // scheduling still happens.
        if (force) {
            jwksInit.set(true);
        }
        // Locking the static flag serializes initialization across every instance, so the shared
        // executor is replaced by one thread at a time.
        synchronized(jwksInit) {
            if (force || jwksInit.compareAndSet(false, true)) {
                // schedule provider fetches
                
                if (commonProperties != null) {
                    List<Runnable> tasks = new ArrayList<>();
                    for (Map.Entry<Object,Object> entry : commonProperties.entrySet()) {
                        String name = entry.getKey() != null? entry.getKey().toString() : "";
                        
                        // For example, a property "security.jsontoken.keystore.IssuerA" whose
                        // value is an endpoint URL gives issuer "IssuerA". The issuer is
                        // lowercased later by joinIssuerAlias.
                        if (name.startsWith("security.jsontoken.keystore.")) {
                            final String issuer = name.substring("security.jsontoken.keystore.".length());
                            // A null value makes the URL constructor throw, so that entry is
                            // logged and skipped like any malformed URL.
                            final String keystoreEndpoint = entry.getValue() != null?  entry.getValue().toString().trim() : null;
                            final URL url;
        
                            try {
                                url = new URL(keystoreEndpoint);
                                log.debug("Found {} for {}",keystoreEndpoint,issuer);
                            }catch(Exception e) {
                                log.error("{} is not a valid url",keystoreEndpoint);
                                continue;
                            }
                        
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    try (InputStream stream = url.openStream()){ 
                                        log.debug("Reading from {}",keystoreEndpoint);
                                
                                        // The whole response is read as text and parsed as a JSON
                                        // Web Key Set; each non-null key is stored under its
                                        // issuer and key id.
                                        String json = StreamUtils.getLineDataAsString(stream);
                                        JsonWebKeySet jwks = new JsonWebKeySet(json);
                                
                                        for (JsonWebKey jwk : jwks.getJsonWebKeys()) {
                                            if (jwk != null) {
                                                // A key with the same issuer and kid replaces the
                                                // earlier one, so refreshes update keys in place.
                                                jwksKeys.put(joinIssuerAlias(issuer,jwk.getKeyId()),jwk);
                                                
                                                if (log.isInfoEnabled()) {
                                                    log.info(String.format("Got %s key (%s) from %s", jwk.getKeyId(), jwk.getKey().getAlgorithm(),keystoreEndpoint));
                                                }
                                            }
                                            else {
                                                log.debug("Found a null JWK from {}",issuer);
                                            }
                                        }
                                    }catch (Exception e) {
                                        // Every failure is caught inside the task. Under
                                        // scheduleAtFixedRate, a task that threw would stop all
                                        // later runs, so this keeps periodic refresh alive.
                                        log.error("Failed to get JWKS from {}",keystoreEndpoint,e);
                                    }
                                }
                            };
                            tasks.add(task);
                        }
                    }
                    try {
                        // Refresh the keys
                        String refresh = commonProperties.getProperty("security.jwks.refresh-minutes");
                        long minutes = 0;
                        
                        try {
                            if (refresh != null && refresh.length() > 0) {
                                // For example, "15" refetches every 15 minutes starting now. A
                                // missing or empty value, "0" or a negative number gives a single
                                // immediate fetch, and a non-integer is logged and also gives a
                                // single fetch.
                                minutes = Long.parseLong(refresh);
                            }
                        }catch(NumberFormatException n) {
                            log.error("security.jwks.refresh-minutes must be set to an integer value.  JWKS refresh is DISABLED");
                        }
                
                        // releases each thread
                        if (jwksRefresh != null) {
                            // Shutting down the previous executor stops its periodic tasks before
                            // new ones are created. The wait is bounded at five seconds.
                            jwksRefresh.shutdown();
                            jwksRefresh.awaitTermination(5, TimeUnit.SECONDS);
                        }
                
                        // One core thread per endpoint, so the fetches run in parallel.
                        jwksRefresh = new ScheduledThreadPoolExecutor(tasks.size());
                        // After shutdown, pending delayed or periodic runs are dropped instead of
                        // executed.
                        jwksRefresh.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                        jwksRefresh.setRemoveOnCancelPolicy(true);
                
                        for (Runnable task : tasks) {
                            if (minutes > 0) {
                                futures.add(jwksRefresh.scheduleAtFixedRate(task, 0, minutes, TimeUnit.MINUTES));
                            }
                            else {
                                futures.add(jwksRefresh.schedule(task, 0, TimeUnit.SECONDS));
                            }
                        }
                    }catch(NumberFormatException n) {
                        log.error("security.jwks.refresh-minutes must be set to an integer value.  JWKS refresh is DISABLED");
                    }catch(Exception e) {
                        log.error("Failed to initialize JWKS",e);
                        // Restores the interrupt flag cleared by awaitTermination so callers can
                        // still see it.
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                else {
                    log.info("commonProperties not set;  no JWKS keys loaded");
                    // Reset so that a later call, made after setCommonProperties, schedules the
                    // fetches.
                    jwksInit.set(false);
                }
            }
        }
        
        return futures;
    }


    /**
     * Gets a Key or PrivateKey for signature
     * @param alias
     * @param password
     * @return
     * @throws GeneralSecurityException
     */
    @Override
    public Key getSignKey(String alias, char[] password) throws GeneralSecurityException {

        // Requires the keystore to have been loaded through initialize first.
        if (keyStore == null) {
            throw new IllegalStateException("Keystore is not initialized");
        }
        
        // A key entry returns its private key, or otherwise the key cast from a secret key entry.
        // A certificate-only alias throws, and an unknown alias returns null. A wrong password
        // surfaces as a GeneralSecurityException from getEntry.
        if (keyStore.isKeyEntry(alias)) {
            Entry entry = keyStore.getEntry(alias, password == null? null : new PasswordProtection(password));
            
            return entry instanceof PrivateKeyEntry? ((PrivateKeyEntry)entry).getPrivateKey() : ((SecretKeyEntry)entry).getSecretKey();
        }
        else if (keyStore.containsAlias(alias)) {
            throw new UnsupportedOperationException(String.format("No private key available for %s certificate", alias));
        }
        
        return null;
    }

    /**
     * Gets a Key or PublicKey for verification
     * @param alias
     * @param password
     * @return
     * @throws GeneralSecurityException
     */
    @Override
    public Key getVerifyKey(String alias, char[] password) throws GeneralSecurityException {

        // Look in the jwks
        Key jwk = getJwksKey(alias);

        // JWKS keys win over the keystore. The match is by key id only, case-insensitive and
        // across all issuers, so the first match in map iteration order is returned.
        if (jwk != null) {
            log.debug("Found {} in jwks", alias);
            return jwk;
        }

        if (keyStore != null) {
            log.trace("Checking keystore for {}",alias);
            if (keyStore.isKeyEntry(alias)) {
                Entry entry = keyStore.getEntry(alias, password == null? null : new PasswordProtection(password));
                // For a private key entry, the public key of its certificate is used; a secret key
                // entry returns the symmetric key itself.
                return entry instanceof PrivateKeyEntry? ((PrivateKeyEntry)entry).getCertificate().getPublicKey() : ((SecretKeyEntry)entry).getSecretKey();
            }
            else if (keyStore.containsAlias(alias)) {
                // A trusted certificate entry yields the certificate's public key; no password is
                // needed.
                return keyStore.getCertificate(alias).getPublicKey();
            }
        }
        
        return null;
    }
    
    /**
     * Whether multiple keys are potentially available for a particular client
     * @param alias
     * @return
     */
    @Override
    public boolean hasMultipleKeys(String alias) {
        // Counts JWKS keys with this key id across all issuers, ignoring case; keystore keys are
        // not counted. Two issuers that both publish kid "k1" give true.
        if (alias == null) {
            return false;
        }
        
        int nJWK = 0;
        for (JsonWebKey jwk: jwksKeys.values()) {
            if (alias.equalsIgnoreCase(jwk.getKeyId())) {
                nJWK++;
            }
        }

        return nJWK > 1;
    }

    /**
     * Gets the key for the issuer
     * @param issuer
     * @param alias
     * @return
     * @throws GeneralSecurityException
     */
    @Override
    public Key getVerifyKeyForIssuer(String issuer, String alias) throws GeneralSecurityException {
        // Look in the jwks
        JsonWebKey jwk = jwksKeys.get(joinIssuerAlias(issuer,alias));
        // joinIssuerAlias lowercases both parts, so the lookup ignores case; there is no keystore
        // fallback.
        return jwk != null? jwk.getKey() : null;
    } 
    
    /**
     * Gets available local keystore keys
     * @param includeSecret
     * @return
     */
    @Override
    public Map<String,Key> getLocalKeys(boolean includeSecret) {
        // Collects public keys from certificate and private key entries. With includeSecret, it
        // adds private keys under alias plus "-sign" and secret keys under their alias. Each
        // public key is also stored under its certificate's subject DN. A failure on one alias is
        // logged and skipped.
        HashMap<String,Key> keys = new HashMap<>();
        
        if (keyStore != null) {
            Enumeration<String> aliases = null;
            
            try {
                aliases = keyStore.aliases();
            }catch (KeyStoreException e) {
                log.error("Failed to read keystore", e);
                // An unreadable keystore is treated as having no aliases, so the result is an
                // empty map.
                aliases = Collections.emptyEnumeration();
            }
            
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                
                try {
                    // get the key
                    char[] password = JsonTokenHandler.getKeyPassword(alias, commonProperties);
                    // A null password asks getEntry for the entry without protection, which works
                    // for trusted certificate entries.
                    Entry entry = keyStore.getEntry(alias, password == null? null : new PasswordProtection(password));

                    Key key = null;
                    Certificate cert = null;
                    
                    if (entry instanceof TrustedCertificateEntry) {
                        cert = ((TrustedCertificateEntry)entry).getTrustedCertificate();
                        key = cert.getPublicKey();
                    }
                    else if (entry instanceof PrivateKeyEntry) {
                        cert = ((PrivateKeyEntry)entry).getCertificate();
                        key = cert.getPublicKey();
                        
                        if (includeSecret) {
                            // For example, alias "osa" yields "osa" for the public key and
                            // "osa-sign" for the private key.
                            keys.put(alias+"-sign", ((PrivateKeyEntry)entry).getPrivateKey());
                        }
                    }
                    else if (includeSecret){
                        key = ((SecretKeyEntry)entry).getSecretKey();
                    }

                    // A key is stored both by alias and by subject DN, for example "CN=svc,O=Org".
                    // When two certificates share a subject, the later alias overwrites the
                    // earlier one under that DN.
                    if (key != null) {
                        keys.put(alias,key);

                        if (cert instanceof X509Certificate) {
                            String subject = ((X509Certificate)cert).getSubjectX500Principal().getName();

                            if (subject.length() > 0) {
                                keys.put(subject,key);
                            }
                        }
                    }
                }catch (Exception e) {
                    log.error(String.format("Failed to read %s from keystore",alias),e);
                }                
            }
        }

        return keys;
    }    

    /**
     * Provides access to the common properties
     * @param props
     */
    public void setCommonProperties(Properties props) {
        // Must be called before the first initialize for JWKS endpoints and key passwords to be
        // seen.
        this.commonProperties = props;
    }


    /**
     * Returns the first JWKS key whose key id equals the alias, ignoring case, or null.
     */
    protected Key getJwksKey(String alias) {
        if (alias != null) {
            for (JsonWebKey jwk: jwksKeys.values()) {
                if (alias.equalsIgnoreCase(jwk.getKeyId())) {
                    return jwk.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Matches a JWKS key whose key id equals the subject name, ignoring case. Failing that, it
     * matches when the key id parses as a DN equal to the subject. The DN test runs only when
     * splitting the kid on "=" yields a token exactly "CN", which in practice means the kid starts
     * with "CN=".
     */
    protected Key getJwksKey(Principal subject) {
        if (subject != null) {
            String name = subject.getName();

            for (JsonWebKey jwk: jwksKeys.values()) {
                String kid = jwk.getKeyId();

                if (name != null && name.equalsIgnoreCase(kid)) {
                    return jwk.getKey();
                }

                String[] tokens = kid != null ? kid.split("=") : null;

                if (tokens != null && tokens.length >= 2) {
                    // 2+ tokens;  loosely compare CN
                    for (String token : tokens) {
                        // For example, kid "CN=svc, O=Org" and subject "CN=svc,O=Org" differ as
                        // strings, but the split gives tokens "CN", "svc, O" and "Org", and the
                        // X500Principal objects compare equal.
                        if ("CN".equalsIgnoreCase(token) && subject.equals(new X500Principal(kid))) {
                            return jwk.getKey();
                        }
                    }
                }
            }
        }

        return null;
    }

    protected String joinIssuerAlias(String issuer,String alias) {
        // For example, ("IssuerA", "Key1") becomes "issuera", the delimiter, then "key1". A null
        // part becomes the text "null".
        return String.format("%s%s%s",issuer,ISSUER_DELIMITER,alias).toLowerCase();
    }

    protected String[] unjoinIssuerAlias(String joined) {
        String[] split = joined != null? joined.split(ISSUER_DELIMITER) : new String[]{};

        // Input without the delimiter returns {joined, null}, and a null input returns {null,
        // null}. Input with more than one delimiter returns all of its parts.
        return split.length  < 2? new String[]{joined,null} : split;
    }

    /**
     * Key selector that picks the public key of an X509 certificate carried
     * in the KeyInfo whose algorithm matches the signature method.
     */
    public class X509KeySelector extends KeySelector {

        /**
         * Considers only X509Certificate objects inside X509Data; subject names and other KeyInfo
         * content are ignored. It returns the first certificate whose public key algorithm fits
         * the signature method and throws if none fits.
         */
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
        throws KeySelectorException {

            Iterator ki = keyInfo.getContent().iterator();

            while (ki.hasNext()) {

                XMLStructure info = (XMLStructure)ki.next();

                if (!(info instanceof X509Data))
                    continue;

                X509Data x509Data = (X509Data) info;

                Iterator xi = x509Data.getContent().iterator();
                while (xi.hasNext()) {
                    Object o = xi.next();
                    if (!(o instanceof X509Certificate))
                        continue;
                    final X509Certificate certificate = (X509Certificate) o;
                    final PublicKey key = certificate.getPublicKey();

                    if (algEquals(method.getAlgorithm(), key.getAlgorithm())) {
                        return new OsaKeySelectorResult(certificate);
                    }
                }
            }
            throw new KeySelectorException("No key found!");
        }

        /**
         * Only two pairings are recognized. For example, an RSA key with the rsa-sha1 URI matches,
         * while the same key with any other RSA signature URI returns false.
         */
        public boolean algEquals(String algURI, String algName) {
            if (algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
                return true;
            }
            else if (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
                return true;
            }

            return false;
        }

    }
    
    // Simple key selector result
    class OsaKeySelectorResult implements KeySelectorResult {
        /**
         * The certificate is kept so TrustedKeySelector can check it against the keystore.
         */
        Certificate certificate;

        OsaKeySelectorResult(Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public Key getKey() {
            return certificate.getPublicKey();
        }

        public Certificate getCertificate() {
            return certificate;
        }
    }    
    
    
    /**
     * Super simple KeySelector implementation that succeeds when 
     * the certificate presented in the message is found is the 
     * trusted X509 certificate KeyStore
     */
    public class TrustedKeySelector extends X509KeySelector {

        /**
         * Accepts the certificate found by the parent class only if the same certificate is stored
         * in the keystore. The cast is valid because X509KeySelector always returns an
         * OsaKeySelectorResult.
         */
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
            
            try {
                
                // First use the super class select() method to extract a certificate.
                OsaKeySelectorResult keySelectorResult = (OsaKeySelectorResult) super.select(keyInfo, purpose, method, context);
                
                // Now verify this certificate is one that we trust
                X509Certificate certificate = (X509Certificate)keySelectorResult.getCertificate();
                
                if (log.isDebugEnabled()) {
                    log.debug("Looking up certificate with issuer DN '{}'", certificate.getIssuerX500Principal());
                }
                
                // Returns the alias of a keystore entry holding an equal certificate, or null;
                // merely sharing the subject or issuer is not enough.
                String trustedAlias = keyStore.getCertificateAlias(certificate);
                
                if (trustedAlias == null) {
                    throw new KeySelectorException("The message certificate was not found in the local KeyStore, so it cannot be trusted");
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Found the message certificate in the local KeyStore with alias {}", trustedAlias );
                    }
                }
                
                return keySelectorResult;
                
            } catch (KeyStoreException e) {            
                throw new KeySelectorException(e);
            }
        }

    }
    
    
    /**
     * Key selector that looks up the key by the subject name given in the
     * X509Data element, first in the JWKS keys and then in the keystore.
     */
    public class TrustedKeySelectorBySubjectName extends TrustedKeySelector {

        /**
         * Parses the X509SubjectName in each X509Data and looks for a JWKS key matching that
         * subject. It then looks for a keystore certificate with an equal subject whose key
         * algorithm fits the method. If neither matches, it falls back to the trusted embedded
         * certificate.
         */
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {

            for (XMLStructure info : (List<XMLStructure>)keyInfo.getContent()) {

                if (!(info instanceof X509Data)) {
                    continue;
                }

                X509Data x509Data = (X509Data)info;
                Principal subjectPrinciple = null;

                // If several subject names appear, the last one is used.
                for (Object o : x509Data.getContent()) {
                    if (o instanceof String) {
                        String subjectName = (String) o;
                        log.debug("Looking for a cert with Subject Name '{}'", subjectName);
                        subjectPrinciple = new X500Principal(subjectName);
                    }
                }

                if (subjectPrinciple != null) {
                    // Check the jwks first
                    final Key jwk = getJwksKey(subjectPrinciple);

                    if (jwk != null) {
                        log.debug("Found {} in JWKS", subjectPrinciple.getName());
                        // A JWKS key is used directly; the algorithm is not checked against the
                        // signature method here.
                        return new KeySelectorResult() {
                            @Override
                            public Key getKey() {
                                return jwk;
                            }
                        };
                    }
                    
                    // Now in the keystore. Run through the certificate entries and find the correct one
                    Enumeration<String> certAliasInKeyStore = null;
                    
                    try {
                        
                        // Walks every alias, so the first certificate in enumeration order with a
                        // matching subject and algorithm wins.
                        certAliasInKeyStore = keyStore.aliases();
                        X509Certificate certificate = null;
                        
                        while (certAliasInKeyStore.hasMoreElements()) {
                            String alias = certAliasInKeyStore.nextElement();
                            log.debug("Checking cert from keystore with Alias {}", alias);
                        
                            Certificate certEntry = keyStore.getCertificate(alias);
                        
                            if (certEntry instanceof X509Certificate) {
                                certificate = (X509Certificate) certEntry;
                    
                                Principal certificateSubjectDN = certificate.getSubjectX500Principal();
                                // X500Principal equality compares canonical DN forms, so
                                // differences in spacing or attribute keyword case still match.
                                if (certificateSubjectDN.equals(subjectPrinciple)) {
                                    log.debug("Certificate with Alias \'{}\' matched the Subject Name: {}", alias, subjectPrinciple.getName());
                                    PublicKey key = certificate.getPublicKey();
                    
                                    // On an algorithm mismatch, the search moves on to the next
                                    // alias instead of failing.
                                    if (algEquals(method.getAlgorithm(), key.getAlgorithm())) {
                                        return new OsaKeySelectorResult(certificate);
                                    }
                                }
                            }                            
                        }
                    } catch (KeyStoreException e) {            
                        throw new KeySelectorException(e);
                    }                
                    
                }

            }
            
            // Default to superclass behavior which uses the entire certificate in the message
            return super.select(keyInfo, purpose, method, context);            
        }

        
    }
    
    
    
    
    /**
     * Reads in chunks of up to 1024 characters until read returns a non-positive count, which it
     * does at end of stream.
     */
    private String readStream(InputStreamReader isr) throws IOException {
        
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int i = isr.read(buf, 0, buf.length);
        
        while (i > 0) {
            sb.append(new String(buf,0,i));
            i = isr.read(buf, 0, buf.length);
        }
        
        return sb.toString();
    }    
    
    /**
     * Canonical data exists only after sign or validate has run; before that a placeholder message
     * is returned. Bytes are decoded with the platform default charset.
     */
    private String getCanonicalizedSignedInfo(SignedInfo signedInfo)  {
        
        if (signedInfo.getCanonicalizedData() == null) {
            return "Needs to be called after signing/validating. ";
        } else {
            try {
                try (InputStreamReader isr = new InputStreamReader(signedInfo.getCanonicalizedData())) {
                    return readStream(isr);
                }
            }catch (IOException e) {
                
                throw new OsaRuntimeException(e);
            }
        }
    }
    
    /**
     * getDigestInputStream has data only because both the signing and validation contexts enable
     * javax.xml.crypto.dsig.cacheReference.
     */
    private String getPreDigestReferenceContent(Reference ref)  {
        
        try {
            try (InputStreamReader isr = new InputStreamReader(ref.getDigestInputStream())) {
                return readStream(isr);
            }
        }catch (IOException e) {
            throw new OsaRuntimeException(e);
        }
    }
    
    
    /**
     * Like the other keystore setters, this takes effect only before the first initialize, because
     * the keystore is loaded once per instance.
     */
    public void setKeypassword(String keypassword) {
        this.keypassword = keypassword;
    }

    public void setKeystorefile(String keystorefile) {
        this.keystorefile = keystorefile;
    }

    public void setKeystorepassword(String keystorepassword) {
        this.keystorepassword = keystorepassword;
    }

    public void setKeystoretype(String keystoretype) {
        this.keystoretype = keystoretype;
    }

    public void setKeyAlias(String mykeyalias) {
        this.mykeyalias = mykeyalias;
    }

    /**
     * Read when each signature is created, so unlike the keystore settings it affects every later
     * sign call.
     */
    public void setIncludeCert(Boolean includeCert) {
        this.includeCert = includeCert;
    }

    /**
     * Read once in initializeKeyStore, so it must be set before the first initialize.
     */
    public void setInitWithoutPersistentKeystore(boolean ok) {
        
        this.initWithoutPersistentKeystore = ok;
    }
    
}
