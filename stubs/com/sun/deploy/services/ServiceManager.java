// A stand-in for the Java Plug-in's com.sun.deploy.services.ServiceManager, for the tests alone:
// the plug-in is a host program that this machine lacks.
package com.sun.deploy.services;

public class ServiceManager
{
    public static Service getService()
    {
        return new Service();
    }
}
