/*
 * Wraps an HTTPS connection and an HTTP proxy connection of the same URL behind one
 * HdivHttpConnection. Setters are applied to both wrappers. The first call that needs a response
 * runs connect, which tries HTTPS and falls back to the proxy on non-SSL failures. The wrapper
 * that connected is kept in instance, and later reads go to it. Before that choice, getters report
 * the HTTPS side.
 */
package org.velriren.ee.ssl.conn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.velriren.ee.ssl.ConnectionSettings;
import org.velriren.ee.ssl.HdivHttpConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 
 * Try to use a secure HTTPS connection to make the call.
 * If that fails for a reason other than an SSL error fall back to the proxy connection.
 * 
 *
 */
public class HdivHttpProxyConnection implements HdivHttpConnection
{

	private static final Logger LOGGER = LoggerFactory.getLogger( HdivHttpProxyConnection.class );

	private final HdivHttpConnection con;

	private final HdivHttpConnection proxy;

	/**
	 * Null until a connect succeeds, then fixed to whichever wrapper connected.
	 */
	private volatile HdivHttpConnection instance = null;

	/**
	 * Our http proxy connection. This first tries to use a secure HTTPS connection then falls back to the proxy
	 * 
	 * @param url The url of the connection
	 * @param settings The connection settings
	 * @param https The HTTPS connection
	 * @param proxy The proxy connection
	 */
	public HdivHttpProxyConnection( URL url, ConnectionSettings settings, HttpsURLConnection https, HttpURLConnection proxy )
	{
		// Both wrappers are built up front so setters can be mirrored to each before it is known
		// which one will be used.
		this.con = new HdivHttpConnectionImpl<HttpsURLConnection>( url, settings, https );
		this.proxy = new HdivHttpConnectionImpl<HttpURLConnection>( url, settings, proxy );
	}

	/**
	 * Lets methods whose signatures declare no IOException still trigger connect, rethrowing
	 * failures unchecked.
	 */
	private void connectSilently( )
	{
		try
		{
			connect( );
		} catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	@SuppressWarnings( "unchecked" )
	public <T> T unwrap( Class<T> target )
	{
		if ( target.isInstance( this ) )
		{
			return ( T ) this;
		}
		// Before connect this resolves against the HTTPS side, after it against the chosen side.
		if ( instance != null )
		{
			return instance.unwrap( target );
		}
		return con.unwrap( target );
	}

	public void connect( ) throws IOException
	{
		if ( instance == null )
		{
			try
			{
				con.connect( );
				instance = con;
			} catch ( SSLException e )
			{
				// SSL failures such as a rejected certificate propagate instead of being masked by
				// the proxy.
				throw e;
			} catch ( Exception e )
			{
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug( "Failed to connect using HTTPS connection, falling back to the proxy", e );
				}
				// If the proxy also fails, its exception propagates and instance stays null, so
				// the next call retries HTTPS first.
				proxy.connect( );
				instance = proxy;
			}
		}
		if ( instance == null )
		{
			throw new IOException( "Error connecting via HTTPS or the proxy" );
		}
	}

	public InputStream getInputStream( ) throws IOException
	{
		connect( );
		// connect has just set instance, so it is non-null here.
		return instance.getInputStream( );
	}

	public OutputStream getOutputStream( ) throws IOException
	{
		connect( );
		return instance.getOutputStream( );
	}

	public String getHeaderField( String field )
	{
		connectSilently( );
		return instance.getHeaderField( field );
	}

	public String getContentEncoding( )
	{
		connectSilently( );
		return instance.getContentEncoding( );
	}

	public int getResponseCode( ) throws IOException
	{
		connect( );
		return instance.getResponseCode( );
	}

	public String getResponseMessage( ) throws IOException
	{
		connect( );
		return instance.getResponseMessage( );
	}

	public long getLastModified( )
	{
		connectSilently( );
		return instance.getLastModified( );
	}

	public void disconnect( )
	{
		// Both sides are disconnected with errors ignored, since either may have been opened;
		// instance is left unchanged.
		try
		{
			con.disconnect( );
		} catch ( Exception e )
		{
		}
		try
		{
			proxy.disconnect( );
		} catch ( Exception e )
		{
		}
	}

	public URL getURL( )
	{
		if ( instance == null )
		{
			return con.getURL( );
		}
		return instance.getURL( );
	}

	public int getConnectTimeout( )
	{
		if ( instance == null )
		{
			return con.getConnectTimeout( );
		}
		return instance.getConnectTimeout( );
	}

	public void setRequestProperty( String key, String value )
	{
		// Request setup must happen before the first connecting call, because the chosen
		// connection is already connected afterwards.
		con.setRequestProperty( key, value );
		proxy.setRequestProperty( key, value );
	}

	public void addRequestProperty( String key, String value )
	{
		con.addRequestProperty( key, value );
		proxy.addRequestProperty( key, value );
	}

	public void setConnectTimeout( int timeout )
	{
		con.setConnectTimeout( timeout );
		proxy.setConnectTimeout( timeout );
	}

	public void setReadTimeout( int timeout )
	{
		con.setReadTimeout( timeout );
		proxy.setReadTimeout( timeout );
	}

	public void setDoOutput( boolean dooutput )
	{
		con.setDoOutput( dooutput );
		proxy.setDoOutput( dooutput );
	}

	public void setDoInput( boolean doinput )
	{
		con.setDoInput( doinput );
		proxy.setDoInput( doinput );
	}

	public void setRequestMethod( String method ) throws ProtocolException
	{
		con.setRequestMethod( method );
		proxy.setRequestMethod( method );
	}

	public void setInstanceFollowRedirects( boolean followRedirects )
	{
		con.setInstanceFollowRedirects( followRedirects );
		proxy.setInstanceFollowRedirects( followRedirects );
	}

	public InputStream getErrorStream( )
	{
		connectSilently( );
		return instance.getErrorStream( );
	}

}
