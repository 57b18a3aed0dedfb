// A stand-in for the Java Plug-in's com.sun.deploy.services.Service, for the tests alone:
// it stands in for the plug-in running in Internet Explorer.
package com.sun.deploy.services;

import com.sun.deploy.security.CertStore;

public class Service
{
    public boolean isIExplorer()
    {
        return true;
    }

    public CertStore getBrowserSSLRootCertStore()
    {
        return new CertStore();
    }
}
