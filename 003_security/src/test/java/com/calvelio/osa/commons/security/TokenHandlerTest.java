/*
 * Exercises the JWT and SAML handlers end to end against one real keystore. setUp creates an RSA
 * key pair with keytool, wires one shared OsaXmlSecurityProvider into both handlers and registers
 * them with SecurityTokenFactory, which the tests then use to create tokens and to find the
 * handler for a decoded one. The tests check that a user's data reads back, that a claim rule
 * compares in matching units, that tampered, unsigned and expired tokens fail, and that keys
 * published as JWKS verify a token by its issuer. The handlers, provider and props are static and
 * shared by every test.
 */
package com.calvelio.osa.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvelio.osa.common.soap.api.types.LoginId;
import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.User;
import com.calvelio.osa.common.soap.api.types.UserKey;
import com.calvelio.osa.common.soap.api.types.message.AuthenticationType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenHandlerTest {

    /**
     * A static TempDir is created once for the class, so setUp can use it and the keystore lasts
     * through all tests.
     */
    @TempDir
    static Path dir;
    static OsaXmlSecurityProvider provider;
    static JsonTokenHandlerImpl json;
    static SamlTokenHandlerImpl saml;
    static Properties props = new Properties();

    /** A keystore made with keytool under the alias and passwords the provider's settings default to. */
    @BeforeAll
    static void setUp() throws Exception {
        Path keystore = dir.resolve("keystore.jks");
        // keytool from the running JDK creates a 2048-bit RSA pair under alias osa with password
        // password, valid for two days; inheritIO sends its output to the test log.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", keystore.toString(), "-storetype", "JKS", "-storepass", "password",
            "-keypass", "password", "-alias", "osa", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=osa",
            "-validity", "2").inheritIO().start();
        // An exit code of 0 confirms that the keystore was written before the provider reads it.
        assertEquals(0, keytool.waitFor());

        props.setProperty("security.datetimeverify.enabled", "true");
        // The default alias makes the JWT handler sign with the osa key instead of refusing, and
        // the per-alias property supplies that key's password.
        props.setProperty(JsonTokenHandler.SECURITY_JSONTOKEN_DEFAULT_KEY, "osa");
        props.setProperty(JsonTokenHandler.SECURITY_JSONTOKEN_KEY + "osa", "password");
        provider = new OsaXmlSecurityProvider();
        provider.setKeystorefile(keystore.toString());
        provider.setCommonProperties(props);
        json = new JsonTokenHandlerImpl(provider, "idp");
        json.setCommonProperties(props);
        saml = new SamlTokenHandlerImpl(provider, "idp");
        saml.setCommonProperties(props);
        // Registering both handlers lets getHandler return the matching one for a decoded token.
        SecurityTokenFactory.addHandler(json, null);
        SecurityTokenFactory.addHandler(saml, null);
    }

    static User alice() {
        User user = new User();
        user.setUserKey(IdFactory.createId(UserKey.class, "alice"));
        user.setLoginId(IdFactory.createId(LoginId.class, "alice@example"));
        user.setName("Alice");
        return user;
    }

    @Test
    void jwtForUserValidatesAndReadsBack() throws Exception {
        SecurityToken token = SecurityTokenFactory.createSecurityToken(alice(), "ticket-1", JsonTokenHandler.class);
        // The authority is added after creation; reading it back below shows that it is carried
        // through serialization.
        json.addAuthority(token, "reader");

        // The token is serialized and decoded again, so every assertion below reads values back
        // from the serialized text.
        SecurityToken received = SecurityTokenFactory.decodeSecurityToken(json.getSerializedToken(token));
        SecurityTokenHandler handler = SecurityTokenFactory.getHandler(received);
        handler.validate(received);

        User user = handler.getUser(received);
        assertEquals("alice", user.getUserKey().getId());
        assertEquals("alice@example", user.getLoginId().getId());
        assertEquals("Alice", user.getName());
        assertEquals("alice", handler.getSubjectIdForDomain(received, handler.getMySecurityDomainId()).getId());
        assertEquals(List.of("reader"), handler.getAuthorities(received));
        assertEquals("ticket-1", handler.getSessionTicket(received));
        // No authentication method was passed to this createSecurityToken call, yet
        // ID_AND_PASSWORD is expected back.
        assertEquals(AuthenticationType.ID_AND_PASSWORD, handler.getAuthenticationMethod(received));
    }

    /** A 10-digit claim value is epoch seconds, the unit of the token's exp. */
    @Test
    void claimInEpochSecondsComparesWithTokenExpiry() throws Exception {
        // A separate handler carries the claim rule, so the shared json handler stays without
        // requirements.
        JsonTokenHandlerImpl checking = new JsonTokenHandlerImpl(provider, "idp");
        checking.setCommonProperties(props);
        String config = "<tokenValidations><default><claim standardKey=\"exp\" comparison=\"LT\" value=\"4102444800\"/>"
            + "</default></tokenValidations>";
        // The single default rule requires exp to be below 4102444800. A freshly issued exp in
        // seconds is well below that, so validate must pass; read as milliseconds, the bound would
        // fall in early 1970 and the check would fail.
        checking.setTokenRequirements(AbstractTokenHandler.loadClaimsConfig(
            new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))).getDefault());
        String jwt = json.getSerializedToken(SecurityTokenFactory.createSecurityToken(alice(), "t", JsonTokenHandler.class));
        checking.validate(SecurityTokenFactory.decodeSecurityToken(jwt));
    }

    @Test
    void tamperedUnsignedAndExpiredJwtsAreRefused() {
        // A compact JWT splits on its dots into header, payload and signature.
        String[] jwt = json.getSerializedToken(SecurityTokenFactory.createSecurityToken(alice(), "t", JsonTokenHandler.class)).split("\\.");
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The subject in the payload is changed while the old signature is kept, which must fail
        // verification.
        String payload = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8).replace("alice", "mallory");
        String tampered = jwt[0] + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + jwt[2];
        // The header claims alg none, the original payload is kept and the signature is empty;
        // props do not allow unsigned tokens, so verify refuses it.
        String unsigned = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + jwt[1] + ".";
        assertThrows(SecurityTokenValidationException.class, () -> json.validate(SecurityTokenFactory.decodeSecurityToken(tampered)));
        assertThrows(SecurityTokenValidationException.class, () -> json.validate(SecurityTokenFactory.decodeSecurityToken(unsigned)));

        // The expired token is built directly through a wrapper so that its validity window can be
        // placed in the past.
        EncodedTokenWrapper wrapper = json.createNewDefaultWrapper();
        wrapper.setSubjectId("alice");
        wrapper.setSecurityDomainId("idp");
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -10);
        // The start is set 10 minutes back; the end, set after moving 5 minutes forward, lies 5
        // minutes in the past.
        wrapper.setTokenValidStart(time);
        time.add(Calendar.MINUTE, 5);
        wrapper.setTokenValidEnd(time);
        SecurityToken expired = new SecurityToken();
        wrapper.saveToken(expired);
        assertThrows(SecurityTokenExpiredException.class, () -> json.validate(expired));
    }

    @Test
    void samlAssertionIsSignedVerifiedAndTamperingRefused() throws Exception {
        // The SAML handler is called directly here, with an explicit authentication type and no
        // session ticket.
        String assertion = saml.getSerializedToken(saml.createSecurityToken(alice(), null, AuthenticationType.ID_AND_PASSWORD));

        SecurityToken received = SecurityTokenFactory.decodeSecurityToken(assertion);
        SecurityTokenFactory.getHandler(received).validate(received);
        assertEquals("alice", saml.getUser(received).getUserKey().getId());
        // loginId is not one of the assertion keys, so it travels as a SAML Attribute and is read
        // back by name.
        assertEquals("alice@example", saml.getAttributeProperty(received, "loginId"));

        // Replacing every >alice< text leaves the signature as it was, so its digest no longer
        // matches the content.
        SecurityToken tampered = SecurityTokenFactory.decodeSecurityToken(assertion.replace(">alice<", ">mallory<"));
        assertThrows(SecurityTokenValidationException.class, () -> saml.validate(tampered));
    }

    /**
     * Two issuers publish a key under the same kid ("osa", the provider's default alias): the
     * JWT's issuer picks the key that verifies it.
     */
    @Test
    void jwksPublishedAndFetchedVerifiesJwt() throws Exception {
        json.initialize();
        JwksInfoImpl info = new JwksInfoImpl();
        info.setOsaXmlSecurityProvider(provider);
        // The published set must not contain d, the RSA private exponent member of a JWK.
        String published = info.generateJwks(false).toJson();
        assertFalse(published.contains("\"d\""), "no private key part is published");
        Files.writeString(dir.resolve("idp.json"), published);
        // A second key set from another issuer reuses kid osa, so the verifier finds several keys
        // for that kid and has to choose by iss.
        RsaJsonWebKey other = RsaJwkGenerator.generateJwk(2048);
        other.setKeyId("osa");
        Files.writeString(dir.resolve("other.json"), new JsonWebKeySet(other).toJson());

        Properties props = new Properties();
        // Each keystore property ends with an issuer name and points, as a file URI, to that
        // issuer's JWKS file.
        props.setProperty(JsonTokenHandler.SECURITY_JSONTOKEN_KEYSTORE + "idp", dir.resolve("idp.json").toUri().toString());
        props.setProperty(JsonTokenHandler.SECURITY_JSONTOKEN_KEYSTORE + "other", dir.resolve("other.json").toUri().toString());
        OsaXmlSecurityProvider fetching = new OsaXmlSecurityProvider();
        // The keystore path names a file that does not exist, so verification relies on the
        // fetched JWKS keys.
        fetching.setKeystorefile(dir.resolve("absent.jks").toString());
        fetching.setInitWithoutPersistentKeystore(true);
        fetching.setCommonProperties(props);
        JsonTokenHandlerImpl verifier = new JsonTokenHandlerImpl(fetching, "service");
        verifier.setCommonProperties(props);
        try {
            // Waiting on each fetch ensures that both key sets are loaded before the token is
            // checked.
            for (Future<?> fetch : fetching.initializeJwks(true)) {
                fetch.get();
            }
            // The JWT is signed by json with the osa key and carries json's issuer, whose key set
            // verifies it over the other set under the same kid.
            String jwt = json.getSerializedToken(json.createSecurityToken(alice(), null, AuthenticationType.ID_AND_PASSWORD));
            SecurityToken token = verifier.parseBlob(jwt);
            verifier.validate(token);
            assertEquals("alice", verifier.getIssuerSubjectId(token).getId());
        } finally {
            // jwksKeys and jwksRefresh are static, so they are cleared and shut down in finally to
            // keep these keys away from other tests even when an assertion fails.
            OsaXmlSecurityProvider.jwksKeys.clear();
            OsaXmlSecurityProvider.jwksRefresh.shutdown();
        }
    }
}
