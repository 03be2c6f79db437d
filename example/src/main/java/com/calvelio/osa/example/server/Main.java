/*
 * Starts the library OData service as a CXF JAX-RS endpoint. The settings come from the class path
 * file, with the overrides applied on top. A Spring context is built around those settings, and
 * the provider, exception mapper, auth filter and interceptors that configure the endpoint are all
 * taken from it. The context and the running server stay in the instance until stop releases both.
 * main turns --key=value arguments into overrides and keeps the service up until the JVM exits.
 */
package com.calvelio.osa.example.server;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.interceptors.server.OsaLoggingInInterceptor;
import com.calvelio.osa.commons.interceptors.server.OsaLoggingOutInterceptor;
import com.calvelio.osa.odata.commons.api.interceptors.AuthFilter;
import com.calvelio.osa.odata.commons.api.interceptors.ClientIpInInterceptor;
import com.calvelio.osa.odata.commons.api.interceptors.HeadersOutInterceptor;
import com.calvelio.osa.odata4j.core.interceptors.EntityMappingInterceptor;
import com.calvelio.osa.odata4j.exception.ExceptionProvider;
import com.calvelio.osa.odata4j.server.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.odata4j.producer.resources.ODataResources;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The example server: the library domain served through the project's Provider on CXF, at
 * http://127.0.0.1:&lt;port&gt;/&lt;path&gt;/. Settings come from odata/library.properties on the
 * class path; arguments of the form --key=value override them, e.g. --server.port=8383
 * --security.apikey.init=key1,key2.
 */
public class Main {

	public static final String SETTINGS = "odata/library.properties";

	private final AnnotationConfigApplicationContext context;

	private final Server server;

	private final String url;

	private Main(Properties settings) {
		context = new AnnotationConfigApplicationContext();
		// The settings bean is registered before refresh so the beans of
		// LibraryServerConfiguration can use it; every getBean call below needs the refreshed
		// context.
		context.registerBean("settings", Properties.class, () -> settings);
		context.register(LibraryServerConfiguration.class);
		context.refresh();

		url = "http://127.0.0.1:" + settings.getProperty("server.port") + "/"
				+ settings.getProperty("server.path", "odata") + "/";
		JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
		factory.setAddress(url.substring(0, url.length() - 1));
		factory.setServiceBeans(ODataResources.create(context.getBean(Provider.class)));
		factory.setProviders(Arrays.asList(context.getBean(ExceptionProvider.class), context.getBean(AuthFilter.class)));
		// The in interceptors are added in this order (logging, client IP, entity mapping), and
		// the out interceptors in theirs (headers, then logging).
		factory.getInInterceptors().add(context.getBean(OsaLoggingInInterceptor.class));
		factory.getInInterceptors().add(context.getBean(ClientIpInInterceptor.class));
		factory.getInInterceptors().add(context.getBean(EntityMappingInterceptor.class));
		factory.getOutInterceptors().add(context.getBean(HeadersOutInterceptor.class));
		factory.getOutInterceptors().add(context.getBean(OsaLoggingOutInterceptor.class));
		// create() builds and starts the endpoint, so the service answers as soon as the
		// constructor returns.
		server = factory.create();
	}

	/** Starts the server with the settings file and the overrides. */
	public static Main start(Properties overrides) {
		Properties settings = new Properties();
		try (InputStream in = Main.class.getClassLoader().getResourceAsStream(SETTINGS)) {
			// An IOException while reading the file becomes an OsaRuntimeException, so start
			// declares no checked exception.
			settings.load(in);
		} catch (IOException e) {
			throw new OsaRuntimeException(e);
		}
		// The overrides are copied after the file is loaded, so a key present in both takes the
		// override's value.
		settings.putAll(overrides);
		return new Main(settings);
	}

	/** The service root, ending with "/". */
	public String getUrl() {
		return url;
	}

	public void stop() {
		// The endpoint is destroyed before the context closes, so the beans it uses stay alive
		// while it shuts down.
		server.destroy();
		context.close();
	}

	public static void main(String[] args) {
		Properties overrides = new Properties();
		for (String arg : args) {
			if (arg.startsWith("--") && arg.contains("=")) {
				// The argument splits at the first '=': "--server.port=8383" sets server.port to
				// 8383, and "--a=b=c" sets a to "b=c". Arguments without "--" or "=" are ignored.
				overrides.setProperty(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		Main main = start(overrides);
		// main returns after printing, and the server threads keep serving; the hook stops the
		// server and closes the context on JVM exit.
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		System.out.println("Library service at " + main.getUrl());
	}

}
