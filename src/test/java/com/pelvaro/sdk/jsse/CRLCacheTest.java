/*
 * Tests the CRL cache in three parts. The first reads distribution point URLs from certificates.
 * The second downloads a CRL from a local HTTP server. The third loads CRLs from a directory and
 * its "cache" subdirectory, where stale cached files are deleted and newly cached CRLs are written
 * so that a fresh cache instance sees them.
 */
package com.pelvaro.sdk.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class CRLCacheTest
{
    @TempDir
    File dir;

    @Test
    void readsTheCrlLocationsOfACertificate() throws Exception
    {
        TestPki.Ca ca = new TestPki.Ca( "Test CA" );
        String[] urls = { "http://127.0.0.1:1/first.crl", "http://127.0.0.1:1/second.crl" };
        // With full set, TestPki adds a further point that carries reasons, yet only the two given
        // URLs are expected back, so that point must not be listed.
        assertArrayEquals( urls, CRLCache.getCrlUrls( TestPki.issue( ca, "CN=a", ca.keys, 0,
                TestPki.DAY, urls, true ) ) );
        assertArrayEquals( new String[ 0 ], CRLCache.getCrlUrls( TestPki.issue( ca, "CN=a", ca.keys, 0,
                TestPki.DAY, new String[ 0 ], false ) ) );
        // A CA certificate carries no distribution points, and an empty array, not null, is
        // expected.
        assertArrayEquals( new String[ 0 ], CRLCache.getCrlUrls( ca.certificate ) );
    }

    @Test
    void downloadsACrl() throws Exception
    {
        X509CRL crl = TestPki.crl( new TestPki.Ca( "Test CA" ), TestPki.DAY );
        HttpServer http = TestPki.serve( TestPki.write( new File( dir, "ca.crl" ), crl.getEncoded() ) );
        try
        {
            assertEquals( crl, CRLCache.downloadCrl( "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl" ) );
        }
        finally
        {
            http.stop( 0 );
        }
    }

    @Test
    void loadsKeepsAndExpiresCrls() throws Exception
    {
        TestPki.Ca ca = new TestPki.Ca( "Test CA" );
        X509CRL loaded = TestPki.crl( ca, TestPki.DAY );
        X509CRL cached = TestPki.crl( ca, 2 * TestPki.DAY );
        TestPki.write( new File( dir, "ca.crl" ), loaded.getEncoded() );
        File cacheDir = new File( dir, "cache" );
        cacheDir.mkdir();
        // A next update 1000 ms in the past makes this cached CRL stale, so constructing the cache
        // is expected to delete its file.
        File expired = TestPki.write( new File( cacheDir, "old.crl" ), TestPki.crl( ca, -1000 ).getEncoded() );

        CRLCache cache = new CRLCache( dir );
        assertFalse( expired.exists() );
        assertEquals( new HashSet( Arrays.asList( loaded ) ), cache.getCRLs() );
        cache.cacheCRL( cached );
        // cacheCRL is expected to write exactly one file into the cache subdirectory, which a new
        // cache on the same directory then reads along with the top-level file.
        assertEquals( 1, cacheDir.listFiles().length );
        assertEquals( new HashSet( Arrays.asList( loaded, cached ) ), new CRLCache( dir ).getCRLs() );
    }
}
