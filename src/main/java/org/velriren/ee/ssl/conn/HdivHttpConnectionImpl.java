/*
 * Adds HTTP-specific operations to the generic connection wrapper. Each method casts the wrapped
 * con to HttpURLConnection and forwards the call unchanged.
 */
package org.velriren.ee.ssl.conn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.velriren.ee.ssl.ConnectionSettings;
import org.velriren.ee.ssl.HdivHttpConnection;

/**
 * The bound on C requires the supplied connection to be an HttpURLConnection, matching the casts
 * below.
 */
public class HdivHttpConnectionImpl<C extends HttpURLConnection> extends HdivURLConnectionImpl<C>
		implements HdivHttpConnection
{

	public HdivHttpConnectionImpl( URL url, ConnectionSettings settings, C con )
	{
		super( url, settings, con );
	}

	public void disconnect( )
	{
		( ( HttpURLConnection ) con ).disconnect( );
	}

	public void setRequestMethod( String method ) throws ProtocolException
	{
		( ( HttpURLConnection ) con ).setRequestMethod( method );
	}

	public void setInstanceFollowRedirects( boolean followRedirects )
	{
		( ( HttpURLConnection ) con ).setInstanceFollowRedirects( followRedirects );
	}

	public int getResponseCode( ) throws IOException
	{
		// As with HttpURLConnection, reading the response code connects first if needed.
		return ( ( HttpURLConnection ) con ).getResponseCode( );
	}

	public String getResponseMessage( ) throws IOException
	{
		return ( ( HttpURLConnection ) con ).getResponseMessage( );
	}

	public long getLastModified( )
	{
		// HttpURLConnection returns 0 when the Last-Modified header is absent.
		return ( ( HttpURLConnection ) con ).getLastModified( );
	}

}
