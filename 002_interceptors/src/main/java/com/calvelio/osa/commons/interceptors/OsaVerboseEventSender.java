/*
 * An SLF4J verbose event sender that formats each CXF log event with CXF's LogMessageFormatter. It
 * writes every event to the single logger given at construction, whatever the event.
 */
package com.calvelio.osa.commons.interceptors;

import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogMessageFormatter;
import org.apache.cxf.ext.logging.slf4j.Slf4jVerboseEventSender;
import org.slf4j.Logger;

public class OsaVerboseEventSender extends Slf4jVerboseEventSender {

  private final Logger logger;

  public OsaVerboseEventSender(final Logger logger) {
    this.logger = logger;
  }

  @Override
  protected String getLogMessage(final LogEvent event) {
    return LogMessageFormatter.format(event);
  }

  @Override
  protected Logger getLogger(final LogEvent event) {
    return logger;
  }
}
