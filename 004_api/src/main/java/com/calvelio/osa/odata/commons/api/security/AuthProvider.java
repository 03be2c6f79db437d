package com.calvelio.osa.odata.commons.api.security;

import java.time.Duration;

/**
 * Source of access tokens whose expiration can be shifted by a configured skew.
 */
public interface AuthProvider {

    String getAccessToken();

    /**
     * Sets the skew applied to the token expiration.
     *
     * @param tokenExpirationSkew token expiration skew
     */
    void setTokenExpirationSkew(Duration tokenExpirationSkew);
}
