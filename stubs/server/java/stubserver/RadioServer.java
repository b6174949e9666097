// Stand-in for the internet radio stations the app plays: a local Shoutcast/Icecast-style server
// that streams endless 16-bit PCM mono WAV (a sine tone per station, a jingle in ad breaks) over
// HTTP/1.0, with ICY metadata (changing StreamTitle 'Artist N - Song N', ad breaks without
// StreamTitle) when the request carries "Icy-MetaData: 1".
package stubserver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class RadioServer {

    static final int RATE = 22050;
    static final int METAINT = 8192;
    static final String[][] STATIONS = {
            {"Stub Jazz FM", "Jazz", "440"},
            {"Stub Rock Radio", "Rock", "660"},
            {"Stub Jazz Lounge", "Jazz", "880"},
            {"Stub News", "News", "330"}};

    private final ServerSocket serverSocket;
    private final long periodMillis;
    private final long startTime = System.currentTimeMillis();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private RadioServer(int port, long periodMillis) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.periodMillis = periodMillis;
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    clients.add(s);
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Starts on 127.0.0.1:port (0 = any free port); the title changes every 20 s, every 4th period is an ad break. */
    public static RadioServer start(int port) throws IOException {
        return start(port, 20000);
    }

    public static RadioServer start(int port, long periodMillis) throws IOException {
        return new RadioServer(port, periodMillis);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** URL of station 1..4. */
    public String url(int station) {
        return "http://127.0.0.1:" + port() + "/station" + station;
    }

    public void stop() {
        try {
            serverSocket.close();
            for (Socket s : clients) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-radio");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream();
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            String request = readHead(in);
            String path = request.split(" ", 3)[1];
            int station = path.matches("/station[1-" + STATIONS.length + "]") ? path.charAt(8) - '0' : 0;
            if (station == 0) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            String[] info = STATIONS[station - 1];
            boolean meta = Pattern.compile("(?im)^icy-metadata:\\s*1").matcher(request).find();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + info[0]
                    + "\r\nicy-genre: " + info[1] + "\r\nicy-url: http://127.0.0.1:" + port() + "/\r\n"
                    + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            stream(out, Double.parseDouble(info[2]), meta);
        } catch (IOException | RuntimeException | InterruptedException e) {
            // client went away
        } finally {
            clients.remove(socket);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (sb.toString().endsWith("\r\n\r\n") || sb.toString().endsWith("\n\n")) {
                break;
            }
        }
        return sb.toString();
    }

    /** Writes the WAV header, then samples paced at about real time (1 s ahead), with ICY blocks every METAINT bytes. */
    private void stream(OutputStream out, double toneHz, boolean meta) throws IOException, InterruptedException {
        byte[] header = {'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
                1, 0, 1, 0, (byte) RATE, (byte) (RATE >> 8), 0, 0, (byte) (RATE * 2), (byte) (RATE * 2 >> 8), (byte) (RATE * 2 >> 16), 0,
                2, 0, 16, 0, 'd', 'a', 't', 'a', -1, -1, -1, -1};
        long began = System.currentTimeMillis();
        long sample = 0;
        long adStart = -1;
        int sinceMeta = 0;
        byte[] body = header;
        while (true) {
            for (int i = 0; i < body.length; i++) {
                out.write(body[i]);
                if (meta && ++sinceMeta == METAINT) {
                    out.write(metadataBlock());
                    sinceMeta = 0;
                }
            }
            out.flush();
            long ahead = sample * 1000 / RATE - (System.currentTimeMillis() - began) - 1000;
            if (ahead > 0) {
                Thread.sleep(ahead);
            }
            adStart = !isAdBreak() ? -1 : adStart < 0 ? sample : adStart;
            body = new byte[RATE / 10 * 2];
            for (int i = 0; i < body.length; i += 2, sample++) {
                double tone = 8000 * Math.sin(2 * Math.PI * toneHz * sample / RATE);
                short v = (short) (adStart < 0 ? tone : jingle(sample - adStart));
                body[i] = (byte) v;
                body[i + 1] = (byte) (v >> 8);
            }
        }
    }

    /**
     * Sample t of the ad jingle, the same in every ad break: a note per 1024 samples (a frame of the fingerprint),
     * each on an FFT bin of 270..500 with no repeat within 231 notes (10.7 s), over quiet steady tones in the
     * lower bands so that the band energies stay level and each frame's code depends only on its note.
     */
    static double jingle(long t) {
        double v = 8000 * Math.sin(2 * Math.PI * (270 + t / 1024 * 97 % 231) * t / 1024);
        for (int bin = 3; bin < 256; bin *= 2) {
            v += 300 * Math.sin(2 * Math.PI * bin * t / 1024);
        }
        return v;
    }

    private long period() {
        return (System.currentTimeMillis() - startTime) / periodMillis;
    }

    private boolean isAdBreak() {
        return period() % 4 == 3;
    }

    private byte[] metadataBlock() {
        long n = period() + 1;
        String text = isAdBreak() ? "StreamUrl='';" : "StreamTitle='Artist " + n + " - Song " + n + "';";
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (t.length + 15) / 16;
        byte[] b = new byte[1 + blocks * 16];
        b[0] = (byte) blocks;
        System.arraycopy(t, 0, b, 1, t.length);
        return b;
    }

    public static void main(String[] args) throws Exception {
        RadioServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stub radio server on " + server.url(1) + " .. " + server.url(STATIONS.length));
        Thread.currentThread().join();
    }
}
