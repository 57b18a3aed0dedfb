/*
 * Checks a server's chain in a fixed order: the validity dates of every certificate, trust by the
 * delegate, the expected common name of chain[ 0 ], and then revocation. Revocation is checked for
 * each certificate that is not self-issued, against CRLs from the model's cache and, under a full
 * check policy, against CRLs downloaded from the certificate's distribution points. Every
 * rejection is built by fail, which records the error for getCertificateError and is then thrown.
 * Client checks and accepted issuers go straight to the delegate.
 */
package com.pelvaro.sdk.jsse;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server of one connection as its ConnectionModel says: the validity of the chain,
 * trust by the trust store's own manager, the common name and the revocation policy. The first
 * failure is kept as a CertificateError for SocketFactory to report.
 */
class ValidatingTrustManager implements X509TrustManager
{
    private final X509TrustManager delegate;
    private final ConnectionModel policy;
    private final KeyStore trustStore;
    /**
     * Created with no values; nothing in this class calls init on it, so its fields stay null
     * until init is called.
     */
    private final SslParameters sslParameters = new SslParameters();
    /**
     * Null until a check fails; each fail call is thrown at once, so one checkServerTrusted call
     * records at most one error, and a later failing call replaces it.
     */
    private CertificateError certificateError;

    ValidatingTrustManager( X509TrustManager delegate, ConnectionModel policy, KeyStore trustStore )
    {
        this.delegate = delegate;
        this.policy = policy;
        this.trustStore = trustStore;
    }

    public void checkClientTrusted( X509Certificate[] chain, String authType )
            throws CertificateException
    {
        delegate.checkClientTrusted( chain, authType );
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return delegate.getAcceptedIssuers();
    }

    public void checkServerTrusted( X509Certificate[] chain, String authType )
            throws CertificateException
    {
        // Dates are checked for the whole chain before trust, so an expired chain reports
        // CERTIFICATE_EXPIRED rather than CERTIFICATE_NOT_TRUSTED, with the offending date as the
        // second insert.
        for ( int i = 0 ; i < chain.length ; i++ )
        {
            try
            {
                chain[ i ].checkValidity();
            }
            catch ( CertificateExpiredException ex )
            {
                throw fail( "CERTIFICATE_EXPIRED", chain[ i ], chain[ i ].getNotAfter() );
            }
            catch ( CertificateNotYetValidException ex )
            {
                throw fail( "CERTIFICATE_NOT_YET_VALID", chain[ i ], chain[ i ].getNotBefore() );
            }
        }
        try
        {
            delegate.checkServerTrusted( chain, authType );
        }
        catch ( CertificateException ex )
        {
            // The delegate's message becomes the second insert, and chain[ 0 ] is named even when
            // another certificate caused the distrust.
            throw fail( "CERTIFICATE_NOT_TRUSTED", chain[ 0 ], ex.getMessage() );
        }
        // A null common name in the model turns the name check off.
        String expectedName = policy.getCommonName();
        if ( expectedName != null )
        {
            // When the subject has no CN, foundName is null and equalsIgnoreCase returns false, so
            // the check fails with a null insert; an expected "SERVER.test" matches a found
            // "server.test".
            String foundName = commonNameOf( chain[ 0 ] );
            if ( !expectedName.equalsIgnoreCase( foundName ) )
                throw fail( "COMMON_NAME_MISMATCH", chain[ 0 ], expectedName, foundName );
        }
        // checkRevocation compares policies numerically (at least FULL_CHECK, equal to
        // MUST_CHECK), so the order of the policy constants matters.
        if ( policy.getRevocationPolicy() == ConnectionModel.REVOCATION_POLICY_NO_CHECK )
            return;
        for ( int i = 0 ; i < chain.length ; i++ )
        {
            // Self-issued certificates, such as a root sent in the chain, are skipped.
            if ( !chain[ i ].getSubjectX500Principal().equals( chain[ i ].getIssuerX500Principal() ) )
                checkRevocation( chain[ i ], issuerKey( chain, i ) );
        }
    }

    SslParameters getSslParameters()
    {
        return sslParameters;
    }

    CertificateError getCertificateError()
    {
        return certificateError;
    }

    private void checkRevocation( X509Certificate certificate, PublicKey issuerKey )
            throws CertificateError
    {
        // Every cached CRL that counts is examined; any one that revokes the certificate throws at
        // once, and found keeps the last one that counts.
        CRLCache cache = policy.getRevocationCache();
        X509CRL found = null;
        for ( Iterator it = cache.getCRLs().iterator() ; it.hasNext() ; )
        {
            X509CRL crl = (X509CRL)it.next();
            if ( counts( crl, certificate, issuerKey ) )
            {
                found = crl;
                if ( crl.isRevoked( certificate ) )
                    throw fail( "CERTIFICATE_REVOKED", certificate );
            }
        }
        // Downloads happen only when no cached CRL counts and the policy is at least FULL_CHECK; a
        // certificate whose distribution points can't be read is treated as having none.
        if ( found == null
                && policy.getRevocationPolicy() >= ConnectionModel.REVOCATION_POLICY_FULL_CHECK )
        {
            String[] urls;
            try
            {
                urls = CRLCache.getCrlUrls( certificate );
            }
            catch ( CertificateException ex )
            {
                urls = new String[ 0 ];
            }
            // URLs are tried in order until one yields a CRL that counts. For example, with
            // [missing.crl, ca.crl] the first download fails and the second is used.
            for ( int i = 0 ; i < urls.length && found == null ; i++ )
            {
                try
                {
                    X509CRL crl = CRLCache.downloadCrl( urls[ i ] );
                    if ( counts( crl, certificate, issuerKey ) )
                        found = crl;
                }
                catch ( Exception ex )
                {
                    // A download that fails is passed over
                }
            }
            if ( found != null )
            {
                // The downloaded CRL is cached before it is checked, so it is kept even when it
                // revokes the certificate.
                cache.cacheCRL( found );
                if ( found.isRevoked( certificate ) )
                    throw fail( "CERTIFICATE_REVOKED", certificate );
            }
        }
        // Under MUST_CHECK, having no usable CRL from the cache or a download rejects the
        // certificate; under the other policies it passes with unknown status.
        if ( found == null
                && policy.getRevocationPolicy() == ConnectionModel.REVOCATION_POLICY_MUST_CHECK )
            throw fail( "REVOCATION_STATUS_UNKNOWN", certificate );
    }

    /**
     * A CRL counts for a certificate when its issuer issued the certificate, it verifies with the
     * issuer's key and its next update hasn't passed.
     */
    private static boolean counts( X509CRL crl, X509Certificate certificate, PublicKey issuerKey )
    {
        // A null issuer key, meaning the issuer wasn't found, lets no CRL count, which under
        // MUST_CHECK ends in REVOCATION_STATUS_UNKNOWN.
        if ( issuerKey == null
                || !crl.getIssuerX500Principal().equals( certificate.getIssuerX500Principal() ) )
            return false;
        // A CRL without a next update date never goes stale here.
        if ( crl.getNextUpdate() != null && crl.getNextUpdate().before( new Date() ) )
            return false;
        try
        {
            // Any exception from verify, not only a bad signature, makes the CRL not count.
            crl.verify( issuerKey );
            return true;
        }
        catch ( Exception ex )
        {
            return false;
        }
    }

    /**
     * The public key of the issuer of chain[ index ]: the next certificate of the chain, else the
     * trust store's certificate with that subject.
     */
    private PublicKey issuerKey( X509Certificate[] chain, int index )
    {
        // For the last certificate, the trust store is searched instead, and the first alias whose
        // X509 subject equals that certificate's issuer supplies the key.
        if ( index + 1 < chain.length )
            return chain[ index + 1 ].getPublicKey();
        try
        {
            for ( Enumeration aliases = trustStore.aliases() ; aliases.hasMoreElements() ; )
            {
                Certificate trusted = trustStore.getCertificate( (String)aliases.nextElement() );
                if ( trusted instanceof X509Certificate
                        && ( (X509Certificate)trusted ).getSubjectX500Principal().equals(
                                chain[ index ].getIssuerX500Principal() ) )
                    return trusted.getPublicKey();
            }
        }
        catch ( KeyStoreException ex )
        {}
        // Null when no trusted certificate matches or the store can't be listed.
        return null;
    }

    private static String commonNameOf( X509Certificate certificate )
    {
        String commonName = null;
        try
        {
            // LdapName lists RDNs from right to left, so the loop keeps the leftmost CN of the RFC
            // 2253 name; for "CN=a,CN=b" the list is [CN=b, CN=a] and the result is "a".
            List rdns = new LdapName( certificate.getSubjectX500Principal().getName() ).getRdns();
            for ( int i = 0 ; i < rdns.size() ; i++ )
            {
                Rdn rdn = (Rdn)rdns.get( i );
                if ( rdn.getType().equalsIgnoreCase( "CN" ) )
                    commonName = rdn.getValue().toString();
            }
        }
        catch ( InvalidNameException ex )
        {}
        return commonName;
    }

    /**
     * Keeps the error; its inserts begin with the certificate's subject in double quotes.
     */
    private CertificateError fail( String errorMessageCode, X509Certificate certificate,
            Object... otherInserts )
    {
        // For COMMON_NAME_MISMATCH this gives {"\"CN=server.test,O=Tests\"", "other.test",
        // "server.test"}.
        Object[] inserts = new Object[ otherInserts.length + 1 ];
        inserts[ 0 ] = "\"" + certificate.getSubjectX500Principal().getName() + "\"";
        System.arraycopy( otherInserts, 0, inserts, 1, otherInserts.length );
        certificateError = new CertificateError( errorMessageCode, inserts );
        return certificateError;
    }
}
