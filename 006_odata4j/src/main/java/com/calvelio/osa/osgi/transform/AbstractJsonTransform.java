package com.calvelio.osa.osgi.transform;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.ClassLoaderUtils;
import com.calvelio.osa.commons.utils.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * JSON transform of a domain's messages between domain versions. Everything a domain brings comes
 * from the class path, under transform/&lt;domain&gt;/:
 * <ul>
 * <li>&lt;version&gt;/&lt;domain&gt;.v3.edmx (or .v4.edmx): the EDMX schema of a domain version;</li>
 * <li>&lt;from&gt;-&lt;to&gt;.xsl: the XSLT stylesheet from one version to another. It is applied to
 * the SAX events of the JSON message (see {@link JsonReader}) and its result is written back as
 * JSON. Without a stylesheet there is no transform between the two versions.</li>
 * </ul>
 */
public abstract class AbstractJsonTransform implements OdataDomainTransform {

	protected static final String RESOURCE_ROOT = "transform/";

	protected final String domain;

	/**
	 * Compiled stylesheets by "from-to" resource name.
	 */
	private final Map<String, Templates> templates = new ConcurrentHashMap<>();

	private TransformerFactory transformerFactory;

	public AbstractJsonTransform(String domain) {
		this.domain = domain;
	}

	/**
	 * Sets up the stylesheet compiler; compiled stylesheets of an earlier init are dropped.
	 */
	public void init() {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (TransformerConfigurationException e) {
			throw new OsaRuntimeException("Secure XSLT processing is not supported", e);
		}
		transformerFactory = factory;
		templates.clear();
	}

	/**
	 * The cache key of a domain schema: "&lt;domain&gt;@&lt;version&gt;", with "-v4" after the domain for
	 * OData V4. Null when the domain or version is empty or no schema of that version exists.
	 */
	protected String getKey(String domain, String version, boolean isV4) {
		if (StringUtil.isEmpty(domain, true) || StringUtil.isEmpty(version, true)
				|| getResource(getSchemaPath(domain, version, isV4)) == null) {
			return null;
		}
		return domain + (isV4 ? "-v4" : "") + "@" + version;
	}

	/**
	 * An open stream on the EDMX schema of a domain version; the caller closes it.
	 */
	protected InputStream getDomainSchemaStream(String domain, String version, boolean isV4) throws IOException {
		String path = getSchemaPath(domain, version, isV4);
		URL url = getResource(path);
		if (url == null) {
			throw new FileNotFoundException(path);
		}
		return url.openStream();
	}

	public boolean hasTransform(String fromVersion, String toVersion) {
		return getResource(getStylesheetPath(fromVersion, toVersion)) != null;
	}

	public String transform(OdataTransformContext context, String json) {
		Templates stylesheet = getTemplates(context.getFromVersion(), context.getToVersion());
		if (stylesheet == null || StringUtil.isEmpty(json, true)) {
			return json;
		}
		StringWriter out = new StringWriter();
		try (JsonWriter writer = new JsonWriter(out)) {
			stylesheet.newTransformer().transform(
					new SAXSource(getJsonReader(context), new InputSource(new StringReader(json))),
					new SAXResult(writer));
		} catch (TransformerException | IOException e) {
			throw new OsaRuntimeException(String.format("%s - transform of %s from %s to %s failed", domain,
					context.getTypeName(), context.getFromVersion(), context.getToVersion()), e);
		}
		return out.toString();
	}

	private Templates getTemplates(String fromVersion, String toVersion) {
		String path = getStylesheetPath(fromVersion, toVersion);
		Templates compiled = templates.get(path);
		if (compiled == null) {
			URL url = getResource(path);
			if (url == null) {
				return null;
			}
			// the factory is not thread-safe
			try (InputStream is = url.openStream()) {
				synchronized (transformerFactory) {
					compiled = transformerFactory.newTemplates(new StreamSource(is, url.toExternalForm()));
				}
			} catch (IOException | TransformerConfigurationException e) {
				throw new OsaRuntimeException("Failure while reading stylesheet " + path, e);
			}
			templates.put(path, compiled);
		}
		return compiled;
	}

	private String getSchemaPath(String domain, String version, boolean isV4) {
		return RESOURCE_ROOT + domain + "/" + version + "/" + domain + (isV4 ? ".v4" : ".v3") + ".edmx";
	}

	private String getStylesheetPath(String fromVersion, String toVersion) {
		return RESOURCE_ROOT + domain + "/" + fromVersion + "-" + toVersion + ".xsl";
	}

	private URL getResource(String path) {
		return ClassLoaderUtils.getResource(path, getClass());
	}
}
