/*
 * Checked exception that DefaultApikeyValidator.validate throws when a known key reports as
 * expired; validateApikeys declares it, so callers must catch or propagate it.
 */
package com.calvelio.osa.commons.security;

public class ApikeyExpiredException extends Exception
{
    private static final long serialVersionUID = -3778671107980465237L;

    public ApikeyExpiredException()
    {
        super();
    }

    public ApikeyExpiredException(Throwable cause)
    {
        super(cause);
    }

    public ApikeyExpiredException(String message)
    {
        super(message);
    }

    public ApikeyExpiredException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
