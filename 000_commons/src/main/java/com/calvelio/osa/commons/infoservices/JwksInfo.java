package com.calvelio.osa.commons.infoservices;

import org.jose4j.jwk.JsonWebKeySet;

/**
 * Publishes the keys of this instance as a JSON Web Key Set.
 */
public interface JwksInfo {

	/**
	 * @param includePrivateKeys whether private keys are included besides the public ones
	 */
	JsonWebKeySet generateJwks(boolean includePrivateKeys);
}
