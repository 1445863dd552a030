/*
 * Plays the game server for the tests. start binds a loopback socket, points GameCanvas at it and
 * boots the MIDlet in this JVM, while a daemon thread accepts each client connection and queues
 * every framed packet it reads. Tests send framed commands with send, take the client's packets by
 * code with expect, and answer resource requests with serve. The received list is both the queue
 * and the lock: the acceptor, expect, drain and send all synchronize on it, and send writes to the
 * connection accepted most recently.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in this JVM through MicroEmulator's Headless entry, with its
 * server address pointed at a loopback socket where the tests play the game server.
 */
public final class Phone {
  private static ServerSocket server;
  private static OutputStream client;
  /**
   * Packets in arrival order, each one the code byte followed by the payload.
   */
  private static final List<byte[]> received = new ArrayList<byte[]>();
  /** The hello (message 0) and the two log lines of the first connection. */
  public static byte[] hello;
  public static String[] logs;

  public static synchronized void start() throws Exception {
    // Only the first call starts anything; later calls return at once and reuse the running
    // MIDlet.
    if (server != null) {
      return;
    }
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    // Set before the MIDlet boots, so its first connection comes to this socket.
    GameCanvas.serverHost = "localhost";
    GameCanvas.serverPort = server.getLocalPort();
    Thread acceptor = new Thread(() -> {
      while (true) {
        try {
          Socket socket = server.accept();
          synchronized (received) {
            client = socket.getOutputStream();
          }
          DataInputStream in = new DataInputStream(socket.getInputStream());
          // Each frame is the marker 0x2a, a code byte and a little-endian 16-bit length, then the
          // payload; any other first byte, or the end of the stream, leaves this connection and
          // returns to accept.
          for (int marker; (marker = in.read()) == 0x2a; ) {
            byte code = in.readByte();
            byte[] packet = new byte[1 + (in.readUnsignedByte() | in.readUnsignedByte() << 8)];
            packet[0] = code;
            in.readFully(packet, 1, packet.length - 1);
            synchronized (received) {
              received.add(packet);
              received.notifyAll();
            }
          }
        } catch (IOException e) {
          // the client closed this connection
        }
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
    // Boots the emulator headless with Main as the MIDlet, loaded by the system class loader so
    // the tests reach the same GameCanvas statics.
    Headless.main(new String[] {"--appclassloader", "system", "com.lorvitor.Main"});
    // The first connection sends the hello, then two log lines with code -3.
    hello = expect(0);
    logs = new String[] {QuaternionIo.readLongString(in(expect(-3))), QuaternionIo.readLongString(in(expect(-3)))};
  }

  public static java.io.InputStream in(byte[] payload) {
    return in(payload, 0);
  }

  /** Waits for the next packet the client sends with this code and returns its payload. */
  public static byte[] expect(int code) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    synchronized (received) {
      while (true) {
        // Takes the oldest packet with this code and leaves the others queued; comparing as bytes
        // lets negative codes match, -3 being stored as 0xfd.
        for (int i = 0; i < received.size(); i++) {
          byte[] packet = received.get(i);
          if (packet[0] == (byte) code) {
            received.remove(i);
            byte[] payload = new byte[packet.length - 1];
            System.arraycopy(packet, 1, payload, 0, payload.length);
            return payload;
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new AssertionError("no packet with code " + code);
        }
        // Woken by the acceptor's notifyAll; the 10 s deadline covers all the waits together.
        received.wait(left);
      }
    }
  }

  /** Forgets what the client sent so far. */
  public static void drain() {
    synchronized (received) {
      received.clear();
    }
  }

  public static void send(int code, byte[] payload) throws IOException {
    // Holding the lock keeps a reconnect from switching client in the middle of a frame.
    synchronized (received) {
      client.write(new byte[] {0x2a, (byte) code, (byte) payload.length, (byte) (payload.length >> 8)});
      client.write(payload);
      client.flush();
    }
  }

  /** Answers the client's request (code 4) for this resource as the server does. */
  public static void serve(int type, int id, byte[] data) throws Exception {
    byte[] request = expect(4);
    // A request is the type byte, then the id as an int.
    if (request[0] != type || QuaternionIo.readInt(in(request, 1)) != id) {
      throw new AssertionError("asked for " + request[0] + "-" + QuaternionIo.readInt(in(request, 1)) + ", not " + type + "-" + id);
    }
    // The answer is a 0 byte, the data length as a short, then the data.
    send(4, new Bytes().b(0).s(data.length).raw(data).get());
  }

  public static java.io.InputStream in(byte[] payload, int offset) {
    return new java.io.ByteArrayInputStream(payload, offset, payload.length - offset);
  }

  /** Builds a payload with QuaternionIo's little-endian writes. */
  public static final class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Writes the low 8 bits of each value; s writes the low 16, low byte first, and i writes all
     * 32 the same way.
     */
    public Bytes b(int... values) throws IOException {
      for (int value : values) {
        QuaternionIo.writeByte(out, value);
      }
      return this;
    }

    public Bytes s(int... values) throws IOException {
      for (int value : values) {
        QuaternionIo.writeShort(out, value);
      }
      return this;
    }

    public Bytes i(int... values) throws IOException {
      for (int value : values) {
        QuaternionIo.writeInt(out, value);
      }
      return this;
    }

    public Bytes f(float... values) throws IOException {
      for (float value : values) {
        QuaternionIo.writeFloat(out, value);
      }
      return this;
    }

    public Bytes str(String value) throws IOException {
      QuaternionIo.writeString(out, value);
      return this;
    }

    public Bytes ls(String value) throws IOException {
      QuaternionIo.writeLongString(out, value);
      return this;
    }

    public Bytes raw(byte[] data) throws IOException {
      out.write(data);
      return this;
    }

    public byte[] get() {
      return out.toByteArray();
    }
  }
}
