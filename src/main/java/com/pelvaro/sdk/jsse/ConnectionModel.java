/*
 * Holds the connection settings that SocketFactory reads: revocation policy, CRL cache, cipher
 * suites, expected common name and allowed protocol versions. The cipher suite and protocol
 * setters restrict their input to known values. Cipher suites are filtered against
 * ALLOWED_CIPHERSUITES, and protocols against SSLv3 and TLSv1. Protected getters expose the
 * effective values, and getCipherSuites narrows the list further when TLSv1 has not been allowed.
 * equals and hashCode cover policy, common name, cipher suites and protocols, but not the
 * revocation cache.
 */
package com.pelvaro.sdk.jsse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class ConnectionModel implements Cloneable
{
    /**
     * Starts as a cache with no directory. It can be replaced through setRevocationCache.
     */
    private CRLCache revocationCache;

    /**
     * Revocation policy levels. setRevocationPolicy stores any int without checking it against
     * these.
     */
    public static final int REVOCATION_POLICY_NO_CHECK = 0;
    public static final int REVOCATION_POLICY_NO_NETWORK_ACCESS = 1;
    public static final int REVOCATION_POLICY_FULL_CHECK = 2;
    public static final int REVOCATION_POLICY_MUST_CHECK = 3;

    /**
     * Preference order: intersectCipherSuites keeps this order, so earlier entries come first in
     * every filtered list.
     */
    public static final String ALLOWED_CIPHERSUITES[] = { "TLS_RSA_WITH_AES_256_CBC_SHA",
                                                          "TLS_RSA_WITH_AES_128_CBC_SHA",
                                                          "SSL_RSA_WITH_RC4_128_SHA",
                                                          "SSL_RSA_WITH_RC4_128_MD5",
                                                          "SSL_RSA_WITH_3DES_EDE_CBC_SHA"
    };

    /**
     * The subset offered when TLSv1 is not among the allowed protocols.
     */
    public static final String ALLOWED_CIPHERSUITES_SSL_ONLY[] = { "SSL_RSA_WITH_RC4_128_SHA",
                                                                   "SSL_RSA_WITH_RC4_128_MD5",
                                                                   "SSL_RSA_WITH_3DES_EDE_CBC_SHA"
    };

    private int revocationPolicy = REVOCATION_POLICY_NO_CHECK;
    private String[] cipherSuites = ALLOWED_CIPHERSUITES;
    private String commonName;
    private static final String SSL_V3_PROTOCOL = "SSLv3";
    private static final String TLS_V1_PROTOCOL = "TLSv1";
    /**
     * Per-instance protocol list, empty until addAllowedProtocol is called. It keeps the order of
     * additions.
     */
    private Vector allowedProtocols = new Vector();
    /**
     * Whitelist shared by all instances, filled once by the static initializer below.
     */
    private static Vector supportedProtocols = new Vector();
    static
    {
        supportedProtocols.addElement( SSL_V3_PROTOCOL );
        supportedProtocols.addElement( TLS_V1_PROTOCOL );
    }

    public ConnectionModel()
    {
        try
        {
            // With a null directory the constructor loads nothing, so this catch only satisfies
            // the declared exception.
            revocationCache = new CRLCache( null );
        }
        catch ( IOException ex )
        {}
    }

    public boolean equals( Object other )
    {
        if ( !( other instanceof ConnectionModel ) )
            return false;
        ConnectionModel otherModel = (ConnectionModel)other;
        if ( this.revocationPolicy != otherModel.revocationPolicy )
            return false;
        if ( this.commonName == null ? otherModel.commonName != null
                : !this.commonName.equals( otherModel.commonName ) )
            return false;
        // Cipher suites are compared only when both sides are non-null. A null on either side
        // skips this check.
        if ( this.cipherSuites != null && otherModel.cipherSuites != null
                && !Arrays.equals( this.cipherSuites, otherModel.cipherSuites ) )
            return false;

        // Protocol arrays are compared in order, so the same protocols added in a different order
        // make two models unequal.
        String[] ownAllowedProtocols = getAllowedProtocols();
        String[] otherAllowedProtocols = otherModel.getAllowedProtocols();
        if ( ownAllowedProtocols == null && otherAllowedProtocols == null )
        {
            return true;
        }
        if ( ( ownAllowedProtocols == null && otherAllowedProtocols != null )
                || ( ownAllowedProtocols != null && otherAllowedProtocols == null ) )
        {
            return false;
        }
        return Arrays.equals( ownAllowedProtocols, otherAllowedProtocols );
    }

    public int hashCode()
    {
        // XOR combining ignores element order. Equal models have equal arrays, so they get equal
        // hashes.
        int result = revocationPolicy;
        if ( cipherSuites != null )
            for ( int i = 0 ; i < cipherSuites.length ; i++ )
                result ^= cipherSuites[ i ].hashCode();
        if ( commonName != null )
            result ^= commonName.hashCode();
        String[] localAllowedProtocols = getAllowedProtocols();
        if ( localAllowedProtocols != null )
            for ( int i = 0 ; i < localAllowedProtocols.length ; i++ )
                result ^= localAllowedProtocols[ i ].hashCode();
        return result;
    }

    /**
     * Without TLSv1 allowed, only the SSL cipher suites remain.
     */
    protected String[] getCipherSuites()
    {
        // An empty protocol list also takes this branch. Example: allowed {SSLv3} with all five
        // suites set returns the three SSL suites in ALLOWED_CIPHERSUITES_SSL_ONLY order.
        if ( !allowedProtocols.contains( TLS_V1_PROTOCOL ) )
        {
            return intersectCipherSuites( ALLOWED_CIPHERSUITES_SSL_ONLY, cipherSuites );
        }
        // Returns a copy, so callers cannot change the stored array.
        return cipherSuites.clone();
    }

    public void setCipherSuites( String[] ciphers )
    {
        // Unknown names are dropped, and the order comes from ALLOWED_CIPHERSUITES, not from the
        // caller. Example: {"SSL_RSA_WITH_RC4_128_MD5", "FOO", "TLS_RSA_WITH_AES_128_CBC_SHA"}
        // gives {"TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_RC4_128_MD5"}.
        cipherSuites = intersectCipherSuites( ALLOWED_CIPHERSUITES, ciphers );
    }

    public void setCommonName( String commonName )
    {
        this.commonName = commonName;
    }

    String getCommonName()
    {
        return commonName;
    }

    public void addAllowedProtocol( String protocol )
    {
        // Unsupported names and repeats are ignored without error.
        if ( supportedProtocols.contains( protocol ) && !allowedProtocols.contains( protocol ) )
            allowedProtocols.addElement( protocol );
    }

    protected String[] getAllowedProtocols()
    {
        // Builds a new array on each call, so callers may change it freely.
        return (String[])allowedProtocols.toArray( new String[ 0 ] );
    }

    public void setRevocationPolicy( int policy )
    {
        revocationPolicy = policy;
    }

    protected int getRevocationPolicy()
    {
        return revocationPolicy;
    }

    protected CRLCache getRevocationCache()
    {
        return revocationCache;
    }

    public void setRevocationCache( CRLCache crlCache )
    {
        revocationCache = crlCache;
    }

    /**
     * Keeps the elements of prioritised that also occur in other, in prioritised's order.
     * Duplicates in prioritised stay as duplicates. Each lookup is a linear Vector.contains.
     */
    protected static String[] intersectCipherSuites( String[] prioritised, String[] other )
    {
        Vector oset = toVector( other );
        Vector intersect = new Vector();
        for ( int e = 0 ; e < prioritised.length ; e++ )
        {
            if ( oset.contains( prioritised[ e ] ) )
                intersect.addElement( prioritised[ e ] );
        }
        return (String[])intersect.toArray( new String[ 0 ] );
    }

    protected static Vector toVector( Object[] elements )
    {
        Vector v = new Vector();
        for ( int e = 0 ; e < elements.length ; e++ )
            v.addElement( elements[ e ] );
        return v;
    }
}
