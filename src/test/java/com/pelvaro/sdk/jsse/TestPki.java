/*
 * Creates the test PKI: 2048-bit RSA keys, plus certificates and CRLs built with BouncyCastle and
 * signed with SHA256withRSA. It also writes files, installs a PKCS12 trust store through system
 * properties, and runs an HTTP server for CRL downloads and a one-connection TLS echo server. All
 * times are millisecond offsets from now. Serial numbers come from one counter that starts at the
 * current time and grows with each issued certificate, and CRL entries revoke by these serials.
 */
package com.pelvaro.sdk.jsse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Mints the keys, certificates and CRLs of the tests with BouncyCastle, and runs a TLS server.
 */
class TestPki
{
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the L keeps the arithmetic in long.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    private static long serial = System.currentTimeMillis();

    /** An issuer: its key pair and certificate. */
    static class Ca
    {
        /**
         * Field initialisers run before the constructor body, so the keys exist when issue signs
         * the certificate with them.
         */
        final KeyPair keys = newKeys();
        final X509Certificate certificate;

        Ca( String name ) throws Exception
        {
            // Self-signed, valid from a day ago to a day ahead, and with no distribution points.
            certificate = issue( null, "CN=" + name, keys, -DAY, DAY, new String[ 0 ], false );
        }
    }

    static KeyPair newKeys()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
            generator.initialize( 2048 );
            return generator.generateKeyPair();
        }
        catch ( Exception ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * A certificate for subject, valid from now + from to now + to, signed by ca (itself when
     * null), with a distribution point for each URL and, when full, both unique IDs and a last
     * point that also carries reasons.
     */
    static X509Certificate issue( Ca ca, String subject, KeyPair keys, long from, long to,
            String[] crlUrls, boolean full ) throws Exception
    {
        long now = System.currentTimeMillis();
        // The issuer is the subject itself when self-signed; otherwise it is the CA's subject,
        // re-parsed from its RFC 2253 string.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                ca == null ? new X500Name( subject ) : new X500Name( ca.certificate.getSubjectX500Principal().getName() ),
                BigInteger.valueOf( serial++ ), new Date( now + from ), new Date( now + to ),
                new X500Name( subject ), keys.getPublic() );
        if ( ca == null )
            builder.addExtension( Extension.basicConstraints, true, new BasicConstraints( true ) );
        if ( full )
        {
            // The unique IDs are bit strings of one and two bits, present only when full is set.
            builder.setIssuerUniqueID( new boolean[] { true } );
            builder.setSubjectUniqueID( new boolean[] { false, true } );
        }
        // For example, two URLs with full set give three points; the third uses the fixed reasons
        // URL and the keyCompromise flag.
        int points = crlUrls.length + ( full ? 1 : 0 );
        if ( points > 0 )
        {
            DistributionPoint[] dps = new DistributionPoint[ points ];
            for ( int i = 0 ; i < points ; i++ )
            {
                String url = i < crlUrls.length ? crlUrls[ i ] : "http://127.0.0.1/reasons.crl";
                dps[ i ] = new DistributionPoint( new DistributionPointName( new GeneralNames(
                        new GeneralName( GeneralName.uniformResourceIdentifier, url ) ) ),
                        i < crlUrls.length ? null : new ReasonFlags( ReasonFlags.keyCompromise ), null );
            }
            builder.addExtension( Extension.cRLDistributionPoints, false, new CRLDistPoint( dps ) );
        }
        // A self-signed certificate is signed with its own private key.
        PrivateKey signingKey = ca == null ? keys.getPrivate() : ca.keys.getPrivate();
        return new JcaX509CertificateConverter().getCertificate( builder.build( signer( signingKey ) ) );
    }

    /** A CRL of ca that lists the revoked certificates and is next updated at now + nextUpdate. */
    static X509CRL crl( Ca ca, long nextUpdate, X509Certificate... revoked ) throws Exception
    {
        long now = System.currentTimeMillis();
        // thisUpdate is a day ago, so the CRL is already in effect.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder( ca.certificate, new Date( now - DAY ) );
        // A negative nextUpdate gives a CRL that is already stale, as the expired cases need.
        builder.setNextUpdate( new Date( now + nextUpdate ) );
        for ( int i = 0 ; i < revoked.length ; i++ )
            builder.addCRLEntry( revoked[ i ].getSerialNumber(), new Date( now - DAY ), 0 );
        return new JcaX509CRLConverter().getCRL( builder.build( signer( ca.keys.getPrivate() ) ) );
    }

    private static ContentSigner signer( PrivateKey key ) throws Exception
    {
        return new JcaContentSignerBuilder( "SHA256withRSA" ).build( key );
    }

    static File write( File file, byte[] data ) throws Exception
    {
        OutputStream out = new FileOutputStream( file );
        out.write( data );
        out.close();
        return file;
    }

    /** Writes a PKCS12 trust store holding the CAs and names it in the javax.net.ssl properties. */
    static void useTrustStore( File file, Ca... cas ) throws Exception
    {
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        // Loading with null creates the empty store that setCertificateEntry needs.
        store.load( null, null );
        for ( int i = 0 ; i < cas.length ; i++ )
            store.setCertificateEntry( "ca" + i, cas[ i ].certificate );
        OutputStream out = new FileOutputStream( file );
        store.store( out, "changeit".toCharArray() );
        out.close();
        // These are process-wide properties, so the store applies to every later connection that
        // uses the default trust store.
        System.setProperty( "javax.net.ssl.trustStore", file.getPath() );
        System.setProperty( "javax.net.ssl.trustStoreType", "PKCS12" );
        System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
    }

    /** An HTTP server on 127.0.0.1 that serves the file as it is at each request as /ca.crl. */
    static HttpServer serve( final File crlFile ) throws Exception
    {
        // Port 0 picks a free port, which callers read through getAddress().getPort().
        HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // Other paths such as /missing.crl have no context and fail. The file is read at each
        // request, so a test can write it after the server has started.
        http.createContext( "/ca.crl", exchange -> {
            byte[] encoded = Files.readAllBytes( crlFile.toPath() );
            exchange.sendResponseHeaders( 200, encoded.length );
            exchange.getResponseBody().write( encoded );
            exchange.close();
        } );
        http.start();
        return http;
    }

    /**
     * A server on 127.0.0.1 that presents chain, allows SSLv3, TLSv1 and the allowed suites,
     * and answers one line with "pong " and that line.
     */
    static SSLServerSocket serve( KeyPair keys, X509Certificate... chain ) throws Exception
    {
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        store.load( null, null );
        // The empty key password matches the one given to kmf.init.
        store.setKeyEntry( "server", keys.getPrivate(), new char[ 0 ], chain );
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( store, new char[ 0 ] );
        SSLContext context = SSLContext.getInstance( "TLS" );
        context.init( kmf.getKeyManagers(), null, null );
        final SSLServerSocket server = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(
                0, 1, InetAddress.getByName( "127.0.0.1" ) );
        // Only SSLv3 and TLSv1 are enabled, with the model's allowed suites, so the client's model
        // decides which of them is negotiated.
        server.setEnabledProtocols( new String[] { "SSLv3", "TLSv1" } );
        server.setEnabledCipherSuites( ConnectionModel.ALLOWED_CIPHERSUITES );
        // Accepts exactly one connection, so each server handles one handshake; a refused
        // handshake ends in the catch.
        Thread thread = new Thread( () -> {
            try ( SSLSocket socket = (SSLSocket)server.accept() )
            {
                String line = new BufferedReader( new InputStreamReader( socket.getInputStream() ) ).readLine();
                new PrintWriter( socket.getOutputStream(), true ).println( "pong " + line );
            }
            catch ( Exception ex )
            {
                // The client refused the handshake
            }
        } );
        // A daemon thread blocked in accept or read doesn't keep the JVM running.
        thread.setDaemon( true );
        thread.start();
        return server;
    }
}
