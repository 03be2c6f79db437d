/*
 * Spring factory bean that returns the Tracer bean named by tracerBeanName when the application
 * context holds one, and otherwise an OpenTracing no-op tracer. Code that takes a Tracer therefore
 * always receives a usable instance, even with tracing left unconfigured.
 */
package com.calvelio.osa.odata.commons.api.opentracing;

import io.opentracing.Tracer;
import io.opentracing.noop.NoopTracerFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class TracerFactory implements FactoryBean<Tracer>, ApplicationContextAware {

    private String tracerBeanName;
    private ApplicationContext applicationContext;

    public void setTracerBeanName(String tracerBeanName) {
        this.tracerBeanName = tracerBeanName;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public Tracer getObject() throws Exception {
        // A null name and a name with no bean both lead to the no-op tracer; a bean under that
        // name that is not a Tracer fails the cast with ClassCastException.
        if (tracerBeanName != null && applicationContext.containsBean(tracerBeanName)) {
            return (Tracer) applicationContext.getBean(tracerBeanName);
        }

        return NoopTracerFactory.create();
    }

    @Override
    public Class<?> getObjectType() {
        return Tracer.class;
    }
}
