/*
 * Server-side outbound logger that gives the abstract base its own logger and the header and
 * property lists injected through setters. Its post-construct step marks the excluded headers and
 * properties as sensitive in the inherited CXF logging, so the verbose output masks them. Info
 * summaries come from the base's nested send-phase interceptor.
 */
package com.calvelio.osa.commons.interceptors.server;

import com.calvelio.osa.commons.interceptors.AbstractLoggingOutInterceptor;
import com.calvelio.osa.commons.interceptors.OsaVerboseEventSender;

import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class OsaLoggingOutInterceptor extends AbstractLoggingOutInterceptor {
  private static final Logger LOGGER = LoggerFactory.getLogger(OsaLoggingOutInterceptor.class);

  private String[] includeProperties;
  private String[] excludeProperties;
  private String[] includeHeaders;
  private String[] excludeHeaders;
  /**
   * One static sender serves every instance of this class and logs to LOGGER, so the level set in
   * init is shared by all of them.
   */
  private static final OsaVerboseEventSender eventSender = new OsaVerboseEventSender(LOGGER);

  public OsaLoggingOutInterceptor() {
    super(eventSender);
  }

  @PostConstruct
  private void init() {
    eventSender.setLoggingLevel(Level.DEBUG);
    if(this.excludeHeaders != null){
      this.addSensitiveProtocolHeaderNames(Set.of(this.excludeHeaders));
    }

    if(this.excludeProperties != null){
      this.addSensitiveElementNames(Set.of(this.excludeProperties));
    }
  }

  public Logger getLog() {
    return LOGGER;
  }

  protected String getLoggingContext() {
    return "Server Outbound Logging";
  }

  public String[] getIncludeProperties() {
    return includeProperties;
  }

  public void setIncludeProperties(String[] includeProperties) {
    this.includeProperties = includeProperties;
  }

  public String[] getExcludeProperties() {
    return excludeProperties;
  }

  public void setExcludeProperties(String[] excludeProperties) {
    this.excludeProperties = excludeProperties;
  }

  public String[] getIncludeHeaders() {
    return includeHeaders;
  }

  public void setIncludeHeaders(String[] includeHeaders) {
    this.includeHeaders = includeHeaders;
  }

  public String[] getExcludeHeaders() {
    return excludeHeaders;
  }

  public void setExcludeHeaders(String[] excludeHeaders) {
    this.excludeHeaders = excludeHeaders;
  }
}
