/*
 * Supplies client SSL sockets by wrapping a factory taken from an SSLContext built in the
 * constructor. Every cipher-suite query and socket-creation overload is forwarded unchanged to
 * that inner factory. Certificate and key handling is therefore whatever the context was
 * initialized with.
 */
package com.esri.arcgis.discovery.admin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/***
 * On the client side, used to create SSL sockets with the platform's default certificate checks. 
 * 
 *
 */

public class AcceptAllSSLSocketFactory extends SSLSocketFactory
{

	/**
	 * Stays null if context setup fails, and every delegating method then throws
	 * NullPointerException.
	 */
	private SSLSocketFactory socketFactory;
	private static final String sslProtocol = ""; //NOI18N

	
	
	public AcceptAllSSLSocketFactory()
	{
		try 
		{
			SSLContext ctx = SSLContext.getInstance ( sslProtocol );
	        // Passing null key managers and null trust managers makes the SSLContext fall back to
	        // the installed default managers.
	        ctx.init ( null, (TrustManager[]) null, new SecureRandom ( ) );
	        socketFactory = ctx.getSocketFactory();
		} 
		catch (Exception x)
		{
			// A setup failure is only printed, so construction still returns an instance.
			x.printStackTrace(System.err);
		}
	}

	
	/**
	 * Builds a fresh instance with its own SSLContext on each call rather than returning a shared
	 * one.
	 */
	public static SocketFactory getDefault ( )
	{
		return new AcceptAllSSLSocketFactory ( );
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return socketFactory.getDefaultCipherSuites();					
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return socketFactory.getSupportedCipherSuites();					
	}

	/**
	 * Layers SSL over an already connected socket; autoClose decides whether closing the SSL
	 * socket also closes the underlying one.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return socketFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException
	{
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException
	{
		return socketFactory.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException
	{
		return socketFactory.createSocket(address, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return socketFactory.createSocket(address, port, localAddress, localPort);
	}

}
