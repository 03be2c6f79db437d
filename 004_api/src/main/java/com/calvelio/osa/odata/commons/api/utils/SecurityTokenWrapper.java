/*
 * Wraps a SecurityToken as a SecurityTokenHolder, returning tokens that already are holders
 * unchanged and passing null through as null.
 */
package com.calvelio.osa.odata.commons.api.utils;

import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.odata.commons.api.security.SecurityTokenHolder;
import com.calvelio.osa.odata.commons.core.ComplexObjectWrapper;

public class SecurityTokenWrapper implements ComplexObjectWrapper<SecurityToken> {

    @Override
    public SecurityTokenHolder wrap(SecurityToken internalValue) {
        // Returning an existing holder as is means that wrapping a token twice never nests one
        // holder inside another.
        if (internalValue instanceof SecurityTokenHolder) {
            return (SecurityTokenHolder) internalValue;
        } else if (internalValue != null) {
            return new SecurityTokenHolder(internalValue);
        } else {
            return null;
        }
    }

    public Class<SecurityToken> getWrappedType() { 
        return SecurityToken.class;
    }

}
