// A stand-in for the Java Plug-in's com.sun.deploy.security.CertStore, for the tests alone: the
// browser's root certificates are the X.509 certificates of the file that the system property
// stubs.browser.rootcerts names.
package com.sun.deploy.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CertStore
{
    private Collection certificates = new ArrayList();

    public void load() throws Exception
    {
        InputStream in = new FileInputStream( System.getProperty( "stubs.browser.rootcerts" ) );
        try
        {
            certificates = CertificateFactory.getInstance( "X.509" ).generateCertificates( in );
        }
        finally
        {
            in.close();
        }
    }

    public Iterator iterator( int type )
    {
        return certificates.iterator();
    }
}
