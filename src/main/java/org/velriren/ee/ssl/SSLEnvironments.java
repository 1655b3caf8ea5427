package org.velriren.ee.ssl;

public abstract class SSLEnvironments
{

	/**
	 * Constructor this builds a class that is not able to be instantiated
	 * 
	 */
	private SSLEnvironments( )
	{
	}

	/**
	 * Fixed known environment
	 * 
	 * @param validate True to validate the SSL certificates
	 * @return The environment built
	 */
	public static SSLEnvironment fixed( Boolean validate )
	{
		// Every address gets the same configuration instance.
		return new FixedSSLEnvironment( validate );
	}

	/**
	 * makes a console aware environment
	 * 
	 * @return The environment built
	 */
	public static SSLEnvironment consoleAware( )
	{
		return consoleAware( null );
	}

	/**
	 * @param delegate If this is not using the console create configurations from this otherwise the default is used
	 * @return The environment built
	 */
	public static SSLEnvironment consoleAware( SSLEnvironment delegate )
	{
		// A null delegate means SSLManager.INSTANCE handles every non-console address.
		return new ConsoleAwareSSLEnvironment( delegate == null ? SSLManager.INSTANCE : delegate );
	}

	/**
	 * Our private implementation of the console environment
	 *
	 */
	private static class ConsoleAwareSSLEnvironment implements SSLEnvironment
	{

		private final SSLEnvironment delegate;

		public ConsoleAwareSSLEnvironment( SSLEnvironment delegate )
		{
			this.delegate = delegate;
		}

		public SSLConfiguration getHostConfiguration( SSLAddress address )
		{
			// The property is read on every call, so changing it affects the next lookup. An unset
			// or empty value sends everything to the delegate.
			String consoleUrl = System.getProperty( "hdiv.console.url" );
			if ( consoleUrl != null && consoleUrl.length( ) > 0 )
			{
				SSLAddress consoleAddress = SSLAddress.fromString( consoleUrl );
				// Only the console's own address uses the console validation setting.
				if ( !consoleAddress.matches( address ) )
				{
					return delegate.getHostConfiguration( address );
				}
				// An unset property means validate. Any value other than "true", ignoring case,
				// turns validation off.
				boolean validate = Boolean.valueOf( System.getProperty( "hdiv.console.validate.certificate", "true" ) );
				return SSLConfigurations.validate( validate );
			}
			return delegate.getHostConfiguration( address );
		}

	}

	/**
	 * Returns a fixed configuration
	 *
	 */
	private static class FixedSSLEnvironment implements SSLEnvironment
	{

		private final SSLConfiguration configuration;

		private FixedSSLEnvironment( boolean validate )
		{
			this.configuration = SSLConfigurations.validate( validate );
		}

		public SSLConfiguration getHostConfiguration( SSLAddress address )
		{
			return configuration;
		}

	}

}
