// Stand-in for the internet radio stations: a tiny HTTP/ICY server on localhost that plays
// endless silent MP3 on a few mounts, with SHOUTcast-style title metadata on request.
package radio.stream.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class StreamServer {
    private static final int META_INT = 8192;
    private static final String[][] MOUNTS = {
            // mount, station, genre, kbps
            {"/jazz128", "Jazz Lounge", "Jazz", "128"},
            {"/jazz64", "Jazz Lounge", "Jazz", "64"},
            {"/rock", "Rock Wave", "Rock", "128"},
            {"/classic", "Classic Hall", "Classical", "128"},
            {"/smooth", "Smooth Nights", "Jazz", "96"},
            {"/chanson", "Radio Chanson", "Pop", "128"},
            {"/news", "News Talk", "News", "64"},
            {"/sports", "Sports Live", "Sports", "64"},
    };
    private static final String[] TITLES = {
            "Mara Quill - Blue Harbour",
            "The Lanterns - Midnight Avenue",
            "Otto Brenner - Slow River",
            "Celia Dunmore - Paper Moon Waltz",
    };
    private static final long TITLE_MS = 3000;

    private final int port;
    private final Set<Socket> clients = new HashSet<>();
    private ServerSocket serverSocket;

    public StreamServer(int port) {
        this.port = port;
    }

    public static int defaultPort() {
        return Integer.getInteger("stream.port", 8000);
    }

    public void start() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = socket;
        startDaemon(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    synchronized (clients) { clients.add(client); }
                    startDaemon(() -> serve(client));
                }
            } catch (IOException closed) { // stop() closed the listening socket
            }
        });
    }

    private static void startDaemon(Runnable r) {
        Thread t = new Thread(r, "StreamServer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        close(serverSocket);
        synchronized (clients) {
            clients.forEach(StreamServer::close);
            clients.clear();
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            boolean wantsMeta = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("icy-metadata:") && line.substring(13).trim().equals("1")) {
                    wantsMeta = true;
                }
            }
            String path = requestLine == null ? "" : requestLine.split(" ")[1].split("\\?")[0];
            String[] mount = null;
            for (String[] m : MOUNTS) {
                if (m[0].equals(path)) mount = m;
            }
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            if (mount == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + "icy-name: " + mount[1] + "\r\nicy-genre: " + mount[2] + "\r\n"
                    + "icy-url: http://localhost:" + serverSocket.getLocalPort() + mount[0] + "\r\n"
                    + "icy-br: " + mount[3] + "\r\n"
                    + (wantsMeta ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            stream(out, Integer.parseInt(mount[3]), wantsMeta);
        } catch (IOException | RuntimeException gone) { // client left, server stopped, bad request
        } finally {
            close(client);
            synchronized (clients) { clients.remove(client); }
        }
    }

    /** Writes silent MPEG-1 Layer III frames forever, about 1 s ahead of real time. */
    private static void stream(OutputStream out, int kbps, boolean withMeta) throws IOException {
        byte[] frame = new byte[144 * kbps * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) ((kbps == 64 ? 5 : kbps == 96 ? 7 : 9) << 4); // 44.1 kHz, no padding
        frame[3] = (byte) (kbps == 64 ? 0xC0 : 0x00); // mono at 64 kbps, else stereo
        long startMs = System.currentTimeMillis();
        long framesSent = 0;
        int audioLeft = META_INT;
        String lastTitle = null;
        while (true) {
            long framesDue = 38 + (System.currentTimeMillis() - startMs) * 44100 / 1152 / 1000;
            for (; framesSent < framesDue; framesSent++) {
                for (int pos = 0; pos < frame.length; ) {
                    int n = withMeta ? Math.min(audioLeft, frame.length - pos) : frame.length - pos;
                    out.write(frame, pos, n);
                    pos += n;
                    audioLeft -= n;
                    if (withMeta && audioLeft == 0) { // length byte L, L*16 bytes of text; L=0: no change
                        String title = TITLES[(int) (System.currentTimeMillis() / TITLE_MS % TITLES.length)];
                        byte[] text = (title.equals(lastTitle) ? "" : "StreamTitle='" + title + "';")
                                .getBytes(StandardCharsets.UTF_8);
                        out.write((text.length + 15) / 16);
                        out.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
                        lastTitle = title;
                        audioLeft = META_INT;
                    }
                }
            }
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) { return; }
        }
    }
}
