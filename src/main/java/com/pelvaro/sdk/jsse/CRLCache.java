/*
 * Keeps X.509 CRLs in two in-memory sets: those read from a base directory at construction, and
 * cached ones, which come from its "cache" subdirectory or are added later through cacheCRL.
 * cacheCRL also writes each added CRL's encoded form into that subdirectory. getCRLs merges both
 * sets into a fresh collection. Two static helpers support getting CRLs: getCrlUrls walks a
 * certificate's DER-encoded TBS part with DerReader to pull URI entries out of the CRL
 * distribution points extension, and downloadCrl fetches and parses one CRL from such a URL. Only
 * cacheCRL and getCRLs synchronize on the instance.
 */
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

    /**
     * Subdirectory under the base directory. cacheCRL writes CRLs here, and the constructor
     * reloads them with expiry checks.
     */
    private static final String CACHE_DIR_NAME = "cache";
    /**
     * CRLs read from files directly in the base directory. Only the constructor fills this set,
     * and nothing in it is ever expired.
     */
    HashSet loadedCrls = new HashSet();
    /**
     * CRLs from the cache subdirectory plus every CRL passed to cacheCRL. After construction it is
     * touched only inside the synchronized methods.
     */
    HashSet cachedCrls = new HashSet();
    /**
     * Base directory, possibly null. When it is null or absent, nothing is loaded and cacheCRL
     * keeps CRLs in memory only.
     */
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
        // A null or nonexistent directory leaves both sets empty without error.
        if ( directory != null && directory.exists() )
        {
            // Static files load with expire false, so a CRL whose nextUpdate has passed is still
            // kept here and its file is left on disk.
            loadCrls( directory, loadedCrls, false );
            File cacheDir = new File( directory, CACHE_DIR_NAME );
            // Cached files load with expire true, so files whose nextUpdate is already past are
            // deleted instead of loaded.
            if ( cacheDir.exists() )
                loadCrls( cacheDir, cachedCrls, true );
        }
    }

    public synchronized Collection getCRLs()
    {
        // The result is a new HashSet, so callers can iterate it after the lock is released. A CRL
        // present in both sets appears once, because X509CRL equality compares encoded forms.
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
        // The CRL goes into memory first, so getCRLs returns it even when there is no directory or
        // the file write fails.
        cachedCrls.add( crl );
        try
        {
            if ( directory == null || !directory.exists() )
                return;
            File cacheDir = new File( directory, CACHE_DIR_NAME );
            if ( !cacheDir.exists() )
                cacheDir.mkdir();
            // mkdir can fail, and this second check stops the write in that case.
            if ( !cacheDir.exists() )
                return;
            // fileNameFor stamps the current time into the name, so caching a CRL of the same
            // issuer again creates a new file rather than overwriting the old one.
            try ( FileOutputStream fos = new FileOutputStream( new File( cacheDir, fileNameFor( crl
                    .getIssuerDN().getName() ) ) ) )
            {
                fos.write( crl.getEncoded() );
            }
        }
        catch ( CRLException | IOException ex )
        {}
    }

    /**
     * Builds a file name by cutting the issuer DN to 25 characters, turning every character
     * outside a-z, A-Z and 0-9 into '_', then appending "_", the current millis and ".crl".
     * Example: "CN=Test CA, O=Org" (17 chars) gives "CN_Test_CA__O_Org_" followed by the millis
     * and ".crl".
     */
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

    /**
     * Parses each regular file in the directory as one X.509 CRL. Subdirectories are skipped, so
     * the cache subdirectory is not read as part of the base directory. A file that cannot be read
     * or parsed is ignored and leaves no trace in the set.
     */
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
                        // The stream is closed in finally, so a parse failure does not leave the
                        // file handle open.
                        is.close();
                    }

                    // With expire, a CRL that has no nextUpdate is kept. Only one whose nextUpdate
                    // is already before now is deleted from disk and left out of the set.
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


    /**
     * Returns the URI strings found in the certificate's cRLDistributionPoints extension, in
     * encounter order. It returns an empty array when the certificate has no extensions or no such
     * extension. The optional [1] and [2] unique IDs are skipped, and then the [3] extensions
     * wrapper is expected. A distribution point using the relative-name choice, or an unknown
     * choice, throws CertificateEncodingException.
     */
    protected static String[] getCrlUrls( X509Certificate certificate )
            throws CertificateEncodingException
    {
        byte[] certData;
        byte[] crlDpValue = null;
        certData = certificate.getTBSCertificate();
        DerReader drCert = new DerReader();
        drCert.init( certData, certData.length, 0 );
        // After these seven skips the reader sits on the first optional TBS field, if there is
        // one.
        for ( int i = 0 ; i < 7 ; i++ )
            drCert.skip(); // Terminates on: version, serial, signature, issuer,
        // validity, subject, subjectPublicKeyInfo
        if ( drCert.current().tag() == 129 )
            drCert.skip(); // Skip issuerUniqueID
        if ( drCert.current().tag() == 130 )
            drCert.skip(); // Skip subjectUniqueID
        // Tag 163 is context-specific constructed [3], the explicit wrapper around the Extensions
        // sequence.
        if ( drCert.current().tag() != 163 )
            return new String[ 0 ]; // No extensions, no CRL location
        // The start of the [3] content and, after skipping it, its end are recorded, so a second
        // reader can step over each Extension inside exactly that range.
        int ctxStart = drCert.current().contentStart();
        drCert.skip();
        int ctxEnd = drCert.position();
        DerReader extensions = new DerReader();
        extensions.init( certData, ctxEnd, ctxStart );
        for ( ; extensions.position() < ctxEnd ; extensions.skip() )
        {
            // The first element inside each Extension is its OID, which is compared byte by byte
            // with CRL_DP_OID.
            DerElement extensionId = DerReader.readElement( certData, extensions.current().contentStart() );
            boolean isCrlDP = false;
            // The length is checked first, so the byte loop never reads past the OID content.
            if ( CRL_DP_OID.length == extensionId.contentLength() )
            {
                isCrlDP = true;
                for ( int j = 0 ; j < CRL_DP_OID.length ; j++ )
                {
                    if ( certData[ extensionId.contentStart() + j ] != CRL_DP_OID[ j ] )
                        isCrlDP = false;
                }
            }
            if ( !isCrlDP )
                continue;
            int valueStart = extensionId.contentStart() + extensionId.contentLength();
            DerElement extensionField = DerReader.readElement( certData, valueStart );
            // Tag 1 is BOOLEAN, the optional critical flag. When it is present, the extension
            // value is the element after it.
            if ( extensionField.tag() == 1 )
            { // Has critical flag
                valueStart = extensionField.contentStart() + extensionField.contentLength();
                extensionField = DerReader.readElement( certData, valueStart );
            }
            // Copies the whole extnValue element, including its tag and length header, from
            // valueStart to the end of its content.
            crlDpValue = new byte[ extensionField.contentStart() + extensionField.contentLength()
                    - valueStart ];
            System.arraycopy( certData, valueStart, crlDpValue, 0, crlDpValue.length );
            // Only the first matching extension is used.
            break;
        }
        if ( crlDpValue == null )
            return new String[ 0 ]; // No CRL distribution points
        Vector urls = new Vector();
        DerReader crlDpContent = new DerReader();
        // Each nesting level below gets its own reader, started at the enclosing reader's current
        // position and bounded by the end of the copied bytes.
        crlDpContent.init( crlDpValue, crlDpValue.length, 0 );
        for ( ; crlDpContent.position() < crlDpValue.length ; crlDpContent.skip() )
        {
            DerReader distributionPoints = new DerReader();
            distributionPoints.init( crlDpValue, crlDpValue.length, crlDpContent.position() );
            for ( ; distributionPoints.position() < crlDpValue.length ; distributionPoints.skip() )
            {
                Vector urlsInPoint = new Vector();
                DerReader distributionPoint = new DerReader();
                distributionPoint.init( crlDpValue, crlDpValue.length, distributionPoints.position() );
                DerElement element = DerReader.readElement( crlDpValue, distributionPoint.position() );
                // The low five bits give the tag number. 0 is read as a full-name list, 1 as a
                // relative name, which is rejected, and any other number is rejected as an invalid
                // choice.
                if ( ( element.tag() & 0x1f ) == 0 )
                {
                    DerReader pointName = new DerReader();
                    pointName.init( crlDpValue, crlDpValue.length, distributionPoint.position() );
                    // Steps into this element's content so its end can bound the loop over the
                    // names inside.
                    element = DerReader.readElement( crlDpValue, element.contentStart() );
                    for ( ; pointName.position() < element.contentStart() + element.contentLength() ;
                            pointName.skip() )
                    {
                        DerReader generalNames = new DerReader();
                        generalNames.init( crlDpValue, crlDpValue.length, pointName.position() );
                        for ( ; generalNames.position() < pointName.current().contentStart()
                                + pointName.current().contentLength() ; generalNames.skip() )
                        {
                            DerElement generalName = DerReader.readElement( crlDpValue,
                                    generalNames.position() );
                            // Tag 6: uniformResourceIdentifier
                            if ( ( generalName.tag() & 0x1f ) == 6 )
                            {
                                // Only URI-tagged names are copied and decoded as US-ASCII. Every
                                // other GeneralName kind is passed over.
                                byte[] values = new byte[ generalName.contentLength() ];
                                System.arraycopy( crlDpValue, generalName.contentStart(), values, 0,
                                        values.length );
                                try
                                {
                                    urlsInPoint.addElement( new String( values, "US-ASCII" ) );
                                }
                                catch ( UnsupportedEncodingException ex )
                                {
                                    // US-ASCII is a charset every JVM must support, so this only
                                    // turns the checked exception into the declared one.
                                    throw new CertificateEncodingException( ex.toString() );
                                }
                            }
                        }
                    }
                    // Re-reads the whole DistributionPoint to learn where it ends. The per-point
                    // reader is then moved past its first field to see whether anything follows
                    // it.
                    DerElement distributionPointElement = DerReader.readElement( crlDpValue,
                            distributionPoints.position() );
                    distributionPoint.skip();
                    if ( distributionPoint.position() < distributionPointElement.contentLength()
                            + distributionPointElement.contentStart() )
                    {
                        // The fields reasons and cRLIssuer exist, skip this distribution point
                        urlsInPoint.removeAllElements();
                    }
                    // URLs are gathered per point first, so a point can be dropped as a whole
                    // before they reach the result.
                    for ( Enumeration en = urlsInPoint.elements() ; en.hasMoreElements() ; )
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
        // Copies the collected Vector into a String array, keeping encounter order.
        String[] result = new String[ urls.size() ];
        for ( int i = 0 ; i < result.length ; i++ )
            result[ i ] = (String)urls.elementAt( i );
        return result;
    }

    /**
     * Opens a connection for the URL, using whatever protocols java.net.URL supports, and parses
     * one CRL from the response stream. Network and parse failures propagate to the caller.
     */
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
