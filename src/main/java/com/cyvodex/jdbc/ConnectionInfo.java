package com.cyvodex.jdbc;

import java.io.InputStreamReader;

// this class holds information about the current connection and an instance can be 
// passed to protocol classes so that they can determine what version of protocol
// is supported by the client.

public final class ConnectionInfo implements Cloneable
{
	// the default protocol version supported
	int protocolVersion = 57;
	//
	// the default server locale
	//
	String serverLocale = "ISO8859_1";
	boolean isUnicodeServer;
	// default is true
	boolean useIEEEDouble = true;

	//
	// determine the default encoding and put it into the static below
	//
	
	private static String defaultEncoding;
	static
	{
		try
		{
			defaultEncoding = new InputStreamReader(System.in).getEncoding();

			// Windows console's encoding is Cp1252.  If we received this value
			// from the InputStreamReader, use ISO8859_1 instead.
			//
			if (defaultEncoding.equals("Cp1252"))
				defaultEncoding = "ISO8859_1";
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			// Runs even after the catch, so a failure reading the console encoding still leaves a
			// non-null default.
			if (defaultEncoding == null)
				defaultEncoding = "ISO8859_1";
		}
	}
	
	// the value to use when an empty string is passed in as a parameter value
	// when executing a query.
	//   
	int sqlEmptyString = 0;
	String hostname;
	int port;
	String namespace;
	
	public ConnectionInfo()
	{
		this.isUnicodeServer = true;
	}
	
	// use this when the protocol number is not known
	public ConnectionInfo(boolean supportIEEEDouble, boolean unicode, String locale)
	{
		this.isUnicodeServer = unicode;
		this.useIEEEDouble = supportIEEEDouble;
		setupLocale(locale);
	}

	// use this when you know the exact protocol number involved.
	public ConnectionInfo (int protocol, String locale, boolean unicode)
	{
		if (protocol > 0) this.protocolVersion = protocol;
		// Protocols below 41 lack IEEE doubles; zero or negative values keep version 57, which has them.
		if (this.protocolVersion < 41) this.useIEEEDouble = false;
		this.isUnicodeServer = unicode;
		setupLocale(locale);
	}
	
	/* start private instance methods */

	private void setupLocale(String locale)
	{
		
		// Unicode servers always get ISO8859_1 whatever locale is passed; only non-Unicode servers
		// take the locale, or the platform default when it is null.
		if (!isUnicodeServer)
		{
			// fall back to the default encoding when no locale is given
			if (locale != null)
				this.serverLocale = locale;
			else
				this.serverLocale = defaultEncoding;
		}
		else
			this.serverLocale = "ISO8859_1";
	}
	
	/* end private instance methods */
	
	/* start infrastructure instance methods */
	
	public boolean isIEEEDoubleSupported()
	{
		return useIEEEDouble;
	}
	

	@Override
	public Object clone()
	{
		try
		{
			// A shallow copy suffices because every field is a primitive or an immutable String.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// cannot happen since this class is Cloneable
			
			throw new RuntimeException(e);
		}
	}
	
	/* end infrastructure instance methods */
	
}
