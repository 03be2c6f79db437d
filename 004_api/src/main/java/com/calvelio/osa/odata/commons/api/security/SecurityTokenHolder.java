package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.commons.security.SecurityTokenFactory;
import com.calvelio.osa.commons.utils.StringUtil;
import com.calvelio.osa.odata.commons.core.WrappedType;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the encoded content and the decoded SOAP token together. encode and decode each overwrite
 * one side from the other.
 */
public class SecurityTokenHolder extends SecurityToken implements WrappedType<SecurityToken> {

    private static final long serialVersionUID = 1L;

    private com.calvelio.osa.common.soap.api.types.SecurityToken soapSecurityToken;

    /**
     * Creates instance via passed security token content
     * 
     * @param encodedSecurityToken String to be processed as token's content
     */
    public SecurityTokenHolder(String encodedSecurityToken) {
        this.setContent(encodedSecurityToken);
        // Decoding happens only for non-empty content. Otherwise the SOAP token stays null.
        this.decode();
    }

    /**
     * Creates instance via passed SOAP Serialization class instance
     * 
     * @param soapSecurityToken SOAP SecurityToken to be encoded into the content
     */
    public SecurityTokenHolder(com.calvelio.osa.common.soap.api.types.SecurityToken soapSecurityToken) {
        this.soapSecurityToken = soapSecurityToken;
        // The content is derived from the SOAP token at construction. Later changes through
        // setSoapSecurityToken need encode or unwrap to reach the content.
        this.encode();
    }

    /**
     * Creates instance via common models by content passing
     * 
     * @param encodedSecurityToken SecurityToken common model to be decoded
     */
    public SecurityTokenHolder(SecurityToken encodedSecurityToken) {
        this.setContent(encodedSecurityToken.getContent());
        this.decode();
    }

    /**
     * @return the soapSecurityToken
     */
    public com.calvelio.osa.common.soap.api.types.SecurityToken getSoapSecurityToken() {
        return this.soapSecurityToken;
    }

    /**
     * @param soapSecurityToken the soapSecurityToken to set
     */
    public void setSoapSecurityToken(com.calvelio.osa.common.soap.api.types.SecurityToken soapSecurityToken) {
        this.soapSecurityToken = soapSecurityToken;
    }

    public void encode() {
        byte[] encodedBytes = SecurityTokenFactory.encodeSecurityToken(this.soapSecurityToken);
        this.setContent(new String(encodedBytes, StandardCharsets.UTF_8));
    }

    public void decode() {
        String blob = this.getContent();
        if (!StringUtil.isEmpty(blob)) {
            this.soapSecurityToken = SecurityTokenFactory.decodeSecurityToken(this.getContent());
        }
    }

    public boolean isEncoded() {
        return !StringUtil.isEmpty(this.getContent());
    }

    public boolean isDecoded() {
        return this.soapSecurityToken != null;
    }

    /**
     * Re-encodes the SOAP token on every call to compare it with the stored content. Empty content
     * is never in sync.
     */
    public boolean isSynced() {
        return !StringUtil.isEmpty(this.getContent())
                && this.getContent().equals(new String(SecurityTokenFactory.encodeSecurityToken(this.soapSecurityToken), StandardCharsets.UTF_8));
    }

    @Override
    public SecurityToken unwrap() {
        // Content is regenerated from the SOAP token when the two differ, so the SOAP side wins.
        if (!this.isSynced()) {
            this.encode();
        }
        // Returns a plain SecurityToken carrying only the content, not this holder.
        SecurityToken result = new SecurityToken();
        result.setContent(this.getContent());
        return result;
    }

    public Class<SecurityToken> getWrappedType() {
        return SecurityToken.class;
    }

}
