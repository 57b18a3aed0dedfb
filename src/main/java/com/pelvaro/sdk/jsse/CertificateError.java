package com.pelvaro.sdk.jsse;

import java.security.cert.CertificateException;

/**
 * A certificate that the ConnectionModel rejects, with the message code and inserts of the
 * CitrixSSLException that reports it.
 */
class CertificateError extends CertificateException
{
    static final long serialVersionUID = 0;
    private final String errorMessageCode;
    private final Object[] errorMessageInserts;

    CertificateError( final String errorMessageCode, final Object[] errorMessageInserts )
    {
        super( errorMessageCode );
        this.errorMessageCode = errorMessageCode;
        this.errorMessageInserts = errorMessageInserts;
    }

    public String getErrorMessageCode()
    {
        return errorMessageCode;
    }

    public Object[] getErrorMessageInserts()
    {
        return errorMessageInserts;
    }
}
