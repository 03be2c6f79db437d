package com.calvelio.osa.commons.security;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Map;

/**
 * Provides keys to sign and verify JWT tokens.
 *
 */
public interface KeyProvider {

	/**
	 * Returns the key to sign JWT.
	 *
	 * @param alias A unique identifier to the key to be retrieved
	 * @param password Password used to retrieve private key.
	 * @return Key for signing
	 */
	Key getSignKey(String alias, char[] password) throws GeneralSecurityException;

	/**
	 * Returns the key to verify a signed JWT.
	 *
	 * @param alias A unique identifier to the key to be retrieved
	 * @param password Password used to retrieve private key.
	 * @return Key for verifying
	 */
	Key getVerifyKey(String alias, char[] password) throws GeneralSecurityException;

	/**
	 * Returns a boolean indicating if the provider has multiple keys for the specified id
	 *
	 * @param keyId Key id to check for matches.
	 * @return true if there are multiple keys for the key id, false otherwise.
	 */
	boolean hasMultipleKeys(String keyId);

	/**
	 * Return the key associated to the unique identifiers {issuer, keyId}
	 *
	 * @param issuer The JWT issuer.
	 * @param keyId The id associated with the key.
	 * @return Key associated to the identifier.
	 */
	Key getVerifyKeyForIssuer(String issuer, String keyId) throws GeneralSecurityException;

	/**
	 * Return the local keys associated to the provider.
	 *
	 * @param includePrivateKeys Boolean flag indicating if private keys should be included in Key set
	 *
	 * @return Map of the local keys by alias.
	 */
	Map<String,Key> getLocalKeys(boolean includePrivateKeys) throws GeneralSecurityException;
}
