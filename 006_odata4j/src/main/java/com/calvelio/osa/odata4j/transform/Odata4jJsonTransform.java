/*
 * Converts OData V3 JSON messages that travel through Camel exchanges. createContext checks its
 * arguments and builds a CamelOdata4jTransformContext; it returns the prepared context, or null
 * when the transform should be skipped. The context finds the message's type name from the HTTP
 * path, the message direction and the domain schema. The schema is parsed from an EDMX stream on
 * first use and cached in a static map that all instances share.
 */
package com.calvelio.osa.odata4j.transform;

import com.calvelio.osa.commons.utils.StringUtil;
import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata4j.core.metamodel.Edmx;
import com.calvelio.osa.odata4j.core.metamodel.EntitySet;
import com.calvelio.osa.odata4j.core.metamodel.FunctionImport;
import com.calvelio.osa.odata4j.core.metamodel.Parameter;
import com.calvelio.osa.odata4j.core.metamodel.Schema;
import com.calvelio.osa.odata4j.core.utils.EdmxUtils;
import com.calvelio.osa.osgi.camel.CamelOdataTransform;
import com.calvelio.osa.osgi.transform.AbstractJsonTransform;
import com.calvelio.osa.osgi.transform.JsonReader;
import com.calvelio.osa.osgi.transform.OdataDomainTransform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.XMLReader;

/**
 * JSON transformation for OData V3 messages.
 */
public class Odata4jJsonTransform extends AbstractJsonTransform implements
							CamelOdataTransform {
    static final Logger log = LoggerFactory.getLogger(Odata4jJsonTransform.class);

    /**
     * Static cache of domain schemas, since loading a schema is expensive.
     * Each schema is loaded once and re-used.
     */
    static final Map<String, Schema> DOMAIN_SCHEMAS = new ConcurrentHashMap<String, Schema>();

    public Odata4jJsonTransform(String domain) {
    	super(domain);
    }

	/**
	 * Returns null when getKey gives no key. Otherwise it serves the cached schema, or on a miss
	 * loads the schema for the key's version and caches it under that key.
	 */
	protected Schema getDomainSchema(String domain, String version,
									 boolean isV4) {
        String key = getKey(domain, version, isV4);
        if (key == null) {
        	return null;
        }
        Schema schema = DOMAIN_SCHEMAS.get(key);
        if (schema == null) {
            try (InputStream is = getDomainSchemaStream(domain,
                      key.substring(key.indexOf('@')+1), isV4)) {
                Edmx edmx = EdmxUtils.getEdmx(is);
                // Only the first schema of the data service is used and cached.
                schema = edmx.getDataService().getScheme().get(0);
                DOMAIN_SCHEMAS.put(key, schema);
            } catch (IOException e) {
            	// Read failures are rethrown unchecked, with the domain named in the message.
            	throw new RuntimeException(String.format("Failure while reading %s domain schema", domain),e);
            }
        }
        return schema;
    }

	@Override
	public void init() {
		super.init();
	}

	public boolean canHandle(ODataVersion version) {
		return ODataVersion.V3.equals(version);
	}

	public XMLReader getJsonReader(OdataDomainTransform.OdataTransformContext context) {
		return new JsonReader(context, ODataVersion.V3);
	}

	public OdataDomainTransform.OdataTransformContext createContext(Exchange exchange,
										  String fromVersion, String toVersion) {
    	// The domain field inherited from the superclass is checked here along with the arguments.
    	if (exchange == null || StringUtil.isEmpty(domain) ||
	    	StringUtil.isEmpty(fromVersion) || StringUtil.isEmpty(toVersion)) {
	    	throw new IllegalArgumentException("Null/empty argument");
		}
		CamelOdata4jTransformContext context = new CamelOdata4jTransformContext();
		// Returns the prepared context when init returns true or when no transform exists between
		// the two versions. Otherwise it returns null and logs an error if no type name was found,
		// or a debug skip message if one was.
		if (context.init(domain, fromVersion, toVersion, exchange) ||
			!hasTransform(fromVersion, toVersion)) {
			context.prepare(exchange);
			return context;
		} else {
			if (context.getTypeName() == null) {
				log.error("{} - failed to obtain type name for {}", domain, exchange.getIn().getHeader(Exchange.HTTP_PATH, String.class));
			} else {
				log.debug("{} - skipping transform for {}", domain, exchange.getIn().getHeader(Exchange.HTTP_PATH,
																								String.class));
			}
			return null;
		}
	}

	public class CamelOdata4jTransformContext extends CamelOdataTransform.CamelTransformContext {
		/**
		 * Returns null whenever the path, the direction or the schema cannot give a type, and the
		 * caller treats that null as a reason to skip.
		 */
		public String getTypeName(Exchange exchange, String domain,
									 String version) {
			String url = exchange.getIn().getHeader(Exchange.HTTP_PATH, String.class);
			if (url == null || domain == null) {
				throw new IllegalArgumentException("Null argument");
			}
			Matcher m = ODATA_REGEX.matcher(url);
			CamelOdataTransform.MESSAGE_DIRECTION direction = CamelOdataTransform.getMessageDirection(exchange);
			// A path that does not match ODATA_REGEX, or an exchange whose direction is
			// NOT_SPECIFIED, yields null.
			if (m == null || !m.matches() ||
				CamelOdataTransform.MESSAGE_DIRECTION.NOT_SPECIFIED.equals(direction)) {
				log.error("{} - {} was not a valid url path", domain, url);
				return null;
			}
			//OData4j URL style for entity
			if (m.group(m.groupCount()) != null) {
				return m.group(m.groupCount());
			}
			// When the last regex group is non-null, that group is returned directly and no schema
			// is loaded.
			Schema schema = getDomainSchema(domain, version,
											CamelOdataTransform.isMessageOdata4(exchange));
			if (schema == null) {
				//can happen if the fromVersion/toVersion/domain are not known;
				//the transform is skipped.
				return null;
			}
			// The function or entity set name comes from the second-to-last group, or from group 1
			// when that group is null.
			String name = m.group(m.groupCount()-1) != null?
					m.group(m.groupCount()-1): m.group(1);
			// The domain is put into the regex as is, so any regex characters in it act as pattern
			// syntax. With domain Sales, a type of Collection(Sales.Order) captures Order.
			Pattern TYPE_REGEX =
				Pattern.compile(".*" + domain + "\\.(\\w+).*");
			for (FunctionImport f:
				schema.getEntityContainer().getFunctionImports()) {
			 	if (f.getName().equals(name)) {
			 		log.debug("Found {} function in {}", f.getName(), url);
					// Inbound messages are typed by the function's first parameter, and outbound
					// messages by its return type; a function without parameters yields null
					// inbound.
					if (CamelOdataTransform.MESSAGE_DIRECTION.INBOUND.equals(direction)) {
						if (f.getParameters() == null ||
							f.getParameters().isEmpty()) {
							log.debug("{} has no parameters", f.getName());
							return null;
						}
						if (f.getParameters().size() > 1) {
							log.warn("{} has multiple parameters;  picking " +
									 "the first one...",	f.getName());
						}
						String type = ((Parameter) f.getParameters().get(0)).getType();
						Matcher m2 = TYPE_REGEX.matcher(type);
						return m2.matches()? m2.group(1): null;
					} else {
						Matcher m2 = TYPE_REGEX.matcher(f.getReturnType());
						return m2.matches()? m2.group(1): null;
					}
			 	}
			}
			//OData4j URL style for an entity set
			for (EntitySet e:
				 schema.getEntityContainer().getEntitySets()) {
				if (e.getName().equals(name)) {
				   log.debug(String.format("Found %s entity set in %s",
										   e.getName(), url));
				   // Removes the text up to the first dot, so Sales.Order gives Order and
				   // a.b.Order gives b.Order.
				   return e.getType().
					   substring(e.getType().indexOf('.') + 1);
				}
			}
			log.error("{} - No function or entity set found for {}",
					  domain, url);
			return null;
		}
	}
}
