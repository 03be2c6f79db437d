/*
 * Builds the example server as Spring beans. A library DomainConfiguration made from the injected
 * Properties feeds the instance and OData configurations, which the Provider, exception provider
 * and entity-mapping interceptor take. One keystore-backed OsaXmlSecurityProvider serves a JSON
 * and a SAML token handler, and those two handler objects are registered in both token factories.
 * One LibraryData bean is handed to the three repositories and BookOperations, so they all read
 * and change the same data. Most switches come from settings, with defaults given here.
 */
package com.calvelio.osa.example.server;

import com.calvelio.osa.common.odata.api.converter.CommonODataTypeMap;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.interceptors.server.OsaLoggingInInterceptor;
import com.calvelio.osa.commons.interceptors.server.OsaLoggingOutInterceptor;
import com.calvelio.osa.commons.security.CompressedJsonMapPermissionsHandler;
import com.calvelio.osa.commons.security.FlatJsonMapPermissionsHandler;
import com.calvelio.osa.commons.security.JsonTokenHandlerImpl;
import com.calvelio.osa.commons.security.OsaXmlSecurityProvider;
import com.calvelio.osa.commons.security.SamlTokenHandlerImpl;
import com.calvelio.osa.commons.security.SecurityTokenFactory;
import com.calvelio.osa.commons.utils.OSARole;
import com.calvelio.osa.example.library.LibraryTypeMap;
import com.calvelio.osa.odata.commons.api.interceptors.AuthFilter;
import com.calvelio.osa.odata.commons.api.interceptors.ClientIpInInterceptor;
import com.calvelio.osa.odata.commons.api.interceptors.HeadersOutInterceptor;
import com.calvelio.osa.odata.commons.api.interceptors.InboundValidationInterceptor;
import com.calvelio.osa.odata.commons.api.interceptors.MessageInterceptorFactory;
import com.calvelio.osa.odata.commons.api.interceptors.OutboundValidationInterceptor;
import com.calvelio.osa.odata.commons.api.security.ODataDelegatingTokenHandler;
import com.calvelio.osa.odata.commons.api.security.ODataSecurityTokenFactory;
import com.calvelio.osa.odata.commons.api.security.PermissionsTokenFactory;
import com.calvelio.osa.odata.commons.core.DefaultODataTypeMapper;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;
import com.calvelio.osa.odata4j.core.config.DefaultODataConfiguration;
import com.calvelio.osa.odata4j.core.config.OSAEdmGenerator;
import com.calvelio.osa.odata4j.core.interceptors.EntityMappingInterceptor;
import com.calvelio.osa.odata4j.core.utils.ODataTypeConverterImpl;
import com.calvelio.osa.odata4j.exception.ExceptionProvider;
import com.calvelio.osa.odata4j.server.Provider;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The example server's Spring context: the library's types, configuration, repositories and
 * operations, the Provider, and the filters and interceptors that go on CXF. Spring calls their
 * init methods (@PostConstruct, afterPropertiesSet).
 */
@Configuration
public class LibraryServerConfiguration {

	/**
	 * The same path is passed to OSAEdmGenerator and to setSchemaFile, so the generator and the
	 * configuration name one schema.
	 */
	public static final String SCHEMA = "odata/library.edmx";

	public static final String DOMAIN = "library";

	@Bean
	public OSARole osaRole() {
		return OSARole.OR_SERVER;
	}

	@Bean
	public DomainConfiguration domainConfiguration(Properties settings) {
		// Every bean that takes Properties gets this same settings object, which must come from
		// elsewhere in the context.
		return new DomainConfiguration(DOMAIN, settings);
	}

	@Bean
	public InstanceConfiguration instanceConfiguration(DomainConfiguration domainConfiguration) throws UnknownHostException {
		return new InstanceConfiguration(domainConfiguration);
	}

	@Bean
	public CommonODataTypeMap commonODataTypeMap() {
		return new CommonODataTypeMap();
	}

	@Bean
	public LibraryTypeMap libraryTypeMap() {
		return new LibraryTypeMap();
	}

	@Bean
	public DefaultODataTypeMapper typeMapper() {
		return new DefaultODataTypeMapper();
	}

	@Bean
	public DefaultODataConfiguration odataConfiguration(DefaultODataTypeMapper typeMapper, DomainConfiguration domainConfiguration,
			InstanceConfiguration instanceConfiguration) {
		DefaultODataConfiguration configuration = new DefaultODataConfiguration();
		// The same typeMapper goes to the generator and to the converter below, so both work from
		// one mapper.
		OSAEdmGenerator edmGenerator = new OSAEdmGenerator(SCHEMA, true, typeMapper);
		configuration.setSchemaFile(SCHEMA);
		configuration.setNamespace(DOMAIN);
		configuration.setEdmGenerator(edmGenerator);
		configuration.setOdataConverter(new ODataTypeConverterImpl<>(typeMapper, edmGenerator, null));
		configuration.setDomainConfiguration(domainConfiguration);
		configuration.setInstanceConfiguration(instanceConfiguration);
		return configuration;
	}

	/**
	 * Signs SAML assertions and gives the keys that sign and verify JWTs, from the keystore named
	 * by security.keystore.file. A missing keystore file leaves it empty, so the server starts but
	 * only tokens verified by JWKS keys (security.jsontoken.keystore.&lt;issuer&gt;) pass.
	 */
	@Bean
	public OsaXmlSecurityProvider xmlSecurityProvider(Properties settings) {
		OsaXmlSecurityProvider provider = new OsaXmlSecurityProvider();
		// getProperty has no default here, so an unset key gives null to the setter.
		provider.setKeystorefile(settings.getProperty("security.keystore.file"));
		provider.setKeystorepassword(settings.getProperty("security.keystore.password"));
		provider.setKeyAlias(settings.getProperty("security.keystore.alias"));
		provider.setKeypassword(settings.getProperty("security.keystore.keypassword"));
		provider.setInitWithoutPersistentKeystore(true);
		provider.setCommonProperties(settings);
		return provider;
	}

	@Bean
	public JsonTokenHandlerImpl jsonTokenHandler(OsaXmlSecurityProvider xmlSecurityProvider, Properties settings) {
		// Both token handlers and both factories take security.domain.id; if it is unset, they all
		// get null.
		JsonTokenHandlerImpl handler = new JsonTokenHandlerImpl(xmlSecurityProvider, settings.getProperty("security.domain.id"));
		handler.setCommonProperties(settings);
		return handler;
	}

	@Bean
	public SamlTokenHandlerImpl samlTokenHandler(OsaXmlSecurityProvider xmlSecurityProvider, Properties settings) {
		SamlTokenHandlerImpl handler = new SamlTokenHandlerImpl(xmlSecurityProvider, settings.getProperty("security.domain.id"));
		handler.setCommonProperties(settings);
		return handler;
	}

	/** The registry AuthFilter validates tokens with (static: one per JVM). */
	@Bean
	public SecurityTokenFactory securityTokenFactory(JsonTokenHandlerImpl jsonTokenHandler, SamlTokenHandlerImpl samlTokenHandler,
			Properties settings) {
		SecurityTokenFactory factory = new SecurityTokenFactory();
		factory.setMySecurityDomainId(settings.getProperty("security.domain.id"));
		// These are the same two handler objects as in odataSecurityTokenFactory, so both
		// registries use one JSON and one SAML handler.
		factory.setHandlers(List.of(jsonTokenHandler, samlTokenHandler));
		return factory;
	}

	/** The registry the request's SecurityToken and the @Secured checks use (static: one per JVM). */
	@Bean
	public ODataSecurityTokenFactory odataSecurityTokenFactory(JsonTokenHandlerImpl jsonTokenHandler,
			SamlTokenHandlerImpl samlTokenHandler, Properties settings) {
		ODataSecurityTokenFactory factory = new ODataSecurityTokenFactory();
		factory.setMySecurityDomainId(settings.getProperty("security.domain.id"));
		// Each handler is wrapped in an ODataDelegatingTokenHandler here, while
		// SecurityTokenFactory above takes them unwrapped.
		factory.setHandlers(List.of(new ODataDelegatingTokenHandler(jsonTokenHandler, false),
				new ODataDelegatingTokenHandler(samlTokenHandler, false)));
		return factory;
	}

	/** Reads the Permissions header: a flat JSON map ("FJM {…}", also what it creates) or a compressed one ("CJM …"). */
	@Bean
	public PermissionsTokenFactory permissionsTokenFactory() {
		FlatJsonMapPermissionsHandler flatJsonMap = new FlatJsonMapPermissionsHandler();
		// List.of makes a fixed two-element list. flatJsonMap is kept in a variable so that the
		// same instance is given both as a reader and as the second argument.
		return new PermissionsTokenFactory(List.of(flatJsonMap, new CompressedJsonMapPermissionsHandler()), flatJsonMap);
	}

	/** No destroy method: Spring would infer the producer's close(), which is not implemented. */
	@Bean(destroyMethod = "")
	public Provider provider(DefaultODataConfiguration odataConfiguration, ODataSecurityTokenFactory odataSecurityTokenFactory,
			PermissionsTokenFactory permissionsTokenFactory) {
		// The Provider is built from the configuration first; the two factories are set on it
		// afterwards.
		Provider provider = new Provider(odataConfiguration);
		provider.setSecurityTokenFactory(odataSecurityTokenFactory);
		provider.setPermissionsTokenFactory(permissionsTokenFactory);
		return provider;
	}

	@Bean
	public InboundValidationInterceptor inboundValidationInterceptor(DomainConfiguration domainConfiguration) {
		InboundValidationInterceptor interceptor = new InboundValidationInterceptor();
		// Off unless validation.request.enabled is set to true; the response side below works the
		// same way with validation.response.enabled.
		interceptor.setRequestEnabled(domainConfiguration.getConfigurationPropertyAsBoolean("validation.request.enabled", false));
		return interceptor;
	}

	@Bean
	public OutboundValidationInterceptor outboundValidationInterceptor(DomainConfiguration domainConfiguration) {
		OutboundValidationInterceptor interceptor = new OutboundValidationInterceptor();
		interceptor.setResponseEnabled(domainConfiguration.getConfigurationPropertyAsBoolean("validation.response.enabled", false));
		return interceptor;
	}

	/** Spring hands it the validation interceptors; the Provider runs it around each request. */
	@Bean
	public MessageInterceptorFactory messageInterceptorFactory(Provider provider) {
		// Built from the Provider's exception factory and then set back on that same Provider, so
		// the Provider bean must exist first, which the parameter guarantees.
		MessageInterceptorFactory factory = new MessageInterceptorFactory(provider.getODataExceptionFactory());
		provider.setMessageInterceptorFactory(factory);
		return factory;
	}

	/**
	 * Checks the API key, with security.whitelist.enabled the calling client, and with
	 * security.token.validation.enabled the request's security token.
	 */
	@Bean
	public AuthFilter authFilter(Properties settings) {
		AuthFilter authFilter = new AuthFilter();
		// setInitProperties gets all settings, and the setters below pass individual keys with
		// their defaults.
		authFilter.setInitProperties(settings);
		// Boolean.parseBoolean accepts only "true", in any case. The API key check stays on when
		// the key is unset, but a value such as "yes" turns it off.
		authFilter.setApikeyEnabled(Boolean.parseBoolean(settings.getProperty("security.apikey.enabled", "true")));
		// Token validation and the whitelist both default to off.
		authFilter.setEnableValidation(Boolean.parseBoolean(settings.getProperty("security.token.validation.enabled", "false")));
		authFilter.setEnabled(Boolean.parseBoolean(settings.getProperty("security.whitelist.enabled", "false")));
		// If security.whitelist.clients is not set, null is passed.
		authFilter.setAllowedClients(settings.getProperty("security.whitelist.clients"));
		return authFilter;
	}

	@Bean
	public ExceptionProvider exceptionProvider(DefaultODataConfiguration odataConfiguration) {
		// The exception provider and the entity-mapping interceptor use the same configuration
		// object as the Provider.
		return new ExceptionProvider(odataConfiguration);
	}

	@Bean
	public EntityMappingInterceptor entityMappingInterceptor(DefaultODataConfiguration odataConfiguration) {
		return new EntityMappingInterceptor(odataConfiguration);
	}

	@Bean
	public ClientIpInInterceptor clientIpInInterceptor(DomainConfiguration domainConfiguration) {
		// Both header interceptors take the delimiter from one DomainConfiguration, so incoming
		// and outgoing header names use one delimiter.
		return new ClientIpInInterceptor(domainConfiguration.getHeaderNameDelimiter());
	}

	@Bean
	public HeadersOutInterceptor headersOutInterceptor(DomainConfiguration domainConfiguration) {
		return new HeadersOutInterceptor(domainConfiguration.getHeaderNameDelimiter());
	}

	@Bean
	public OsaLoggingInInterceptor osaLoggingInInterceptor() {
		return new OsaLoggingInInterceptor();
	}

	@Bean
	public OsaLoggingOutInterceptor osaLoggingOutInterceptor() {
		return new OsaLoggingOutInterceptor();
	}

	@Bean
	public LibraryData libraryData() {
		// Spring beans are singletons by default, so the repositories and BookOperations all
		// receive this one instance.
		return new LibraryData();
	}

	/**
	 * Each repository receives only LibraryData and depends on no other bean.
	 */
	@Bean
	public AuthorRepository authorRepository(LibraryData data) {
		return new AuthorRepository(data);
	}

	@Bean
	public BookRepository bookRepository(LibraryData data) {
		return new BookRepository(data);
	}

	@Bean
	public CoverRepository coverRepository(LibraryData data) {
		return new CoverRepository(data);
	}

	@Bean
	public BookOperations bookOperations(LibraryData data) {
		return new BookOperations(data);
	}

}
