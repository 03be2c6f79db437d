/*
 * Server-side inbound logger that gives the abstract base its own logger and the header and
 * property lists set through bean setters. After injection, the post-construct step registers the
 * excluded headers and properties as sensitive names with the inherited CXF logging, so the
 * verbose output masks them.
 */
package com.calvelio.osa.commons.interceptors.server;

import com.calvelio.osa.commons.interceptors.AbstractLoggingInInterceptor;
import com.calvelio.osa.commons.interceptors.OsaVerboseEventSender;

import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class OsaLoggingInInterceptor extends AbstractLoggingInInterceptor {
  private static final Logger LOGGER = LoggerFactory.getLogger(OsaLoggingInInterceptor.class);

  private String[] includeProperties;
  private String[] excludeProperties;

  private String[] includeHeaders;
  private String[] excludeHeaders;
  /**
   * Static and shared by every instance of this class, so the level set in init applies to all of
   * them. It always writes to LOGGER.
   */
  private static final OsaVerboseEventSender eventSender = new OsaVerboseEventSender(LOGGER);

  public OsaLoggingInInterceptor() {
    super(eventSender);
  }

  /**
   * Must run after the setters, because it reads the exclude arrays. Set.of throws on duplicate or
   * null entries, so configured arrays need distinct, non-null names. The DEBUG level sends the
   * verbose output to debug logs.
   */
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
    return "Server Inbound Logging";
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
