/*
 * JAXB-bound user record that adds delegation to User: the key of the user being acted for, an
 * optional security domain, and an optional nested DelegatedUser, so one delegation can carry
 * another. In the XML these three elements follow the User elements.
 */
package com.calvelio.osa.common.soap.api.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A user acting for another one: the delegating user's key and domain, and an optional nested
 * delegation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DelegatedUser", propOrder = {"delegateUserKey", "delegateDomain", "subDelegate"})
public class DelegatedUser extends User {

    // Marked required only for the generated schema. The setter still accepts null.
    @XmlElement(required = true)
    protected UserKey delegateUserKey;
    protected SecurityDomainId delegateDomain;
    // Its type is this class, so delegations nest one element per level, and a null value ends the
    // chain.
    protected DelegatedUser subDelegate;

    public UserKey getDelegateUserKey() {
        return delegateUserKey;
    }

    public void setDelegateUserKey(UserKey delegateUserKey) {
        this.delegateUserKey = delegateUserKey;
    }

    public SecurityDomainId getDelegateDomain() {
        return delegateDomain;
    }

    public void setDelegateDomain(SecurityDomainId delegateDomain) {
        this.delegateDomain = delegateDomain;
    }

    public DelegatedUser getSubDelegate() {
        return subDelegate;
    }

    public void setSubDelegate(DelegatedUser subDelegate) {
        this.subDelegate = subDelegate;
    }
}
