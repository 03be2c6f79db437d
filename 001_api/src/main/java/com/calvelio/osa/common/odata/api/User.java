/*
 * Describes a user as an OData value in the "common" namespace: a login id, user key and domain as
 * typed objects, plus category, name and account strings. Getters, setters and a fluent builder
 * fill the fields, and getODataTypeAttributes reports all six in declaration order. The fields are
 * protected rather than private, so subclasses can read and set them directly.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.ODataType;
import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;

@MappedNamespace(name = "common")
public class User extends ODataType {
    private static final long serialVersionUID = 54L;

    /**
     * Several of these constants share a name with a type used below. In field declarations the
     * name means the type, while in expressions it means the String constant.
     */
    public static final String LoginId = "LoginId";

    public static final String UserKey = "UserKey";

    public static final String Domain = "Domain";

    public static final String UserCategory = "UserCategory";

    public static final String Name = "Name";

    public static final String Account = "Account";

    @Valid
    protected LoginId loginId;


    @Valid
    protected UserKey userKey;


    @Valid
    protected Domain domain;


    @Valid
    protected String userCategory;


    @Valid
    protected String name;


    @Valid
    protected String account;


    public void setLoginId(LoginId loginId) {
        this.loginId = loginId;
    }


    public LoginId getLoginId() {
        return this.loginId;
    }

    public void setUserKey(UserKey userKey) {
        this.userKey = userKey;
    }


    public UserKey getUserKey() {
        return this.userKey;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }


    public Domain getDomain() {
        return this.domain;
    }

    public void setUserCategory(String userCategory) {
        this.userCategory = userCategory;
    }


    public String getUserCategory() {
        return this.userCategory;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getName() {
        return this.name;
    }

    public void setAccount(String account) {
        this.account = account;
    }


    public String getAccount() {
        return this.account;
    }

    @Override() public User clone() throws CloneNotSupportedException {
        return (User) super.clone();
    }

    /**
     * Returns a new map on each call, with insertion order matching the six constants. For
     * example, a user with only a name set yields LoginId, UserKey, Domain and UserCategory as
     * null, then Name with its value, then Account as null.
     */
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(LoginId, this.loginId);
        attributes.put(UserKey, this.userKey);
        attributes.put(Domain, this.domain);
        attributes.put(UserCategory, this.userCategory);
        attributes.put(Name, this.name);
        attributes.put(Account, this.account);
        return attributes;
    }

    public static UserBuilder<?> builder() {
        return builder(new User());
    }

    /**
     * Wraps the given User itself, so builder setters change that object and build returns the
     * very same instance.
     */
    public static UserBuilder<?> builder(User instance) {
        return new UserBuilder(instance);
    }

    public static class UserBuilder<T extends UserBuilder<T>> {
        private User instance;

        protected UserBuilder(User instance) {
            this.instance = instance;
        }

        public User build() {
            return this.instance;
        }

        public T setLoginId(LoginId loginId) {
            this.instance.setLoginId(loginId);
            return (T) this;
        }

        public T setUserKey(UserKey userKey) {
            this.instance.setUserKey(userKey);
            return (T) this;
        }

        public T setDomain(Domain domain) {
            this.instance.setDomain(domain);
            return (T) this;
        }

        public T setUserCategory(String userCategory) {
            this.instance.setUserCategory(userCategory);
            return (T) this;
        }

        public T setName(String name) {
            this.instance.setName(name);
            return (T) this;
        }

        public T setAccount(String account) {
            this.instance.setAccount(account);
            return (T) this;
        }
    }
}
