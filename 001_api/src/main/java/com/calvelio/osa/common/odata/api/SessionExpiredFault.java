/*
 * A CommonClientFault subtype in the "common" namespace that adds no fields; its attribute map and
 * builder setters all come from the parent.
 */
package com.calvelio.osa.common.odata.api;

import com.calvelio.osa.odata.commons.core.annotations.MappedNamespace;

import java.util.Map;

@MappedNamespace(name = "common")
public class SessionExpiredFault extends CommonClientFault {
    private static final long serialVersionUID = 54L;

    @Override() public SessionExpiredFault clone() throws CloneNotSupportedException {
        return (SessionExpiredFault) super.clone();
    }

    /**
     * Returns the parent's map unchanged, since this subtype has nothing of its own to report.
     */
    @Override
    protected Map<String, Object> getODataTypeAttributes() {
        final Map<String, Object> attributes = super.getODataTypeAttributes();
        return attributes;
    }

    public static SessionExpiredFaultBuilder<?> builder() {
        return builder(new SessionExpiredFault());
    }

    public static SessionExpiredFaultBuilder<?> builder(SessionExpiredFault instance) {
        return new SessionExpiredFaultBuilder(instance);
    }

    /**
     * Hands the instance to the parent builder so its inherited setters act on it. It keeps a
     * typed reference so build returns SessionExpiredFault.
     */
    public static class SessionExpiredFaultBuilder<T extends SessionExpiredFaultBuilder<T>>
            extends CommonClientFault.CommonClientFaultBuilder<T> {
        private SessionExpiredFault instance;

        protected SessionExpiredFaultBuilder(SessionExpiredFault instance) {
            super(instance);
            this.instance = instance;
        }

        public SessionExpiredFault build() {
            return this.instance;
        }
    }
}
