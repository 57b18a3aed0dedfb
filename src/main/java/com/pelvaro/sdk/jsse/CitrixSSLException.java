/*
 * An IOException that carries a message code and optional format arguments instead of fixed text.
 * The readable message is resolved from a resource bundle only when asked for, for a given locale,
 * and getMessage uses the default locale. Instances can only be created from within the package.
 */
package com.pelvaro.sdk.jsse;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CitrixSSLException extends IOException
{
    static final long serialVersionUID = 0;
    /**
     * Base name of the resource bundle whose keys are the error message codes.
     */
    protected static final String ERROR_BUNDLE_NAME = "com.pelvaro.sdk.jsse.SSLErrorMessages";
    private final String errorMessageCode;
    private final Object[] errorMessageInserts;

    /**
     * A cause is attached only when it is non-null. The code is later used as a bundle key.
     */
    CitrixSSLException( final String errorMessageCode, final Throwable cause,
            final Object[] errorMessageInserts )
    {
        if ( cause != null )
            this.initCause( cause );

        this.errorMessageCode = errorMessageCode;
        this.errorMessageInserts = errorMessageInserts;
    }

    public String getErrorMessageCode()
    {
        return errorMessageCode;
    }

    public Object[] getErrorMessageInserts()
    {
        return errorMessageInserts;
    }

    public String getLocalizedMessage( final Locale locale )
    {
        String localizedMessage = null;

        ResourceBundle bundle;

        try
        {
            bundle = ResourceBundle.getBundle( ERROR_BUNDLE_NAME, locale );
        }
        catch ( final MissingResourceException ex )
        {
            // When the bundle itself cannot be found, a fixed English text naming the code is
            // returned instead.
            return "Could not load localized error message for \"" + errorMessageCode + "\"";
        }
        // A code missing from a bundle that was found is not caught here, so getString's
        // MissingResourceException reaches the caller.
        localizedMessage = bundle.getString( errorMessageCode );
        if ( errorMessageInserts != null )
            localizedMessage = MessageFormat.format( localizedMessage, errorMessageInserts );

        return localizedMessage;
    }

    public String getMessage()
    {
        return getLocalizedMessage( Locale.getDefault() );
    }
}
