// Stand-in for the Sina MPS push server (not available): speaks the packets MPSChannel and BinMessageParser use, on 127.0.0.1.
package com.sina.push.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A frame is a type byte, the body length and the body. A length (of a frame, or of a string in a
 * body) takes one to four bytes: the top two bits of the first byte count the bytes that follow,
 * the rest is a big-endian number; other numbers are big-endian. The client sends connect (10),
 * auth (12: gateway id, aid), login (14: uid, gsid), heartbeat (16), smart heartbeat (34) and
 * click feedback (22); this server answers 11, 13 (with the device's gdid), 15, 17, 35 and 23,
 * and sends push messages as type 19 (message id, content JSON, channel byte).
 */
public class PushServer implements Closeable {
    private final ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<OutputStream> loggedIn = new CopyOnWriteArrayList<>();
    private final List<byte[]> pending = new ArrayList<>();
    private final Map<String, String> gdids = new ConcurrentHashMap<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicInteger messageIds = new AtomicInteger();

    public PushServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "push-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Heartbeats (type 16) received so far. */
    public int getHeartbeatCount() {
        return heartbeats.get();
    }

    /** Logins (type 14) answered so far. */
    public int getLoginCount() {
        return logins.get();
    }

    /**
     * Sends a push message to every logged-in client, or keeps it for the next login. The content
     * the client receives is {"appid":appId,"extra":payload}, so payload must be JSON (an object,
     * or a quoted string). Returns the message id.
     */
    public String push(String appId, String payload) {
        String id = "msg" + messageIds.incrementAndGet();
        String content = "{\"appid\":\"" + appId + "\",\"extra\":" + payload + "}";
        byte[] frame = frame(19, cat(str(id), str(content), new byte[]{0}));
        synchronized (pending) {
            if (loggedIn.isEmpty()) {
                pending.add(frame);
            } else {
                for (OutputStream out : loggedIn) {
                    write(out, frame);
                }
            }
        }
        return id;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread client = new Thread(() -> serve(socket), "push-server-client");
                client.setDaemon(true);
                client.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[readLength(in)];
                in.readFully(body);
                DataInputStream fields = new DataInputStream(new ByteArrayInputStream(body));
                switch (type) {
                    case 10: // connect: no encryption, no compression, heartbeat every 4 minutes
                        write(out, frame(11, cat(new byte[]{0, 0, 4}, str(""), num(0, 2))));
                        break;
                    case 12: { // auth: the same gateway id always gets the same gdid
                        String gdid = gdids.computeIfAbsent(readString(fields), gwid ->
                                UUID.nameUUIDFromBytes(gwid.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
                        write(out, frame(13, cat(new byte[]{0}, str(gdid), new byte[]{0}, str(getHost()), num(getPort(), 2))));
                        break;
                    }
                    case 14: // login
                        write(out, frame(15, new byte[]{0}));
                        synchronized (pending) {
                            loggedIn.add(out);
                            logins.incrementAndGet();
                            for (byte[] frame : pending) {
                                write(out, frame);
                            }
                            pending.clear();
                        }
                        break;
                    case 16: // heartbeat: keep the interval
                        heartbeats.incrementAndGet();
                        write(out, frame(17, num(0, 2)));
                        break;
                    case 34: // smart heartbeat: accept the interval tried
                        write(out, frame(35, Arrays.copyOf(body, 2)));
                        break;
                    case 22: // click feedback
                        write(out, frame(23, cat(str(readString(fields)), new byte[]{0})));
                        break;
                    default: // delete feedback, uploads, business data, reverse heartbeat answers
                        break;
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            loggedIn.remove(out);
            sockets.remove(socket);
        }
    }

    private void write(OutputStream out, byte[] frame) {
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                loggedIn.remove(out);
            }
        }
    }

    private static int readLength(DataInputStream in) throws IOException {
        int first = in.readUnsignedByte();
        int length = first & 0x3F;
        for (int i = 0; i < first >> 6; i++) {
            length = (length << 8) | in.readUnsignedByte();
        }
        return length;
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] data = new byte[readLength(in)];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] length(int n) {
        int extra = n < 0x40 ? 0 : n < 0x4000 ? 1 : n < 0x400000 ? 2 : 3;
        byte[] out = new byte[extra + 1];
        out[0] = (byte) ((extra << 6) | ((n >>> (8 * extra)) & 0x3F));
        for (int i = 1; i <= extra; i++) {
            out[i] = (byte) (n >>> (8 * (extra - i)));
        }
        return out;
    }

    private static byte[] str(String s) {
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        return cat(length(data.length), data);
    }

    private static byte[] num(long value, int byteCount) {
        byte[] out = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            out[i] = (byte) (value >>> (8 * (byteCount - 1 - i)));
        }
        return out;
    }

    private static byte[] frame(int type, byte[] body) {
        return cat(new byte[]{(byte) type}, length(body.length), body);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
