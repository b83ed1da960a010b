// A stand-in for the scoreboard server www.scoreboard.example, which can't be had here. It takes
// the MIDlet's upload, a GET of /upload2.html with the results as X_JB_* request headers, prints
// each accepted upload's X_JB_* headers as one line, and answers 200 when the upload carries the
// total (X_JB_JBENCHMARK) and the five test scores, 400 when one of them is missing, 404 to any
// other request. Run it with `java stubs/Scoreboard.java PORT`; the emulator's java command reaches
// it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {

    static final String[] REQUIRED = { "X_JB_JBENCHMARK", "X_JB_IMAGE", "X_JB_TEXT", "X_JB_SPRITE", "X_JB_3D", "X_JB_UI" };

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Scoreboard stand-in listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException | RuntimeException e) {
                System.err.println("Scoreboard stand-in: " + e);
            }
        }
    }

    static void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        // through a proxy the request line names the whole URL, else only its path
        String[] request = String.valueOf(in.readLine()).split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.startsWith("X_JB_")) {
                headers.put(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        }
        int status;
        String body;
        if (request.length < 2 || !request[0].equals("GET") || !"/upload2.html".equals(URI.create(request[1]).getPath())) {
            status = 404;
            body = "Not found";
        } else {
            List<String> missing = new ArrayList<>();
            for (String name : REQUIRED) {
                if (!headers.containsKey(name)) {
                    missing.add(name);
                }
            }
            if (missing.isEmpty()) {
                StringBuilder upload = new StringBuilder("upload");
                headers.forEach((name, value) -> upload.append('\t').append(name).append('=').append(value));
                System.out.println(upload);
                status = 200;
                body = "Upload received";
            } else {
                status = 400;
                body = "Missing " + String.join(", ", missing);
            }
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.ISO_8859_1);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
