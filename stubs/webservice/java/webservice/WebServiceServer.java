/*
 * Every request is routed by path in handle, and /ws requests go to handleAction. handleAction
 * merges the query with form or multipart parameters, records a Received entry, and finds the
 * cookie session or creates one. It then runs the action while holding the server's own lock, so
 * actions never run concurrently. It wraps the outcome in a JSON object whose result is 1 with the
 * data, or the WsError code with its message. Generated PNGs are cached by name, so each one is
 * encoded only once.
 */
package webservice;

/*
 * Stand-in replacement for the app's web server, which can't be had. It answers the actions the
 * app posts to <ws_url><id_webservice>?request=<action> (see /work/shared/webservice.md) from the
 * content seeded by /webservice-data.json and the state it keeps in memory, and serves the images
 * (generated solid-colour PNGs), the uploaded files and the HTML pages its replies point at.
 * Only the JDK's com.sun.net.httpserver and Gson; it binds 127.0.0.1 only.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WebServiceServer
{
	public static final int DEFAULT_PORT = 8087;
	public static final String SESSION_COOKIE = "WSSESSID";

	/** One /ws request as received: its action and parameters, and the names of its file parts. */
	public record Received(String action, Map<String, String> params, List<String> files)
	{
	}

	/** An uploaded file, served at /files/<name>. */
	public record Upload(String name, String field, String contentType, byte[] bytes)
	{
	}

	public static class User
	{
		public final String id;
		public String username, firstName, lastName, email, password, fbId;
		public boolean isFb;
		/** Chosen home sections (null: not chosen) and push flag (null: never sent). */
		public List<String> homeSections;
		public Boolean push;

		User(String id)
		{
			this.id = id;
		}
	}

	public static class Session
	{
		public final String id;
		public String userId, visitorId, deviceId, token, lang, communityId;
		public Double latitude, longitude;
		public List<String> homeSections;
		public Boolean push;

		Session(String id)
		{
			this.id = id;
		}
	}

	public static class Comment
	{
		public final String id, articleId, userId, parentId, text;
		public final LocalDateTime date;

		Comment(String id, String articleId, String userId, String parentId, String text, LocalDateTime date)
		{
			this.id = id;
			this.articleId = articleId;
			this.userId = userId;
			this.parentId = parentId;
			this.text = text;
			this.date = date;
		}
	}

	public static class Classified
	{
		public final String id, ownerId, typeId, title, desc, price, city, postalCode, phone;
		/** Served names of its pictures (the first one is its url). */
		public final List<String> pictures;
		public final LocalDateTime createdAt;

		public Classified(String id, String ownerId, String typeId, String title, String desc, String price, String city,
				String postalCode, String phone, List<String> pictures, LocalDateTime createdAt)
		{
			this.id = id;
			this.ownerId = ownerId;
			this.typeId = typeId;
			this.title = title;
			this.desc = desc;
			this.price = price;
			this.city = city;
			this.postalCode = postalCode;
			this.phone = phone;
			this.pictures = pictures;
			this.createdAt = createdAt;
		}
	}

	/** A reader report (user-report): its text fields as sent, its files, the session's user if any. */
	public static class Report
	{
		public final String id, type, userId;
		public final Map<String, String> fields;
		public final List<Upload> files;

		Report(String id, String type, String userId, Map<String, String> fields, List<Upload> files)
		{
			this.id = id;
			this.type = type;
			this.userId = userId;
			this.fields = fields;
			this.files = files;
		}
	}

	/** Error reply: a KErreur code and a readable message. */
	static class WsError extends RuntimeException
	{
		final int code;

		WsError(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	// State, readable from tests in the same JVM.
	public final List<Received> requests = new CopyOnWriteArrayList<>();
	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final Map<String, Session> sessions = new ConcurrentHashMap<>();
	public final List<Comment> comments = new CopyOnWriteArrayList<>();
	public final List<Classified> classifieds = new CopyOnWriteArrayList<>();
	public final List<Report> reports = new CopyOnWriteArrayList<>();
	public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	public final int port;

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern SIZE = Pattern.compile("_(\\d+)x(\\d+)$");
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]+");

	private final HttpServer _http;
	private final ExecutorService _pool;
	private final Actions _actions;
	private final Map<String, byte[]> _images = new ConcurrentHashMap<>();

	private WebServiceServer(int port) throws IOException
	{
		_actions = new Actions(this);
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "webservice");
			t.setDaemon(true);
			return t;
		});
		_http.setExecutor(_pool);
		_http.createContext("/", this::handle);
		_http.start();
		this.port = _http.getAddress().getPort();
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port, see {@link #port}). */
	public static WebServiceServer start(int port)
	{
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		try {
			return new WebServiceServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop()
	{
		_http.stop(0);
		_pool.shutdownNow();
	}

	/** The requests received for one action, in order. */
	public List<Received> received(String action)
	{
		List<Received> list = new ArrayList<>();
		for (Received r : requests)
			if (r.action().equals(action))
				list.add(r);
		return list;
	}

	public static void main(String[] args)
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		WebServiceServer server = start(port);
		System.out.println("Web service replacement listening on http://127.0.0.1:" + server.port + "/ws");
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/ws") || path.equals("/ws/"))
				handleAction(ex);
			else if (path.startsWith("/img/") && path.endsWith(".png") && NAME.matcher(path.substring(5)).matches())
				send(ex, 200, "image/png", image(path.substring(5, path.length() - 4)));
			else if (path.startsWith("/files/") && uploads.containsKey(path.substring(7))) {
				Upload u = uploads.get(path.substring(7));
				send(ex, 200, u.contentType(), u.bytes());
			} else {
				String html = path.startsWith("/page/") ? _actions.page(path.substring(6), baseUrl(ex)) : null;
				if (html != null)
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void handleAction(HttpExchange ex) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<>();
		List<Upload> files = new ArrayList<>();
		parseForm(ex.getRequestURI().getRawQuery(), params);
		String action = params.remove("request");
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			parseMultipart(body, headerParam(type, "boundary"), params, files);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), params);

		List<String> fileFields = new ArrayList<>();
		for (Upload u : files)
			fileFields.add(u.field());
		requests.add(new Received(action == null ? "" : action, Collections.unmodifiableMap(new LinkedHashMap<>(params)),
				Collections.unmodifiableList(fileFields)));

		Session session = session(ex);
		JsonObject reply = new JsonObject();
		try {
			JsonElement data;
			synchronized (this) {
				data = _actions.handle(action, params, files, session, baseUrl(ex));
			}
			reply.addProperty("result", 1);
			reply.add("data", data);
		} catch (WsError e) {
			reply.addProperty("result", e.code);
			reply.addProperty("data", e.getMessage());
		}
		send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	/** The session named by the request's cookie, or a new one announced by Set-Cookie. */
	private Session session(HttpExchange ex)
	{
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1]))
						return sessions.get(kv[1]);
				}
			}
		}
		Session s = new Session(UUID.randomUUID().toString().replace("-", ""));
		sessions.put(s.id, s);
		ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/");
		return s;
	}

	/** http://<the host and port the request came to>/ */
	private String baseUrl(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void parseForm(String text, Map<String, String> params)
	{
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** A parameter of a header value, e.g. boundary in multipart/form-data; boundary=xyz. */
	private static String headerParam(String header, String name)
	{
		for (String p : header.split(";")) {
			String[] kv = p.trim().split("=", 2);
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name)) {
				String v = kv[1].trim();
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	/** Splits a multipart/form-data body: parts with a filename go to files, the others to params. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<Upload> files)
	{
		if (boundary == null)
			return;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
			int next = indexOf(body, delimiter, start);
			if (start < 2 || next < 0)
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next)
				break;
			String disposition = null, type = null;
			for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:"))
					disposition = line.substring(20);
				else if (lower.startsWith("content-type:"))
					type = line.substring(13).trim();
			}
			int contentStart = headersEnd + 4;
			int contentEnd = Math.max(contentStart, next - 2);  // the CRLF before the delimiter
			byte[] content = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
			String name = disposition != null ? headerParam(disposition, "name") : null;
			if (name != null) {
				if (headerParam(disposition, "filename") != null)
					files.add(new Upload(null, name, type != null ? type : "application/octet-stream", content));
				else {
					String charset = type != null ? headerParam(type, "charset") : null;
					params.put(name, new String(content, charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Stores an upload under a distinct served name and returns it. */
	Upload store(Upload u, String name)
	{
		Upload stored = new Upload(name, u.field(), u.contentType(), u.bytes());
		uploads.put(name, stored);
		return stored;
	}

	/**
	 * A solid-colour PNG whose colour comes from its name. Size 320x240, 120x90 for names ending
	 * in -thumb, WxH for names ending in _WxH.
	 */
	private byte[] image(String name)
	{
		return _images.computeIfAbsent(name, n -> {
			int w = 320, h = 240;
			Matcher m = SIZE.matcher(n);
			if (m.find()) {
				w = Math.max(1, Math.min(2048, Integer.parseInt(m.group(1))));
				h = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
			} else if (n.endsWith("-thumb")) {
				w = 120;
				h = 90;
			}
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor((n.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
			g.fillRect(0, 0, w, h);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		});
	}
}
