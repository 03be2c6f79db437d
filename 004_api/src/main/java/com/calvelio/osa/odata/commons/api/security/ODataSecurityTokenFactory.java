/*
 * Keeps a process-wide registry of OData token handlers in static fields and picks one per token
 * or per handler type. Handlers arrive either as Spring beans through setHandlers, keyed by their
 * delegate class's simple name, or at runtime through addHandler and removeHandler, which wrap raw
 * AbstractTokenHandlers in ODataDelegatingTokenHandler. getHandler asks each registered handler
 * whether it accepts a token. The createSecurityToken overloads pick a handler by type, by the
 * configured default, or by taking whichever the map yields first. The instance setters only fill
 * static state, so a factory bean has to be configured before the static methods give useful
 * results.
 */
package com.calvelio.osa.odata.commons.api.security;

import com.calvelio.osa.common.odata.api.AuthenticationType;
import com.calvelio.osa.common.odata.api.SecurityDomainId;
import com.calvelio.osa.common.odata.api.SecurityToken;
import com.calvelio.osa.common.odata.api.SessionTicket;
import com.calvelio.osa.common.odata.api.User;
import com.calvelio.osa.commons.exceptions.ConfigurationException;
import com.calvelio.osa.commons.security.AbstractTokenHandler;
import com.calvelio.osa.commons.security.SecurityTokenHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Security Token factory with static methods - it requires to be injected with properties.
 * 
 */
public class ODataSecurityTokenFactory {
	private static final Logger LOG = LoggerFactory.getLogger(ODataSecurityTokenFactory.class);

	/**
	 * Volatile so that a value set by setMySecurityDomainId on one thread is seen by readers on
	 * others. It is null until the setter runs.
	 */
	private static volatile SecurityDomainId mySecurityDomainId;
	/**
	 * Keyed by handler name. addHandler, removeHandler and both lookups hold this map's monitor,
	 * so a loop over the values never overlaps a runtime registration. ConcurrentHashMap iteration
	 * order is unspecified, so when several handlers match, which one wins is not defined.
	 */
	private static Map<String, ODataAbstractTokenHandler> handlerMap = new ConcurrentHashMap<String, ODataAbstractTokenHandler>();
	/**
	 * Handler type used by createSecurityToken(User, SessionTicket). When it is null, that method
	 * uses any registered handler instead.
	 */
	private static Class<? extends SecurityTokenHandler> defaultHandler;

	/**
	 * Throws IllegalArgumentException for a null token. getDelegate throws ConfigurationException
	 * when no handler accepts the token.
	 */
	public static ODataSecurityTokenHandler getHandler(SecurityToken securityToken) {
		if (securityToken == null) {
			throw new IllegalArgumentException("No odata handler for null token");
		}
		return (getDelegate(securityToken));
	}

	public void setDefaultHandler(Class<? extends SecurityTokenHandler> defaultHandler) {
		ODataSecurityTokenFactory.defaultHandler = defaultHandler;
	}

	public static Class<? extends SecurityTokenHandler> getDefaultHandler() {
		return defaultHandler;
	}

	/**
	 * Optional injection: when no handler list is supplied, nothing is registered. A later bean
	 * whose delegate class has the same simple name replaces the earlier entry.
	 */
	@Autowired(required = false)
	public void setHandlers(List<ODataAbstractTokenHandler> handlers) {
		if (handlers != null) {
			for (ODataAbstractTokenHandler handler : handlers) {
				handlerMap.put(handler.getHandlerClass().getSimpleName(), handler);
			}
		}
	}

	/*
	 * osgi blueprint methods
	 */
	public static void addHandler(AbstractTokenHandler handler, Map<?, ?> properties) {
		if (handler != null) {
			// the properties may be null
			Object prop = (properties != null) ? properties.get("osgi.service.blueprint.compname") : null;
			// The key is the blueprint component name when the properties carry one, else the
			// handler's simple class name. The bundle id is only logged.
			Object key = (prop != null) ? prop : handler.getClass().getSimpleName();
			prop = (properties != null) ? properties.get("service.bundleid") : null;
			LOG.info("Adding {} token handler ({})", key, prop);
			synchronized (handlerMap) {
				// Registering under an existing key replaces that handler. Passing false for
				// manual encoding means changes made through the wrapper are encoded
				// automatically.
				handlerMap.put(key.toString(), new ODataDelegatingTokenHandler(handler, false));
			}
		} else {
			LOG.warn("Attempt to add null odata token handler");
		}
	}

	public static void removeHandler(AbstractTokenHandler handler, Map<?, ?> properties) {
		if (handler != null) {
			// the properties may be null
			Object prop = (properties != null) ? properties.get("osgi.service.blueprint.compname") : null;
			// Must derive the same key that addHandler did. For example, a handler added with a
			// component name but removed with null properties is looked up by its class name
			// instead, and stays registered.
			Object key = (prop != null) ? prop : handler.getClass().getSimpleName();
			prop = (properties != null) ? properties.get("service.bundleid") : null;
			LOG.info("Removing {} odata token handler ({})", key, prop);
			synchronized (handlerMap) {
				handlerMap.remove(key.toString());
			}
		} else {
			LOG.warn("Attempt to remove null odata token handler");
		}
	}

	/**
	 * Builds a new SecurityDomainId on each call and replaces the static reference, so callers
	 * still holding the old object do not see the new id.
	 */
	public void setMySecurityDomainId(String securityDomainId) {
		SecurityDomainId id = new SecurityDomainId();
		id.setId(securityDomainId);
		mySecurityDomainId = id;
	}

	public static SecurityDomainId getMySecurityDomainId() {
		return mySecurityDomainId;
	}

	private static ODataSecurityTokenHandler getDelegate(SecurityToken token) {
		com.calvelio.osa.common.soap.api.types.SecurityToken soapToken = Converter.convert(token);
		// only the first token element is used to find the handler
		if (soapToken.getSecurityTokenAny().size() > 1) {
			// The trimmed copy is a fresh soap token holding only element 0. For example, a token
			// with three elements is matched on its first alone, and the caller's token is left
			// unchanged.
			com.calvelio.osa.common.soap.api.types.SecurityToken temp = new com.calvelio.osa.common.soap.api.types.SecurityToken();
			temp.getSecurityTokenAny().add(soapToken.getSecurityTokenAny().get(0));
			token = new SecurityTokenHolder(temp);
		}
		synchronized (handlerMap) {
			for (ODataAbstractTokenHandler handler : handlerMap.values()) {
				// The first handler whose canHandle accepts the token is returned.
				if (handler.canHandle(token)) {
					return (ODataSecurityTokenHandler) handler;
				}
			}
		}
		throw new ConfigurationException("There is no handler for this SecurityToken");
	}

	/**
	 * Matches on either the registry key or the handler class. For example, a type named
	 * FooHandler matches the key FooHandlerBean, because foohandlerbean starts with foohandler.
	 * Any handler whose delegate class is FooHandler or a subclass of it also matches by
	 * assignability.
	 */
	private static ODataAbstractTokenHandler getDelegate(Class<? extends SecurityTokenHandler> tokenHandlerType) {
		assert (tokenHandlerType != null) : "Parameter tokenHandlerType cannot be null when calling SecurityTokenFactory.getDelegate()";
		synchronized (handlerMap) {
			for (Map.Entry<String, ODataAbstractTokenHandler> e : handlerMap.entrySet()) {
				if (e.getKey().toLowerCase().startsWith(tokenHandlerType.getSimpleName().toLowerCase())
						|| tokenHandlerType.isAssignableFrom(e.getValue().getHandlerClass())) {
					return e.getValue();
				}
			}
		}
		throw new ConfigurationException("There is no handler for this type: " + tokenHandlerType.getName());
	}

	public static SecurityToken createSecurityToken(User user, String sessionTicket) {
		return createSecurityToken(user, SessionTicket.builder().setTicket(sessionTicket).build());
	}

	public static SecurityToken createSecurityToken(User user, SessionTicket sessionTicket) {

		Class<? extends SecurityTokenHandler> handler = defaultHandler;
		// With no default type, the first handler the map yields creates the token with
		// AuthenticationType.Unknown. With a default type, the typed lookup is used, and the token
		// gets IdAndPassword instead.
		if (handler == null && !handlerMap.isEmpty()) {
			return handlerMap.values().iterator().next()
					.createSecurityToken(user, sessionTicket, AuthenticationType.Unknown);
		}
		return createSecurityToken(user, sessionTicket, defaultHandler);
	}

	public static SecurityToken createSecurityToken(User user) {
		// The cast selects the SessionTicket overload, and the null ticket is passed on to the
		// chosen handler.
		return createSecurityToken(user, (SessionTicket) null);
	}

	public static SecurityToken createSecurityToken(User user, SessionTicket sessionTicket,
			Class<? extends SecurityTokenHandler> handlerType) {
		return getDelegate(handlerType)
				.createSecurityToken(user, sessionTicket, AuthenticationType.IdAndPassword);
	}

	public static SecurityToken createSecurityToken(User user, String sessionTicket,
			Class<? extends SecurityTokenHandler> handlerType) {
		// Builds the ticket with the no-argument constructor and a setter, whereas the
		// two-argument overload above uses SessionTicket.builder.
		com.calvelio.osa.common.odata.api.SessionTicket sessionTicketObject = new com.calvelio.osa.common.odata.api.SessionTicket();
		sessionTicketObject.setTicket(sessionTicket);
		return createSecurityToken(user, sessionTicketObject, handlerType);
	}

	public static SecurityToken createSecurityToken(String subjectId, String token,
			Class<? extends SecurityTokenHandler> handlerType) {
		return getDelegate(handlerType).createSecurityToken(subjectId, token, AuthenticationType.IdAndPassword);
	}

}
