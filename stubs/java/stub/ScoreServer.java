/*
 * Stand-in for the game's online score server: a small HTTP server on 127.0.0.1 (port 8765, or
 * the first argument). It keeps the scores it receives per table in memory.
 *   GET /send?game_id=..&table=quest|survival&name=..&score=..  answers "<record id> <place
 *     today> <place this week> <place of all time>"; a request it cannot read gets 400.
 *   GET /top?game_id=..&table=..&top_count=..&record_id=..  answers the table as a web page.
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Map<String, List<long[]>> tables = new HashMap<String, List<long[]>>();
	private final Map<Long, String> names = new HashMap<Long, String>();
	private long nextId = 1;
	private HttpServer server;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new ScoreServer().start(port);
		System.out.println("Score server on http://127.0.0.1:" + port);
	}

	public void start(int port) throws IOException
	{
		tables.put("quest", new ArrayList<long[]>());
		tables.put("survival", new ArrayList<long[]>());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/send", this::send);
		server.createContext("/top", this::top);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void send(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange);
		List<long[]> table = tables.get(query.get("table"));
		long score;
		try
		{
			score = Long.parseLong(query.get("score"));
		}
		catch (RuntimeException e)
		{
			table = null;
			score = 0;
		}
		String name = query.get("name");
		if (table == null || name == null || name.length() == 0 || query.get("game_id") == null || query.get("game_id").length() == 0)
		{
			answer(exchange, 400, "refused");
			return;
		}
		long now = System.currentTimeMillis();
		long id = nextId++;
		table.add(new long[] {id, score, now});
		names.put(id, name);
		answer(exchange, 200, id + " " + place(table, score, now - DAY) + " " + place(table, score, now - 7 * DAY) + " " + place(table, score, 0));
	}

	// 1 + the number of scores since the given time that beat this one
	private static int place(List<long[]> table, long score, long since)
	{
		int place = 1;
		for (long[] entry : table)
			if (entry[2] >= since && entry[1] > score)
				place++;
		return place;
	}

	private synchronized void top(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange);
		List<long[]> table = tables.get(query.get("table"));
		if (table == null)
		{
			answer(exchange, 400, "refused");
			return;
		}
		List<long[]> sorted = new ArrayList<long[]>(table);
		sorted.sort((a, b) -> Long.compare(b[1], a[1]));
		StringBuilder page = new StringBuilder("<html><body><h1>" + query.get("table") + "</h1><ol>");
		for (int i = 0; i < sorted.size() && i < 10; i++)
		{
			long[] entry = sorted.get(i);
			boolean mine = String.valueOf(entry[0]).equals(query.get("record_id"));
			page.append(mine ? "<li><b>" : "<li>").append(names.get(entry[0])).append(" ").append(entry[1]).append(mine ? "</b></li>" : "</li>");
		}
		answer(exchange, 200, page.append("</ol></body></html>").toString());
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] body = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
