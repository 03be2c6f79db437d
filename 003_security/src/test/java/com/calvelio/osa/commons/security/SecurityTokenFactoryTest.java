/*
 * Encodes a SecurityToken with SecurityTokenFactory and decodes it again. It checks the count of
 * content entries, the encoded text kept on the decoded token, and each entry's namespace, ID and
 * text.
 */
package com.calvelio.osa.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvelio.osa.common.soap.api.types.SecurityToken;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SecurityTokenFactoryTest {

    /**
     * The empty token's XML is short enough to grow when deflated; 300 entries inflate in several
     * chunks.
     */
    @ParameterizedTest
    @ValueSource(ints = {0, 300})
    void encodedTokenDecodesToTheSameContent(int entries) throws Exception {
        Document doc = DocumentBuilderFactory.newNSInstance().newDocumentBuilder().newDocument();
        SecurityToken token = new SecurityToken();
        for (int i = 0; i < entries; i++) {
            // Each entry is a tokenContent element in the common namespace; its ID _0, _1, …
            // starts with an underscore rather than a digit, and its text is subject-0, subject-1,
            // ….
            Element content = doc.createElementNS(OsaSecurityNamespaceContext.NS_COMMMON, OsaSecurityNamespaceContext.LOCALNAME_TOKENCONTENT);
            content.setAttribute("ID", "_" + i);
            content.setTextContent("subject-" + i);
            token.getSecurityTokenAny().add(content);
        }

        // The encoded bytes are read as UTF-8 text, the form that decodeSecurityToken takes.
        String encoded = new String(SecurityTokenFactory.encodeSecurityToken(token), StandardCharsets.UTF_8);
        SecurityToken decoded = SecurityTokenFactory.decodeSecurityToken(encoded);

        assertEquals(entries, SecurityTokenFactory.getTokenCount(decoded));
        // The decoded token is a SecurityTokenFromString that keeps the exact text it was decoded
        // from.
        assertEquals(encoded, ((SecurityTokenFactory.SecurityTokenFromString) decoded).getEncoded());
        for (int i = 0; i < entries; i++) {
            // Order is kept: entry i comes back at index i with its namespace intact.
            Element content = (Element) decoded.getSecurityTokenAny().get(i);
            assertEquals(OsaSecurityNamespaceContext.NS_COMMMON, content.getNamespaceURI());
            assertEquals("_" + i, content.getAttribute("ID"));
            assertEquals("subject-" + i, content.getTextContent());
        }
    }
}
