/*
 * Carries framed packets over a read-write stream connection, using two threads that share this
 * Runnable. The thread held in writer opens url, starts a reader thread, then drains outQueue. The
 * reader hands each incoming payload to GameCanvas.game.handleCommand. Each frame is the byte
 * 0x2a, a one-byte code, a two-byte length and the payload. A failure after close is ignored,
 * while any other failure closes the link and delivers code -1 with a null stream.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class StreamLink implements Runnable
{
	public StreamLink()
	{
		connection = null;
		input = null;
		output = null;
		initialized = false;
	}

	/**
	 * Setting closed first marks the stream failures this causes in run as expected, so run skips
	 * the -1 notification.
	 */
	final void close()
	{
		closed = true;
		connected = false;
		try
		{
			if (output != null)
			{
				output.close();
			}
			if (input != null)
			{
				input.close();
			}
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("Connection closed");
	}

	public final void run()
	{
		try
		{
			// Both threads run this method and are told apart by identity; only the thread stored
			// in writer opens the link, and the reader thread is created below once the streams
			// exist.
			if (Thread.currentThread() == writer)
			{
				System.out.println("Open " + url);
				// Closes any streams left from an earlier connection before reopening.
				if (output != null)
				{
					output.close();
				}
				if (input != null)
				{
					input.close();
				}
				if (connection != null)
				{
					connection.close();
				}
				closed = false;
				connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
				input = connection.openInputStream();
				output = connection.openOutputStream();
				connected = true;
				System.out.println("Connected");
				reader = new Thread(this);
				reader.start();
				for (; connected; )
				{
					synchronized (writer)
					{
						// Wakes on send's notify or after 10 ms, so queued packets go out even
						// without a notify.
						writer.wait(10);
					}
					while (outQueue.size() > 0)
					{
						byte packet[][] = (byte[][]) outQueue.elementAt(0);
						// Length goes low byte first: a 300-byte payload gives 0x2c, 0x01. Lengths
						// above 65535 keep only their low 16 bits.
						byte packetHeader[] = new byte[] { 0x2a, packet[0][0], (byte) packet[1].length, (byte) (packet[1].length >> 8) };
						output.write(packetHeader);
						output.write(packet[1]);
						output.flush();
						bytesTransferred += packet[1].length + 4;
						packet[0] = null;
						packet[1] = null;
						outQueue.removeElementAt(0);
					}
				}

				
			}
			else
			{
				while (connected)
				{
					int nextByte;
					// Frames must stay aligned: any byte other than 0x2a where a frame should
					// start ends the link.
					if ((nextByte = QuaternionIo.readByte(input)) != 0x2a)
					{
						throw new IOException("Wrong packet " + nextByte);
					}
					byte code = (byte) QuaternionIo.readByte(input);
					int packetLength = QuaternionIo.readShort(input);
					byte buffer[] = new byte[packetLength];
					int offset;
					// read may return fewer bytes than asked, so it loops until the whole payload
					// is in.
					for (offset = 0; offset < packetLength;)
					{
						int bytesRead;
						if ((bytesRead = input.read(buffer, offset, packetLength - offset)) == -1)
						{
							throw new IOException("Cannot read packet");
						}
						offset += bytesRead;
					}

					ByteArrayInputStream byteinput = new ByteArrayInputStream(buffer);
					GameCanvas.game.handleCommand(code, byteinput);
					// Bytes the handler leaves unread are reported back over the link through log.
					if (byteinput.available() != 0)
					{
						log("Left " + byteinput.available() + " bytes, code " + code + ", length = " + packetLength);
					}
					byteinput.close();
					bytesTransferred += packetLength + 4;
				}
			}
		}
		catch (Exception exception)
		{
			System.out.println("Run out while loop, isClosed=" + closed);
			if (!closed)
			{
				try
				{
					close();
				}
				catch (Exception exc)
				{
				}
				exception.printStackTrace();
				try
				{
					GameCanvas.game.handleCommand((byte) -1, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queues the packet and wakes the writer; writer must be non-null because it is the monitor.
	 */
	public final void send(byte code, byte[] data)
	{
		byte packet[][] = new byte[][] { new byte[] { code }, data };
		outQueue.addElement(packet);
		synchronized (writer)
		{
			writer.notify();
		}
	}

	/**
	 * Sends the message as command -3 on GameCanvas.connection, encoded with writeLongString.
	 */
	public static void log(String message)
	{
		try
		{
			ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
			QuaternionIo.writeLongString(byteoutput, message);
			System.out.println("Log " + message);
			GameCanvas.connection.send((byte) -3, byteoutput.toByteArray());
			byteoutput.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	String url;
	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;
	private boolean connected;
	boolean closed;
	Thread writer;
	Thread reader;
	Vector outQueue;
	private int bytesTransferred;
	private boolean initialized;

	{
		connected = false;
		closed = false;
		writer = null;
		reader = null;
		outQueue = new Vector();
		bytesTransferred = 0;
	}
}
