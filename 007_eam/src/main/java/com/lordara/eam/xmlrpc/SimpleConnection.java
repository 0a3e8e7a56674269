/*
 * Serves one accepted socket using the same 4-byte length-prefixed framing as the client. run
 * reads a length and then that many bytes, passes them to execute, and writes back the result's
 * length and bytes. It repeats this while the client keeps sending lengths. The loop stops when
 * the stream ends between requests, when a request over 1 MiB exceeds free heap, or on an
 * exception, and the socket is closed in each case.
 */
package com.lordara.eam.xmlrpc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

class SimpleConnection extends Connection 
{
	protected DataInputStream dis;
	protected DataOutputStream dos;


	public SimpleConnection (XmlRpcServer server, Socket socket)
		throws IOException
	{
		super (server, socket);
		dis  = new DataInputStream (input);
		dos = new DataOutputStream (output);
	}


	public void run ()
	{
		try 
		{
			boolean keepalive = true;
			int length;

			// read length
			length = dis.readInt ();

			while (true)
			{
				// can't allocate more than available memory
				if (length > 1024 * 1024
					&& Runtime.getRuntime ().freeMemory () < length)
				{
					// Requests up to 1,048,576 bytes skip the memory check; a 5 MiB request with 3
					// MiB free ends the connection with no reply.
					logger.fatal ("Can't allocate memory [" 
							+ length + "]");
					keepalive = false;
					break;
				}
				byte [] data = new byte [length];
				dis.readFully (data);

				// parse and process
				byte [] result = execute (data);

				// and compute the answer
				length = result.length;
				if (length > 1024 * 1024)
					logger.debug ("output length is " + length);

				// send back
				dos.writeInt (length);
				dos.write (result);
				dos.flush ();

				try
				{
					// read next length
					length = dis.readInt ();
				}
				catch (EOFException eof)
				{
					// End of stream here is the normal close of a kept-alive session, not an
					// error.
					keepalive = false;
				}

				if (!keepalive)
					break;
			}
		}
		catch (Exception exception)
		{
			// An EOF before the first length also lands here; it is logged at error level only
			// when XmlRpc.debug is set.
			if (XmlRpc.debug)
				logger.error (exception);
			logger.debug (exception);
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.close ();
			}
			catch (IOException ignore)
			{
				logger.debug (ignore);
			}
		}
	}
}
