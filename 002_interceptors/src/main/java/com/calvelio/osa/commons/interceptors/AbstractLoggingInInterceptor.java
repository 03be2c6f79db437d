/*
 * Inbound CXF logging that passes the message to the inherited verbose interceptor only when the
 * subclass logger has debug enabled. When only info is enabled, it instead writes one summary line
 * built by LogMessageFormatter from the subclass's header include and exclude lists. Subclasses
 * supply that logger and those lists through the abstract getters below.
 */
package com.calvelio.osa.commons.interceptors;

import com.calvelio.osa.commons.utils.LogMessageFormatter;

import org.apache.cxf.ext.logging.LoggingInInterceptor;
import org.apache.cxf.ext.logging.event.LogEventSender;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.slf4j.Logger;

public abstract class AbstractLoggingInInterceptor extends LoggingInInterceptor {

  protected AbstractLoggingInInterceptor(final LogEventSender sender) {
      super(sender);
  }

  public void handleMessage(Message message) throws Fault {
    if (getLog().isDebugEnabled()) {
        super.handleMessage(message);
    }
    else if (getLog().isInfoEnabled()) {
      getLog().info(LogMessageFormatter.getLoggingInMessage(message, getIncludeHeaders(), getExcludeHeaders()));
    }
  }

  protected abstract Logger getLog();
  protected abstract String getLoggingContext();
  protected abstract String[] getIncludeProperties();
  protected abstract String[] getExcludeProperties();
  protected abstract String[] getIncludeHeaders();
  protected abstract String[] getExcludeHeaders();

}
