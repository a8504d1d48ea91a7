// Stand-in for the venue PC programs the app looks for: the race timer (race), the front desk
// (front), and an older front desk without /api/health or the UDP answer (front-legacy).
// HTTP on all addresses at <port>; UDP on the port the phone's discovery query goes to.
// Run: java stubs/PcServer.java <race|front|front-legacy> <port>
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PcServer {
    public static void main(String[] args) throws Exception {
        String kind = args[0];
        int port = Integer.parseInt(args[1]);
        boolean race = kind.equals("race");
        List<String> pages = race ? List.of("/presets", "/manualstart") : List.of("/dispatch");

        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int status = 404;
            String type = "text/plain; charset=utf-8", body = "not found";
            if (path.equals("/api/health") && !kind.equals("front-legacy")) {
                status = 200;
                type = "application/json";
                body = "{\"service\":\"" + (race ? "RaceTimer" : "FrontDesk") + "\",\"port\":" + port + "}";
            } else if (pages.contains(path)) {
                status = 200;
                type = "text/html; charset=utf-8";
                String title = path.substring(1) + " on port " + port;
                body = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                        + (race ? "" : "<p>发车区</p>") + "</body></html>";
            }
            byte[] bytes = body.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            System.out.println(ex.getRemoteAddress() + " GET " + path + " -> " + status);
        });
        http.start();
        System.out.println(kind + " serving HTTP on port " + port);
        if (kind.equals("front-legacy")) return;

        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(race ? 9102 : 9101));
        String mark = race ? "RACETIMER" : "FRONTDESK";
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket query = new DatagramPacket(buf, buf.length);
            udp.receive(query);
            String msg = new String(query.getData(), 0, query.getLength(), UTF_8).trim();
            if (!msg.startsWith(mark + "?|")) continue;
            InetAddress self;
            try (DatagramSocket route = new DatagramSocket()) {  // the address the sender reaches us on
                route.connect(query.getSocketAddress());
                self = route.getLocalAddress();
            }
            byte[] answer = (mark + "|http://" + self.getHostAddress() + ":" + port).getBytes(UTF_8);
            udp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            System.out.println("answered " + msg + " from " + query.getSocketAddress());
        }
    }
}
