package com.calvelio.osa.olingo.core.client;

import java.util.Map;

/**
 * Class is used to get {@link Consumer}.
 */
public interface ConsumerFactory {

    /**
     * Returns an instance of Consumer.
     */
    Consumer getConsumer();

    /**
     * Method to clear all ThreadLocal variables.
     */
    void clearThreadLocals();

    /**
     * Returns an instance of Consumer for the given headers.
     */
    Consumer getConsumer(Map<String, String> headers);
}
