package com.calvelio.osa.odata.commons.api.config;

import com.calvelio.osa.commons.config.RequestInfoFiller;
import com.calvelio.osa.odata.commons.api.utils.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

/**
 * Iterates over a servicecontext and fill the request info with data from the headers in the map.
 */
public interface ODataRequestInfoFiller extends RequestInfoFiller {

  public  void fill (Context context);

  /**
   * Overloads read request data either from a multi-valued header map or from a header-name
   * iterator paired with JAX-RS HttpHeaders.
   */
  public  void fill(Context context, Map<String,List<String>> headers);

  public  void fill(Context context, Iterator<String> theHeaders, HttpHeaders htheaders);
}
