/*
 * Login data for a caller: login id, password, IP address, referer URL and a SecurityToken object.
 * None of these is marked @NotNull, so any subset may be set. Fields are stored as given,
 * getODataTypeAttributes exports all five in declaration order, and the builder fills one
 * Credentials instance in place.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * Credentials
 *
 */

@MappedNamespace(name = "common")
public class Credentials extends ODataType {

    private static final long serialVersionUID = 54L;

    /**
     * Keys for getODataTypeAttributes; each key equals its constant's name.
     */
    public static final String LoginId = "LoginId";
    public static final String Password = "Password";
    public static final String IpAddress = "IpAddress";
    public static final String RefererUrl = "RefererUrl";
    public static final String SecurityToken = "SecurityToken";

    @Valid
    private String loginId;

    @Valid
    private String password;

    @Valid
    private String ipAddress;

    @Valid
    private String refererUrl;

    @Valid
    private SecurityToken securityToken;

    /**
     *
     * <b>Mapped as:</b> <u>LoginId</u>
     * 
     * 
     * @param loginId
     */
    public void setLoginId( String loginId) {
        this.loginId = loginId;
    }

    public String getLoginId() {
        return loginId;
    }

    /**
     *
     * <b>Mapped as:</b> <u>Password</u>
     * 
     * 
     * @param password
     */
    public void setPassword( String password) {
        // Stored as given and exported unchanged under the Password key by getODataTypeAttributes.
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     *
     * <b>Mapped as:</b> <u>IpAddress</u>
     * 
     * 
     * @param ipAddress
     */
    public void setIpAddress( String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     *
     * <b>Mapped as:</b> <u>RefererUrl</u>
     * 
     * 
     * @param refererUrl
     */
    public void setRefererUrl( String refererUrl) {
        this.refererUrl = refererUrl;
    }

    public String getRefererUrl() {
        return refererUrl;
    }

    /**
     *
     * <b>Mapped as:</b> <u>SecurityToken</u>
     * 
     * 
     * @param securityToken
     */
    public void setSecurityToken( SecurityToken securityToken) {
        // Holds the caller's SecurityToken object itself, so changes made to it later are visible
        // here.
        this.securityToken = securityToken;
    }

    public SecurityToken getSecurityToken() {
        return securityToken;
    }

    @Override
    public Credentials clone() throws CloneNotSupportedException {
        return (Credentials) super.clone();
    }

    protected Map<String,Object> getODataTypeAttributes() {
        // New LinkedHashMap per call, with keys in a fixed order from LoginId through
        // SecurityToken. Unset fields still appear with null values: credentials with only a login
        // id and password give three null entries.
        Map<String,Object> attributes = new LinkedHashMap<String,Object>();
        attributes.put(LoginId, loginId);
        attributes.put(Password, password);
        attributes.put(IpAddress, ipAddress);
        attributes.put(RefererUrl, refererUrl);
        attributes.put(SecurityToken, securityToken);
        return attributes;
    }

    public static CredentialsBuilder<?> builder() {
        // Starts from an empty Credentials with all five fields null.
        return builder(new Credentials());
    }

    public static CredentialsBuilder<?> builder(Credentials instance) {
        return new CredentialsBuilder(instance);
    }

    /**
     * Chaining builder; each setter writes straight into the wrapped instance and returns the
     * builder typed as T.
     */
    public static class CredentialsBuilder<T extends CredentialsBuilder<T>> {
        
        private Credentials instance;

        protected CredentialsBuilder(Credentials instance) {
            this.instance = instance;
        }

        public Credentials build() {
            // Returns that same instance, so the builder and the result share state.
            return instance;
        }
    
        public T setLoginId(String loginId) {
            instance.setLoginId(loginId);
            return (T) this;
        }
    
        public T setPassword(String password) {
            instance.setPassword(password);
            return (T) this;
        }
    
        public T setIpAddress(String ipAddress) {
            instance.setIpAddress(ipAddress);
            return (T) this;
        }
    
        public T setRefererUrl(String refererUrl) {
            instance.setRefererUrl(refererUrl);
            return (T) this;
        }
    
        public T setSecurityToken(SecurityToken securityToken) {
            instance.setSecurityToken(securityToken);
            return (T) this;
        }
    
    }
        
}
