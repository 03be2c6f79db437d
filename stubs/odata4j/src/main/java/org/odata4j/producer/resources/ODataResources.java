// Stand-in for the odata4j fork's JAX-RS application (its resources and providers): the plain host
// of an ODataProducer on CXF. The caller hands the list to JAXRSServerFactoryBean.setServiceBeans.
package org.odata4j.producer.resources;

import java.util.ArrayList;
import java.util.List;

import org.odata4j.producer.ODataProducer;

public class ODataResources {

  private ODataResources() {
  }

  /**
   * The JAX-RS service beans that serve the producer: the root resource, which answers every OData
   * URL below the address (providers such as exception mappers are the caller's).
   */
  public static List<Object> create(ODataProducer producer) {
    List<Object> beans = new ArrayList<Object>();
    beans.add(new ODataRootResource(producer));
    return beans;
  }
}
