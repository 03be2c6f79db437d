/*
 * Spring-managed settings for one running instance: the local host name, the domain configurations
 * keyed by domain name, an instance tag and a role worked out from OSARole beans. Spring sets the
 * context through setApplicationContext, then afterPropertiesSet merges the domain array into the
 * map, generates the tag, resolves the role and validates the domains. The instance id is derived
 * lazily from a hash of host name, domain array and tag together with the work path, and is then
 * cached.
 */
package com.calvelio.osa.odata.commons.core.config;

import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.commons.config.InstanceTag;
import com.calvelio.osa.commons.exceptions.ConfigurationException;
import com.calvelio.osa.commons.utils.InstanceTagUtils;
import com.calvelio.osa.commons.utils.OSARole;
import com.calvelio.osa.commons.utils.XmlUtil;
import com.calvelio.osa.odata.commons.core.utils.InstanceIdUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Generic Instance Configuration for the Osa Instance context
 */
public class InstanceConfiguration implements ApplicationContextAware, InitializingBean {

  private static final Logger LOG = LoggerFactory.getLogger(InstanceConfiguration.class);

  // ------------------------------------------------------
  // Properties
  // ------------------------------------------------------
  private String hostName;
  /**
   * Set through the setter or the single-domain constructor; copied into domainMap by
   * initializeDomainMap and also part of the instance hash.
   */
  private DomainConfiguration[] domainConfiguration;
  private InstanceTag instanceTag;
  /**
   * Becomes true once a tag comes from a system property; setInstanceTag then ignores every later
   * tag.
   */
  private boolean lockInstanceTag = false;
  private ApplicationContext applicationContext;
  /**
   * Domain name to configuration. With the default HashMap the key order is unspecified, and that
   * order drives both the display name and the fallback domain.
   */
  private Map<String, DomainConfiguration> domainMap = new HashMap<>();
  private OSARole role;
  private String domainDisplayName;
  /**
   * Stored exactly as given; this class never expands the placeholder before handing it to
   * InstanceIdUtil.
   */
  private String osaWorkPath = "${user.home}/osa-work";

  // cached instance id, computed on first request
  private String instanceId;

  // ------------------------------------------------------
  // Constructor(s)
  // ------------------------------------------------------
  public InstanceConfiguration() throws UnknownHostException {
    this.hostName = InetAddress.getLocalHost().getHostName();
  }

  public InstanceConfiguration(Map<String, DomainConfiguration> domainMap) throws UnknownHostException {
    // The given map is used as is, not copied; domainConfiguration is still null here, so
    // initializeDomainMap returns at once.
    this.domainMap = domainMap;
    this.hostName = InetAddress.getLocalHost().getHostName();
    initializeDomainMap();
  }

  public InstanceConfiguration(DomainConfiguration domainConfiguration) throws UnknownHostException {
    this.domainConfiguration = new DomainConfiguration[] { domainConfiguration };
    // initializeDomainMap below puts this same entry under the same key again, so the map still
    // holds one entry.
    this.domainMap.put(domainConfiguration.getDomainName(), domainConfiguration);
    this.hostName = InetAddress.getLocalHost().getHostName();
    initializeDomainMap();
  }

  public void setInstanceNameProperty(ApplicationContext applicationContext, String instanceNameProperty) {

    // Nothing happens for a null or blank property name, or when the named system property is not
    // set.
    if (instanceNameProperty != null && instanceNameProperty.trim().length() > 0) {
      String instanceNamePropertyValue = System.getProperty(instanceNameProperty);
      if (instanceNamePropertyValue != null) {
        setInstanceTag(InstanceTagUtils.generateInstanceTag(applicationContext, instanceNamePropertyValue));
        lockInstanceTag = true; // ensure the instance id isn't overwritten
        LOG.info("System property '{}={}' is used for instance id calculation", instanceNameProperty, instanceNamePropertyValue);
      }
    }

  }

  /**
   * Combines host name, domain array and tag with the usual 31-multiplier scheme, where a null
   * part adds 0. With all three null: 31*1 = 31, then 31*31 = 961, then 961*31 = 29791.
   */
  public int getInstanceHash() {

    final int prime = 31;
    int result = 1;
    result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
    result = prime * result + ((domainConfiguration == null) ? 0 : Arrays.hashCode(domainConfiguration));
    // A blank tag counts the same as no tag, so whitespace-only tags don't alter the hash.
    result = prime * result + ((instanceTag == null || instanceTag.getTag().trim().length() == 0) ? 0 : instanceTag.getTag().hashCode());
    return result;
  }

  /**
   * Returns the instance id, computed once from the instance hash and the work path.
   *
   * @return
   */
  public String getInstanceId() {
    // Computed on first call and never refreshed, so later changes to host, domains, tag or work
    // path leave the id unchanged; call it only once configuration is complete.
    if (null == instanceId) {
      instanceId = InstanceIdUtil.getInstanceId(getInstanceHash(), osaWorkPath);
    }

    return instanceId;
  }

  public String getDomainDisplayName() {
    // Built once and cached; for domains a and b, in map order, the result is a-b.
    if (domainDisplayName == null) {
      String[] domainNames = getDomainNames();
      // The assert only runs with assertions enabled; otherwise an empty map makes domainNames[0]
      // throw ArrayIndexOutOfBoundsException.
      assert domainNames.length > 0 : "InstanceConfiguration is invalid. There should be at least one domain configured";
      String result = domainNames[0];
      if (domainNames.length > 1) {
        LOG.info("{} domains found. Returning concatenation of domain names ", domainNames.length);
        for (int i = 1; i < domainNames.length; i++) {
          result += "-" + domainNames[i];
        }
      }
      domainDisplayName = result;
    }
    return domainDisplayName;
  }

  /**
   * Return domain name associated with current instance
   *
   * @return
   */
  public String[] getDomainNames() {
    // The order follows the map's key iteration.
    return domainMap.keySet().toArray(new String[domainMap.keySet().size()]);
  }

  private void initializeDomainMap() {
    if (this.domainConfiguration == null) {
      return;
    }
    for (int i = 0; i < this.domainConfiguration.length; i++) {
      // A later entry with the same domain name replaces an earlier one, including entries already
      // put by a constructor.
      this.domainMap.put(domainConfiguration[i].getDomainName(), domainConfiguration[i]);
    }
  }

  // ------------------------------------------------------
  // Getter & Setter
  // ------------------------------------------------------

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  public ApplicationContext getApplicationContext() {
    return this.applicationContext;
  }

  /**
   * Returns Domain Configuration based on domain name (case-sensitive, exact match)
   * Default to first one if there is no exact match.
   *
   * @param domainName - required for multiple domains otherwise it would be ignored
   * @return
   */
  public DomainConfiguration getDomainConfiguration(final String domainName) {
    // A null or unknown name falls back to the first key in iteration order; an empty map makes
    // iterator().next() throw NoSuchElementException.
    DomainConfiguration config = domainMap.get(domainName);
    if (config == null) {
      // if there is no domain defined return first one.
      return domainMap.get(domainMap.keySet().iterator().next());
    }
    return config;
  }

  public void setDomainConfiguration(DomainConfiguration[] domainConfiguration) {
    // Only stores the array; the map is filled from it when afterPropertiesSet runs.
    this.domainConfiguration = domainConfiguration;
  }

  @Override
  public void afterPropertiesSet() {
    // Order matters: the role lookup needs applicationContext already set, and validation receives
    // that role, so it must come last.
    initializeDomainMap();
    initInstanceTag();
    this.role = getInstanceRole(applicationContext);
    XmlUtil.logJaxpImplementationInfo(LOG);

    for (DomainConfiguration dc : domainMap.values()) {
      // don't validate common configuration
      if (!"common".equalsIgnoreCase(dc.getDomainName())) {
        // Every domain except one named common, in any letter case, is validated against the
        // resolved role.
        dc.validate(role);
      }
    }
  }

  public String getHostName() {
    return this.hostName;
  }

  public boolean isServer() {
    // role is null until afterPropertiesSet runs, so the role checks throw NullPointerException
    // before then.
    return this.role.equals(OSARole.OR_SERVER);
  }

  public boolean isClient() {
    return this.role.equals(OSARole.OR_CLIENT);
  }

  public OSARole getOsaRole() {
    return this.role;
  }

  public String getInstanceTag() {
    // Throws NullPointerException while no tag has been set.
    return this.instanceTag.getTag();
  }

  /**
   * Set the path for OSA work location. Defaults to ${user.home}/osa-work.
   *
   * @param osaWorkPath
   */
  public void setOsaWorkPath(String osaWorkPath) {
    this.osaWorkPath = osaWorkPath;
  }

  public void setInstanceTag(InstanceTag instanceTag) {
    // Once locked, the tag stays as it was and the attempt is only logged.
    if (!this.lockInstanceTag) {
      this.instanceTag = instanceTag;
      LOG.info("InstanceTag is set to {}", instanceTag);
    } else {
      LOG.info("Attempted to set InstanceTag to {} but it was locked, so it remains {}", instanceTag, this.instanceTag);
    }
  }

  // ------------------------------------------------------
  // Private Methods
  // ------------------------------------------------------
  private void initInstanceTag() {
    // Goes through setInstanceTag, so a tag locked by setInstanceNameProperty survives this call.
    setInstanceTag(InstanceTagUtils.generateInstanceTag(applicationContext));
  }

  /**
   * Collects OSARole beans without non-singletons or eager initialisation, then maps server plus
   * client to OR_MIXED, either one alone to its own role, and neither to a ConfigurationException.
   */
  private static synchronized OSARole getInstanceRole(ApplicationContext applicationContext) {
    assert applicationContext != null : "The method InstanceConfiguration.getInstanceRole needs a valid applicationContext, but got a null value";
    Map<String, OSARole> instanceMap = applicationContext.getBeansOfType(OSARole.class, false, false);
    OSARole[] roles = instanceMap.values().toArray(new OSARole[instanceMap.size()]);
    boolean server = OSARole.OR_SERVER.isOneOf(roles);
    boolean client = OSARole.OR_CLIENT.isOneOf(roles);
    if (server && client) {
      return OSARole.OR_MIXED;
    }
    if (server) {
      return OSARole.OR_SERVER;
    }
    if (client) {
      return OSARole.OR_CLIENT;
    }

    throw new ConfigurationException("Instance configuration is incorrect. Instance should be at least in a CLIENT or SERVER role");
  }
}
