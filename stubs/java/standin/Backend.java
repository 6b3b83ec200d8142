package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the app's backend server, which can't be had: a small working server on this
 * machine's loopback (JDK's built-in HTTP server, data in memory, seeded from seed.txt with dates
 * relative to its start). It answers every request that ServerCommunication makes: accounts,
 * questions, answers, votes, tags, joins, blocks, preferences, paging, sorting and filtering. The
 * e-mail confirmation is a plain stand-in: a request to "confirm?username=NAME" confirms NAME.
 * Start: java -cp target/classes standin.Backend [port] (8080 unless given).
 */
public class Backend {
	static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

	static class Account {
		String id, username, nickname = "", city = "", country = "";
		boolean confirmed;
		int quality = 1;
		long created;
		Set<String> blockedQuestions = new HashSet<String>(), blockedAnswers = new HashSet<String>();
		Set<String> blockedUsers = new LinkedHashSet<String>(), favorites = new LinkedHashSet<String>();
		Map<String, Long> tagSeen = new HashMap<String, Long>();

		String shown() {
			return nickname.length() > 0 ? nickname : username;
		}
	}

	static class Question {
		String id, author, caption, details = "", country = "", city = "", latitude = "", longitude = "", image;
		boolean anonymous;
		long date;
		Long expires;
		int quality = 1;
		List<String> tags = new ArrayList<String>();
		Map<String, String> joined = new LinkedHashMap<String, String>();
	}

	static class Answer {
		String id, question, author, caption, content = "";
		boolean anonymous, read;
		long date;
		Map<String, Integer> votes = new HashMap<String, Integer>();

		int score() {
			int s = 0;
			for (int v : votes.values()) s += v;
			return s;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Question> questions = new LinkedHashMap<String, Question>();
	final Map<String, Answer> answers = new LinkedHashMap<String, Answer>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final Map<String, String> mimes = new HashMap<String, String>();
	final long started = System.currentTimeMillis();
	int sequence = 1000;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in backend on http://localhost:" + b.port() + "/");
	}

	/**
	 * Starts a seeded server on the loopback; port 0 takes a free one.
	 */
	public static Backend start(int port) throws IOException {
		Backend b = new Backend();
		b.seed();
		b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		b.server.createContext("/", b::handle);
		b.server.start();
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void seed() throws IOException {
		InputStream in = Backend.class.getResourceAsStream("seed.txt");
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user": {
				Account a = account(f[1], f[2]);
				a.nickname = f[3];
				a.confirmed = "y".equals(f[4]);
				a.created = started - 30 * DAY;
				break;
			}
			case "question": {
				Question q = new Question();
				q.id = f[1];
				q.author = f[2];
				q.date = started - (long) (Double.parseDouble(f[3]) * HOUR);
				q.quality = Integer.parseInt(f[4]);
				q.tags.addAll(Arrays.asList(f[5].split(",")));
				q.caption = f[6];
				q.details = f[7];
				q.country = f[8];
				q.city = f[9];
				q.latitude = f[10];
				q.longitude = f[11];
				q.anonymous = "y".equals(f[12]);
				questions.put(q.id, q);
				break;
			}
			case "answer": {
				Answer a = new Answer();
				a.id = f[1];
				a.question = f[2];
				a.author = f[3];
				a.date = started - (long) (Double.parseDouble(f[4]) * HOUR);
				a.caption = f[5];
				a.content = f[6];
				a.read = "y".equals(f[7]);
				answers.put(a.id, a);
				break;
			}
			case "vote":
				answers.get(f[1]).votes.put(f[2], Integer.parseInt(f[3]));
				break;
			case "block":
				accounts.get(f[1]).blockedUsers.add(f[2]);
				break;
			case "favorite":
				accounts.get(f[1]).favorites.add(f[2]);
				break;
			case "join":
				questions.get(f[1]).joined.put(f[2], accounts.get(f[2]).username);
				break;
			default:
				throw new IOException("bad seed line: " + line);
			}
		}
		r.close();
	}

	private Account account(String id, String username) {
		Account a = new Account();
		a.id = id;
		a.username = username;
		a.created = System.currentTimeMillis();
		accounts.put(id, a);
		return a;
	}

	/*
	 * HTTP
	 */
	private void handle(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseParams(x.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		x.getRequestBody().transferTo(body);
		parseParams(body.toString("UTF-8"), p);
		String path = x.getRequestURI().getPath().substring(1);
		int code = 200;
		byte[] out;
		String type = "text/xml; charset=utf-8";
		try {
			synchronized (this) {
				if (path.equals("image") && images.containsKey(p.get("id"))) {
					out = images.get(p.get("id"));
					type = mimes.get(p.get("id"));
				} else {
					out = answer(x.getRequestMethod(), path, p).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (NotFound e) {
			code = 404;
			out = list(false, status("error", e.getMessage())).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		OutputStream o = x.getResponseBody();
		o.write(out);
		o.close();
	}

	/**
	 * A repeated parameter counts by its first value.
	 */
	private static void parseParams(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			p.putIfAbsent(name, value);
		}
	}

	static class NotFound extends RuntimeException {
		NotFound(String what) {
			super(what);
		}
	}

	private String answer(String method, String path, Map<String, String> p) {
		if (path.equals("account")) return createAccount(p.getOrDefault("username", ""));
		if (path.equals("confirm")) return confirm(p.getOrDefault("username", ""));
		Account me = accounts.get(p.get("user_id"));
		if (method.equals("POST")) {
			return list(false, me == null ? status("error", "Unknown user") : write(me, path, p));
		}
		switch (path) {
		case "questions":
			return page(questionList(me, p), p, item -> questionXml(me, (Question) item));
		case "question":
			return list(false, questionXml(me, find(questions, p.get("id"))));
		case "answers":
			return answersList(me, p);
		case "answer_details":
			return list(false, answerXml(me, find(answers, p.get("id"))));
		case "tags":
			return page(tagList(me, p), p, item -> tagXml(me, (String) item));
		case "info":
			if (me == null) throw new NotFound("unknown user");
			return list(false, userXml(me, me.username, !me.confirmed));
		case "user":
		case "blocked":
			return page(me == null ? new ArrayList<Object>() : new ArrayList<Object>(me.blockedUsers), p,
					item -> userXml(accounts.get(item), accounts.get(item).shown(), false));
		case "new":
			return list(false, newContent(me));
		default:
			throw new NotFound("unknown request: " + path);
		}
	}

	private static <T> T find(Map<String, T> map, String id) {
		T t = map.get(id);
		if (t == null) throw new NotFound("no such item: " + id);
		return t;
	}

	/*
	 * Accounts: a name waits for its e-mail confirmation; no name stays READONLY
	 */
	private String createAccount(String username) {
		Account a = null;
		for (Account known : accounts.values()) {
			if (username.length() > 0 && known.username.equals(username)) a = known;
		}
		if (a == null) a = account("u" + (++sequence), username);
		return list(false, userXml(a, a.username, !a.confirmed));
	}

	private String confirm(String username) {
		for (Account a : accounts.values()) {
			if (username.length() > 0 && a.username.equals(username)) {
				a.confirmed = true;
				return list(false, status("ok", ""));
			}
		}
		return list(false, status("error", "Unknown user"));
	}

	/*
	 * Questions
	 */
	private boolean visible(Account me, Question q) {
		return me == null || !(me.blockedQuestions.contains(q.id) || me.blockedUsers.contains(q.author));
	}

	private boolean visible(Account me, Answer a) {
		return me == null || !(me.blockedAnswers.contains(a.id) || me.blockedUsers.contains(a.author));
	}

	private List<Answer> answersOf(Account me, Question q) {
		List<Answer> l = new ArrayList<Answer>();
		for (Answer a : answers.values()) {
			if (a.question.equals(q.id) && visible(me, a)) l.add(a);
		}
		return l;
	}

	private int best(Account me, Question q) {
		int best = Integer.MIN_VALUE;
		for (Answer a : answersOf(me, q)) best = Math.max(best, a.score());
		return best;
	}

	private boolean updated(Account me, Question q) {
		if (me == null || !q.author.equals(me.id)) return false;
		for (Answer a : answersOf(me, q)) {
			if (!a.read) return true;
		}
		return false;
	}

	private List<Object> questionList(Account me, Map<String, String> p) {
		boolean my = "y".equals(p.get("my"));
		String period = p.getOrDefault("period", "all"), status = p.getOrDefault("status", "all");
		String search = p.getOrDefault("search", "").toLowerCase(Locale.ROOT), tag = p.get("tag");
		String country = p.containsKey("country") ? p.get("country") : me == null ? "" : me.country;
		String city = p.containsKey("country") ? p.getOrDefault("city", "") : me == null ? "" : me.city;
		long now = System.currentTimeMillis();
		long since = period.equals("day") ? now - DAY : period.equals("week") ? now - 7 * DAY : period.equals("month") ? now - 30 * DAY : 0;
		List<Question> l = new ArrayList<Question>();
		for (Question q : questions.values()) {
			if (!visible(me, q) || q.date < since) continue;
			if (my ? me == null || !q.author.equals(me.id) : q.quality < 2 - (me == null ? 1 : me.quality)) continue;
			if (!my && country.length() > 0 && q.country.length() > 0
					&& !(q.country.equalsIgnoreCase(country) && (q.city.isEmpty() || q.city.equalsIgnoreCase(city)))) continue;
			if ("y".equals(p.get("updated")) && !updated(me, q)) continue;
			if (tag != null && !q.tags.contains(tag)) continue;
			if (!(q.caption + " " + q.details).toLowerCase(Locale.ROOT).contains(search)) continue;
			int answered = answersOf(me, q).size(), best = best(me, q);
			if (status.equals("not_answered") && answered > 0 || status.equals("not_decided") && (answered == 0 || best > 0)
					|| status.equals("decided") && best <= 0) continue;
			l.add(q);
		}
		if (tag != null && me != null) me.tagSeen.put(tag, now);
		Comparator<Question> byDate = Comparator.comparingLong(q -> -q.date);
		Comparator<Question> order;
		switch (p.getOrDefault("sort", "date")) {
		case "rate":
			order = Comparator.<Question>comparingInt(q -> -q.quality).thenComparingInt(q -> -answersOf(me, q).size());
			break;
		case "number_of_answers":
			order = Comparator.comparingInt(q -> -answersOf(me, q).size());
			break;
		case "best_answer_rate":
			order = Comparator.comparingInt((Question q) -> best(me, q)).reversed();
			break;
		default:
			order = byDate;
		}
		l.sort(order.thenComparing(byDate));
		// A period list is a top 50.
		return new ArrayList<Object>(p.containsKey("period") && l.size() > 50 ? l.subList(0, 50) : l);
	}

	private String questionXml(Account me, Question q) {
		StringBuilder s = new StringBuilder();
		prop(s, "id", q.id);
		prop(s, "caption", q.caption);
		prop(s, "details", q.details);
		prop(s, "author", q.anonymous ? "anonymous" : accounts.get(q.author).shown());
		prop(s, "author_id", q.author);
		prop(s, "date", format(q.date));
		prop(s, "answers_size", "" + answersOf(me, q).size());
		prop(s, "updated", updated(me, q) ? "y" : "n");
		if (q.expires != null) prop(s, "expiration_date", format(q.expires));
		prop(s, "tags", String.join(",", q.tags));
		if (q.image != null) prop(s, "image", q.image);
		if (q.latitude.length() > 0) {
			prop(s, "latitude", q.latitude);
			prop(s, "longitude", q.longitude);
		}
		if (q.country.length() > 0) {
			prop(s, "country", q.country);
			prop(s, "city", q.city);
		}
		prop(s, "quality", "" + q.quality);
		for (Map.Entry<String, String> j : q.joined.entrySet()) prop(s, "user", j.getKey() + "," + j.getValue());
		return "<question>" + s + "</question>";
	}

	/*
	 * Answers: unread ones stay unread for the question's author until the author lists them
	 */
	private String answersList(Account me, Map<String, String> p) {
		List<Answer> l = new ArrayList<Answer>();
		Question q = null;
		if ("y".equals(p.get("my"))) {
			for (Answer a : answers.values()) {
				if (me != null && a.author.equals(me.id)) l.add(a);
			}
		} else {
			q = find(questions, p.get("id"));
			for (Answer a : answersOf(me, q)) {
				if (!"positive".equals(p.get("filter")) || a.score() > 0) l.add(a);
			}
		}
		Comparator<Answer> byDate = Comparator.comparingLong(a -> -a.date);
		l.sort("rating".equals(p.get("sort")) ? Comparator.<Answer>comparingInt(a -> -a.score()).thenComparing(byDate) : byDate);
		String xml = page(new ArrayList<Object>(l), p, item -> answerXml(me, (Answer) item));
		if (q != null && me != null && q.author.equals(me.id)) {
			for (Answer a : l) a.read = true;
		}
		return xml;
	}

	private String answerXml(Account me, Answer a) {
		Question q = questions.get(a.question);
		boolean mine = me != null && q.author.equals(me.id);
		int positive = 0, negative = 0;
		for (int v : a.votes.values()) {
			if (v > 0) positive++;
			else negative++;
		}
		StringBuilder s = new StringBuilder();
		prop(s, "id", a.id);
		prop(s, "caption", a.caption);
		prop(s, "content", a.content);
		prop(s, "author", a.anonymous ? "anonymous" : accounts.get(a.author).shown());
		prop(s, "author_id", a.author);
		prop(s, "positive_votes", "" + positive);
		prop(s, "negative_votes", "" + negative);
		prop(s, "quality", "" + (a.score() > 0 ? 2 : a.score() == 0 ? 1 : 0));
		prop(s, "was_read", mine && !a.read ? "n" : "y");
		prop(s, "can_vote", me != null && !a.author.equals(me.id) && !a.votes.containsKey(me.id) ? "y" : "n");
		prop(s, "date", format(a.date));
		return "<answer>" + s + "</answer>";
	}

	/*
	 * Tags: a tag is new for a user while it has a question newer than the user's last look at it
	 */
	private List<Object> tagList(Account me, Map<String, String> p) {
		Set<String> names = new LinkedHashSet<String>();
		for (Question q : questions.values()) names.addAll(q.tags);
		if (me != null) names.addAll(me.favorites);
		String search = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
		List<String> l = new ArrayList<String>();
		for (String t : names) {
			if ("y".equals(p.get("my")) && (me == null || !me.favorites.contains(t))) continue;
			if ("y".equals(p.get("updated")) && !newQuestions(me, t)) continue;
			if (t.toLowerCase(Locale.ROOT).contains(search)) l.add(t);
		}
		Comparator<String> byName = Comparator.naturalOrder();
		l.sort("counter".equals(p.get("sort")) ? Comparator.<String>comparingInt(t -> -counter(me, t)).thenComparing(byName) : byName);
		return new ArrayList<Object>(l);
	}

	private int counter(Account me, String tag) {
		int n = 0;
		for (Question q : questions.values()) {
			if (q.tags.contains(tag) && visible(me, q)) n++;
		}
		return n;
	}

	private boolean newQuestions(Account me, String tag) {
		long seen = me == null ? 0 : me.tagSeen.getOrDefault(tag, me.created);
		for (Question q : questions.values()) {
			if (q.tags.contains(tag) && visible(me, q) && q.date > seen) return true;
		}
		return false;
	}

	private String tagXml(Account me, String tag) {
		StringBuilder s = new StringBuilder();
		prop(s, "id", tag);
		prop(s, "name", tag);
		prop(s, "counter", "" + counter(me, tag));
		prop(s, "interesting", me != null && me.favorites.contains(tag) ? "y" : "n");
		return "<tag>" + s + "</tag>";
	}

	private String userXml(Account a, String name, boolean demo) {
		StringBuilder s = new StringBuilder();
		prop(s, "id", a.id);
		prop(s, "username", name);
		prop(s, "demo", demo ? "y" : "n");
		return "<user>" + s + "</user>";
	}

	private String newContent(Account me) {
		StringBuilder s = new StringBuilder();
		for (Question q : questions.values()) {
			if (updated(me, q)) s.append(questionXml(me, q));
		}
		return s.toString();
	}

	/*
	 * Writes: each answers one status
	 */
	private String write(Account me, String path, Map<String, String> p) {
		String v = p.getOrDefault(path.equals("block") || path.equals("unblock") ? "user" : "id", "");
		switch (path) {
		case "question": {
			if (!me.confirmed) return status("error", "READONLY mode");
			Question q = new Question();
			q.caption = p.getOrDefault("caption", "");
			for (String t : p.getOrDefault("tags", "").split(",")) {
				if (t.length() > 0) q.tags.add(t);
			}
			if (q.caption.isEmpty() || q.tags.isEmpty()) return status("error", "A question needs its caption and a tag");
			q.id = "q" + (++sequence);
			q.author = me.id;
			q.date = System.currentTimeMillis();
			q.details = p.getOrDefault("details", "");
			q.anonymous = "y".equals(p.get("anonymous"));
			q.expires = p.getOrDefault("expiration_date", "").isEmpty() ? null : parse(p.get("expiration_date"));
			q.country = p.getOrDefault("country", "");
			q.city = p.getOrDefault("city", "");
			q.latitude = p.getOrDefault("latitude", "");
			q.longitude = p.getOrDefault("longitude", "");
			if (p.containsKey("image")) {
				q.image = "i" + q.id;
				images.put(q.image, Base64.getDecoder().decode(p.get("image")));
				mimes.put(q.image, p.get("mime"));
			}
			questions.put(q.id, q);
			return status("ok", "");
		}
		case "answer": {
			if (!me.confirmed) return status("error", "READONLY mode");
			Question q = questions.get(v);
			if (q == null || p.getOrDefault("caption", "").isEmpty()) return status("error", "An answer needs its question and a caption");
			Answer a = new Answer();
			a.id = "a" + (++sequence);
			a.question = q.id;
			a.author = me.id;
			a.date = System.currentTimeMillis();
			a.caption = p.get("caption");
			a.content = p.getOrDefault("content", "");
			a.anonymous = "y".equals(p.get("anonymous"));
			a.read = q.author.equals(me.id);
			answers.put(a.id, a);
			return status("ok", "");
		}
		case "rate": {
			Answer a = answers.get(v);
			if (a == null || a.author.equals(me.id) || a.votes.containsKey(me.id)) return status("error", "You can not rate this answer");
			a.votes.put(me.id, "good".equals(p.get("rate")) ? 1 : -1);
			return status("ok", "");
		}
		case "join": {
			Question q = questions.get(v);
			if (q == null || q.joined.containsKey(me.id)) return status("error", "Can not join");
			q.joined.put(me.id, "y".equals(p.get("anonymous")) ? "anonymous" : me.username);
			return status("ok", "");
		}
		case "unjoin": {
			Question q = questions.get(v);
			if (q == null || q.joined.remove(me.id) == null) return status("error", "Not joined");
			return status("ok", "");
		}
		case "block":
			if (p.containsKey("question")) me.blockedQuestions.add(p.get("question"));
			else if (p.containsKey("answer")) me.blockedAnswers.add(p.get("answer"));
			else if (accounts.containsKey(v) && !v.equals(me.id)) me.blockedUsers.add(v);
			else return status("error", "Nothing to block");
			return status("ok", "");
		case "unblock":
			return status(me.blockedUsers.remove(v) ? "ok" : "error", "");
		case "interesting":
			if ("y".equals(p.get("interesting"))) me.favorites.add(p.get("tag"));
			else me.favorites.remove(p.get("tag"));
			return status("ok", "");
		case "nickname": {
			String nickname = p.getOrDefault("nickname", "");
			for (Account a : accounts.values()) {
				if (a != me && nickname.length() > 0 && a.nickname.equalsIgnoreCase(nickname)) return status("error", "((Nickname already taken))");
			}
			me.nickname = nickname;
			return status("ok", "");
		}
		case "filter": {
			int q = Integer.parseInt(p.getOrDefault("quality", "-1"));
			if (q < 0 || q > 2) return status("error", "Unknown quality");
			me.quality = q;
			return status("ok", "");
		}
		case "location":
			if (p.getOrDefault("country", "").isEmpty()) return status("error", "Country is mandatory");
			me.country = p.get("country");
			me.city = p.getOrDefault("city", "");
			return status("ok", "");
		default:
			throw new NotFound("unknown request: " + path);
		}
	}

	/*
	 * XML
	 */
	interface ItemXml {
		String xml(Object item);
	}

	private static String page(List<Object> items, Map<String, String> p, ItemXml xml) {
		int page = Integer.parseInt(p.getOrDefault("page", "0")), size = Integer.parseInt(p.getOrDefault("size", "" + Integer.MAX_VALUE));
		long from = (long) page * size, to = Math.min(items.size(), from + size);
		StringBuilder s = new StringBuilder();
		for (long i = from; i < to; i++) s.append(xml.xml(items.get((int) i)));
		return list(to < items.size(), s.toString());
	}

	private static String list(boolean hasMore, String items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><list has_more=\"" + (hasMore ? "y" : "n") + "\">" + items + "</list>";
	}

	private static String status(String code, String message) {
		StringBuilder s = new StringBuilder();
		prop(s, "code", code);
		prop(s, "message", message);
		return "<status>" + s + "</status>";
	}

	private static void prop(StringBuilder s, String name, String value) {
		s.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String format(long time) {
		return dateFormat().format(new Date(time));
	}

	private static Long parse(String date) {
		try {
			return dateFormat().parse(date).getTime();
		} catch (Exception e) {
			return null;
		}
	}
}
