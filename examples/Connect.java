/*
 * Builds a connection model that allows only TLSv1, configured from the command-line arguments. It
 * wraps a plain socket to HOST PORT in a secured socket through the socket factory. It then prints
 * the negotiated provider, protocol, cipher suite and framing overhead, and closes the socket. A
 * rejected connection prints its message code and message and exits with status 1.
 */
import java.io.File;
import java.net.Socket;

import com.pelvaro.sdk.jsse.CRLCache;
import com.pelvaro.sdk.jsse.CitrixSSLException;
import com.pelvaro.sdk.jsse.ConnectionModel;
import com.pelvaro.sdk.jsse.SocketFactory;
import com.pelvaro.sdk.jsse.SslParameters;

/**
 * Secures a connection to HOST PORT and prints what was negotiated.
 * Arguments: HOST PORT [COMMON_NAME [REVOCATION_POLICY [CRL_DIR]]]
 */
public class Connect
{
    public static void main( String[] args ) throws Exception
    {
        ConnectionModel model = new ConnectionModel();
        model.addAllowedProtocol( "TLSv1" );
        // Optional arguments are read by position, so a revocation policy needs a common name
        // before it, and a CRL directory needs both.
        if ( args.length > 2 )
            model.setCommonName( args[ 2 ] );
        if ( args.length > 3 )
            model.setRevocationPolicy( Integer.parseInt( args[ 3 ] ) );
        if ( args.length > 4 )
            model.setRevocationCache( new CRLCache( new File( args[ 4 ] ) ) );
        try
        {
            Socket socket = SocketFactory.createSslSocket( new Socket( args[ 0 ], Integer.parseInt( args[ 1 ] ) ),
                    model );
            SslParameters parameters = SocketFactory.getSslParameters( socket );
            System.out.println( "provider " + parameters.getProviderName() + ", protocol "
                    + parameters.getProtocolVersion() + ", cipher suite " + parameters.getCiphersuite()
                    + ", framing overhead " + SocketFactory.getFramingOverhead( socket ) );
            socket.close();
        }
        catch ( CitrixSSLException ex )
        {
            System.out.println( ex.getErrorMessageCode() + ": " + ex.getMessage() );
            System.exit( 1 );
        }
    }
}
