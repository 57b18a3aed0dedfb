/*
 * Wraps an already connected plain socket in an SSL socket configured from a ConnectionModel. It
 * builds a trust store from the configured or default JRE store, optionally adds browser roots and
 * extra CAs, and wraps the default X509TrustManager in a ValidatingTrustManager. The SSL socket
 * comes from a context for a single protocol. After the handshake it stores SslParameters in the
 * session, then checks the negotiated protocol and cipher suite against the policy, closing the
 * socket and throwing on a mismatch. Every failure leaves as the package's SSL exception with a
 * message code. Helpers report record framing overhead and read the stored parameters back.
 */
package com.pelvaro.sdk.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SocketFactory
{
    /**
     * Always true, so only the property and runtime checks in isBrowserKeyStoreEnabled decide
     * whether browser roots are added.
     */
    private static final boolean BROWSER_TRUST_ENABLED = true;
    private static final String DEFAULT_PROTOCOL = "TLSv1";
    private static final String JSSE_CACERTS_PATH = System.getProperty( "java.home" ) + File.separator
            + "lib" + File.separator + "security" + File.separator + "jssecacerts";
    private static final String CACERTS_PATH = System.getProperty( "java.home" ) + File.separator
            + "lib" + File.separator + "security" + File.separator + "cacerts";
    private static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";
    private static final String TRUST_STORE_TYPE_PROPERTY = "javax.net.ssl.trustStoreType";
    private static final String TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";

    private SocketFactory()
    { // That's it, nobody else
    } // can instantiate

    public static Socket createSslSocket( Socket socket, ConnectionModel policy )
            throws CitrixSSLException
    {
        return createSslSocket( socket, policy, null );
    }

    /**
     * Failures before the SSL socket exists close plainSocket and raise INITIALISATION_ERROR.
     * Handshake and policy failures afterwards get their own message codes.
     */
    static Socket createSslSocket( Socket plainSocket, ConnectionModel policy,
            X509Certificate[] additionalCAs ) throws CitrixSSLException
    {

        SSLContext context = null;
        SSLSocket secureSocket = null;
        ValidatingTrustManager customTrustManager = null;
        try
        {
            File trustStore = new File( System.getProperty( TRUST_STORE_PROPERTY, JSSE_CACERTS_PATH ) );
            // The fallback to cacerts applies both to a missing default jssecacerts and to a
            // missing path given by the property.
            if ( !trustStore.exists() )
                trustStore = new File( CACERTS_PATH );
            FileInputStream trustStoreStream = new FileInputStream( trustStore );
            KeyStore trustStoreKeyStore = KeyStore.getInstance( System.getProperty(
                    TRUST_STORE_TYPE_PROPERTY, KeyStore.getDefaultType() ) );
            String trustStorePassword = System.getProperty( TRUST_STORE_PASSWORD_PROPERTY, null );
            // A null password loads the store without checking its integrity.
            trustStoreKeyStore.load( trustStoreStream, trustStorePassword != null ? trustStorePassword
                    .toCharArray() : null );
            trustStoreStream.close();
            if ( isBrowserKeyStoreEnabled() )
            {
                X509Certificate[] browserCertificates = loadBrowserRootCertificates();
                try
                {
                    // Failures while adding browser roots are ignored, and the connection goes
                    // ahead with the JRE store alone.
                    importCertificates( browserCertificates, trustStoreKeyStore );
                }
                catch ( Exception ex )
                {
                    // Browser certificates are optional
                }
            }
            if ( additionalCAs != null )
                importCertificates( additionalCAs, trustStoreKeyStore );

            TrustManagerFactory trustFactory = TrustManagerFactory
                    .getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            trustFactory.init( trustStoreKeyStore );
            TrustManager[] trustManagers = trustFactory.getTrustManagers();
            X509TrustManager trustManager = null;
            // The first X509TrustManager from the factory is the one that gets wrapped.
            for ( int i = 0 ; i < trustManagers.length ; i++ )
            {
                if ( trustManagers[ i ] instanceof X509TrustManager )
                {
                    trustManager = (X509TrustManager)trustManagers[ i ];
                    break;
                }
            }
            if ( trustManager == null )
            {
                try
                {
                    plainSocket.close();
                }
                catch ( IOException ex )
                {}
                // This IOException is caught by the outer catch, which closes the socket again and
                // wraps the error as INITIALISATION_ERROR.
                throw new IOException( "Could not find a valid X509 TrustManager" );
            }
            // The reference is kept so the recorded certificate error and SslParameters can be
            // read after the handshake.
            customTrustManager = new ValidatingTrustManager( trustManager, policy, trustStoreKeyStore );
            String[] protocols = policy.getAllowedProtocols();
            String highestProtocol = DEFAULT_PROTOCOL;
            // Example: allowed {SSLv3} gives an "SSLv3" context, while {SSLv3, TLSv1} or an empty
            // list gives "TLSv1". The enabled protocols set later still limit what is negotiated.
            if ( protocols.length == 1 )
                highestProtocol = protocols[ 0 ];
            context = SSLContext.getInstance( highestProtocol );
            context.init( null, new TrustManager[]  { customTrustManager }
            , null );
            // autoClose true means closing the SSL socket also closes the plain one. The null host
            // and port 0 layer over the existing connection.
            secureSocket = (SSLSocket)context.getSocketFactory().createSocket( plainSocket, null, 0, true );
        }
        catch ( Exception ex )
        {
            try
            {
                plainSocket.close();
            }
            catch ( IOException e )
            {}
            throw new CitrixSSLException( "INITIALISATION_ERROR", ex, new Object[]  { ex
                    .getMessage() }
             );
        }
        try
        {
            String[] allowedProtocols = policy.getAllowedProtocols();
            String[] allowedCipherSuites = policy.getCipherSuites();
            secureSocket.setEnabledProtocols( allowedProtocols );
            // The policy's order is kept, and suites the provider does not support are dropped.
            secureSocket.setEnabledCipherSuites( ConnectionModel
                    .intersectCipherSuites( allowedCipherSuites, secureSocket.getSupportedCipherSuites() ) );
            // The handshake is started here so its failures surface in this try and are mapped
            // below, and so the session is complete before it is read.
            secureSocket.startHandshake();
            SSLSession session = secureSocket.getSession();
            SslParameters sslParameters = customTrustManager.getSslParameters();
            // The parameters are filled from the provider name and session before being stored
            // under SESSION_KEY, where getSslParameters finds them later.
            sslParameters.init( context.getProvider().getName(), session );
            session.putValue( SslParameters.SESSION_KEY, sslParameters );
            boolean validProtocol = false;
            for ( int i = 0 ; i < allowedProtocols.length ; i++ )
            {
                // The protocol is accepted when some allowed protocol name starts with the version
                // string the parameters report.
                if ( allowedProtocols[ i ].startsWith( sslParameters.getProtocolVersion() ) )
                    validProtocol = true;
            }
            if ( !validProtocol )
            {
                try
                {
                    secureSocket.close();
                }
                catch ( IOException e )
                {}
                throw new CitrixSSLException( "GENERAL_ERROR", null, new Object[ 0 ] );
            }
            boolean validCiphersuite = false;
            // The cipher suite needs an exact match with one of the policy's suites.
            for ( int i = 0 ; i < allowedCipherSuites.length ; i++ )
                if ( allowedCipherSuites[ i ].equals( sslParameters.getCiphersuite() ) )
                    validCiphersuite = true;
            if ( !validCiphersuite )
            {
                try
                {
                    secureSocket.close();
                }
                catch ( IOException e )
                {}
                throw new CitrixSSLException( "GENERAL_ERROR", null, new Object[ 0 ] );
            }
            return secureSocket;
        }
        catch ( SSLHandshakeException ex )
        {
            // A certificate error recorded by the trust manager during validation takes priority
            // over the generic handshake message.
            CertificateError certificateError = customTrustManager.getCertificateError();
            if ( certificateError != null )
            {
                throw new CitrixSSLException( certificateError.getErrorMessageCode(), ex, certificateError
                        .getErrorMessageInserts() );
            }
            else
            {
                throw new CitrixSSLException( "UNKNOWN_CERTIFICATE_ERROR", ex,
                                              new Object[]  { ex.getMessage() }
                 );
            }
        }
        catch ( SSLKeyException ex )
        {
            throw new CitrixSSLException( "INSUFFICIENT_CRYPTOGRAPHY", ex, new Object[ 0 ] );
        }
        catch ( SSLProtocolException ex )
        {
            // Detected by substring in the provider's message. The inserts are a quoted empty name
            // and "<512".
            if ( ex.getMessage().indexOf( "RSA keys must be at least 512 bits long" ) != -1 )
            {
                throw new CitrixSSLException( "KEYLENGTH_TOO_SHORT", ex,
                                              new Object[]
                        {
                        new String( "\"\"" ), new String( "<512" )
                         }
                 );
            }
            throw new CitrixSSLException( "UNKNOWN_CERTIFICATE_ERROR", ex,
                                          new Object[]  { ex.getMessage() }
             );
        }
        catch ( IOException ex )
        {
            // Any other I/O failure during setup or handshake is reported with its message as the
            // insert.
            throw new CitrixSSLException( "UNKNOWN_CERTIFICATE_ERROR", ex,
                                          new Object[]  { ex.getMessage() }
             );
        }
    }

    /**
     * Estimates the bytes each record adds: a 5-byte header, plus MAC, plus padding. Traces:
     * "SSL_RSA_WITH_3DES_EDE_CBC_SHA" takes the 3DES branch, so MAC stays 16 and the result is
     * 5+8+16=29. "SSL_RSA_WITH_RC4_128_SHA" gives 5+0+20=25, and "SSL_RSA_WITH_RC4_128_MD5" gives
     * 21. Non-SSL sockets give 0.
     */
    public static int getFramingOverhead( Socket s )
    {
        if ( s instanceof SSLSocket )
        {
            String cipherSuite = ( (SSLSocket)s ).getSession().getCipherSuite();
            int macLength = 16;
            int cbcPadding = 0; // Assume non-block ciphers
            if ( cipherSuite.indexOf( "3DES" ) >= 0 ) // 3DES-EDE ; CBC mode
                cbcPadding = 8;
            else if ( cipherSuite.indexOf( "SHA" ) >= 0 )
                macLength = 20;
            return 5 + cbcPadding + macLength;
        }
        // For non secure sockets, no framing at all
        return 0;
    }

    public static SslParameters getSslParameters( Socket s )
    {
        // A socket that is not an SSLSocket causes a ClassCastException. A session without a
        // stored value returns null.
        return (SslParameters)( (SSLSocket)s ).getSession().getValue(
                SslParameters.SESSION_KEY );
    }

    /**
     * Returns true only when the deployment property parses as true (case-insensitive), the
     * deployment service reports its browser flag as true, and os.name starts with "Windows". Any
     * reflection failure, such as the deployment classes being absent, yields false.
     */
    private static boolean isBrowserKeyStoreEnabled()
    {
        if ( BROWSER_TRUST_ENABLED )
        {
            try
            {
                String prop = System
                        .getProperty( "deployment.security.browser.keystore.use" );
                // First check if the properties tells us to use the browser
                // keystore
                if ( !new Boolean( prop ).booleanValue() )
                    return false;
                // This code really emulates
                // "[ ServiceManager.getService().isIExplorer().booleanValue() ]"
                Method getServiceMethod = Class.forName( "com.sun.deploy.services.ServiceManager" ).getMethod(
                        "getService", new Class[ 0 ] );
                Class serviceClass = Class.forName( "com.sun.deploy.services.Service" );
                Object service = getServiceMethod.invoke( null, new Object[ 0 ] );
                Method isIExplorerMethod = serviceClass.getMethod( "isIExplorer", new Class[ 0 ] );
                Boolean isIExplorer = (Boolean)isIExplorerMethod.invoke( service, new Object[ 0 ] );
                // Finally check if we are actually on windows and on Internet
                // Explorer
                if ( System.getProperty( "os.name", "" ).startsWith( "Windows" )
                        && isIExplorer != null && isIExplorer.booleanValue() )
                    return true;
            }
            catch ( Exception e )
            {}
        }
        return false;
    }

    /**
     * Reads the browser root store through reflection on the deployment service classes. It keeps
     * only X509Certificate entries, and returns an empty array when the service or store is absent
     * or any call fails.
     */
    private static X509Certificate[] loadBrowserRootCertificates()
    {
        try
        {
            // This code really emulates
            // "[ certStore = ServiceManager.getService().getBrowserSSLRootCertStore().iterator(CertStore.ALL);"
            Method getServiceMethod = Class.forName( "com.sun.deploy.services.ServiceManager" ).getMethod(
                    "getService", new Class[ 0 ] );
            Class serviceClass = Class.forName( "com.sun.deploy.services.Service" );
            Object service = getServiceMethod.invoke( null, new Object[ 0 ] );
            Class certStoreClass = Class.forName( "com.sun.deploy.security.CertStore" );
            Method getBrowserRootStoreMethod = serviceClass.getMethod( "getBrowserSSLRootCertStore",
                    new Class[ 0 ] );
            Method loadMethod = certStoreClass.getMethod( "load", new Class[ 0 ] );
            Method iteratorMethod = certStoreClass.getMethod( "iterator", new Class[]
                { Integer.TYPE
            }
             );
            Object certStore = null;
            if ( service != null )
            {
                certStore = getBrowserRootStoreMethod.invoke( service, new Object[ 0 ] );
            }
            if ( certStore != null )
            {
                loadMethod.invoke( certStore, new Object[ 0 ] );
                Iterator it = (Iterator)iteratorMethod.invoke( certStore, new Object[]
                { new Integer( 1 )
                } );
                ArrayList certs = new ArrayList();
                while ( it.hasNext() )
                {
                    Object o = it.next();
                    if ( o instanceof X509Certificate )
                        certs.add( o );
                }
                return (X509Certificate[])certs.toArray( new X509Certificate[ certs.size() ] );
            }
        }
        catch ( Exception ex )
        {}
        return new X509Certificate[ 0 ];
    }

    /**
     * Calls KeyStore.setEntry through reflection with a TrustedCertificateEntry and no protection
     * parameter. A null or empty array does nothing.
     */
    private static void importCertificates( X509Certificate[] certs, KeyStore keystore )
            throws Exception
    {
        if ( certs == null || certs.length <= 0 )
            return;
        Class protectionClass = Class.forName( "java.security.KeyStore$ProtectionParameter" );
        Class trustedEntryClass = Class.forName( "java.security.KeyStore$TrustedCertificateEntry" );
        Class entryClass = Class.forName( "java.security.KeyStore$Entry" );
        Method setEntryMethod = keystore.getClass().getMethod(
                "setEntry",
                new Class[]
                    {
                        String.class, entryClass, protectionClass
                }
                 );
        Constructor trustedEntryConstructor = trustedEntryClass.getConstructor( new Class[]
            {
                                                                  Certificate.class
        }
         );
        for ( int i = 0 ; i < certs.length ; i++ )
        {
            // The alias is the issuer DN plus "[" and the array index, e.g. "CN=Root[0]". An
            // existing entry with the same alias is replaced by setEntry.
            String key = certs[ i ].getIssuerDN().getName() + "[" + i; // Alias must be unique
            Object trustedCertificateEntry = trustedEntryConstructor.newInstance( new Object[]
            { certs[ i ]
            } );
            setEntryMethod.invoke( keystore, new Object[]
            { key, trustedCertificateEntry, null
            } );
        }
    }
}
