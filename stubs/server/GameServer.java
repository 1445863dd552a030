/*
 * Game-server stand-in, not the game's server: it has no game logic and sends only what it is
 * given. Usage: GameServer PORT RESOURCE_FOLDER
 *
 * It listens on loopback and takes one client connection after another, framing packets as
 * StreamLink does: 0x2a, code byte, payload length (16-bit little-endian), payload. Each packet a
 * client sends is printed as its signed code and its payload in hex. A resource request (code 4:
 * type byte, id int32 little-endian) is answered with command 4: byte 0, the length as a short and
 * the bytes of the file "<type>-<id>" in the resource folder, or byte 1 and length 0 without one.
 * Each line on standard input, a signed code then payload bytes in hex, goes to the connected
 * client as one packet; empty lines and lines starting with '#' are skipped, and lines that come
 * before a client connects wait for it.
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class GameServer {
    private static OutputStream client;

    public static void main(String[] args) throws Exception {
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        final File folder = new File(args[1]);
        System.out.println("Listening on " + server.getLocalSocketAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("Client " + socket.getRemoteSocketAddress());
                    setClient(socket.getOutputStream());
                    serve(new DataInputStream(socket.getInputStream()), folder);
                } catch (Exception e) {
                    System.out.println("Client gone: " + e);
                }
                setClient(null);
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            byte code = (byte) Integer.parseInt(space < 0 ? line : line.substring(0, space));
            String hex = space < 0 ? "" : line.substring(space + 1).replace(" ", "");
            byte[] payload = new byte[hex.length() / 2];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            send(waitForClient(), code, payload, hex);
        }
    }

    private static void serve(DataInputStream in, File folder) throws Exception {
        while (true) {
            int marker = in.read();
            if (marker < 0) {
                return;
            }
            if (marker != 0x2a) {
                throw new IOException("wrong packet marker " + marker);
            }
            byte code = in.readByte();
            byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(payload);
            System.out.println(code + " " + hex(payload));
            if (code == 4) {
                int type = payload[0] & 0xff;
                int id = (payload[1] & 0xff) | (payload[2] & 0xff) << 8 | (payload[3] & 0xff) << 16 | payload[4] << 24;
                File file = new File(folder, type + "-" + id);
                boolean found = file.isFile();
                byte[] data = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(found ? 0 : 1);
                reply.write(data.length);
                reply.write(data.length >> 8);
                reply.write(data);
                send(waitForClient(), (byte) 4, reply.toByteArray(), file.getName() + (found ? ", " + data.length + " bytes" : " missing"));
            }
        }
    }

    private static synchronized void setClient(OutputStream out) {
        client = out;
        GameServer.class.notifyAll();
    }

    private static synchronized OutputStream waitForClient() throws InterruptedException {
        while (client == null) {
            GameServer.class.wait();
        }
        return client;
    }

    private static void send(OutputStream out, byte code, byte[] payload, String what) {
        try {
            synchronized (out) {
                out.write(new byte[] {0x2a, code, (byte) payload.length, (byte) (payload.length >> 8)});
                out.write(payload);
                out.flush();
            }
            System.out.println("sent " + code + " " + what);
        } catch (IOException e) {
            System.out.println("not sent " + code + ": " + e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
