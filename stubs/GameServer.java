import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's server (the real one is not rebuilt). A plain Java SE program:
 *
 *     java -cp <classes> GameServer <port> [rulesDir [photoPort]]   (defaults: stubs/server, port + 1000)
 *
 * It listens on the loopback address (port 0 picks a free port; the first line printed is
 * "listening on port N"), speaks the client's framing (see NetworkLink) and cipher (see
 * MainCanvas.decryptPayload), prints every command it receives as "recv: <command>", sends an
 * empty frame every 5 seconds as a keep-alive (only a real frame re-arms the client's watchdog;
 * six zero bytes are skipped by its reader), and answers commands from rule files. It computes
 * nothing of the game: every answer is written in the rules.
 *
 * It also takes the photo upload (PhotoUploader): plain HTTP on photoPort, by default <port> + 1000
 * (a free port when <port> is 0; printed as "photo upload on port N"), so the "photo" setting is
 * "http://127.0.0.1:<port + 1000>/photo". A POST body is [user] 1D [password] 1A [photo name] 00
 * [PNG size, 2 bytes little-endian][PNG]; it logs "photo: user U, name N, png S bytes" and answers
 * 200 (what PhotoUploader takes as sent); a body of another layout gets 400.
 *
 * Rules: every .txt file in rulesDir (file-name order), read again for each new connection.
 * A rule is a trigger line followed by its reply lines, up to the next trigger:
 *     on connect          sent when a client connects
 *     when <prefix>       a command starting with <prefix> (escapes as in text); $1 = the rest
 *     match <regex>       a command the Java regex matches in full; $1..$9 = its groups
 * Every matching rule answers, in order; $0 is the whole command. Reply lines:
 *     text <line>         one text line; escapes \e (ESC), \xHH (a char 00-FF), \\ (backslash)
 *     hex <bytes>         one binary item: its type and fields in hex ("04 83 41 42 00 ..."); the
 *                         two length bytes are put in front. A "quoted string" (escapes as above)
 *                         is written as a string field: 0x80+n, n-1 bytes UTF-8, one 00 filler
 *     file ch <name>      the sprite file <rulesDir>/data/<name> (answer to "#ch 60 <name>")
 *     file map <name>     the map file <rulesDir>/data/<name> (answer to "#map 60 <name>")
 *     close               drop the connection
 * Blank lines and lines starting with '#' are skipped. $N is replaced before anything else.
 * All replies of one command go out together, several items in one frame.
 */
public class GameServer {
    static final int KEEP_ALIVE_MS = 5000;
    static final int MAX_PAYLOAD = 60000;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args.length > 1 ? args[1] : "stubs/server");
        int photoPort = args.length > 2 ? Integer.parseInt(args[2]) : port == 0 ? 0 : port + 1000;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log("listening on port " + server.getLocalPort() + ", rules in " + dir);
        Thread uploads = new Thread(() -> {
            try (ServerSocket photo = new ServerSocket(photoPort, 50, InetAddress.getLoopbackAddress())) {
                log("photo upload on port " + photo.getLocalPort());
                while (true) {
                    try (Socket s = photo.accept()) {
                        takePhoto(s);
                    } catch (IOException e) {
                        log("photo: " + e);
                    }
                }
            } catch (IOException e) {
                log("photo upload: " + e);
            }
        });
        uploads.setDaemon(true);
        uploads.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(new Session(socket, dir)).start();
        }
    }

    /** One HTTP request: the upload is parsed and logged; 200 when it has PhotoUploader's layout. */
    static void takePhoto(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String request = readLine(in);
        int length = -1;
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            } else if (h.toLowerCase().startsWith("x-online-host:")) {
                log("photo: via gateway for " + h.substring(14).trim());
            }
        }
        String status = "411 Length Required";
        if (length >= 0) {
            byte[] body = new byte[length];
            in.readFully(body);
            status = "400 Bad Request";
            int a = indexOf(body, 0x1D, 0), b = indexOf(body, 0x1A, a + 1), c = indexOf(body, 0, b + 1);
            if (a >= 0 && b > a && c > b && c + 2 < body.length) {
                int png = (body[c + 1] & 255) | (body[c + 2] & 255) << 8;
                log("photo: user " + new String(body, 0, a, StandardCharsets.UTF_8)
                    + ", name " + new String(body, b + 1, c - b - 1, StandardCharsets.UTF_8) + ", png " + png + " bytes"
                    + (png == body.length - c - 3 ? "" : " (body has " + (body.length - c - 3) + ")"));
                status = "200 OK";
            } else {
                log("photo: " + request + ", body of " + length + " bytes not in the upload layout");
            }
        }
        socket.getOutputStream().write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\n"
            + "Content-Length: 2\r\nConnection: close\r\n\r\nOK").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
    }

    static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    static int indexOf(byte[] data, int value, int from) {
        for (int i = Math.max(from, 0); i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Control characters as \xHH, so a log line stays one line. */
    static String show(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 0x20) {
                b.append(String.format("\\x%02x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static class Rule {
        String kind;
        String arg;
        List<String> replies = new ArrayList<>();

        /** The $0..$9 values when the rule answers this command, else null. */
        String[] match(String command) {
            if (kind.equals("when") && command.startsWith(arg)) {
                return new String[] {command, command.substring(arg.length())};
            }
            if (kind.equals("match")) {
                Matcher m = Pattern.compile(arg).matcher(command);
                if (m.matches()) {
                    String[] groups = new String[m.groupCount() + 1];
                    for (int i = 0; i < groups.length; i++) {
                        groups[i] = m.group(i) == null ? "" : m.group(i);
                    }
                    return groups;
                }
            }
            return null;
        }
    }

    static List<Rule> loadRules(File dir) throws IOException {
        List<Rule> rules = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".txt"));
        if (files == null) {
            return rules;
        }
        Arrays.sort(files);
        for (File f : files) {
            Rule rule = null;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("on connect") || line.startsWith("when ") || line.startsWith("match ")) {
                    rule = new Rule();
                    int sp = line.indexOf(' ');
                    rule.kind = line.equals("on connect") ? "connect" : line.substring(0, sp);
                    rule.arg = rule.kind.equals("when") ? unescape(line.substring(sp + 1)) : line.substring(sp + 1);
                    rules.add(rule);
                } else if (rule != null) {
                    rule.replies.add(line);
                } else {
                    log("rules: reply line before any trigger in " + f + ": " + line);
                }
            }
        }
        return rules;
    }

    static String substitute(String line, String[] groups) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '$' && i + 1 < line.length() && Character.isDigit(line.charAt(i + 1))
                    && line.charAt(i + 1) - '0' < groups.length) {
                b.append(groups[line.charAt(i + 1) - '0']);
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(i + 1);
                if (e == 'e') {
                    b.append('\u001b');
                    i++;
                    continue;
                } else if (e == '\\') {
                    b.append('\\');
                    i++;
                    continue;
                } else if (e == 'x' && i + 3 < s.length()) {
                    b.append((char) Integer.parseInt(s.substring(i + 2, i + 4), 16));
                    i += 3;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /** The item [lenHi][lenLo][type][body]. */
    static byte[] item(int type, byte[] body) {
        int len = body.length + 1;
        byte[] item = new byte[len + 2];
        item[0] = (byte) (len >> 8);
        item[1] = (byte) len;
        item[2] = (byte) type;
        System.arraycopy(body, 0, item, 3, body.length);
        return item;
    }

    /** The "hex" reply: type and fields, hex bytes and quoted string fields. */
    static byte[] hexItem(String spec) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int i = 0;
        while (i < spec.length()) {
            char c = spec.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (end < spec.length() && (spec.charAt(end) != '"' || spec.charAt(end - 1) == '\\')) {
                    end++;
                }
                byte[] text = unescape(spec.substring(i + 1, end)).getBytes(StandardCharsets.UTF_8);
                b.write(0x80 + text.length + 1);
                b.write(text, 0, text.length);
                b.write(0);
                i = end + 1;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {
                int end = i;
                while (end < spec.length() && !Character.isWhitespace(spec.charAt(end))) {
                    end++;
                }
                for (int k = i; k + 1 < end; k += 2) {
                    b.write(Integer.parseInt(spec.substring(k, k + 2), 16));
                }
                i = end;
            }
        }
        byte[] all = b.toByteArray();
        return item(all[0] & 255, Arrays.copyOfRange(all, 1, all.length));
    }

    /** A data file as 'c' / 'm' items: [n][name][total, 4 bytes][part]; total 0 = no such file. */
    static void fileItems(List<byte[]> items, char type, String name, File dir) throws IOException {
        File f = new File(new File(dir, "data"), name);
        byte[] data = new byte[0];
        if (f.isFile()) {
            data = Files.readAllBytes(f.toPath());
        } else {
            log("rules: no data file " + f);
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        int pos = 0;
        do {
            int part = Math.min(30000, data.length - pos);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(n.length);
            b.write(n, 0, n.length);
            b.write(data.length >> 24);
            b.write(data.length >> 16);
            b.write(data.length >> 8);
            b.write(data.length);
            b.write(data, pos, part);
            items.add(item(type, b.toByteArray()));
            pos += part;
        } while (pos < data.length);
        log("send: file " + type + " " + name + " (" + data.length + " bytes)");
    }

    /** The payload cipher: c[i] = p[i] ^ c[i-1], c[-1] = key (the inverse of decryptPayload). */
    static void encrypt(byte[] data, byte key) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key;
            key = data[i];
        }
    }

    static void decrypt(byte[] data, byte key) {
        for (int i = 0; i < data.length; i++) {
            byte c = data[i];
            data[i] ^= key;
            key = c;
        }
    }

    static class Session implements Runnable {
        final Socket socket;
        final File dir;
        OutputStream out;
        int sequence;
        boolean closed;

        Session(Socket socket, File dir) {
            this.socket = socket;
            this.dir = dir;
        }

        /** One frame: [sequence, 4 bytes][N ^ 0xA5A5, little-endian][enciphered payload], one write. */
        synchronized void sendFrame(byte[] payload) throws IOException {
            int mask = payload.length ^ 0xA5A5;
            byte[] frame = new byte[6 + payload.length];
            sequence++;
            frame[0] = (byte) (sequence >> 24);
            frame[1] = (byte) (sequence >> 16);
            frame[2] = (byte) (sequence >> 8);
            frame[3] = (byte) sequence;
            frame[4] = (byte) mask;
            frame[5] = (byte) (mask >> 8);
            byte[] body = payload.clone();
            encrypt(body, frame[4]);
            System.arraycopy(body, 0, frame, 6, body.length);
            out.write(frame);
            out.flush();
        }

        void sendItems(List<byte[]> items) throws IOException {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            for (byte[] item : items) {
                if (payload.size() > 0 && payload.size() + item.length > MAX_PAYLOAD) {
                    sendFrame(payload.toByteArray());
                    payload.reset();
                }
                payload.write(item, 0, item.length);
            }
            if (payload.size() > 0) {
                sendFrame(payload.toByteArray());
            }
        }

        /** Sends the replies of every rule that answers (command null = on connect). */
        void answer(List<Rule> rules, String command) throws IOException {
            List<byte[]> items = new ArrayList<>();
            boolean close = false;
            for (Rule rule : rules) {
                String[] groups = command == null
                    ? (rule.kind.equals("connect") ? new String[] {""} : null)
                    : rule.match(command);
                if (groups == null) {
                    continue;
                }
                for (String reply : rule.replies) {
                    String line = substitute(reply, groups);
                    if (line.startsWith("text ")) {
                        String text = unescape(line.substring(5));
                        items.add(item(0, text.getBytes(StandardCharsets.UTF_8)));
                        log("send: " + show(text));
                    } else if (line.startsWith("hex ")) {
                        items.add(hexItem(line.substring(4)));
                        log("send: " + line);
                    } else if (line.startsWith("file ch ") || line.startsWith("file map ")) {
                        String[] parts = line.split(" ", 3);
                        fileItems(items, parts[1].equals("ch") ? 'c' : 'm', parts[2], dir);
                    } else if (line.equals("close")) {
                        close = true;
                    } else {
                        log("rules: unknown reply line: " + line);
                    }
                }
            }
            sendItems(items);
            if (close) {
                log("close");
                socket.close();
            }
        }

        public void run() {
            log("connect from " + socket.getRemoteSocketAddress());
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                List<Rule> rules = loadRules(dir);
                Thread keepAlive = new Thread(() -> {
                    try {
                        while (!closed) {
                            Thread.sleep(KEEP_ALIVE_MS);
                            sendFrame(new byte[0]);
                        }
                    } catch (Exception e) {
                    }
                });
                keepAlive.setDaemon(true);
                keepAlive.start();
                answer(rules, null);
                byte[] header = new byte[6];
                while (true) {
                    in.readFully(header);
                    if (Arrays.equals(header, new byte[6])) {
                        log("keep-alive");
                        continue;
                    }
                    int n = ((header[4] & 255) | (header[5] & 255) << 8) ^ 0xA5A5;
                    byte[] payload = new byte[n];
                    in.readFully(payload);
                    decrypt(payload, header[4]);
                    int pos = 0;
                    while (pos + 3 <= n) {
                        int len = (payload[pos] & 255) << 8 | (payload[pos + 1] & 255);
                        if (len < 1 || pos + 2 + len > n) {
                            log("bad item at " + pos);
                            break;
                        }
                        if (payload[pos + 2] == 0) {
                            String command = new String(payload, pos + 3, len - 1, StandardCharsets.UTF_8);
                            log("recv: " + show(command));
                            answer(rules, command);
                        } else {
                            log("recv: item type " + payload[pos + 2] + ", " + (len - 1) + " bytes");
                        }
                        pos += 2 + len;
                    }
                }
            } catch (EOFException e) {
                log("closed by client");
            } catch (Exception e) {
                log("closed: " + e);
            } finally {
                closed = true;
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
