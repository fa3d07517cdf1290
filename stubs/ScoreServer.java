// A stand-in for the game's score server, to try the online score table on this machine.
// Start: java stubs/ScoreServer.java PORT   (listens on 127.0.0.1 only, keeps the scores in memory)
//
// GET  /  the table: a line "name|score|" for each player, best first.
// POST /  body "name|score|" sends a score; "name|score|new" also claims a name just chosen and is
//         refused with 409 when another player holds that name.
// A score is knockouts << 24 | seconds. Best is more knockouts, then less time; each name keeps
// its best score.
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer
{
    public static void main (String[] args) throws Exception
    {
        Comparator<Integer> best = Comparator.<Integer>comparingInt(s -> -(s >>> 24)).thenComparingInt(s -> s & 0xFFFFFF);
        Map<String, Integer> scores = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

        server.createContext("/", exchange -> {
            int status = 200;
            StringBuilder table = new StringBuilder();
            synchronized (scores)
            {
                if ("POST".equals(exchange.getRequestMethod()))
                {
                    String[] f = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("\\|", -1);
                    if ("new".equals(f[2]) && scores.containsKey(f[0]))
                    {
                        status = 409;
                    }
                    else
                    {
                        scores.merge(f[0], Integer.valueOf(f[1]), (a, b) -> (best.compare(a, b) <= 0) ? a : b);
                    }
                }
                else
                {
                    scores.entrySet().stream().sorted(Map.Entry.comparingByValue(best))
                          .forEach(e -> table.append(e.getKey()).append('|').append(e.getValue()).append("|\n"));
                }
            }
            byte[] body = table.toString().getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, (0 == body.length) ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("score server on http://127.0.0.1:" + args[0] + "/");
    }
}
