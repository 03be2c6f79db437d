/*
 * Outbound counterpart to the inbound base. The inherited CXF logging runs only when the subclass
 * logger has debug enabled. Info-level summaries come from a nested interceptor that CXF adds to
 * the chain through getAdditionalInterceptors. Both paths read the logger and the header lists
 * from the same abstract getters.
 */
package com.calvelio.osa.commons.interceptors;

import com.calvelio.osa.commons.utils.LogMessageFormatter;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.cxf.ext.logging.LoggingOutInterceptor;
import org.apache.cxf.ext.logging.event.LogEventSender;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.PhaseInterceptor;
import org.slf4j.Logger;

public abstract class AbstractLoggingOutInterceptor extends LoggingOutInterceptor {

  protected AbstractLoggingOutInterceptor(final LogEventSender sender) {
      super(sender);
  }

  @Override
  public void handleMessage(Message message) throws Fault {
    if (getLog().isDebugEnabled()) {
        super.handleMessage(message);
    }
  }

  /**
   * A new nested interceptor is created on each call. It is an inner instance of this object, so
   * it uses this object's logger and header lists.
   */
  public Collection<PhaseInterceptor<? extends Message>> getAdditionalInterceptors() {
    Collection<PhaseInterceptor<? extends Message>> ret = new ArrayList<>();
    ret.add(new InfoLoggingOutInterceptor());
    return ret;
  }

  protected abstract Logger getLog();
  protected abstract String getLoggingContext();
  protected abstract String[] getIncludeProperties();
  protected abstract String[] getExcludeProperties();
  protected abstract String[] getIncludeHeaders();
  protected abstract String[] getExcludeHeaders();

  class InfoLoggingOutInterceptor extends AbstractPhaseInterceptor<Message> {

    InfoLoggingOutInterceptor() {
      // Bound to the send phase. It checks only whether info is enabled, so the summary is written
      // whenever info is on, including when the debug branch above has also run.
      super("send");
    }

    public void handleMessage(Message message) throws Fault {
      if (getLog().isInfoEnabled()) {
        getLog().info(LogMessageFormatter.getLoggingOutMessage(message, getIncludeHeaders(), getExcludeHeaders()));
      }
    }
  }

}
