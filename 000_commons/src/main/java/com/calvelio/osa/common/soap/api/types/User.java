/*
 * JAXB-bound user record in the common types namespace: a typed key, login id and domain, plus
 * free-text category, name and account. XmlSeeAlso adds DelegatedUser to any JAXB context built
 * from User, so a User-typed element can carry a DelegatedUser via xsi:type.
 */
package com.calvelio.osa.common.soap.api.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * User record of id objects and plain strings, all optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", propOrder = {"userKey", "loginId", "userCategory", "name", "account", "domain"})
@XmlSeeAlso({DelegatedUser.class})
public class User {

    // No field has XmlElement(required), so each may stay null and is then left out of the XML.
    protected UserKey userKey;
    protected LoginId loginId;
    // These three are plain strings rather than wrapper types like the key, login id and domain.
    protected String userCategory;
    protected String name;
    protected String account;
    protected Domain domain;

    public UserKey getUserKey() {
        return userKey;
    }

    public void setUserKey(UserKey userKey) {
        this.userKey = userKey;
    }

    public LoginId getLoginId() {
        return loginId;
    }

    public void setLoginId(LoginId loginId) {
        this.loginId = loginId;
    }

    public String getUserCategory() {
        return userCategory;
    }

    public void setUserCategory(String userCategory) {
        this.userCategory = userCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
}
