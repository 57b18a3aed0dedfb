/*
 * Runs end-to-end tests of the socket factory against a local TLS server from TestPki. One test
 * covers a successful handshake with its negotiated parameters, and the rest cover the rejection
 * codes. Setup runs once: it issues the server certificate from "Test CA" and installs a trust
 * store holding only that CA through system properties, so all tests share one JVM-wide trust
 * configuration. secure serves one chain and wraps a client socket, and refusal expects the
 * exception and returns it so that its code and inserts can be checked.
 */
package com.pelvaro.sdk.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class SocketFactoryTest
{
    /**
     * Static so that the static setup can use it before any test runs.
     */
    @TempDir
    static File dir;
    static TestPki.Ca ca;
    static TestPki.Ca otherCa;
    static KeyPair serverKeys;
    static X509Certificate server;

    @BeforeAll
    static void trustCa() throws Exception
    {
        ca = new TestPki.Ca( "Test CA" );
        otherCa = new TestPki.Ca( "Other CA" );
        serverKeys = TestPki.newKeys();
        // Valid from a day ago to a day ahead, with no distribution points.
        server = serverCertificate( ca, TestPki.DAY, new String[ 0 ] );
        // Must run before any socket is secured, because the trust store is named only through
        // process-wide properties.
        TestPki.useTrustStore( new File( dir, "truststore.p12" ), ca );
    }

    static X509Certificate serverCertificate( TestPki.Ca issuer, long to, String[] crlUrls )
            throws Exception
    {
        return TestPki.issue( issuer, "O=Tests,CN=server.test", serverKeys, -TestPki.DAY, to, crlUrls, false );
    }

    static ConnectionModel model( String protocol )
    {
        ConnectionModel model = new ConnectionModel();
        model.addAllowedProtocol( protocol );
        return model;
    }

    static Socket connect( SSLServerSocket server ) throws Exception
    {
        return new Socket( "127.0.0.1", server.getLocalPort() );
    }

    static Socket secure( ConnectionModel model, X509Certificate... chain ) throws Exception
    {
        // Closing the listening socket after createSslSocket returns leaves the accepted
        // connection, which the server thread owns, open.
        try ( SSLServerSocket server = TestPki.serve( serverKeys, chain ) )
        {
            return SocketFactory.createSslSocket( connect( server ), model );
        }
    }

    static CitrixSSLException refusal( ConnectionModel model, X509Certificate... chain )
    {
        return assertThrows( CitrixSSLException.class, () -> secure( model, chain ) );
    }

    @Test
    void securesTheSocketAndReportsWhatWasNegotiated() throws Exception
    {
        ConnectionModel model = model( "TLSv1" );
        // The upper-case name checks that the common name is compared without regard to case.
        model.setCommonName( "SERVER.test" );
        try ( SSLServerSocket listener = TestPki.serve( serverKeys, server, ca.certificate );
              Socket socket = SocketFactory.createSslSocket( connect( listener ), model ) )
        {
            new PrintWriter( socket.getOutputStream(), true ).println( "ping" );
            assertEquals( "pong ping",
                    new BufferedReader( new InputStreamReader( socket.getInputStream() ) ).readLine() );
            SslParameters parameters = SocketFactory.getSslParameters( socket );
            assertEquals( "SunJSSE", parameters.getProviderName() );
            assertEquals( "TLSv1", parameters.getProtocolVersion() );
            assertEquals( "TLS_RSA_WITH_AES_256_CBC_SHA", parameters.getCiphersuite() );
            // The expected overhead is 5 bytes of TLS record header plus the 20-byte SHA-1 MAC of
            // the negotiated suite, and 0 is expected for an unconnected plain socket.
            assertEquals( 5 + 20, SocketFactory.getFramingOverhead( socket ) );
            assertEquals( 0, SocketFactory.getFramingOverhead( new Socket() ) );
        }
    }

    @Test
    void aModelWithOnlySslV3GetsAnSslSuite() throws Exception
    {
        try ( Socket socket = secure( model( "SSLv3" ), server ) )
        {
            SslParameters parameters = SocketFactory.getSslParameters( socket );
            assertEquals( "SSLv3", parameters.getProtocolVersion() );
            assertEquals( "SSL_RSA_WITH_RC4_128_SHA", parameters.getCiphersuite() );
        }
    }

    @Test
    void refusesServersThatTheModelRejects() throws Exception
    {
        // An end date 1000 ms in the past makes the certificate expired.
        assertEquals( "CERTIFICATE_EXPIRED", refusal( model( "TLSv1" ),
                serverCertificate( ca, -1000, new String[ 0 ] ) ).getErrorMessageCode() );
        // Valid only from a day ahead, so it is not yet valid.
        X509Certificate future = TestPki.issue( ca, "CN=server.test", serverKeys, TestPki.DAY,
                2 * TestPki.DAY, new String[ 0 ], false );
        assertEquals( "CERTIFICATE_NOT_YET_VALID", refusal( model( "TLSv1" ), future ).getErrorMessageCode() );

        ConnectionModel named = model( "TLSv1" );
        named.setCommonName( "other.test" );
        CitrixSSLException mismatch = refusal( named, server );
        assertEquals( "COMMON_NAME_MISMATCH", mismatch.getErrorMessageCode() );
        // The certificate was issued as "O=Tests,CN=server.test", but the first insert is expected
        // in RFC 2253 order, most specific RDN first: "CN=server.test,O=Tests".
        assertArrayEquals( new Object[] { "\"CN=server.test,O=Tests\"", "other.test", "server.test" },
                mismatch.getErrorMessageInserts() );
    }

    @Test
    void trustsBrowserRootsOnlyWhenThePlugInSaysSo() throws Exception
    {
        X509Certificate unknown = serverCertificate( otherCa, TestPki.DAY, new String[ 0 ] );
        // A file holding Other CA's certificate is named as the browser roots and the OS name is
        // set to Windows, so trust in the unknown server should then depend only on the browser
        // keystore property.
        System.setProperty( "stubs.browser.rootcerts",
                TestPki.write( new File( dir, "browser.cer" ), otherCa.certificate.getEncoded() ).getPath() );
        String osName = System.getProperty( "os.name" );
        System.setProperty( "os.name", "Windows 10" );
        try
        {
            System.setProperty( "deployment.security.browser.keystore.use", "false" );
            assertEquals( "CERTIFICATE_NOT_TRUSTED", refusal( model( "TLSv1" ), unknown ).getErrorMessageCode() );
            System.setProperty( "deployment.security.browser.keystore.use", "true" );
            secure( model( "TLSv1" ), unknown ).close();
        }
        finally
        {
            // Restored because system properties are shared by every test in the JVM.
            System.setProperty( "os.name", osName );
            System.clearProperty( "deployment.security.browser.keystore.use" );
        }
    }

    @Test
    void trustsAdditionalCAs() throws Exception
    {
        X509Certificate unknown = serverCertificate( otherCa, TestPki.DAY, new String[ 0 ] );
        try ( SSLServerSocket listener = TestPki.serve( serverKeys, unknown ) )
        {
            // The extra CA array makes Other CA trusted for this one socket.
            SocketFactory.createSslSocket( connect( listener ), model( "TLSv1" ),
                    new X509Certificate[] { otherCa.certificate } ).close();
        }
    }

    @Test
    void refusesACertificateThatACachedCrlRevokes() throws Exception
    {
        File crlDir = new File( dir, "revoking" );
        crlDir.mkdir();
        // The impostor CRL has the right issuer name but a different key, and expired.crl is past
        // its next update, so neither counts, even though both revoke the server.
        TestPki.write( new File( crlDir, "impostor.crl" ),
                TestPki.crl( new TestPki.Ca( "Test CA" ), TestPki.DAY, server ).getEncoded() );
        TestPki.write( new File( crlDir, "expired.crl" ), TestPki.crl( ca, -1000, server ).getEncoded() );
        ConnectionModel model = model( "TLSv1" );
        model.setRevocationPolicy( ConnectionModel.REVOCATION_POLICY_NO_NETWORK_ACCESS );
        model.setRevocationCache( new CRLCache( crlDir ) );
        secure( model, server ).close();

        TestPki.write( new File( crlDir, "ca.crl" ), TestPki.crl( ca, TestPki.DAY, server ).getEncoded() );
        // A new cache is built to pick up the file just written to the directory.
        model.setRevocationCache( new CRLCache( crlDir ) );
        assertEquals( "CERTIFICATE_REVOKED", refusal( model, server ).getErrorMessageCode() );
        // NO_CHECK skips revocation even while a revoking CRL is cached.
        model.setRevocationPolicy( ConnectionModel.REVOCATION_POLICY_NO_CHECK );
        secure( model, server ).close();
    }

    @Test
    void downloadsAndCachesCrlsOrFailsWithoutThem() throws Exception
    {
        File served = new File( dir, "served.crl" );
        HttpServer http = TestPki.serve( served );
        try
        {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // Only /ca.crl is served, so the first URL fails and the download falls through to the
            // second.
            X509Certificate pointed = serverCertificate( ca, TestPki.DAY,
                    new String[] { base + "/missing.crl", base + "/ca.crl" } );
            X509CRL crl = TestPki.crl( ca, TestPki.DAY, pointed );
            TestPki.write( served, crl.getEncoded() );
            File crlDir = new File( dir, "downloads" );
            crlDir.mkdir();
            ConnectionModel model = model( "TLSv1" );
            model.setRevocationCache( new CRLCache( crlDir ) );
            model.setRevocationPolicy( ConnectionModel.REVOCATION_POLICY_FULL_CHECK );
            // The CA certificate in the chain supplies the issuer key, and being self-issued it
            // isn't itself checked for revocation.
            assertEquals( "CERTIFICATE_REVOKED", refusal( model, pointed, ca.certificate ).getErrorMessageCode() );
            // The CRL is expected to be cached even though it revoked the certificate.
            assertEquals( 1, new File( crlDir, "cache" ).listFiles().length );
            assertEquals( Arrays.asList( crl ), Arrays.asList( new CRLCache( crlDir ).getCRLs().toArray() ) );

            X509Certificate unreachable = serverCertificate( ca, TestPki.DAY, new String[] { base + "/missing.crl" } );
            // With no cache directory and only an unreachable URL, FULL_CHECK still lets the
            // certificate through.
            model.setRevocationCache( new CRLCache( null ) );
            secure( model, unreachable ).close();
            model.setRevocationPolicy( ConnectionModel.REVOCATION_POLICY_MUST_CHECK );
            assertEquals( "REVOCATION_STATUS_UNKNOWN", refusal( model, unreachable ).getErrorMessageCode() );
        }
        finally
        {
            http.stop( 0 );
        }
    }
}
