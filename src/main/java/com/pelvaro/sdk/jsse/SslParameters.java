package com.pelvaro.sdk.jsse;

import javax.net.ssl.SSLSession;

/**
 * The parameters a secured connection negotiated.
 */
public class SslParameters
{
    /**
     * The name under which the parameters are kept on the SSLSession.
     */
    static final String SESSION_KEY = "com.pelvaro.sdk.jsse.SslParameters";
    private String providerName;
    private String protocolVersion;
    private String ciphersuite;

    void init( String providerName, SSLSession session )
    {
        this.providerName = providerName;
        this.protocolVersion = session.getProtocol();
        this.ciphersuite = session.getCipherSuite();
    }

    public String getProviderName()
    {
        return providerName;
    }

    public String getProtocolVersion()
    {
        return protocolVersion;
    }

    public String getCiphersuite()
    {
        return ciphersuite;
    }
}
