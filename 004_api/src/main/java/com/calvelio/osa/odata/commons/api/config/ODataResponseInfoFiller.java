package com.calvelio.osa.odata.commons.api.config;

import com.calvelio.osa.odata.commons.api.utils.Context;

/**
 * Fills the response info of a context.
 */
public interface ODataResponseInfoFiller {

  public  void fill (Context context);
  
  /**
   * Chooses which configured domain an implementation uses when filling.
   */
  public void setDomainName(String domainName);

}
