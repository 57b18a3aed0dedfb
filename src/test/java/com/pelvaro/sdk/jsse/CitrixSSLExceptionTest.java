/*
 * Tests the exception's messages: the code selects a message, and the inserts fill its
 * placeholders in order. The message is expected to be the same in any locale. Every listed code
 * the library throws must have a message with no placeholder left over.
 */
package com.pelvaro.sdk.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class CitrixSSLExceptionTest
{
    @Test
    void formatsTheMessageOfItsCode()
    {
        // The first insert is the quoted subject, as ValidatingTrustManager.fail builds it.
        Object[] inserts = { "\"CN=server.test\"", "other.test", "server.test" };
        CitrixSSLException ex = new CitrixSSLException( "COMMON_NAME_MISMATCH", null, inserts );
        assertEquals( "COMMON_NAME_MISMATCH", ex.getErrorMessageCode() );
        assertEquals( inserts, ex.getErrorMessageInserts() );
        assertEquals( "The certificate \"CN=server.test\" was expected for other.test but is for server.test.",
                ex.getMessage() );
        assertEquals( ex.getMessage(), ex.getLocalizedMessage( Locale.GERMANY ) );
        assertEquals( "The server negotiated a protocol or cipher suite that the connection doesn't allow.",
                new CitrixSSLException( "GENERAL_ERROR", null, new Object[ 0 ] ).getMessage() );
    }

    @Test
    void everyThrownCodeHasAMessage()
    {
        String[] codes = { "INITIALISATION_ERROR", "GENERAL_ERROR", "UNKNOWN_CERTIFICATE_ERROR",
                           "INSUFFICIENT_CRYPTOGRAPHY", "KEYLENGTH_TOO_SHORT", "CERTIFICATE_EXPIRED",
                           "CERTIFICATE_NOT_YET_VALID", "CERTIFICATE_NOT_TRUSTED", "COMMON_NAME_MISMATCH",
                           "CERTIFICATE_REVOKED", "REVOCATION_STATUS_UNKNOWN" };
        for ( int i = 0 ; i < codes.length ; i++ )
            assertFalse( new CitrixSSLException( codes[ i ], null, new Object[] { "a", "b", "c" } ).getMessage()
                    .contains( "{" ), codes[ i ] );
    }
}
