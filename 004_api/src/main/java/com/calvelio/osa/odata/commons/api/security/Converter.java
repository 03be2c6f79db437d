/*
 * Static mappings between the odata.api types and the soap.api types for security tokens, users,
 * authentication types and ID wrappers. Every convert returns null for null input and otherwise
 * builds a new target object and copies the fields across. User conversion checks for the
 * delegated subtype and shares the base-field copying through copyUser. Security tokens pass
 * through SecurityTokenHolder, which can wrap either form; converting to the SOAP form decodes the
 * holder on first use.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.SecurityDomainId;
import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.SessionTicket;
import com.calvelio.osa.common.odata.api.SubjectId;
import com.calvelio.osa.common.odata.api.User;
import com.calvelio.osa.common.odata.api.UserKey;
import com.calvelio.osa.common.soap.api.types.DelegatedUser;
import com.calvelio.osa.common.soap.api.types.LoginId;
import com.calvelio.osa.common.soap.api.types.message.AuthenticationType;

/**
 * Security tokens converter.
 */
public class Converter {

    /**
     * Wrap Security token.
     *
     * @param securityToken Security token
     * @return Security token holder
     */
    public static SecurityTokenHolder wrap(final SecurityToken securityToken) {
        return new SecurityTokenHolder(securityToken);
    }

    /**
     * Wrap Security token.
     *
     * @param securityToken Security token
     * @return Security token holder
     */
    public static SecurityTokenHolder wrap(final com.calvelio.osa.common.soap.api.types.SecurityToken securityToken) {
        return new SecurityTokenHolder(securityToken);
    }

    /**
     * Cast security token.
     *
     * @param securityToken Security token
     * @return Security token holder
     */
    public static SecurityTokenHolder cast(final SecurityToken securityToken) {
        // The assert runs only when assertions are enabled; otherwise a null token goes straight
        // to the SecurityTokenHolder constructor.
        assert securityToken != null;
        // An existing holder is returned as is, so its decoded state is kept and holders are never
        // wrapped twice.
        if (securityToken instanceof SecurityTokenHolder) {
            return (SecurityTokenHolder) securityToken;
        }
        return new SecurityTokenHolder(securityToken);
    }

    /**
     * Convert Security token.
     *
     * @param securityToken Security token
     * @return Security token
     */
    public static com.calvelio.osa.common.soap.api.types.SecurityToken convert(final SecurityToken securityToken) {
        if (securityToken == null) {
            return null;
        }
        final SecurityTokenHolder securityTokenHolder = cast(securityToken);
        // Decoding mutates the holder passed in, so later convert calls on the same holder skip
        // decoding and reuse its SOAP token.
        if (!securityTokenHolder.isDecoded()) {
            securityTokenHolder.decode();
        }
        return securityTokenHolder.getSoapSecurityToken();
    }

    /**
     * Convert Security token.
     *
     * @param securityToken Security token
     * @return Security token
     */
    public static SecurityToken convert(final com.calvelio.osa.common.soap.api.types.SecurityToken securityToken) {
        if (securityToken == null) {
            return null;
        }
        // Always wraps in a new, not yet decoded holder; the reverse convert decodes it when
        // needed.
        return new SecurityTokenHolder(securityToken);
    }

    /**
     * Maps each constant to its SOAP counterpart one to one, and any constant not listed here
     * falls back to UNKNOWN.
     */
    public static AuthenticationType convert(final com.calvelio.osa.common.odata.api.AuthenticationType authenticationType) {
        if (authenticationType == null) {
            return null;
        }
        switch (authenticationType) {
            case Anonymous:
                return AuthenticationType.ANONYMOUS;
            case IdAndPassword:
                return AuthenticationType.ID_AND_PASSWORD;
            case IdOnly:
                return AuthenticationType.ID_ONLY;
            case IP:
                return AuthenticationType.IP;
            case Referrer:
                return AuthenticationType.REFERRER;
            case TrustedSecurityToken:
                return AuthenticationType.TRUSTED_SECURITY_TOKEN;
            case Unknown:
                return AuthenticationType.UNKNOWN;
            default:
                return AuthenticationType.UNKNOWN;
        }
    }

    /**
     * Mirror of the mapping above in the other direction, with the same fallback to Unknown for
     * any constant not listed.
     */
    public static com.calvelio.osa.common.odata.api.AuthenticationType convert(final AuthenticationType authenticationType) {
        if (authenticationType == null) {
            return null;
        }
        switch (authenticationType) {
            case ANONYMOUS:
                return com.calvelio.osa.common.odata.api.AuthenticationType.Anonymous;
            case ID_AND_PASSWORD:
                return com.calvelio.osa.common.odata.api.AuthenticationType.IdAndPassword;
            case ID_ONLY:
                return com.calvelio.osa.common.odata.api.AuthenticationType.IdOnly;
            case IP:
                return com.calvelio.osa.common.odata.api.AuthenticationType.IP;
            case REFERRER:
                return com.calvelio.osa.common.odata.api.AuthenticationType.Referrer;
            case TRUSTED_SECURITY_TOKEN:
                return com.calvelio.osa.common.odata.api.AuthenticationType.TrustedSecurityToken;
            case UNKNOWN:
                return com.calvelio.osa.common.odata.api.AuthenticationType.Unknown;
            default:
                return com.calvelio.osa.common.odata.api.AuthenticationType.Unknown;
        }
    }

    /**
     * Both arguments are required; key and login ID go through the convert overloads and become
     * new objects, while name, category and account are copied as they are. The delegated-user
     * conversions call this for their base fields.
     */
    public static void copyUser(final User user, final com.calvelio.osa.common.soap.api.types.User result) {
        if (user == null || result == null) {
            throw new IllegalArgumentException("Cannot copy null User");
        }
        result.setUserKey(convert(user.getUserKey()));
        result.setLoginId(convert(user.getLoginId()));
        result.setName(user.getName());
        result.setUserCategory(user.getUserCategory());
        result.setAccount(user.getAccount());
    }

    public static void copyUser(final com.calvelio.osa.common.soap.api.types.User user, final User result) {
        if (user == null || result == null) {
            throw new IllegalArgumentException("Cannot copy null User");
        }
        result.setUserKey(convert(user.getUserKey()));
        result.setLoginId(convert(user.getLoginId()));
        result.setName(user.getName());
        result.setUserCategory(user.getUserCategory());
        result.setAccount(user.getAccount());
    }

    /**
     * Delegate fields are converted first through the overload matching each getter's type, and
     * then copyUser fills the inherited user fields into the same result.
     */
    public static DelegatedUser convert(com.calvelio.osa.common.odata.api.DelegatedUser user) {
        if (user == null) {
            return null;
        }
        final DelegatedUser result = new DelegatedUser();
        result.setDelegateUserKey(convert(user.getDelegateUserKey()));
        result.setDelegateDomain(convert(user.getDelegateDomain()));
        result.setSubDelegate(convert(user.getSubDelegate()));
        copyUser(user, result);
        return result;
    }

    public static com.calvelio.osa.common.odata.api.DelegatedUser convert(final DelegatedUser user) {
        if (user == null) {
            return null;
        }
        final com.calvelio.osa.common.odata.api.DelegatedUser result = new com.calvelio.osa.common.odata.api.DelegatedUser();
        result.setDelegateUserKey(convert(user.getDelegateUserKey()));
        result.setDelegateDomain(convert(user.getDelegateDomain()));
        result.setSubDelegate(convert(user.getSubDelegate()));
        copyUser(user, result);
        return result;
    }

    public static com.calvelio.osa.common.soap.api.types.User convert(final User user) {
        if (user == null) {
            return null;
        }
        final com.calvelio.osa.common.soap.api.types.User result;
        // The subtype check keeps delegate fields: a delegated user comes back as a SOAP
        // DelegatedUser, typed here as its User supertype.
        if (user instanceof com.calvelio.osa.common.odata.api.DelegatedUser) {
            result = convert((com.calvelio.osa.common.odata.api.DelegatedUser) user);
        } else {
            result = new com.calvelio.osa.common.soap.api.types.User();
            copyUser(user, result);
        }
        return result;
    }

    public static User convert(final com.calvelio.osa.common.soap.api.types.User user) {
        if (user == null) {
            return null;
        }
        final User result;
        // Same dispatch in the other direction, so a SOAP DelegatedUser becomes an odata.api
        // DelegatedUser instead of a plain User.
        if (user instanceof DelegatedUser) {
            result = convert((DelegatedUser) user);
        } else {
            result = new User();
            copyUser(user, result);
        }
        return result;
    }

    /**
     * The ID wrapper conversions from here on each copy only the id value into a new object of the
     * other type.
     */
    public static LoginId convert(final com.calvelio.osa.common.odata.api.LoginId loginId) {
        if (loginId == null) {
            return null;
        }
        final LoginId result = new LoginId();
        result.setId(loginId.getId());
        return result;
    }

    public static com.calvelio.osa.common.odata.api.LoginId convert(final LoginId loginId) {
        if (loginId == null) {
            return null;
        }
        final com.calvelio.osa.common.odata.api.LoginId result = new com.calvelio.osa.common.odata.api.LoginId();
        result.setId(loginId.getId());
        return result;
    }

    public static UserKey convert(final com.calvelio.osa.common.soap.api.types.UserKey userKey) {
        if (userKey == null) {
            return null;
        }
        final UserKey result = new UserKey();
        result.setId(userKey.getId());
        return result;
    }

    public static com.calvelio.osa.common.soap.api.types.UserKey convert(final UserKey userKey) {
        if (userKey == null) {
            return null;
        }
        final com.calvelio.osa.common.soap.api.types.UserKey result = new com.calvelio.osa.common.soap.api.types.UserKey();
        result.setId(userKey.getId());
        return result;
    }

    public static SessionTicket convert(final com.calvelio.osa.common.soap.api.types.SessionTicket sessionTicket) {
        if (sessionTicket == null) {
            return null;
        }
        final SessionTicket result = new SessionTicket();
        result.setTicket(sessionTicket.getTicket());
        return result;
    }

    public static com.calvelio.osa.common.soap.api.types.SessionTicket convert(final SessionTicket sessionTicket) {
        if (sessionTicket == null) {
            return null;
        }
        final com.calvelio.osa.common.soap.api.types.SessionTicket result = new com.calvelio.osa.common.soap.api.types.SessionTicket();
        result.setTicket(sessionTicket.getTicket());
        return result;
    }

    public static SecurityDomainId convert(final com.calvelio.osa.common.soap.api.types.SecurityDomainId securityDomainId) {
        if (securityDomainId == null) {
            return null;
        }
        final SecurityDomainId result = new SecurityDomainId();
        result.setId(securityDomainId.getId());
        return result;
    }

    public static com.calvelio.osa.common.soap.api.types.SecurityDomainId convert(final SecurityDomainId securityDomainId) {
        if (securityDomainId == null) {
            return null;
        }
        final com.calvelio.osa.common.soap.api.types.SecurityDomainId result = new com.calvelio.osa.common.soap.api.types.SecurityDomainId();
        result.setId(securityDomainId.getId());
        return result;
    }

    public static SubjectId convert(final com.calvelio.osa.common.soap.api.types.SubjectId subjectId) {
        if (subjectId == null) {
            return null;
        }
        final SubjectId result = new SubjectId();
        result.setId(subjectId.getId());
        return result;
    }

    public static com.calvelio.osa.common.soap.api.types.SubjectId convert(final SubjectId subjectId) {
        if (subjectId == null) {
            return null;
        }
        final com.calvelio.osa.common.soap.api.types.SubjectId result = new com.calvelio.osa.common.soap.api.types.SubjectId();
        result.setId(subjectId.getId());
        return result;
    }

}
