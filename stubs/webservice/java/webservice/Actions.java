/*
 * Answers the app's web-service actions from the seed content in webservice-data.json and the
 * server's in-memory users, comments, classifieds and reports. handle maps each action name to a
 * method that checks its parameters and returns the reply's data, or throws WsError with a
 * negative code. Seeded dates are offsets from load time, so the seed content always looks recent.
 * page renders the HTML pages that replies link to.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import webservice.WebServiceServer.Classified;
import webservice.WebServiceServer.Comment;
import webservice.WebServiceServer.Report;
import webservice.WebServiceServer.Session;
import webservice.WebServiceServer.Upload;
import webservice.WebServiceServer.User;
import webservice.WebServiceServer.WsError;

/**
 * Part of the stand-in replacement for the app's web server: its actions. Each one reads its
 * parameters, the seed content and the server's state, and returns the reply's "data" or throws a
 * WsError with a KErreur code. Also the HTML pages that replies link to.
 */
final class Actions
{
	// KErreur codes
	private static final int BAD_PARAMS = -2, NOT_LOGGED = -3, LOGIN = -4, LOGIN_EXISTS = -5, NOT_AVAILABLE = -8,
			RESTRICTED = -12;
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd/MM/yyyy 'à' HH'h'mm");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH);

	private final WebServiceServer _s;
	private final JsonObject _data;
	/** Seeded dates are offsets from the moment the content is loaded. */
	private final LocalDateTime _loaded = LocalDateTime.now().withNano(0);
	private final LocalDate _today = _loaded.toLocalDate();
	/**
	 * Run-time ids for users, comments, classifieds, reports and visitors all come from this one
	 * counter, starting at 100. Seeded comments and classifieds are numbered from 1 instead.
	 */
	private int _nextId = 100;

	Actions(WebServiceServer server)
	{
		_s = server;
		try (InputStream in = Actions.class.getResourceAsStream("/webservice-data.json")) {
			if (in == null)
				throw new IllegalStateException("webservice-data.json is not on the class path");
			try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				_data = JsonParser.parseReader(r).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (JsonObject o : list("users")) {
			User u = new User(str(o, "id"));
			u.username = str(o, "username");
			u.firstName = str(o, "first_name");
			u.lastName = str(o, "last_name");
			u.email = str(o, "email");
			u.password = str(o, "password");
			_s.users.put(u.id, u);
		}
		int n = 0;
		for (JsonObject o : list("comments"))
			_s.comments.add(new Comment(String.valueOf(++n), str(o, "article"), str(o, "user"), null, str(o, "text"),
					_loaded.minusHours(o.get("hours_ago").getAsInt())));
		n = 0;
		for (JsonObject o : list("classifieds")) {
			String id = String.valueOf(++n);
			List<String> pictures = new ArrayList<>();
			if (o.get("picture").getAsBoolean())
				pictures.add("img/announce-" + id + ".png");
			_s.classifieds.add(new Classified(id, str(o, "owner"), str(o, "type_id"), str(o, "title"), str(o, "desc"),
					str(o, "price"), str(o, "city"), str(o, "postal_code"), str(o, "phone"), pictures,
					_loaded.minusDays(o.get("days_ago").getAsInt())));
		}
	}

	JsonElement handle(String action, Map<String, String> p, List<Upload> files, Session session, String base)
	{
		if (action == null || action.isEmpty())
			throw new WsError(BAD_PARAMS, "Paramètre manquant : request.");
		switch (action) {
			case "hello":
				return hello(p, session, base);
			case "lang":
				session.lang = required(p, "lang");
				return obj("lang", session.lang);
			case "device-token":
				session.deviceId = required(p, "device-id");
				session.token = required(p, "token");
				return obj("device_id", session.deviceId, "token", session.token);
			case "geoloc":
				session.latitude = number(p, "lat");
				session.longitude = number(p, "long");
				return obj("lat", session.latitude, "long", session.longitude, "city", nearestCity(session));
			case "structure":
				return structure(session);
			case "articles-list":
			case "articles-full":
				return articles(p, base);
			case "get-html":
				return articleDetail(p, base);
			case "comment-post":
				return commentPost(p, session);
			case "user-register":
				return register(p, session);
			case "user-login":
				return login(p, session);
			case "user-login-facebook":
				return loginFacebook(p, session);
			case "user-update":
				return update(p, session);
			case "user-forgotpwd":
				return forgotPassword(p);
			case "user-logout":
				session.userId = null;
				return obj("logged", false);
			case "user-settings":
				return settings(session);
			case "user-delete":
				return delete(p, session);
			case "set-home-sections":
				return setHomeSections(p, session);
			case "user-push":
				return push(p, session);
			case "events-list":
				return events(p, base);
			case "user-report":
				return report(p, files, session);
			case "announces-list":
				return announces(p, session, base);
			case "announce-post":
				return announcePost(p, files, session);
			case "announce-html":
				return obj("announce_html", announceHtml(classified(required(p, "announce-id")), base));
			case "announce-delete":
				return announceDelete(p, session);
			case "weather":
				return weather(session);
			case "youtubeChannel":
				return videos();
			case "gallery":
				return gallery(p, base);
			default:
				throw new WsError(NOT_AVAILABLE, "Action inconnue : " + action + ".");
		}
	}

	// ---------------------------------------------------------------- hello, structure

	private JsonElement hello(Map<String, String> p, Session session, String base)
	{
		session.deviceId = required(p, "device-id");
		session.lang = p.getOrDefault("lang", session.lang);
		session.communityId = p.getOrDefault("community-id", session.communityId);
		if (p.containsKey("token"))
			session.token = p.get("token");
		String userId = p.get("user-id");
		if (userId == null || userId.isEmpty())
			userId = "v" + nextId();
		session.visitorId = userId;
		int width = integer(p, "width", 480), height = integer(p, "height", 800);

		JsonObject ad = _data.getAsJsonObject("advert");
		String campaign = str(ad, "campaignid");
		// Image names carry the requested size, and the banner is width by width/6. At the default
		// 480x800 that gives a 480x80 banner and a 480x800 splash. The URLs are only built here;
		// no file behind them is looked up.
		JsonObject advert = obj("campaignid", campaign, "campaignname", str(ad, "campaignname"),
				"banner", img(base, "banner-" + campaign + "_" + width + "x" + Math.max(1, width / 6)),
				"bannerlink", base + "page/advert/" + campaign + ".html",
				"splash", img(base, "splash-" + campaign + "_" + width + "x" + height),
				"splashlink", base + "page/advert/" + campaign + ".html",
				"splashduration", ad.get("splashduration").getAsInt());

		JsonArray highlights = new JsonArray();
		for (JsonObject a : sortedArticles())
			if (isHighlight(a))
				highlights.add(obj("img_url", img(base, "highlight-" + str(a, "origin_id") + "_640x320"),
						"title", str(a, "title"), "origin_id", str(a, "origin_id"), "section_id", str(a, "section")));

		JsonArray agendaGallery = new JsonArray();
		for (JsonElement name : _data.getAsJsonArray("agenda_gallery"))
			agendaGallery.add(img(base, name.getAsString() + "_640x320"));

		JsonArray whys = new JsonArray();
		for (JsonObject w : list("whys")) {
			JsonObject a = article(str(w, "article"));
			JsonObject sec = section(str(a, "section"));
			JsonArray categories = new JsonArray();
			categories.add(obj("cat_id", str(sec, "id"), "cat_title", str(sec, "title"), "color", str(sec, "color")));
			whys.add(obj("id", str(w, "id"), "title", str(w, "title"), "head_line", str(w, "head_line"),
					"type", "why", "origin_id", str(a, "origin_id"), "cat_id", str(sec, "id"),
					"cat_title", str(sec, "title"), "color", str(sec, "color"),
					"signature_name", str(a, "signature"), "nb_comments", commentCount(str(a, "origin_id")),
					"categories", categories));
		}

		JsonArray eventTypes = new JsonArray();
		for (JsonObject t : list("event_types"))
			eventTypes.add(obj("type_id", str(t, "type_id"), "type_libelle", str(t, "type_libelle")));

		return obj("user_id", userId, "modules", _data.get("modules"), "advert", advert, "highlight", highlights,
				"agenda_gallery", agendaGallery, "why", whys, "announce-types", _data.get("announce_types"),
				"events-types", eventTypes);
	}

	private JsonElement structure(Session session)
	{
		JsonArray home = new JsonArray();
		for (String id : homeSections(session))
			home.add(obj("section_id", id, "title", str(section(id), "title")));
		JsonArray menu = new JsonArray();
		for (JsonObject group : list("menu")) {
			JsonArray childs = new JsonArray();
			for (JsonElement id : group.getAsJsonArray("sections"))
				childs.add(menuItem(section(id.getAsString())));
			menu.add(obj("title", str(group, "title"), "section_id", str(group, "id"), "childs", childs));
		}
		JsonObject displayInfo = new JsonObject();
		for (JsonObject sec : list("sections"))
			displayInfo.add(str(sec, "id"), menuItem(sec));
		return obj("home_sections", home, "menu", menu, "display_info", displayInfo);
	}

	private JsonObject menuItem(JsonObject sec)
	{
		return obj("title", str(sec, "title"), "section_id", str(sec, "id"), "color_code", str(sec, "color"));
	}

	private List<String> homeSections(Session session)
	{
		// A logged-in user's own choice wins over the session's, and both win over the seed's
		// default list.
		User u = sessionUser(session);
		if (u != null && u.homeSections != null)
			return u.homeSections;
		if (session.homeSections != null)
			return session.homeSections;
		List<String> ids = new ArrayList<>();
		for (JsonElement id : _data.getAsJsonArray("home_sections"))
			ids.add(id.getAsString());
		return ids;
	}

	private JsonElement setHomeSections(Map<String, String> p, Session session)
	{
		String text = p.get("sections");
		if (text == null)
			throw new WsError(BAD_PARAMS, "Paramètre manquant : sections.");
		List<String> ids = new ArrayList<>();
		for (String id : text.split(",")) {
			if (id.trim().isEmpty())
				continue;
			if (section(id.trim()) == null)
				throw new WsError(BAD_PARAMS, "Rubrique inconnue : " + id + ".");
			ids.add(id.trim());
		}
		// an empty choice goes back to the default sections
		List<String> chosen = ids.isEmpty() ? null : ids;
		User u = sessionUser(session);
		if (u != null)
			u.homeSections = chosen;
		else
			session.homeSections = chosen;
		return obj("home_sections", WebServiceServer.GSON.toJsonTree(homeSections(session)));
	}

	private JsonElement push(Map<String, String> p, Session session)
	{
		String flag = required(p, "is-push");
		if (!flag.equals("1") && !flag.equals("0"))
			throw new WsError(BAD_PARAMS, "is-push vaut 1 ou 0.");
		User u = sessionUser(session);
		if (u != null)
			u.push = flag.equals("1");
		else
			session.push = flag.equals("1");
		return obj("is_push", flag);
	}

	// ---------------------------------------------------------------- articles and comments

	private JsonElement articles(Map<String, String> p, String base)
	{
		boolean highlight = "1".equals(p.get("is_highlight"));
		String sectionId = p.get("section-id");
		if (!highlight && sectionId == null)
			throw new WsError(BAD_PARAMS, "Paramètre manquant : section-id ou is_highlight.");
		if (!highlight && !sectionId.isEmpty() && section(sectionId) == null)
			throw new WsError(BAD_PARAMS, "Rubrique inconnue : " + sectionId + ".");
		String keyword = normalize(p.getOrDefault("keyword", "").trim());
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject a : sortedArticles()) {
			if (highlight ? !isHighlight(a) : !sectionId.isEmpty() && !sectionId.equals(str(a, "section")))
				continue;
			if (!keyword.isEmpty() && !normalize(str(a, "title") + " " + String.join(" ", strings(a, "body"))).contains(keyword))
				continue;
			found.add(a);
		}
		JsonArray result = new JsonArray();
		for (JsonObject a : slice(found, integer(p, "index", 0), integer(p, "count", 10))) {
			JsonObject sec = section(str(a, "section"));
			String origin = str(a, "origin_id");
			result.add(obj("id", str(a, "id"), "origin_id", origin, "section_id", str(sec, "id"), "title", str(a, "title"),
					"cat_title", str(sec, "title"), "cat_color", str(sec, "color"),
					"publish_date", published(a).format(DATE_TIME), "nb_comments", commentCount(origin),
					"thumb", img(base, "article-" + origin)));
		}
		return result;
	}

	private JsonElement articleDetail(Map<String, String> p, String base)
	{
		JsonObject a = article(required(p, "article-id"));
		if (a == null)
			throw new WsError(BAD_PARAMS, "Article inconnu : " + p.get("article-id") + ".");
		String origin = str(a, "origin_id");
		return obj("article_html", articleHtml(a, base), "comments_html", commentsHtml(origin),
				"share_url", base + "page/article/" + origin + ".html", "nb_comments", commentCount(origin),
				"name", str(a, "title"));
	}

	private JsonElement commentPost(Map<String, String> p, Session session)
	{
		JsonObject a = article(required(p, "article-id"));
		if (a == null)
			throw new WsError(BAD_PARAMS, "Article inconnu : " + p.get("article-id") + ".");
		String text = required(p, "comment").trim();
		User u = _s.users.get(p.getOrDefault("user-id", ""));
		if (u == null)
			u = sessionUser(session);
		if (u == null)
			throw new WsError(NOT_LOGGED, "Connectez-vous pour commenter.");
		String parent = p.get("parent-id");
		if (parent != null && _s.comments.stream().noneMatch(c -> c.id.equals(parent)))
			throw new WsError(BAD_PARAMS, "Commentaire inconnu : " + parent + ".");
		Comment c = new Comment(nextId(), str(a, "origin_id"), u.id, parent, text, LocalDateTime.now().withNano(0));
		_s.comments.add(c);
		return obj("comment_id", c.id, "nb_comments", commentCount(c.articleId));
	}

	private List<JsonObject> sortedArticles()
	{
		List<JsonObject> all = list("articles");
		all.sort(Comparator.comparing(this::published).reversed());
		return all;
	}

	private LocalDateTime published(JsonObject a)
	{
		return _loaded.minusHours(a.get("hours_ago").getAsInt());
	}

	private boolean isHighlight(JsonObject a)
	{
		return a.has("highlight") && a.get("highlight").getAsBoolean();
	}

	private JsonObject article(String originId)
	{
		for (JsonObject a : list("articles"))
			if (str(a, "origin_id").equals(originId))
				return a;
		return null;
	}

	private String commentCount(String originId)
	{
		return String.valueOf(_s.comments.stream().filter(c -> c.articleId.equals(originId)).count());
	}

	// ---------------------------------------------------------------- users

	private JsonElement register(Map<String, String> p, Session session)
	{
		String email = required(p, "email").trim();
		String pwd = required(p, "pwd");
		if (!email.contains("@"))
			throw new WsError(BAD_PARAMS, "Adresse e-mail invalide : " + email + ".");
		if (userByEmail(email) != null)
			throw new WsError(LOGIN_EXISTS, "Un compte existe déjà pour l'adresse " + email + ".");
		User u = new User(nextId());
		u.email = email;
		u.password = pwd;
		u.firstName = p.getOrDefault("firstname", "");
		u.lastName = p.getOrDefault("lastname", "");
		// The user name defaults to the first name, or else to the part of the e-mail before '@',
		// so an address starting "ann@" gives "ann".
		u.username = nonEmpty(p.get("username"), !u.firstName.isEmpty() ? u.firstName : email.substring(0, email.indexOf('@')));
		_s.users.put(u.id, u);
		session.userId = u.id;
		return user(u);
	}

	private JsonElement login(Map<String, String> p, Session session)
	{
		User u = userByEmail(required(p, "email").trim());
		// The password is compared as stored. An account made by Facebook login has no password,
		// so it can never log in this way.
		if (u == null || u.password == null || !u.password.equals(p.get("pwd")))
			throw new WsError(LOGIN, "Adresse e-mail ou mot de passe incorrect.");
		session.userId = u.id;
		return user(u);
	}

	private JsonElement loginFacebook(Map<String, String> p, Session session)
	{
		// Only the given facebookid is used, and no Facebook token is checked. A known fb id, then
		// a known e-mail, signs in that account; otherwise a new account named "fb" plus the id is
		// made.
		String fbId = required(p, "facebookid");
		String email = p.getOrDefault("email", "").trim();
		User u = null;
		for (User candidate : _s.users.values())
			if (fbId.equals(candidate.fbId))
				u = candidate;
		if (u == null && !email.isEmpty())
			u = userByEmail(email);
		if (u == null) {
			u = new User(nextId());
			u.username = nonEmpty(p.get("username"), "fb" + fbId);
			u.firstName = "";
			u.lastName = "";
			u.email = email;
			u.isFb = true;
			_s.users.put(u.id, u);
		}
		u.fbId = fbId;
		session.userId = u.id;
		return user(u);
	}

	private JsonElement update(Map<String, String> p, Session session)
	{
		User u = loggedUser(session);
		String email = p.getOrDefault("email", "").trim();
		if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
			if (!email.contains("@"))
				throw new WsError(BAD_PARAMS, "Adresse e-mail invalide : " + email + ".");
			if (userByEmail(email) != null)
				throw new WsError(LOGIN_EXISTS, "Un compte existe déjà pour l'adresse " + email + ".");
			u.email = email;
		}
		if (p.containsKey("firstname"))
			u.firstName = p.get("firstname");
		if (p.containsKey("lastname"))
			u.lastName = p.get("lastname");
		u.username = nonEmpty(p.get("username"), u.username);
		u.password = nonEmpty(p.get("pwd"), u.password);
		return user(u);
	}

	private JsonElement forgotPassword(Map<String, String> p)
	{
		String email = required(p, "email").trim();
		if (userByEmail(email) == null)
			throw new WsError(LOGIN, "Aucun compte n'utilise l'adresse " + email + ".");
		// No e-mail is sent; the reply only says one was.
		return obj("email", email, "message", "Un e-mail pour changer de mot de passe a été envoyé à " + email + ".");
	}

	private JsonElement settings(Session session)
	{
		User u = loggedUser(session);
		Boolean push = u.push != null ? u.push : session.push;
		return obj("user", user(u), "home_sections", WebServiceServer.GSON.toJsonTree(homeSections(session)),
				"is_push", push != null && push ? "1" : "0", "lang", session.lang);
	}

	private JsonElement delete(Map<String, String> p, Session session)
	{
		User u = loggedUser(session);
		if (u.password != null && !u.password.equals(p.get("pwd")))
			throw new WsError(LOGIN, "Mot de passe incorrect.");
		_s.users.remove(u.id);
		_s.classifieds.removeIf(c -> c.ownerId.equals(u.id));
		for (Session s : _s.sessions.values())
			if (u.id.equals(s.userId))
				s.userId = null;
		return obj("deleted", u.id);
	}

	private JsonObject user(User u)
	{
		return obj("id", u.id, "username", u.username, "first_name", u.firstName, "last_name", u.lastName,
				"email", u.email, "password", u.password, "fb_id", u.fbId, "is_fb", u.isFb);
	}

	private User userByEmail(String email)
	{
		for (User u : _s.users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private User sessionUser(Session session)
	{
		return session.userId != null ? _s.users.get(session.userId) : null;
	}

	private User loggedUser(Session session)
	{
		User u = sessionUser(session);
		if (u == null)
			throw new WsError(NOT_LOGGED, "Vous devez être connecté.");
		return u;
	}

	// ---------------------------------------------------------------- agenda and reports

	private JsonElement events(Map<String, String> p, String base)
	{
		JsonObject settings;
		try {
			settings = JsonParser.parseString(p.getOrDefault("settings", "{}")).getAsJsonObject();
		} catch (JsonSyntaxException | IllegalStateException e) {
			throw new WsError(BAD_PARAMS, "Paramètre settings illisible.");
		}
		String type = settings.has("type") ? settings.get("type").getAsString().trim() : "";
		String city = settings.has("city") ? normalize(settings.get("city").getAsString().trim()) : "";
		String date = settings.has("date") ? settings.get("date").getAsString().trim() : "";
		LocalDate from = date.isEmpty() ? null : day(date);
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject e : list("events")) {
			if (!type.isEmpty() && !type.equalsIgnoreCase(str(e, "type")) && !type.equals(typeId(str(e, "type"))))
				continue;
			if (!city.isEmpty() && !normalize(str(e, "city")).contains(city))
				continue;
			// An event is kept unless it ended before the date, so one running from the 3rd to the
			// 5th matches a date of the 4th.
			if (from != null && eventEnd(e).isBefore(from))
				continue;
			found.add(e);
		}
		Comparator<JsonObject> order = "name".equals(p.get("sort"))
				? Comparator.comparing(e -> normalize(str(e, "name")))
				: Comparator.comparing((JsonObject e) -> eventBegin(e)).thenComparing(e -> hours(e).get(0)[0]);
		found.sort("desc".equalsIgnoreCase(p.get("order")) ? order.reversed() : order);
		JsonArray result = new JsonArray();
		for (JsonObject e : slice(found, integer(p, "index", 0), integer(p, "count", 10)))
			result.add(event(e, base));
		return obj("list", result, "total", found.size());
	}

	private JsonObject event(JsonObject e, String base)
	{
		String id = str(e, "id");
		JsonArray photos = new JsonArray();
		for (int i = 1; i <= e.get("photos").getAsInt(); i++)
			photos.add(obj("url", img(base, "event-" + id + "-" + i + "_800x600"), "thumb", img(base, "event-" + id + "-" + i + "-thumb")));
		JsonArray hours = new JsonArray();
		for (String[] h : hours(e))
			hours.add(obj("begin", h[0], "end", h[1]));
		JsonArray dates = new JsonArray();
		dates.add(obj("begin", eventBegin(e).toString(), "end", eventEnd(e).toString(), "hours", hours));
		JsonArray email = new JsonArray();
		if (!str(e, "email").isEmpty())
			email.add(str(e, "email"));
		JsonArray url = new JsonArray();
		url.add(base + "page/event/" + id + ".html");
		return obj("id", id, "name", str(e, "name"), "city", str(e, "city"), "category", str(e, "type"),
				"html", base + "page/event/" + id + ".html", "share_url", base + "page/event/" + id + ".html",
				"itinerary", base + "page/itinerary/" + id + ".html", "phone", str(e, "phone"),
				"latitude", str(e, "latitude"), "longitude", str(e, "longitude"),
				"description", e.get("description"), "photos", photos, "dates", dates, "email", email, "url", url);
	}

	private LocalDate eventBegin(JsonObject e)
	{
		return _today.plusDays(e.get("day").getAsInt());
	}

	private LocalDate eventEnd(JsonObject e)
	{
		// days counts inclusively: day 2 with days 3 runs from today+2 through today+4.
		return eventBegin(e).plusDays(e.get("days").getAsInt() - 1);
	}

	private List<String[]> hours(JsonObject e)
	{
		List<String[]> list = new ArrayList<>();
		for (JsonElement h : e.getAsJsonArray("hours"))
			list.add(new String[] { h.getAsJsonArray().get(0).getAsString(), h.getAsJsonArray().get(1).getAsString() });
		return list;
	}

	private String typeId(String libelle)
	{
		for (JsonObject t : list("event_types"))
			if (str(t, "type_libelle").equals(libelle))
				return str(t, "type_id");
		return null;
	}

	/** "2025-03-7" or "2025-03-07" */
	private LocalDate day(String text)
	{
		try {
			String[] parts = text.split("-");
			return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (RuntimeException e) {
			throw new WsError(BAD_PARAMS, "Date illisible : " + text + ".");
		}
	}

	private JsonElement report(Map<String, String> p, List<Upload> files, Session session)
	{
		String type = required(p, "type");
		if (!type.equals("article") && !type.equals("event"))
			throw new WsError(BAD_PARAMS, "Type de contribution inconnu : " + type + ".");
		required(p, "title");
		required(p, "body");
		if (p.containsKey("latitude"))
			number(p, "latitude");
		if (p.containsKey("longitude"))
			number(p, "longitude");
		if (type.equals("event") && p.containsKey("date"))
			day(p.get("date"));
		String id = nextId();
		List<Upload> stored = new ArrayList<>();
		for (Upload u : files)
			stored.add(_s.store(u, "report-" + id + "-" + u.field() + extension(u.contentType())));
		_s.reports.add(new Report(id, type, session.userId, Map.copyOf(p), stored));
		return obj(type + "_id", id);
	}

	// ---------------------------------------------------------------- classifieds

	private JsonElement announces(Map<String, String> p, Session session, String base)
	{
		String owner = "1".equals(p.get("mine")) ? loggedUser(session).id : null;
		String keyword = normalize(p.getOrDefault("keyword", "").trim());
		String type = p.getOrDefault("type-id", "");
		String postalCode = p.getOrDefault("postal-code", "").trim();
		List<Classified> found = new ArrayList<>();
		for (Classified c : _s.classifieds) {
			if (owner != null && !owner.equals(c.ownerId))
				continue;
			if (!keyword.isEmpty() && !normalize(c.title + " " + c.desc).contains(keyword))
				continue;
			if (!type.isEmpty() && !type.equals(c.typeId))
				continue;
			if (!postalCode.isEmpty() && !c.postalCode.startsWith(postalCode))
				continue;
			found.add(c);
		}
		found.sort(Comparator.comparing((Classified c) -> c.createdAt).reversed());
		JsonArray result = new JsonArray();
		for (Classified c : slice(found, integer(p, "index", 0), integer(p, "count", 10)))
			result.add(obj("id", c.id, "title", c.title, "desc", c.desc, "price", c.price, "type_id", c.typeId,
					"type_name", announceType(c.typeId), "postal_code", c.postalCode, "city", c.city, "phone", c.phone,
					"url", c.pictures.isEmpty() ? "" : base + c.pictures.get(0), "status_name", "En ligne",
					"created_at", c.createdAt.format(DATE_TIME)));
		return result;
	}

	private JsonElement announcePost(Map<String, String> p, List<Upload> files, Session session)
	{
		User u = loggedUser(session);
		String title = required(p, "title"), text = required(p, "text"), type = required(p, "type-id");
		if (announceType(type) == null)
			throw new WsError(BAD_PARAMS, "Type d'annonce inconnu : " + type + ".");
		String id = nextId();
		List<String> pictures = new ArrayList<>();
		for (Upload f : files)
			if (f.field().startsWith("img"))
				pictures.add("files/" + _s.store(f, "announce-" + id + "-" + f.field() + extension(f.contentType())).name());
		Classified c = new Classified(id, u.id, type, title, text, p.getOrDefault("price", ""), p.getOrDefault("city", ""),
				p.getOrDefault("postal-code", ""), p.getOrDefault("phone", ""), pictures, LocalDateTime.now().withNano(0));
		_s.classifieds.add(c);
		return obj("announce_id", id);
	}

	private JsonElement announceDelete(Map<String, String> p, Session session)
	{
		User u = loggedUser(session);
		Classified c = classified(required(p, "announce-id"));
		if (!c.ownerId.equals(u.id))
			throw new WsError(RESTRICTED, "Cette annonce ne vous appartient pas.");
		_s.classifieds.remove(c);
		return obj("announce_id", c.id);
	}

	private Classified classified(String id)
	{
		for (Classified c : _s.classifieds)
			if (c.id.equals(id))
				return c;
		throw new WsError(BAD_PARAMS, "Annonce inconnue : " + id + ".");
	}

	private String announceType(String typeId)
	{
		for (JsonObject t : list("announce_types"))
			if (str(t, "type_id").equals(typeId))
				return str(t, "type_libelle");
		return null;
	}

	// ---------------------------------------------------------------- weather, videos, gallery

	private JsonElement weather(Session session)
	{
		JsonObject w = _data.getAsJsonObject("weather");
		JsonObject tides = w.getAsJsonObject("tides");
		String city = session.latitude != null ? nearestCity(session) : str(_data, "city");
		LocalDate today = LocalDate.now();
		int hour = LocalTime.now().getHour();
		// The weather is derived from the seed. Today's current period comes from the local hour:
		// before 6 gives 0, before 11 gives 1, before 14 gives 2, and later gives 3. Later days
		// always give period 1.
		int current = hour < 6 ? 0 : hour < 11 ? 1 : hour < 14 ? 2 : 3;
		JsonArray days = new JsonArray();
		int i = 0;
		for (JsonObject d : list(w, "days")) {
			JsonArray temp = new JsonArray(), wind = new JsonArray(), periods = new JsonArray();
			for (JsonElement t : d.getAsJsonArray("temp"))
				temp.add(t.getAsInt() + "°C");
			for (String s : strings(d, "wind"))
				wind.add(s.replaceFirst(" ", "\n"));
			// tides come about 50 minutes later each day, twice a day
			LocalTime high = LocalTime.parse(str(tides, "high")).plusMinutes(50L * i);
			LocalTime low = LocalTime.parse(str(tides, "low")).plusMinutes(50L * i);
			// Coefficients rise by 4 each day, and each day's second tide is 2 higher, so a seed
			// of 70 gives 74 and 76 on the second day. The second high and low come 745 minutes
			// (12 h 25) after the first.
			int coeff = tides.get("coeff").getAsInt() + 4 * i;
			for (String wave : strings(d, "waves"))
				periods.add(obj("wave_direction", wave.replaceFirst(" ", "\n"), "high1", high.toString(),
						"high2", high.plusMinutes(745).toString(), "low1", low.toString(),
						"low2", low.plusMinutes(745).toString(), "coeff1", String.valueOf(coeff),
						"coeff2", String.valueOf(coeff + 2)));
			days.add(obj("date", today.plusDays(i).toString(), "city-name", city, "current_period", i == 0 ? current : 1,
					"temp", temp, "weather", d.get("weather"), "image", d.get("image"), "period", w.get("periods"),
					"wind_direction", wind, "periods", periods));
			i++;
		}
		return days;
	}

	private JsonElement videos()
	{
		JsonArray result = new JsonArray();
		for (JsonObject v : list("videos"))
			result.add(obj("title", str(v, "title"), "desc", str(v, "desc"), "time", str(v, "time"),
					"nbview", str(v, "nbview"), "embed", "https://www.youtube.com/watch?v=" + str(v, "id")));
		return result;
	}

	private JsonElement gallery(Map<String, String> p, String base)
	{
		String albumId = p.getOrDefault("album-id", "");
		JsonArray result = new JsonArray();
		for (JsonObject album : list("albums")) {
			String id = str(album, "id");
			List<String> photos = strings(album, "photos");
			if (albumId.isEmpty())
				result.add(obj("id", id, "name", str(album, "name"), "thumb", img(base, "photo-" + id + "-1-thumb"),
						"url", img(base, "photo-" + id + "-1_1024x768"), "count", photos.size()));
			else if (albumId.equals(id)) {
				for (int i = 1; i <= photos.size(); i++)
					result.add(obj("id", id + "-" + i, "name", photos.get(i - 1), "thumb", img(base, "photo-" + id + "-" + i + "-thumb"),
							"url", img(base, "photo-" + id + "-" + i + "_1024x768")));
				return result;
			}
		}
		if (!albumId.isEmpty())
			throw new WsError(BAD_PARAMS, "Album inconnu : " + albumId + ".");
		return result;
	}

	private String nearestCity(Session session)
	{
		String best = str(_data, "city");
		double bestDistance = Double.MAX_VALUE;
		for (JsonObject c : list("cities")) {
			double dLat = c.get("latitude").getAsDouble() - session.latitude;
			double dLon = c.get("longitude").getAsDouble() - session.longitude;
			// The nearest city is chosen by squared difference in degrees, not by true distance.
			// With no cities listed, the seed's default city stays.
			if (dLat * dLat + dLon * dLon < bestDistance) {
				bestDistance = dLat * dLat + dLon * dLon;
				best = str(c, "name");
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- HTML pages

	/** The page at /page/<kind>/<id>.html, or null. */
	String page(String path, String base)
	{
		String[] parts = path.split("/");
		if (parts.length != 2 || !parts[1].endsWith(".html"))
			return null;
		String id = parts[1].substring(0, parts[1].length() - 5);
		synchronized (_s) {
			switch (parts[0]) {
				case "article":
					JsonObject a = article(id);
					return a == null ? null : articleHtml(a, base);
				case "event":
				case "itinerary":
					for (JsonObject e : list("events"))
						if (str(e, "id").equals(id))
							return parts[0].equals("event") ? eventHtml(e, base) : itineraryHtml(e);
					return null;
				case "advert":
					JsonObject ad = _data.getAsJsonObject("advert");
					if (!str(ad, "campaignid").equals(id))
						return null;
					return head(str(ad, "campaignname")) + "<h1>" + esc(str(ad, "campaignname")) + "</h1><img src=\""
							+ img(base, "banner-" + id + "_640x320") + "\" width=\"100%\"><p>" + esc(str(ad, "text"))
							+ "</p></body></html>";
				case "announce":
					try {
						return announceHtml(classified(id), base);
					} catch (WsError e) {
						return null;
					}
				default:
					return null;
			}
		}
	}

	private String articleHtml(JsonObject a, String base)
	{
		JsonObject sec = section(str(a, "section"));
		StringBuilder b = new StringBuilder(head(str(a, "title")));
		b.append("<p style=\"color:").append(str(sec, "color")).append(";font-weight:bold\">")
				.append(esc(str(sec, "title").toUpperCase(Locale.FRENCH))).append("</p><h1>").append(esc(str(a, "title")))
				.append("</h1><p><small>Publié le ").append(published(a).format(DISPLAY)).append(" par ")
				.append(esc(str(a, "signature"))).append("</small></p><img src=\"")
				.append(img(base, "article-" + str(a, "origin_id"))).append("\" width=\"100%\">");
		for (String paragraph : strings(a, "body"))
			b.append("<p>").append(esc(paragraph)).append("</p>");
		return b.append("</body></html>").toString();
	}

	private String commentsHtml(String originId)
	{
		StringBuilder b = new StringBuilder(head("Commentaires"));
		boolean any = false;
		for (Comment c : _s.comments) {
			if (!c.articleId.equals(originId))
				continue;
			User u = _s.users.get(c.userId);
			b.append("<div style=\"margin:8px 0 8px ").append(c.parentId != null ? 24 : 0).append("px\"><b>")
					.append(esc(u != null ? u.username : "Anonyme")).append("</b> <small>").append(c.date.format(DISPLAY))
					.append("</small><p>").append(esc(c.text)).append("</p></div>");
			any = true;
		}
		if (!any)
			b.append("<p>Aucun commentaire pour le moment.</p>");
		return b.append("</body></html>").toString();
	}

	private String eventHtml(JsonObject e, String base)
	{
		StringBuilder b = new StringBuilder(head(str(e, "name")));
		b.append("<h1>").append(esc(str(e, "name"))).append("</h1><p><b>").append(esc(str(e, "type"))).append("</b> – ")
				.append(esc(str(e, "city"))).append("</p><p>");
		String[] h = hours(e).get(0);
		b.append(eventBegin(e).equals(eventEnd(e)) ? "Le " + eventBegin(e).format(DAY)
				: "Du " + eventBegin(e).format(DAY) + " au " + eventEnd(e).format(DAY))
				.append(h[1].isEmpty() ? ", à partir de " + h[0] : ", de " + h[0] + " à " + h[1]).append("</p>");
		b.append("<img src=\"").append(img(base, "event-" + str(e, "id") + "-1_800x600")).append("\" width=\"100%\">");
		for (String d : strings(e, "description"))
			b.append("<p>").append(esc(d)).append("</p>");
		if (!str(e, "phone").isEmpty())
			b.append("<p>Tél. : ").append(esc(str(e, "phone"))).append("</p>");
		return b.append("</body></html>").toString();
	}

	private String itineraryHtml(JsonObject e)
	{
		return head("Itinéraire") + "<h1>Itinéraire</h1><p>" + esc(str(e, "name")) + "<br>" + esc(str(e, "city"))
				+ "</p><p>Latitude " + str(e, "latitude") + ", longitude " + str(e, "longitude") + "</p></body></html>";
	}

	private String announceHtml(Classified c, String base)
	{
		StringBuilder b = new StringBuilder(head(c.title));
		b.append("<h1>").append(esc(c.title)).append("</h1><p><b>").append(esc(c.price.isEmpty() ? "Prix non précisé" : c.price + " €"))
				.append("</b> – ").append(esc(announceType(c.typeId))).append("</p><p>").append(esc(c.city)).append(' ')
				.append(esc(c.postalCode)).append("<br><small>Publiée le ").append(c.createdAt.format(DISPLAY))
				.append("</small></p>");
		for (String picture : c.pictures)
			b.append("<img src=\"").append(base).append(picture).append("\" width=\"100%\">");
		b.append("<p>").append(esc(c.desc)).append("</p>");
		if (!c.phone.isEmpty())
			b.append("<p><a href=\"tel:").append(esc(c.phone.replace(" ", ""))).append("\">").append(esc(c.phone)).append("</a></p>");
		return b.append("</body></html>").toString();
	}

	private static String head(String title)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}img{margin:8px 0}</style>"
				+ "</head><body>";
	}

	private static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- helpers

	private String nextId()
	{
		return String.valueOf(_nextId++);
	}

	private static String img(String base, String name)
	{
		return base + "img/" + name + ".png";
	}

	private static String extension(String contentType)
	{
		return contentType.startsWith("image/jpeg") ? ".jpg" : contentType.startsWith("image/png") ? ".png"
				: contentType.startsWith("audio/mp4") ? ".m4a" : ".bin";
	}

	private JsonObject section(String id)
	{
		for (JsonObject s : list("sections"))
			if (str(s, "id").equals(id))
				return s;
		return null;
	}

	private List<JsonObject> list(String key)
	{
		return list(_data, key);
	}

	private static List<JsonObject> list(JsonObject o, String key)
	{
		List<JsonObject> items = new ArrayList<>();
		for (JsonElement e : o.getAsJsonArray(key))
			items.add(e.getAsJsonObject());
		return items;
	}

	private static List<String> strings(JsonObject o, String key)
	{
		List<String> items = new ArrayList<>();
		for (JsonElement e : o.getAsJsonArray(key))
			items.add(e.getAsString());
		return items;
	}

	private static String str(JsonObject o, String key)
	{
		return o != null && o.has(key) ? o.get(key).getAsString() : "";
	}

	private static <T> List<T> slice(List<T> list, int index, int count)
	{
		// A negative index counts as 0, and an index past the end gives an empty page. For
		// example, 12 items with index 8 and count 10 give items 8 to 11.
		int from = Math.min(Math.max(index, 0), list.size());
		return list.subList(from, Math.min(list.size(), from + Math.max(count, 0)));
	}

	private static String required(Map<String, String> p, String key)
	{
		String value = p.get(key);
		if (value == null || value.trim().isEmpty())
			throw new WsError(BAD_PARAMS, "Paramètre manquant : " + key + ".");
		return value;
	}

	private static int integer(Map<String, String> p, String key, int defaultValue)
	{
		String value = p.get(key);
		if (value == null || value.isEmpty())
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new WsError(BAD_PARAMS, "Paramètre " + key + " : nombre attendu.");
		}
	}

	private static double number(Map<String, String> p, String key)
	{
		try {
			return Double.parseDouble(required(p, key).trim());
		} catch (NumberFormatException e) {
			throw new WsError(BAD_PARAMS, "Paramètre " + key + " : nombre attendu.");
		}
	}

	private static String nonEmpty(String value, String otherwise)
	{
		return value != null && !value.isEmpty() ? value : otherwise;
	}

	/** Lower case without accents, for searches. */
	private static String normalize(String s)
	{
		// NFD splits accented letters so their marks can be removed, so "Élève" becomes "eleve".
		return Normalizer.normalize(s.toLowerCase(Locale.FRENCH), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** A JSON object from key/value pairs; null values are left out. */
	private static JsonObject obj(Object... kv)
	{
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement)
				o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number)
				o.addProperty((String) kv[i], (Number) v);
			else if (v instanceof Boolean)
				o.addProperty((String) kv[i], (Boolean) v);
			else if (v != null)
				o.addProperty((String) kv[i], v.toString());
		}
		return o;
	}
}
