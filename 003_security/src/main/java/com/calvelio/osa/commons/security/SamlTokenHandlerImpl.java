/*
 * Issues and reads SAML-backed security tokens by mapping a claims map to and from an Assertion
 * DOM. sign builds the Assertion (ID, IssueInstant, Issuer, Subject/NameID, Conditions, and one
 * AttributeStatement for the remaining keys), has the provider sign it and writes it out as text.
 * verify parses the text with DOCTYPEs disallowed, finds the XML signature and validates it, and
 * only then rebuilds the map. SamlWrapper ties these to EncodedTokenWrapper: serialize calls sign,
 * deserialize calls verify, and dates are ISO-8601 instants. The Assertion ID is both the jti
 * value and the reference that the signature covers.
 */
package com.calvelio.osa.commons.security;

import static com.calvelio.osa.commons.security.OsaSecurityNamespaceContext.NS_SAMLV2ASSERTION;

import com.calvelio.osa.common.soap.api.types.SecurityToken;
import com.calvelio.osa.common.soap.api.types.security.EncodedToken;
import com.calvelio.osa.common.soap.api.types.security.SamlToken;
import com.calvelio.osa.commons.config.StandardKey;
import com.calvelio.osa.commons.exceptions.NotFoundException;
import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.JaxbRegistry;
import com.calvelio.osa.commons.utils.XmlUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SAML handler: the token content is a samlToken whose blob is the text of a SAML 2.0 Assertion,
 * signed (enveloped XML signature) through the XmlSecurityProvider whenever its content changes
 * and verified whenever a blob is read. The value map uses the JWT claim names for the assertion's
 * own parts (iss, sub, nbf, exp, iat, jti); every other entry is an Attribute.
 */
public class SamlTokenHandlerImpl extends EncodedTokenHandler implements SAMLTokenHandler {

    /**
     * These keys go into the Assertion's fixed parts; sign writes every other key as an Attribute,
     * and verify puts each Attribute back under its Name.
     */
    private static final List<String> ASSERTION_KEYS = List.of(StandardKey.ISS.value(), StandardKey.SUB.value(),
        StandardKey.NBF.value(), StandardKey.EXP.value(), StandardKey.IAT.value(), StandardKey.JTI.value());

    public SamlTokenHandlerImpl(XmlSecurityProvider provider, String mySecurityDomainId) {
        super(provider, mySecurityDomainId);
        try {
            // The samlToken QName is looked up once; a missing JAXB registration is rethrown
            // unchecked, so construction fails.
            tokenQName = JaxbRegistry.getQNameForJaxbType(SamlToken.class);
        } catch (NotFoundException e) {
            throw new OsaRuntimeException(e);
        }
    }

    @Override
    public EncodedTokenWrapper createTokenWrapper(EncodedToken encodedToken) {
        return new SamlWrapper(encodedToken.getBlob());
    }

    @Override
    public EncodedTokenWrapper createNewDefaultWrapper() {
        return new SamlWrapper(null);
    }

    @Override
    protected Object unmarshalFromToken(SecurityToken securityToken) {
        SamlToken content = new SamlToken();
        // Only the blob is copied; the wrapper's deserialize runs verify on it.
        content.setBlob(getBlobValue(getFirstMatchingElement(securityToken, tokenQName)));
        return createTokenWrapper(content);
    }

    @Override
    public SecurityToken parseBlob(String blob) {
        SecurityToken token = new SecurityToken();
        SamlToken content = new SamlToken();
        content.setBlob(blob);
        // Wraps received Assertion text in a samlToken inside a fresh SecurityToken.
        EncodedTokenWrapper.marshalToSecurityToken(token, content);
        return token;
    }

    private static Element append(Element parent, String localName, Object text) {
        // Elements use the fixed saml2 prefix, which sign declares once on the Assertion root. A
        // null text leaves the element empty, as for containers such as Subject.
        Element element = parent.getOwnerDocument().createElementNS(NS_SAMLV2ASSERTION, "saml2:" + localName);
        if (text != null) {
            // Values are written through toString, so after a round trip every value comes back as
            // a String.
            element.setTextContent(text.toString());
        }
        parent.appendChild(element);
        return element;
    }

    private static Element first(Element parent, String localName) {
        // getElementsByTagNameNS searches all descendants, not only children; this returns the
        // first match in document order, or null.
        NodeList list = parent.getElementsByTagNameNS(NS_SAMLV2ASSERTION, localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    String sign(Map<String, Object> map) throws Exception {
        // newNSInstance gives a namespace-aware builder, which createElementNS and the signature's
        // ID lookup rely on.
        Document doc = DocumentBuilderFactory.newNSInstance().newDocumentBuilder().newDocument();
        Element assertion = (Element) doc.appendChild(doc.createElementNS(NS_SAMLV2ASSERTION, "saml2:" + OsaSecurityNamespaceContext.LOCALNAME_ASSERTION));
        assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml2", NS_SAMLV2ASSERTION);
        // When jti is present it becomes the Assertion ID; otherwise a random ID with a leading
        // underscore is made, because an XML ID may not begin with a digit and a UUID can.
        Object id = map.getOrDefault(StandardKey.JTI.value(), "_" + UUID.randomUUID());
        assertion.setAttributeNS(null, OsaSecurityNamespaceContext.ATTRIBUTE_ID, id.toString());
        // Marking ID as an ID attribute lets the signature's reference resolve to this element by
        // that value.
        assertion.setIdAttributeNS(null, OsaSecurityNamespaceContext.ATTRIBUTE_ID, true);
        assertion.setAttributeNS(null, "Version", "2.0");
        // IssueInstant takes iat as given; otherwise it takes the current time as ISO-8601 UTC
        // text.
        assertion.setAttributeNS(null, "IssueInstant", map.getOrDefault(StandardKey.IAT.value(), Instant.now().toString()).toString());

        // Issuer is written only when iss is present, and it is appended first, ahead of Subject.
        if (map.get(StandardKey.ISS.value()) != null) {
            append(assertion, OsaSecurityNamespaceContext.LOCALNAME_ISSUER, map.get(StandardKey.ISS.value()));
        }
        // Subject is always written, and this element is passed to the provider as the node before
        // which the signature is placed. NameID holds sub, or is left empty when sub is missing.
        Element subject = append(assertion, OsaSecurityNamespaceContext.LOCALNAME_SUBJECT, null);
        append(subject, "NameID", map.get(StandardKey.SUB.value()));
        // Conditions is written only if nbf or exp is set, each as its own attribute; for example,
        // with only exp set, Conditions carries NotOnOrAfter alone.
        if (map.get(StandardKey.NBF.value()) != null || map.get(StandardKey.EXP.value()) != null) {
            Element conditions = append(assertion, OsaSecurityNamespaceContext.LOCALNAME_CONDITIONS, null);
            if (map.get(StandardKey.NBF.value()) != null) {
                conditions.setAttributeNS(null, OsaSecurityNamespaceContext.ATTRIBUTE_NOT_BEFORE, map.get(StandardKey.NBF.value()).toString());
            }
            if (map.get(StandardKey.EXP.value()) != null) {
                conditions.setAttributeNS(null, OsaSecurityNamespaceContext.ATTRIBUTE_NOT_ON_OR_AFTER, map.get(StandardKey.EXP.value()).toString());
            }
        }
        // The statement is created on the first key that is not an assertion key, so a map holding
        // only assertion keys produces no AttributeStatement.
        Element statement = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!ASSERTION_KEYS.contains(entry.getKey())) {
                statement = (statement == null) ? append(assertion, OsaSecurityNamespaceContext.LOCALNAME_ATTRSTATEMENT, null) : statement;
                Element attribute = append(statement, "Attribute", null);
                attribute.setAttributeNS(null, "Name", entry.getKey());
                // A List value gives one AttributeValue per item, and any other value gives a
                // single one; for example, roles=[a,b] gives two AttributeValue elements and
                // name=Alice gives one.
                for (Object value : (entry.getValue() instanceof List) ? (List<?>) entry.getValue() : List.of(entry.getValue())) {
                    append(attribute, "AttributeValue", value);
                }
            }
        }

        // the signature goes between Issuer and Subject, as the SAML schema orders them
        provider.sign(assertion, assertion, subject, id.toString());

        // The Assertion is written without an XML declaration, so the blob is just the element's
        // text.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        // Only the signed element is serialized; any later change to this text no longer matches
        // the signature's digest.
        transformer.transform(new DOMSource(assertion), new StreamResult(writer));
        return writer.toString();
    }

    Map<String, Object> verify(String blob) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newNSInstance();
        // These two features make a blob carrying a DOCTYPE fail to parse, so no entities from
        // received text are expanded.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element assertion = factory.newDocumentBuilder().parse(new InputSource(new StringReader(blob))).getDocumentElement();
        // Only a root saml2 Assertion is accepted; anything else is rejected before any signature
        // work.
        if (!NS_SAMLV2ASSERTION.equals(assertion.getNamespaceURI()) ||
            !OsaSecurityNamespaceContext.LOCALNAME_ASSERTION.equals(assertion.getLocalName())) {
            throw new UnknownSignatureException("Not a SAML 2.0 Assertion");
        }
        // A parser does not treat ID as an ID attribute on its own, so it is registered again;
        // without this, the signature's reference to the Assertion ID would not resolve.
        assertion.setIdAttributeNS(null, OsaSecurityNamespaceContext.ATTRIBUTE_ID, true);
        Element signature;
        try {
            signature = XmlUtil.findUniqueQualifiedElement(assertion, OsaSecurityNamespaceContext.XMLDSIG_QNAME);
        } catch (NotFoundException e) {
            throw new UnknownSignatureException("Assertion carries no single XML signature");
        }
        // validate runs before any value is read, so the map below is built only from an Assertion
        // that passed it; any exception it throws reaches deserialize.
        provider.validate(signature);

        Map<String, Object> map = new LinkedHashMap<>();
        // getAttribute yields an empty string when the attribute is absent, so jti and iat are
        // always put.
        map.put(StandardKey.JTI.value(), assertion.getAttribute(OsaSecurityNamespaceContext.ATTRIBUTE_ID));
        map.put(StandardKey.IAT.value(), assertion.getAttribute("IssueInstant"));
        // The first Issuer and the first NameID in document order supply iss and sub.
        Element issuer = first(assertion, OsaSecurityNamespaceContext.LOCALNAME_ISSUER);
        if (issuer != null) {
            map.put(StandardKey.ISS.value(), issuer.getTextContent());
        }
        Element nameId = first(assertion, "NameID");
        if (nameId != null) {
            map.put(StandardKey.SUB.value(), nameId.getTextContent());
        }
        Element conditions = first(assertion, OsaSecurityNamespaceContext.LOCALNAME_CONDITIONS);
        // Each Conditions attribute is copied only if present, so a missing bound leaves its key
        // out of the map.
        if (conditions != null && conditions.hasAttribute(OsaSecurityNamespaceContext.ATTRIBUTE_NOT_BEFORE)) {
            map.put(StandardKey.NBF.value(), conditions.getAttribute(OsaSecurityNamespaceContext.ATTRIBUTE_NOT_BEFORE));
        }
        if (conditions != null && conditions.hasAttribute(OsaSecurityNamespaceContext.ATTRIBUTE_NOT_ON_OR_AFTER)) {
            map.put(StandardKey.EXP.value(), conditions.getAttribute(OsaSecurityNamespaceContext.ATTRIBUTE_NOT_ON_OR_AFTER));
        }
        // Attributes are collected from anywhere under the Assertion; each Name becomes a key, and
        // a later Attribute with the same Name replaces an earlier one.
        NodeList attributes = assertion.getElementsByTagNameNS(NS_SAMLV2ASSERTION, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            NodeList values = attribute.getElementsByTagNameNS(NS_SAMLV2ASSERTION, "AttributeValue");
            List<String> list = new ArrayList<>();
            for (int j = 0; j < values.getLength(); j++) {
                list.add(values.item(j).getTextContent());
            }
            // One value is stored as a plain string and several as a list; for example, roles with
            // a and b reads back as [a, b], a one-item list reads back as a bare string, and no
            // values gives an empty list.
            map.put(attribute.getAttribute("Name"), (list.size() == 1) ? list.get(0) : list);
        }
        return map;
    }

    /**
     * The values of an Assertion; dates are xs:dateTime strings in UTC.
     */
    protected class SamlWrapper extends EncodedTokenWrapper {

        SamlWrapper(String blob) {
            this.blob = blob;
        }

        @Override
        protected Object marshalDate(Calendar calendarDate) {
            // Calendar to ISO-8601 UTC text ending in Z, the xs:dateTime form that NotBefore and
            // NotOnOrAfter take.
            return calendarDate.toInstant().toString();
        }

        @Override
        protected Calendar unmarshalDate(Object dateObject) {
            Calendar calendar = Calendar.getInstance(UTC_TZ);
            // Reverses marshalDate: text ending in Z parses back to the same millisecond, held in
            // a UTC calendar.
            calendar.setTimeInMillis(Instant.parse(dateObject.toString()).toEpochMilli());
            return calendar;
        }

        @Override
        protected String serialize(Map<String, Object> map) {
            try {
                // sign throws checked exceptions, which are wrapped unchecked because serialize
                // declares none.
                return sign(map);
            } catch (Exception e) {
                throw new OsaRuntimeException("Failed to sign SAML assertion", e);
            }
        }

        @Override
        protected Map<String, Object> deserialize(String blob) {
            // A null blob stands for a new, empty assertion, so an empty modifiable map is
            // returned without any verification.
            if (blob == null) {
                return new LinkedHashMap<>();
            }
            try {
                return verify(blob);
            } catch (Exception e) {
                throw new OsaRuntimeException("Invalid SAML assertion", e);
            }
        }

        @Override
        public EncodedToken createToken() {
            return new SamlToken();
        }

        @Override
        public String getSubjectKey() {
            return StandardKey.SUB.value();
        }

        @Override
        public String getSecurityDomainKey() {
            return StandardKey.ISS.value();
        }

        @Override
        public String getValidStartKey() {
            return StandardKey.NBF.value();
        }

        @Override
        public String getValidEndKey() {
            return StandardKey.EXP.value();
        }
    }
}
