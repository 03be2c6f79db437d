package com.calvelio.osa.odata.commons.core.config;

import com.calvelio.osa.commons.config.DomainConfiguration;

/**
 * ODataConfiguration stores the required context
 * information like instance and domain specific details
 * to provide required configuration for server and client
 *
 * For each domain served by the service we will configure unique
 * instance of this class to identify domains uniquely i.e. to
 * retrieve the Spring context that domain has registered and
 * supports.
 */
public interface ODataConfiguration {

  /**
   * Return InstanceConfiguration
   * @return
   */
  InstanceConfiguration getInstanceConfiguration();

  /**
   * Return Domain specific configuration
   * @return
   */
  DomainConfiguration getDomainConfiguration();

  /*
   * File containing entity model specifications in edmx format
   * for given domain
   */
  String getSchemaFile();

  /**
   * Return edm name space for the entity.
   * @return
   */
  String getNamespace();
}
