package com.pelvaro.sdk.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

public class CRLCache
{

    private static final String CACHE_DIR_NAME = "cache";
    HashSet loadedCrls = new HashSet();
    HashSet cachedCrls = new HashSet();
    File directory;

    /**
     * Construct a CRLCache, to be used when connections are established.
     *
     * @param directory
     *            The directory in which static CRL files be stored, may be null
     */
    public CRLCache( final File directory ) throws IOException
    {
        this.directory = directory;
        if ( directory != null && directory.exists() )
        {
            loadCrls( directory, loadedCrls, false );
            File cacheDir = new File( directory, CACHE_DIR_NAME );
            if ( cacheDir.exists() )
                loadCrls( cacheDir, cachedCrls, true );
        }
    }

    public synchronized Collection getCRLs()
    {
        Collection all = new HashSet();
        all.addAll( loadedCrls );
        all.addAll( cachedCrls );
        return all;
    }

    /**
     * Adds the CRL to the cache.
     *
     * @param crl
     *            The CRL to be added
     */
    public synchronized void cacheCRL( X509CRL crl )
    {
        cachedCrls.add( crl );
        try
        {
            if ( directory == null || !directory.exists() )
                return;
            File cacheDir = new File( directory, CACHE_DIR_NAME );
            if ( !cacheDir.exists() )
                cacheDir.mkdir();
            if ( !cacheDir.exists() )
                return;
            try ( FileOutputStream fos = new FileOutputStream( new File( cacheDir, fileNameFor( crl
                    .getIssuerDN().getName() ) ) ) )
            {
                fos.write( crl.getEncoded() );
            }
        }
        catch ( CRLException | IOException ex )
        {}
    }

    private static final String fileNameFor( String issuerDn )
    {
        if ( issuerDn.length() > 25 )
        {
            issuerDn = issuerDn.substring( 0, 25 );
        }
        char[] array = issuerDn.toCharArray();
        for ( int i = 0 ; i < array.length ; i++ )
        {
            if ( ( array[ i ] < 'a' || array[ i ] > 'z' )
                && ( array[ i ] < 'A' || array[ i ] > 'Z' )
                && ( array[ i ] < '0' || array[ i ] > '9' ) )
            {
                array[ i ] = '_';
            }
        }
        return new String( array ) + "_" + System.currentTimeMillis() + ".crl";
    }

    private void loadCrls( File directory, HashSet crls, boolean expire ) throws IOException
    {
        File[] files = directory.listFiles();
        for ( int i = 0 ; i < files.length ; i++ )
        {
            if ( files[ i ].isFile() )
            {
                try
                {
                    FileInputStream is = new FileInputStream( files[ i ] );

                    CertificateFactory cf = CertificateFactory.getInstance( "X.509" );

                    X509CRL crl;
                    try
                    {
                        crl = (X509CRL)cf.generateCRL( is );
                    }
                    finally
                    {
                        is.close();
                    }

                    if ( expire && crl.getNextUpdate() != null && crl.getNextUpdate().before( new Date() ) )
                        files[ i ].delete();
                    else
                        crls.add( crl );
                }
                catch ( IOException ex )
                {}
                catch ( CertificateException ex )
                {}
                catch ( CRLException ex )
                {}
            }
        }
    }


    protected static String[] getCrlUrls( X509Certificate certificate )
            throws CertificateEncodingException
    {
        byte[] certData;
        byte[] certExts = null;
        certData = certificate.getTBSCertificate();
        DerReader drCert = new DerReader();
        drCert.init( certData, certData.length, 0 );
        for ( int i = 0 ; i < 7 ; i++ )
            drCert.skip(); // Terminates on: version, serial, signature, issuer,
        // validity, subject, subjectPublicKeyInfo
        if ( drCert.current().tag() == 129 )
            drCert.skip(); // Skip issuerUniqueID
        if ( drCert.current().tag() == 130 )
            drCert.skip(); // Skip subjectUniqueID
        if ( drCert.current().tag() != 163 )
            return new String[ 0 ]; // No extensions, no CRL location
        int ctxStart = drCert.current().contentStart();
        drCert.skip();
        int ctxEnd = drCert.position();
        DerReader bsExts = new DerReader();
        bsExts.init( certData, ctxEnd, ctxStart );
        for ( ; bsExts.position() < ctxEnd ; bsExts.skip() )
        {
            DerElement bsExt = DerReader.readElement( certData, bsExts.current().contentStart() );
            boolean isCrlDP = false;
            if ( CRL_DP_OID.length == bsExt.contentLength() )
            {
                isCrlDP = true;
                for ( int j = 0 ; j < CRL_DP_OID.length ; j++ )
                {
                    if ( certData[ bsExt.contentStart() + j ] != CRL_DP_OID[ j ] )
                        isCrlDP = false;
                }
            }
            if ( !isCrlDP )
                continue;
            int valueStart = bsExt.contentStart() + bsExt.contentLength();
            DerElement critExt = DerReader.readElement( certData, valueStart );
            if ( critExt.tag() == 1 )
            { // Has critical flag
                valueStart = critExt.contentStart() + critExt.contentLength();
                critExt = DerReader.readElement( certData, valueStart );
            }
            certExts = new byte[ critExt.contentStart() + critExt.contentLength() - valueStart ];
            System.arraycopy( certData, valueStart, certExts, 0, certExts.length );
            break;
        }
        if ( certExts == null )
            return new String[ 0 ]; // No CRL distribution points
        Vector urls = new Vector();
        DerReader stccs = new DerReader();
        stccs.init( certExts, certExts.length, 0 );
        for ( ; stccs.position() < certExts.length ; stccs.skip() )
        {
            DerReader ccs = new DerReader();
            ccs.init( certExts, certExts.length, stccs.position() );
            for ( ; ccs.position() < certExts.length ; ccs.skip() )
            {
                Vector urlsInCC = new Vector();
                DerReader cc = new DerReader();
                cc.init( certExts, certExts.length, ccs.position() );
                DerElement element = DerReader.readElement( certExts, cc.position() );
                if ( ( element.tag() & 0x1f ) == 0 )
                {
                    DerReader ac = new DerReader();
                    ac.init( certExts, certExts.length, cc.position() );
                    element = DerReader.readElement( certExts, element.contentStart() );
                    for ( ; ac.position() < element.contentStart() + element.contentLength() ; ac
                            .skip() )
                    {
                        DerReader c = new DerReader();
                        c.init( certExts, certExts.length, ac.position() );
                        for ( ; c.position() < ac.current().contentStart()
                                + ac.current().contentLength() ; c.skip() )
                        {
                            DerElement element2 = DerReader.readElement( certExts, c.position() );
                            // Tag 6: uniformResourceIdentifier
                            if ( ( element2.tag() & 0x1f ) == 6 )
                            {
                                byte[] values = new byte[ element2.contentLength() ];
                                System.arraycopy( certExts, element2.contentStart(), values, 0,
                                        values.length );
                                try
                                {
                                    urlsInCC.addElement( new String( values, "US-ASCII" ) );
                                }
                                catch ( UnsupportedEncodingException ex )
                                {
                                    throw new CertificateEncodingException( ex.toString() );
                                }
                            }
                        }
                    }
                    DerElement cc0Element = DerReader.readElement( certExts, ccs.position() );
                    cc.skip();
                    if ( cc.position() < cc0Element.contentLength() + cc0Element.contentStart() )
                    {
                        // The fields reasons and cRLIssuer exist, skip this CC
                        urlsInCC.removeAllElements();
                    }
                    for ( Enumeration en = urlsInCC.elements() ; en.hasMoreElements() ; )
                    {
                        urls.addElement( en.nextElement() );
                    }
                }
                else if ( ( element.tag() & 0x1f ) == 1 )
                {
                    // Not implemented
                    throw new CertificateEncodingException( "Choice [C] RDN" );
                }
                else
                {
                    // Invalid CHOICE
                    throw new CertificateEncodingException( "Choice [C] Unknown" );
                }
            }
        }
        String[] result = new String[ urls.size() ];
        for ( int i = 0 ; i < result.length ; i++ )
            result[ i ] = (String)urls.elementAt( i );
        return result;
    }

    protected static X509CRL downloadCrl( String url ) throws CertificateException, CRLException,
            IOException
    {
        URL hostUrl = new URL( url );
        InputStream inStream = hostUrl.openConnection().getInputStream();
        CertificateFactory certFactory = CertificateFactory.getInstance( "X.509" );
        return (X509CRL)certFactory.generateCRL( inStream );
    }

    // Encoded cRLDistributionPoints OID 2.5.29.31
    private static final byte[] CRL_DP_OID = { (byte) 0x55, (byte) 0x1D, (byte) 0x1F };

}
