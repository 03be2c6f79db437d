/*
 * Fills response metadata for OData calls in two directions. fill completes a context's
 * ResponseInfo with this instance's id and the request's correlation id, but only when those are
 * missing. fillFromHeaders parses received headers into the client context's ResponseInfo and its
 * extra-header map. A DomainConfiguration is chosen either in the two-argument constructor or
 * later through setDomainName. When Spring builds the filler with the no-argument constructor, the
 * InstanceConfiguration is autowired and afterPropertiesSet rejects a missing one.
 */
package com.calvelio.osa.odata.commons.api.config;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.common.odata.api.ProductId;
import com.calvelio.osa.common.odata.api.message.CorrelationId;
import com.calvelio.osa.common.odata.api.message.InstanceId;
import com.calvelio.osa.common.odata.api.message.ResponseInfo;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.odata.commons.api.utils.Context;
import com.calvelio.osa.odata.commons.core.config.InstanceConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultResponseInfoFiller implements ODataResponseInfoFiller, ApplicationContextAware, InitializingBean {

  Logger log = LoggerFactory.getLogger(DefaultResponseInfoFiller.class);

  @Autowired
  protected InstanceConfiguration instanceConfiguration;

  protected DomainConfiguration domainConfiguration;

  protected ApplicationContext applicationContext;
  
  public DefaultResponseInfoFiller() {
  }
  
  /**
   * An unknown domain name is replaced by the first configured name rather than rejected.
   */
  public DefaultResponseInfoFiller(InstanceConfiguration config, String domainName) {
    this.instanceConfiguration = config;
    if (!Arrays.asList(instanceConfiguration.getDomainNames()).contains(domainName)) {
      domainName = instanceConfiguration.getDomainNames()[0];
      log.info("Supplied domainName does not exist in Instance Configuration. Picking the first: " + domainName);
    }
    domainConfiguration = instanceConfiguration.getDomainConfiguration(domainName);
  }

  @Override
  public void fill(Context context) {
    // Ids already present are kept. A missing InstanceId comes from the instance configuration,
    // and a missing CorrelationId is copied from the request info of the static service context.
    if (context.getResponseInfo().getInstanceId() == null) {
      context.getResponseInfo().setInstanceId(getInstanceId());
      if (log.isTraceEnabled()) {
        if (context.getResponseInfo().getInstanceId() != null) {
          log.trace("Setting ResponseInfo.InstanceId to " + getStringInstanceId(context.getResponseInfo().getInstanceId()));
        }
      }
    }
    if (context.getResponseInfo().getCorrelationId() == null) {
      context.getResponseInfo().setCorrelationId(Context.getServiceContext().getRequestInfo().getCorrelationId());
      if (log.isTraceEnabled()) {
        if (context.getResponseInfo().getCorrelationId() != null) {
          log.trace("Setting ResponseInfo.CorrelationId to " + context.getResponseInfo().getCorrelationId().getId());
        }
      }
    }
  }
  
  /**
   * Processes a Map of OData response headers in OSA header name format.
   * 
   * This implementation:
   * 			fills the Client Context Response Info fields
   * 			puts any other header keys into the response extra headers map
   * 
   * @param headerMap
   */
  public void fillFromHeaders(Map<String, String> headerMap) {
	  
	  // Results go into the ResponseInfo of the static client context, not a passed-in context. A
	  // null headerMap leaves that context untouched.
	  ResponseInfo responseInfo = Context.getClientContext().getResponseInfo();
	  if (headerMap != null) {
		  List<ExtensionItem> extensionItems = new ArrayList<ExtensionItem>();
		  for (Map.Entry<String, String> entry : headerMap.entrySet()) {
			  String key = entry.getKey();
			  // Names compare case-insensitively, and the exact names are tested before the
			  // prefixed forms. When two headers set the same field, the one seen later in map
			  // iteration wins.
			  if ("CorrelationId".equalsIgnoreCase(key)) {
				  CorrelationId corid = new CorrelationId();
				  corid.setId(entry.getValue());
				  responseInfo.setCorrelationId(corid);
			  } else if ("ProductId".equalsIgnoreCase(key)) {
				  ProductId prodid = new ProductId();
				  prodid.setId(entry.getValue());
				  responseInfo.setProductId(prodid);
			  } else if ("ResourceId".equalsIgnoreCase(key)) {
				  responseInfo.setResourceId(entry.getValue());
			  } else if ("InstanceId".equalsIgnoreCase(key)) {
				  InstanceId instrid = new InstanceId();
				  instrid.setId(entry.getValue());
				  responseInfo.setInstanceId(instrid);
			  } else if (matchOsaHeader(key, "ClientInfo", "InstanceId")) {
				  InstanceId instrid = new InstanceId();
				  instrid.setId(entry.getValue());
				  responseInfo.setInstanceId(instrid);
			  } else if (matchOsaHeader(key, "ResponseInfo", "ExtensionItem")) {
				  // Strips the two names plus two one-character delimiters. For
				  // ResponseInfo.ExtensionItem.Color the offset is 12 + 13 + 2 = 27, leaving Color
				  // as the key.
				  key = key.substring(("ResponseInfo".length() + "ExtensionItem".length() + 2));
				  extensionItems.add(
						  ExtensionItem.builder().setKey(key).setValue(entry.getValue()).build());
              } else {
				  // Any header not recognised above passes through unchanged into the response
				  // extra headers.
				  Context.getClientContext().getResponseExtraHeaders().put(key, entry.getValue());
              }
		  }
		  // Items taken from the headers take priority. Existing items survive only under keys the
		  // headers did not supply, and the merged list replaces the old one.
		  responseInfo.setExtensionItems(
				  mergeExtensionItems(extensionItems, responseInfo.getExtensionItems()));
	  }
  }

	/**
	 * Appends to target each addition whose key target lacks, mutating and returning target. For
	 * example, with target keys {a} and addition keys {a, b}, only b is appended.
	 */
	private static List<ExtensionItem> mergeExtensionItems(
			List<ExtensionItem> target, List<ExtensionItem> addition) {
		if (addition == null || addition.isEmpty()) {
			return target;
		}
		Set<String> targetKeys = new HashSet<String>();
		for (ExtensionItem targetItem: target) {
			targetKeys.add(targetItem.getKey());
		}
		for (ExtensionItem additionalItem: addition) {
			if (!targetKeys.contains(additionalItem.getKey())) {
				target.add(additionalItem);
			}
		}
		return target;
	}
	
	/**
	 * Case-insensitive prefix test of the path parts, stepping one character between parts without
	 * comparing that character. For ClientInfo, InstanceId it looks for clientinfo at 0 and
	 * instanceid at 11, so both ClientInfo.InstanceId and ClientInfo_InstanceId match.
	 */
	private boolean matchOsaHeader(String header, String... path) {
		header = header.toLowerCase();
		int index = 0;
		for (String part: path) {
			if (!header.startsWith(part.toLowerCase(), index)) {
				return false;
			}
			index += (part.length() + 1);
		}
		return true;
	}
  
  private InstanceId getInstanceId() {
    InstanceId instanceId = new InstanceId();
    instanceId.setId(instanceConfiguration.getInstanceId());
    return instanceId;
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Spring calls this after injection. Failing here stops startup when no InstanceConfiguration
    // was injected, since fill and setDomainName dereference it.
    if (instanceConfiguration == null) {
      throw new RuntimeException("DefaultResponseInfoFiller requires an instanceConfiguration object, but it was null");
    }
  }
  @Override
  public void setDomainName(String domainName) {
    // A known name replaces the current configuration, with a warning if a different domain was
    // set. An unknown name is logged and keeps the current configuration, falling back to the
    // first configured domain only when none is set yet.
    if (Arrays.asList(instanceConfiguration.getDomainNames()).contains(domainName)) {
      if (domainConfiguration != null && ! domainConfiguration.getDomainName().equals(domainName)) {
        log.warn("Overwriting the domainConfiguration definition on the ResponseInfoFiller from domain: "+domainConfiguration.getDomainName()+
            " to " + domainName);
      }
      domainConfiguration = instanceConfiguration.getDomainConfiguration(domainName);
    } 
    else {
      log.error("The supplied domainName: " +domainName+" cannot be found in the configuration of this instance (InstanceConfiguration)");
      if (domainConfiguration == null) {
        String firstDomainName = instanceConfiguration.getDomainNames()[0];
        log.info("Setting the domainConfiguration to the first available domainName in the instance configuration: "+firstDomainName);
        domainConfiguration = instanceConfiguration.getDomainConfiguration(firstDomainName);
      }
    }
  }

  /**
   * Null-safe accessor that serves only the trace message in fill.
   */
  private String getStringInstanceId(InstanceId instanceId) {
    if (instanceId == null) {
      return null;
    }
    return instanceId.getId();
  }
}
