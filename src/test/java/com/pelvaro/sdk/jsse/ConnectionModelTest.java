/*
 * Tests that the connection model keeps a set cipher suite only if it is allowed for the model's
 * protocols, and does not keep the order the suites were given in. Protocols other than SSLv3 and
 * TLSv1 are dropped, along with duplicates. Models with the same protocols, common name and
 * revocation policy are equal and share a hash code.
 */
package com.pelvaro.sdk.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ConnectionModelTest
{
    static ConnectionModel model( String... protocols )
    {
        ConnectionModel model = new ConnectionModel();
        for ( int i = 0 ; i < protocols.length ; i++ )
            model.addAllowedProtocol( protocols[ i ] );
        model.setCipherSuites( new String[] { "SSL_RSA_WITH_RC4_128_MD5", "TLS_RSA_WITH_NULL_SHA",
                                              "TLS_RSA_WITH_AES_128_CBC_SHA" } );
        return model;
    }

    @Test
    void keepsOnlyAllowedCipherSuitesInTheirOrder()
    {
        // Under TLSv1 the NULL suite is dropped and AES comes before RC4, the reverse of the input
        // order; under SSLv3 only the SSL_ suite remains.
        assertArrayEquals( new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_RC4_128_MD5" },
                model( "TLSv1" ).getCipherSuites() );
        assertArrayEquals( new String[] { "SSL_RSA_WITH_RC4_128_MD5" }, model( "SSLv3" ).getCipherSuites() );
        ConnectionModel unset = new ConnectionModel();
        unset.addAllowedProtocol( "TLSv1" );
        // With no suites set, the whole allowed list is returned.
        assertArrayEquals( ConnectionModel.ALLOWED_CIPHERSUITES, unset.getCipherSuites() );
    }

    @Test
    void allowsOnlySslV3AndTlsV1Once()
    {
        // TLSv1.2 and the second SSLv3 are dropped, leaving SSLv3 before TLSv1.
        assertArrayEquals( new String[] { "SSLv3", "TLSv1" },
                model( "SSLv3", "TLSv1.2", "TLSv1", "SSLv3" ).getAllowedProtocols() );
    }

    @Test
    void equalModelsHaveEqualHashCodes()
    {
        ConnectionModel model = model( "TLSv1" );
        model.setCommonName( "server.test" );
        ConnectionModel same = model( "TLSv1" );
        same.setCommonName( "server.test" );
        assertEquals( model, same );
        assertEquals( model.hashCode(), same.hashCode() );
        assertNotEquals( model, model( "SSLv3" ) );
        // Revocation policy takes part in equality.
        same.setRevocationPolicy( ConnectionModel.REVOCATION_POLICY_MUST_CHECK );
        assertNotEquals( model, same );
    }
}
