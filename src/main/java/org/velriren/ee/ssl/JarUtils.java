/*
 * Reads a resource's bytes for a given class. When the class has a class loader, that loader
 * supplies the stream directly. When it has none, the code finds the jar or directory the class
 * came from and reads the entry through ZipFile. On that path the entry is copied fully into
 * memory and wrapped in a ByteArrayInputStream, so the zip can be closed before returning. copy
 * and toByteArray do the buffered reading for this and can be used on their own.
 */
package org.velriren.ee.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarUtils
{

	/**
	 * Each read in copy fills at most 4096 bytes.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	private JarUtils()
	{
	}

	public static InputStream getJarEntryInputStream( String entryPath ) throws IOException
	{
		return getJarEntryInputStream( JarUtils.class, entryPath );
	}

	public static InputStream getJarEntryInputStream( Class<?> referenceClass, String entryPath ) throws IOException
	{
		// A class loaded by the bootstrap loader reports a null loader, so the code falls back to
		// opening its jar by path.
		if ( referenceClass.getClassLoader( ) != null )
		{
			return referenceClass.getClassLoader( ).getResourceAsStream( entryPath );
		}
		return getJarEntryInputStream( getJarFullPath( referenceClass ), entryPath );
	}

	public static String getJarFullPath( Class<?> referenceClass ) throws IOException
	{
		if ( referenceClass.getClassLoader( ) != null )
		{
			return null;
		}

		// Resolves the class's own .class file; a jar: URL gives a JarURLConnection and thus the
		// jar's file name, otherwise the code-source location path is used.
		URL res = referenceClass.getResource( referenceClass.getSimpleName( ) + ".class" );
		URLConnection urlConn = res.openConnection( );
		if ( urlConn instanceof JarURLConnection )
		{
			return ( ( JarURLConnection ) urlConn ).getJarFile( ).getName( );
		}
		return referenceClass.getProtectionDomain( ).getCodeSource( ).getLocation( ).getPath( );
	}

	public static InputStream getJarEntryInputStream( String zipPath, String entryPath ) throws IOException
	{
		ZipFile zip = new ZipFile( zipPath );
		try
		{
			ZipEntry entry = zip.getEntry( entryPath );
			InputStream is = zip.getInputStream( entry );
			// The whole entry is held in memory, so a large entry costs its full size on the heap.
			byte[ ] bytes = toByteArray( is );
			return new ByteArrayInputStream( bytes );
		} finally
		{
			// We can close the zip file after copy, the output stream 
			//   won't be closed when the zip file is closed
			try
			{
				zip.close( );
			} catch ( Throwable t )
			{
				// Close failures are only printed, so they never replace the returned stream or an
				// exception thrown from the try block.
				t.printStackTrace( );
			}
		}
	}

	public static byte[ ] toByteArray( InputStream input ) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream( );
		copy( input, output );
		return output.toByteArray( );
	}

	/**
	 * Reads until read returns -1 and closes neither stream. For a 10000 byte input the reads
	 * return 4096, 4096 and 1808, and the method returns 10000; the int count wraps past 2 GB.
	 */
	public static int copy( InputStream input, OutputStream output ) throws IOException
	{
		byte[ ] buffer = new byte[ DEFAULT_BUFFER_SIZE ];
		int count = 0;
		int n = 0;
		while ( -1 != ( n = input.read( buffer ) ) )
		{
			output.write( buffer, 0, n );
			count += n;
		}
		return count;
	}

}
