/*
 * Resolves a fixed set of namespace prefixes for XPath lookups. It also gathers the namespace
 * URIs, local names, attribute names and qualified names used to find security tokens, signatures
 * and SAML 2.0 assertion parts in XML. Only prefix-to-URI lookup works, and both reverse lookups
 * throw.
 */
package com.calvelio.osa.commons.security;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class OsaSecurityNamespaceContext implements NamespaceContext {

    public static final String XMLSCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * XML digital signature namespace, with the element names for the signature and for its value.
     */
    public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String XMLDSIG_LOCALNAME = "Signature";
    public static final String XMLDSIG_VALUENAME = "SignatureValue";

    /**
     * This prefix and URI are registered together in the constructor as the common types mapping.
     */
    public static final String NS_COMMMON = "http://services.calvelio.com/types/common";
    public static final String NSPREFIX_COMMON = "common";

    public static final String NS_DOCS_IDENTITY = "http://services.calvelio.com/docs/identity";

    /**
     * This is the namespace that the message prefix resolves to.
     */
    public static final String NS_TYPE_MESSAGE = "http://services.calvelio.com/types/common/message";

    /**
     * Local element names, combined with the namespaces above to locate token-related elements.
     */
    public static final String LOCALNAME_APIKEY = "apikey";
    public static final String LOCALNAME_SECURITY_TOKEN = "securityToken";
    public static final String LOCALNAME_TOKENCONTENT = "osaToken";
    public static final String LOCALNAME_SIGNATURE = "signature";
    public static final String LOCALNAME_CREDENTIALS = "credentials";
    public static final String LOCALNAME_REQUESTINFO = "requestInfo";

    /**
     * SECURITYTOKEN_IDREFERENCE is defined from this constant, so both always carry the same
     * string.
     */
    public static final String SECURITYTOKENID = "securitytoken";
    public static final String SECURITYTOKEN_IDREFERENCE = SECURITYTOKENID;

    /**
     * Attribute names used alongside the SAML 2.0 names below. They cover the id, the validity
     * window bounds and the authentication instants.
     */
    public static final String ATTRIBUTE_ID = "ID";
    public static final String ATTRIBUTE_NOT_BEFORE = "NotBefore";
    public static final String ATTRIBUTE_NOT_ON_OR_AFTER = "NotOnOrAfter";
    public static final String ATTRIBUTE_AUTHNINSTANT = "AuthnInstant";
    public static final String ATTRIBUTE_SESSION_NOT_ON_OR_AFTER = "SessionNotOnOrAfter";

    /** The identity prefix */
    public static final String NSPREFIX_IDENTITY = "identity";

    /** The message prefix */
    public static final String NSPREFIX_MESSAGE = "message";

    /**
     * Holds the same URI as NS_DOCS_IDENTITY and is not registered in nsMap; the message prefix
     * maps to NS_TYPE_MESSAGE.
     */
    public static final String NS_DOCS_MESSAGE = "http://services.calvelio.com/docs/identity";

    /** The common docs prefix */
    public static final String NSPREFIX_DOCS_COMMON = "comdocs";

    public static final String NS_DOCS_COMMON = "http://services.calvelio.com/docs/common";

    /**
     * Local names for the security domain id and for a generic id element.
     */
    public static final String LOCALNAME_SECURITYDOMAINID = "securityDomainId";
    public static final String LOCALNAME_ID = "id";

    /**
     * SAML 2.0 assertion namespace and element local names, paired into QNames further down.
     */
    public static final String NS_SAMLV2ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String LOCALNAME_ASSERTION = "Assertion";
    public static final String LOCALNAME_SUBJECT = "Subject";
    public static final String LOCALNAME_SUBJECT_CONFIRMATION = "SubjectConfirmation";
    public static final String LOCALNAME_SUBJECT_CONFIRMATION_DATA = "SubjectConfirmationData";
    public static final String LOCALNAME_CONDITIONS = "Conditions";
    public static final String LOCALNAME_AUTHAUTHORITY = "AuthenticatingAuthority";
    public static final String LOCALNAME_ATTRSTATEMENT = "AttributeStatement";
    public static final String LOCALNAME_ISSUER = "Issuer";
    public static final String LOCALNAME_AUTHNSTATEMENT = "AuthnStatement";

    /** common query names */
    public static final QName XMLDSIG_QNAME = new QName(XMLDSIG_NS, XMLDSIG_LOCALNAME);
    /**
     * Signature value and security token names. The token is matched in both the message types
     * namespace and the common docs namespace.
     */
    public static final QName XMLDSIG_VALUE_QNAME = new QName(XMLDSIG_NS, XMLDSIG_VALUENAME);
    public static final QName MESSAGE_SECURITYTOKEN_QNAME = new QName(NS_TYPE_MESSAGE, LOCALNAME_SECURITY_TOKEN);
    public static final QName COMMON_SECURITYTOKEN_QNAME = new QName(NS_DOCS_COMMON, LOCALNAME_SECURITY_TOKEN);

    /**
     * Qualified names for SAML 2.0 assertion elements, all in the assertion namespace.
     */
    public static final QName SAML2_AUTHAUTHORITY_QNAME = new QName(NS_SAMLV2ASSERTION,LOCALNAME_AUTHAUTHORITY);
    public static final QName SAML2_ATTRSTATEMENT_QNAME = new QName(NS_SAMLV2ASSERTION,LOCALNAME_ATTRSTATEMENT);
    public static final QName SAML2_ISSUER_QNAME = new QName(NS_SAMLV2ASSERTION,LOCALNAME_ISSUER);
    public static final QName SAML2_AUTHNSTATEMENT_QNAME = new QName(NS_SAMLV2ASSERTION,LOCALNAME_AUTHNSTATEMENT);
    public static final QName SAML2_ASSERTION_QNAME = new QName(NS_SAMLV2ASSERTION,LOCALNAME_ASSERTION);
    public static final QName SAML2_SUBJECT_QNAME = new QName(NS_SAMLV2ASSERTION,LOCALNAME_SUBJECT);
    public static final QName SAML2_SUBJECT_CONFIRMATION_DATA_QNAME = new QName(NS_SAMLV2ASSERTION,LOCALNAME_SUBJECT_CONFIRMATION_DATA);
    public static final QName SAML2_CONDITIONS = new QName(NS_SAMLV2ASSERTION,LOCALNAME_CONDITIONS);


    /**
     * Prefix-to-URI table, filled once per instance in the constructor. Insertion order is kept,
     * and lookups read it directly.
     */
    Map<String, String> nsMap = new LinkedHashMap<String, String>();

    public OsaSecurityNamespaceContext() {
        nsMap.put(NSPREFIX_COMMON, NS_COMMMON);
        nsMap.put(NSPREFIX_IDENTITY, NS_DOCS_IDENTITY);
        nsMap.put(NSPREFIX_MESSAGE, NS_TYPE_MESSAGE);
        nsMap.put(NSPREFIX_DOCS_COMMON, NS_DOCS_COMMON);
    }
    /**
     * Returns null for any prefix not among the four registered in the constructor.
     */
    @Override
    public String getNamespaceURI(String prefix) {
        return nsMap.get(prefix);
    }

    /**
     * Callers must not rely on URI-to-prefix resolution, because both reverse lookups always
     * throw.
     */
    @Override
    public String getPrefix(String namespaceURI) {
        throw new UnsupportedOperationException("OsaNamespaceContext.getPrefix was not implemented");
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        throw new UnsupportedOperationException("OsaNamespaceContext.getPrefixes was not implemented");
    }
}
