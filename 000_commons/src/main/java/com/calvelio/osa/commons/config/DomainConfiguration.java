package com.calvelio.osa.commons.config;

import com.calvelio.osa.commons.binding.OsaEndPoint;
import com.calvelio.osa.commons.exceptions.ConfigurationException;
import com.calvelio.osa.commons.utils.OSARole;
import com.calvelio.osa.commons.utils.StringUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Configuration of one domain (one OData service), backed by properties. Besides the free
 * properties read by the modules, these keys have a meaning here:
 * <ul>
 * <li>{@code domain.version}, {@code osa.version}</li>
 * <li>{@code provider.<name>.<binding>.url}: endpoint of a provider (a service this domain calls),
 * with optional {@code .username} and {@code .password} for basic authentication;
 * {@code provider.default} names the default provider</li>
 * <li>{@code odata.pagesize}, {@code odata.defaulttop}, each optionally followed by
 * {@code .<entitySet>} and preceded by {@code tenant.<tenant>.} and/or {@code product.<product>.}
 * (tenant first), and {@code odata.maxpagesize}</li>
 * <li>{@code odata.header.delimiter}: DOT or DASH, the separator in composed header names</li>
 * </ul>
 * Values may refer to system properties as ${name}.
 */
public class DomainConfiguration {

	/**
	 * Separator between the parts of composed header names, as in "ClientInfo.InstanceId".
	 */
	public enum HeaderNameDelimiter {
		DOT("."), DASH("-");

		private final String value;

		HeaderNameDelimiter(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	public static final String DOMAIN_VERSION = "domain.version";
	public static final String OSA_VERSION = "osa.version";
	public static final String PROVIDER_PREFIX = "provider.";
	public static final String DEFAULT_PROVIDER = "provider.default";
	public static final String PAGE_SIZE = "odata.pagesize";
	public static final String DEFAULT_TOP = "odata.defaulttop";
	public static final String MAX_PAGE_SIZE = "odata.maxpagesize";
	public static final String HEADER_NAME_DELIMITER = "odata.header.delimiter";

	private final String domainName;
	private final Properties properties = new Properties();

	public DomainConfiguration(String domainName, Properties properties) {
		this.domainName = domainName;
		if (properties != null) {
			for (String key : properties.stringPropertyNames()) {
				this.properties.setProperty(key, StringUtil.resolveSystemProperties(properties.getProperty(key)));
			}
		}
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDomainVersion() {
		return getConfigurationProperty(DOMAIN_VERSION);
	}

	/**
	 * The configured framework version, or else the implementation version of this library's jar.
	 */
	public String getOsaVersion() {
		String version = getConfigurationProperty(OSA_VERSION);
		return version != null ? version : DomainConfiguration.class.getPackage().getImplementationVersion();
	}

	public String getConfigurationProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Null when the property is not set, otherwise true only for "true" (any case).
	 */
	public Boolean getConfigurationPropertyAsBoolean(String key) {
		String value = getConfigurationProperty(key);
		return StringUtil.isEmpty(value, true) ? null : Boolean.valueOf(value.trim());
	}

	public boolean getConfigurationPropertyAsBoolean(String key, boolean defaultValue) {
		Boolean value = getConfigurationPropertyAsBoolean(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * A copy of all properties, with system property references resolved.
	 */
	public Properties getEffectiveProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	public String getEnvironmentProperty(String name) {
		return System.getenv(name);
	}

	public HeaderNameDelimiter getHeaderNameDelimiter() {
		String value = getConfigurationProperty(HEADER_NAME_DELIMITER);
		if (StringUtil.isEmpty(value, true)) {
			return HeaderNameDelimiter.DOT;
		}
		for (HeaderNameDelimiter d : HeaderNameDelimiter.values()) {
			if (d.name().equalsIgnoreCase(value.trim()) || d.value().equals(value.trim())) {
				return d;
			}
		}
		throw new ConfigurationException("Unknown " + HEADER_NAME_DELIMITER + ": " + value);
	}

	/**
	 * Names of the providers that have an endpoint URL for any binding.
	 */
	public Set<String> getProviderNames() {
		Set<String> names = new TreeSet<>();
		for (String key : properties.stringPropertyNames()) {
			for (Bindings binding : Bindings.values()) {
				String suffix = "." + binding.name() + ".url";
				if (key.startsWith(PROVIDER_PREFIX) && key.endsWith(suffix)
						&& key.length() > PROVIDER_PREFIX.length() + suffix.length()) {
					names.add(key.substring(PROVIDER_PREFIX.length(), key.length() - suffix.length()));
				}
			}
		}
		return names;
	}

	/**
	 * The provider named by {@code provider.default}, or else the only provider; null if neither.
	 */
	public String getDefaultProviderName() {
		String name = getConfigurationProperty(DEFAULT_PROVIDER);
		if (!StringUtil.isEmpty(name, true)) {
			return name.trim();
		}
		Set<String> names = getProviderNames();
		return names.size() == 1 ? names.iterator().next() : null;
	}

	/**
	 * The provider's endpoint for the binding, with the path appended to its URL. A null provider
	 * means the default one.
	 *
	 * @throws ConfigurationException when the provider has no URL for the binding
	 */
	public OsaEndPoint getOsaEndpoint(Bindings binding, String path, String providerName) {
		String provider = providerName != null ? providerName : getDefaultProviderName();
		String url = provider != null ? getConfigurationProperty(providerKey(provider, binding, "url")) : null;
		if (StringUtil.isEmpty(url, true)) {
			throw new ConfigurationException("No " + binding + " endpoint configured for provider " + provider
					+ " in domain " + domainName);
		}
		url = url.trim();
		if (!StringUtil.isEmpty(path)) {
			url = url.endsWith("/") && path.startsWith("/") ? url + path.substring(1) : url + path;
		}
		return new OsaEndPoint(binding, provider, url);
	}

	/**
	 * User name and password of the provider whose endpoint for the binding the URI belongs to (the
	 * URI may be absolute or just a path), or null when none has both.
	 */
	public String[] getBasicAuthCredentials(Bindings binding, String uri) {
		if (uri == null) {
			return null;
		}
		for (String provider : getProviderNames()) {
			String url = getConfigurationProperty(providerKey(provider, binding, "url"));
			String username = getConfigurationProperty(providerKey(provider, binding, "username"));
			String password = getConfigurationProperty(providerKey(provider, binding, "password"));
			if (StringUtil.isEmpty(url, true) || StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
				continue;
			}
			url = url.trim();
			String urlPath;
			try {
				urlPath = URI.create(url).getRawPath();
			} catch (IllegalArgumentException e) {
				urlPath = null;
			}
			if (uri.startsWith(url) || (uri.startsWith("/") && !StringUtil.isEmpty(urlPath) && uri.startsWith(urlPath))) {
				return new String[] { username, password };
			}
		}
		return null;
	}

	/**
	 * The page size for the entity set (null: the general one) of the tenant and product, which may
	 * be null.
	 */
	public Integer findPageSize(String entitySetName, String tenant, String product) {
		return findInteger(PAGE_SIZE, entitySetName, tenant, product);
	}

	public Integer findDefaultTop(String entitySetName, String tenant, String product) {
		return findInteger(DEFAULT_TOP, entitySetName, tenant, product);
	}

	/**
	 * Page sizes per entity set for the tenant and product; the more specific setting wins.
	 */
	public Map<String, Integer> getPageSizeMapping(String tenant, String product) {
		Map<String, Integer> mapping = new HashMap<>();
		List<String> prefixes = qualifierPrefixes(tenant, product);
		// least specific first, so that more specific entries overwrite
		for (int i = prefixes.size() - 1; i >= 0; i--) {
			String start = prefixes.get(i) + PAGE_SIZE + ".";
			for (String key : properties.stringPropertyNames()) {
				if (key.startsWith(start) && key.length() > start.length()) {
					String set = key.substring(start.length());
					if (!set.contains(".")) {
						mapping.put(set, toInteger(key));
					}
				}
			}
		}
		return mapping;
	}

	public Integer getDomainMaxPageSize() {
		return toInteger(MAX_PAGE_SIZE);
	}

	/**
	 * Checks the settings the instance role reads: always the domain name and the header delimiter;
	 * for a server the page sizes; for a client the provider URLs, which must be absolute.
	 *
	 * @throws ConfigurationException when a setting is missing or invalid
	 */
	public void validate(OSARole role) {
		if (StringUtil.isEmpty(domainName, true)) {
			throw new ConfigurationException("Domain configuration has no domain name");
		}
		getHeaderNameDelimiter();
		if (role != OSARole.OR_CLIENT) {
			getDomainMaxPageSize();
			for (String key : properties.stringPropertyNames()) {
				if (key.contains(PAGE_SIZE) || key.contains(DEFAULT_TOP)) {
					toInteger(key);
				}
			}
		}
		if (role != OSARole.OR_SERVER) {
			for (String provider : getProviderNames()) {
				for (Bindings binding : Bindings.values()) {
					String url = getConfigurationProperty(providerKey(provider, binding, "url"));
					try {
						if (url != null && !URI.create(url.trim()).isAbsolute()) {
							throw new ConfigurationException("Provider URL is not absolute: " + url);
						}
					} catch (IllegalArgumentException e) {
						throw new ConfigurationException("Provider URL is invalid: " + url, e);
					}
				}
			}
		}
	}

	private static String providerKey(String provider, Bindings binding, String attribute) {
		return PROVIDER_PREFIX + provider + "." + binding.name() + "." + attribute;
	}

	private Integer findInteger(String base, String entitySetName, String tenant, String product) {
		List<String> prefixes = qualifierPrefixes(tenant, product);
		List<String> keys = new ArrayList<>();
		if (entitySetName != null) {
			for (String prefix : prefixes) {
				keys.add(prefix + base + "." + entitySetName);
			}
		}
		for (String prefix : prefixes) {
			keys.add(prefix + base);
		}
		for (String key : keys) {
			Integer value = toInteger(key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Key prefixes from the most to the least specific.
	 */
	private static List<String> qualifierPrefixes(String tenant, String product) {
		List<String> prefixes = new ArrayList<>();
		if (tenant != null && product != null) {
			prefixes.add("tenant." + tenant + ".product." + product + ".");
		}
		if (tenant != null) {
			prefixes.add("tenant." + tenant + ".");
		}
		if (product != null) {
			prefixes.add("product." + product + ".");
		}
		prefixes.add("");
		return prefixes;
	}

	private Integer toInteger(String key) {
		String value = getConfigurationProperty(key);
		if (StringUtil.isEmpty(value, true)) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Property " + key + " is not a number: " + value);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DomainConfiguration)) {
			return false;
		}
		DomainConfiguration other = (DomainConfiguration) o;
		return Objects.equals(domainName, other.domainName) && properties.equals(other.properties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(domainName, properties);
	}

	@Override
	public String toString() {
		return "DomainConfiguration[" + domainName + "]";
	}
}
