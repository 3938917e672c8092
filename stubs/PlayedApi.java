// Stand-in for the app's web API, which can't be had here: the one call the player screen makes,
// POST {ApiUrl}/games/{GameId}/played[/{streamId}]?PRODUCT_ID=..&API_KEY=..&APP_ID=..&APP_KEY=..
// It counts the plays of each game and stream. Run: java stubs/PlayedApi.java PORT (on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayedApi {
	public static void main(String[] args) throws Exception {
		Pattern played = Pattern.compile("/games/([^/]+)/played(?:/([^/]+))?");
		Map<String, Integer> plays = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Matcher path = played.matcher(exchange.getRequestURI().getPath());
			byte[] body = new byte[0];
			if (exchange.getRequestMethod().equals("POST") && path.matches()) {
				String stream = path.group(2) == null ? "default" : path.group(2);
				int count = plays.merge(path.group(1) + "/" + stream, 1, Integer::sum);
				System.out.println("game " + path.group(1) + ", stream " + stream + ": play " + count
						+ " (" + exchange.getRequestURI().getQuery() + ")");
				body = String.valueOf(count).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("PlayedApi on http://127.0.0.1:" + args[0]);
	}
}
