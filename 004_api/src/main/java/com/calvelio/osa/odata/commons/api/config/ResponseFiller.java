package com.calvelio.osa.odata.commons.api.config;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.odata.commons.api.utils.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to provide internal support to fill headers with
 * {@link Context}s.
 */
public class ResponseFiller {

  private DomainConfiguration.HeaderNameDelimiter delimiter = DomainConfiguration.HeaderNameDelimiter.DOT;
  /**
   * Replaced on every fill call and returned directly, so it holds only the latest result.
   */
  private Map<String, String> customHeaders;

  public ResponseFiller(DomainConfiguration.HeaderNameDelimiter delimiter) {
    super();
    this.delimiter = delimiter;  
  }
  
  /**
   * Build the response headers from the response info of the context.
   * @param context The Context reference.
   * @return A Map holding values for the response.
   */
  public Map<String, String> fill(Context context) {
	  
	customHeaders = new HashMap<String, String>();
    
    if (context.getResponseInfo().getCorrelationId() != null) {
      customHeaders.put("CorrelationId", 
          context.getResponseInfo().getCorrelationId().getId());
    }
    
    if (context.getResponseInfo().getInstanceId() != null) {
      customHeaders.put("InstanceId", 
          context.getResponseInfo().getInstanceId().getId());
    }
    
    if (context.getResponseInfo().getProductId() != null) {
      customHeaders.put("ProductId", 
          context.getResponseInfo().getProductId().getId());
    }
    
    // add the extension items
    if (context.getResponseInfo().getExtensionItems() != null) {
      // With DOT, keys look like "ResponseInfo.ExtensionItem.<key>".
      for (ExtensionItem extensionItem : context.getResponseInfo().getExtensionItems()) {
        customHeaders.put(
        		"ResponseInfo"			+ 
				delimiter.value() +
				"ExtensionItem"			+ 
				delimiter.value() +
					extensionItem.getKey(),
					extensionItem.getValue());
      }
    } 
    
    // add the extra header content
    for (Map.Entry<String, String> entry : context.getResponseExtraHeaders().entrySet()) {
      customHeaders.put(entry.getKey(), entry.getValue());
    }
    
    // copy the fault type and fault headers into the response
    String faultType = (String) Context.getServiceContext().getExtraHeaders().get("Fault.Type");
    if (faultType != null) {
      customHeaders.put("Fault.Type", faultType);
    }
    String fault = (String) Context.getServiceContext().getExtraHeaders().get("Fault");
    if (fault != null) {
      customHeaders.put("Fault", fault);
    }
    
		return customHeaders;
  }
}
