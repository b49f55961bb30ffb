/*
 * Answers whether any non-loopback network interface is up by scanning the JVM's interface list. A
 * null list or a SocketException gives false, and no host is contacted.
 */
package com.nordeto.gdragonmusicofalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkCheck
{
	/**
	 * True when a network interface other than loopback is up
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while( interfaces != null && interfaces.hasMoreElements() )
			{
				NetworkInterface ni = interfaces.nextElement();
				if( ni.isUp() && !(ni.isLoopback()) )
					return true;
			}
		}
		catch( SocketException se )
		{
		}

		return false;
	}
}
