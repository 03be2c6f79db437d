/*
 * Configures an api-key handler with two keys and checks that a known key in a query string
 * passes, while an unknown key fails once unknown keys are no longer ignored.
 */
package com.calvelio.osa.commons.security;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ApikeyTest {

    @Test
    void configuredKeyFromQueryStringPassesAndUnknownKeyFails() throws Exception {
        Properties props = new Properties();
        props.setProperty(ApikeyValidator.CFG_INIT, "key-one, key-two");
        AbstractApikeyHandler handler = new AbstractApikeyHandler() { };
        handler.setInitProperties(props);
        handler.createDefaultApikeyValidator();

        handler.validateApikeys(AbstractApikeyHandler.parseQueryString("$top=2&apikey=key-two", "apikey"));

        handler.setIgnoreUnknownApikeys(false);
        assertThrows(InvalidApikeyException.class,
            () -> handler.validateApikeys(AbstractApikeyHandler.parseQueryString("ApiKey=key-three&apikey=key-one", "apikey")));
    }
}
