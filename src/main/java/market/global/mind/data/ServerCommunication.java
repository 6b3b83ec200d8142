/*
 * Turns app calls into HTTP requests and the XML replies into model lists. Option factories build
 * encoded "name=value" strings. The read and write methods gather these strings into an array and
 * wrap the work in a Callable. deliver picks the thread and reports to the consumer, while request
 * adds the account and sends a GET for reads or a form POST for writes. parse then maps each XML
 * element to a model. The testing fields and the server property are static and are read when a
 * request runs, so a change applies to every request run after it, queued ones included.
 */
package market.global.mind.data;

import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import market.global.mind.Utils;
import market.global.mind.model.Answer;
import market.global.mind.model.IModel;
import market.global.mind.model.ListResults;
import market.global.mind.model.Question;
import market.global.mind.model.Status;
import market.global.mind.model.Tag;
import market.global.mind.model.User;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;
import market.global.mind.options.SimpleParamOption;

/**
 * The app's only way to the backend. Reads and writes are HTTP requests of "name=value"
 * parameters; each answer is an XML list whose items become models through setProperty. A consumer
 * whose isBlocking() is true is served on the calling thread; any other in the background, with
 * its callbacks posted to the main thread, serviceStarted first. Block and unblock report to
 * Utils.blockConsumer, the other writes to Utils.hackConsumer as it stands at call time.
 */
public class ServerCommunication {

	/**
	 * The system property that holds the server's address; unset, the server on this machine.
	 */
	public static final String SERVER_PROPERTY = "globalmind.server";
	/**
	 * Used when the property is unset; server() adds a trailing slash to any value that lacks one,
	 * so paths are appended directly.
	 */
	public static final String DEFAULT_SERVER = "http://localhost:8080/";
	/**
	 * The account that testing mode uses until setUserId names another one.
	 */
	public static final String TEST_USER_ID = "tester";

	/**
	 * Built directly rather than through param, so it is sent exactly as written, with no encoding
	 * step.
	 */
	public static final IParamOption OPTION_MY = new SimpleParamOption("my=y");

	/**
	 * Read by request on whichever thread runs it, so a change here affects background requests
	 * that have not started yet.
	 */
	private static boolean testing = false;
	private static String testUserId;
	private static String testUsername;

	/**
	 * Testing mode sends requests as the test account (or the one set through setUserId and
	 * setUsername) instead of the account in the stored preferences. Each call starts again as the
	 * test account.
	 */
	public static void setTesting(boolean testing) {
		ServerCommunication.testing = testing;
		// Both are reset even when testing is turned off, so a setUserId or setUsername made
		// before setTesting is lost.
		testUserId = TEST_USER_ID;
		testUsername = TEST_USER_ID;
	}

	public static void setUserId(String userId) {
		testUserId = userId;
	}

	public static void setUsername(String username) {
		testUsername = username;
	}

	/*
	 * Request options
	 */
	public static IParamOption id(String id) {
		return param("id", id);
	}

	public static IParamOption page(int page) {
		// The number is turned into text and passed through encode like any value: page(2) gives
		// page=2.
		return param("page", "" + page);
	}

	public static IParamOption size(int size) {
		return param("size", "" + size);
	}

	public static IParamOption search(String text) {
		return param("search", text);
	}

	public static IParamOption country(String country) {
		return param("country", country);
	}

	public static IParamOption city(String city) {
		return param("city", city);
	}

	public static IParamOption tag(String tag) {
		return param("tag", tag);
	}

	public static IParamOption format() {
		return param("format", "xml");
	}

	/**
	 * Only the value is encoded and the name is used as written: param("search", "a b") gives
	 * search=a+b, since URLEncoder writes a space as +.
	 */
	private static IParamOption param(String name, String value) {
		return new SimpleParamOption(name + "=" + encode(value));
	}

	private static String encode(String value) {
		try {
			// A null value is sent as an empty value, so search(null) gives "search=" and never
			// throws.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			// UTF-8 is a charset every Java platform must support, so this branch only wraps the
			// checked exception.
			throw new GlobalMindException("UTF-8 missing", e);
		}
	}

	/*
	 * Reads
	 */
	public static void retrieve(long requestId, IServiceConsumer consumer, ModelType type, IParamOption... options) {
		// One slot more than the options, for format=xml, which always comes last: with the option
		// id("q2") the array is [id=q2, format=xml].
		String[] params = new String[options.length + 1];
		for (int i = 0; i < options.length; i++) {
			params[i] = options[i].getParam();
		}
		params[options.length] = format().getParam();
		// The model type's own parameter text becomes the path of the request.
		getList(requestId, consumer, type.getParam(), params);
	}

	/**
	 * The first string names the list ("info", "blocked", ...); the rest are "name=value" options.
	 */
	public static void retrieve(long requestId, IServiceConsumer consumer, String type, String... params) {
		// copyOf pads the new last slot with null, which the next line fills before anything reads
		// it.
		String[] all = Arrays.copyOf(params, params.length + 1);
		all[params.length] = format().getParam();
		getList(requestId, consumer, type, all);
	}

	public static void getAnswers(long requestId, IServiceConsumer consumer, IParamOption... options) {
		retrieve(requestId, consumer, ModelType.ANSWERS, options);
	}

	public static void getQuestion(long requestId, IServiceConsumer consumer, IParamOption... options) {
		retrieve(requestId, consumer, ModelType.QUESTION, options);
	}

	/**
	 * Delivers one User: the account that the requests go as.
	 */
	public static void getUserInfo(long requestId, IServiceConsumer consumer) {
		retrieve(requestId, consumer, ModelType.INFO);
	}

	/**
	 * Delivers the new (or, for a name already known, the existing) account as one User. It stays
	 * READONLY until its e-mail is confirmed; an empty name makes a READONLY account.
	 */
	public static void createAccount(long requestId, IServiceConsumer consumer, String username) {
		// Unlike the other writes, it reports to the given consumer and asks for XML itself,
		// because the reply carries the account.
		deliver(requestId, consumer, post("account", "username=" + encode(username), format().getParam()));
	}

	/**
	 * Delivers the user's questions that got answers the user has not read yet.
	 */
	public static void checkForNewContent(IServiceConsumer consumer) {
		// Request id 0, as for the writes, since no caller id is given to match the reply to.
		getList(0, consumer, "new", new String[] { format().getParam() });
	}

	public static void getList(long requestId, IServiceConsumer consumer, final String path, final String[] params) {
		deliver(requestId, consumer, new Callable<ListResults>() {
			public ListResults call() throws Exception {
				// Runs on whichever thread deliver chooses, so the network call never happens here
				// directly.
				return retrieveList(path, params);
			}
		});
	}

	/**
	 * Fetches a list on the calling thread and returns it.
	 */
	public static ListResults retrieveList(String path, String[] params) throws GlobalMindException {
		// false selects GET, with the whole query in the URL.
		return request(path, params, false);
	}

	/*
	 * Writes
	 */
	public static void postQuestion(final Question q, boolean anonymous) {
		// Without write permission nothing is sent and no consumer is called at all.
		if (!Utils.hasWritePermissions()) return;
		Date expires = q.getExpirationDate();
		// A mutable list because the background step may still add the image parameters. Tags are
		// joined by commas before encoding, so [A, B] goes as tags=A%2CB. A null expiration date
		// goes as an empty value.
		final List<String> params = new ArrayList<String>(Arrays.asList(
				"caption=" + encode(q.getCaption()),
				"details=" + encode(q.getDetails()),
				"tags=" + encode(String.join(",", q.getTags())),
				"expiration_date=" + encode(formatDate(expires)),
				"anonymous=" + (anonymous ? "y" : "n")));
		if (q.getAvailability() != null) {
			params.add("country=" + encode(q.getAvailability().getCountryName()));
			params.add("city=" + encode(q.getAvailability().getLocality()));
		}
		if (q.getLocation() != null) {
			// Coordinates are appended in Java's decimal form of a double, without encoding.
			params.add("latitude=" + q.getLocation().getLatitude());
			params.add("longitude=" + q.getLocation().getLongitude());
		}
		deliver(0, Utils.hackConsumer, new Callable<ListResults>() {
			public ListResults call() throws Exception {
				// The image file is read here, off the main thread.
				if (q.getImageURL() != null) {
					byte[] image = Files.readAllBytes(new File(q.getImageURL()).toPath());
					params.add("image=" + encode(Base64.getEncoder().encodeToString(image)));
					params.add("mime=" + encode(q.getMime()));
				}
				// Sent as a POST form body, so a Base64 image travels in the body rather than in
				// the URL.
				return request("question", params.toArray(new String[params.size()]), true);
			}
		});
	}

	public static void postAnswer(String questionId, Answer answer, boolean anonymous) {
		if (!Utils.hasWritePermissions()) return;
		deliver(0, Utils.hackConsumer, post("answer", "id=" + encode(questionId), "caption=" + encode(answer.getCaption()),
				"content=" + encode(answer.getContent()), "anonymous=" + (anonymous ? "y" : "n")));
	}

	/**
	 * rate is "good" or "bad".
	 */
	public static void rateAnswer(String answerId, String rate) {
		if (!Utils.hasWritePermissions()) return;
		deliver(0, Utils.hackConsumer, post("rate", "id=" + encode(answerId), "rate=" + encode(rate)));
	}

	public static void join(String questionId, boolean anonymous) {
		if (!Utils.hasWritePermissions()) return;
		deliver(0, Utils.hackConsumer, post("join", "id=" + encode(questionId), "anonymous=" + (anonymous ? "y" : "n")));
	}

	public static void unjoin(String questionId) {
		if (!Utils.hasWritePermissions()) return;
		deliver(0, Utils.hackConsumer, post("unjoin", "id=" + encode(questionId)));
	}

	public static void setNickname(String nickname) {
		if (!Utils.hasWritePermissions()) return;
		deliver(0, Utils.hackConsumer, post("nickname", "nickname=" + encode(nickname)));
	}

	public static void setInteresting(String tag, boolean interesting) {
		// Sent whatever hasWritePermissions reports, as are the filter, location, block and
		// unblock writes below.
		deliver(0, Utils.hackConsumer, post("interesting", "tag=" + encode(tag), "interesting=" + (interesting ? "y" : "n")));
	}

	/**
	 * quality: 0 shows only high-quality content, 1 medium and up, 2 everything.
	 */
	public static void setContentFilter(int quality) {
		// The quality number is sent as plain digits; no range check happens before sending.
		deliver(0, Utils.hackConsumer, post("filter", "quality=" + quality));
	}

	public static void setUserLocation(String city, String country) {
		deliver(0, Utils.hackConsumer, post("location", "city=" + encode(city), "country=" + encode(country)));
	}

	public static void blockQuestion(String questionId) {
		// The three block writes share the block path and differ only in the parameter name that
		// says what is blocked.
		deliver(0, Utils.blockConsumer, post("block", "question=" + encode(questionId)));
	}

	public static void blockAnswer(String answerId) {
		deliver(0, Utils.blockConsumer, post("block", "answer=" + encode(answerId)));
	}

	public static void blockUser(String userId) {
		deliver(0, Utils.blockConsumer, post("block", "user=" + encode(userId)));
	}

	public static void unblockUser(String userId) {
		deliver(0, Utils.blockConsumer, post("unblock", "user=" + encode(userId)));
	}

	/**
	 * The parameters are captured now; the request itself runs later inside deliver, on the thread
	 * that deliver chooses.
	 */
	private static Callable<ListResults> post(final String path, final String... params) {
		return new Callable<ListResults>() {
			public ListResults call() throws Exception {
				return request(path, params, true);
			}
		};
	}

	/*
	 * Dates and images
	 */
	private static SimpleDateFormat dateFormat() {
		// A new format each call: SimpleDateFormat is not thread-safe and parsing runs in the
		// background.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// UTC on both sides, so a Date survives a formatDate then parseDate round trip in any
		// device zone; seconds are kept and milliseconds dropped.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static Date parseDate(String value) throws ParseException {
		// Throws ParseException for text that does not start with the pattern; text after a match
		// is ignored.
		return dateFormat().parse(value);
	}

	/**
	 * A null date gives "".
	 */
	public static String formatDate(Date date) {
		return date == null ? "" : dateFormat().format(date);
	}

	public static String imageURL(String imageId) {
		// Carries no user_id or username, unlike the URLs that request builds.
		return server() + "image?id=" + encode(imageId);
	}

	/*
	 * Transport
	 */
	private static String server() {
		String s = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		// A value without a trailing slash gets one, so a path such as "info" always follows a
		// slash.
		return s.endsWith("/") ? s : s + "/";
	}

	private static void deliver(final long requestId, final IServiceConsumer consumer, final Callable<ListResults> request) {
		// A blocking consumer gets all its callbacks on the calling thread before deliver returns.
		if (consumer.isBlocking()) {
			consumer.serviceStarted(requestId);
			ListResults results;
			try {
				results = request.call();
			} catch (Exception e) {
				// Any failure, including one raised while building models, ends here, and
				// serviceResults is skipped.
				consumer.serviceError(e, requestId);
				return;
			}
			consumer.serviceResults(results.list, results.hasMore, requestId);
			return;
		}
		// A new Handler bound to the main looper, so callbacks run on the UI thread whichever
		// thread called deliver.
		final Handler main = new Handler(Looper.getMainLooper());
		// Posted before the worker starts, so serviceStarted sits ahead of the result or error
		// message in the main queue.
		main.post(new Runnable() {
			public void run() {
				consumer.serviceStarted(requestId);
			}
		});
		// A fresh thread per request, with no pool and no cancellation, so replies may arrive in
		// any order; consumers tell them apart by requestId.
		new Thread(new Runnable() {
			public void run() {
				try {
					final ListResults results = request.call();
					main.post(new Runnable() {
						public void run() {
							consumer.serviceResults(results.list, results.hasMore, requestId);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						public void run() {
							consumer.serviceError(e, requestId);
						}
					});
				}
			}
		}).start();
	}

	private static ListResults request(String path, String[] params, boolean post) throws GlobalMindException {
		// Each parameter is followed by '&' and the account comes last: id=q2 and format=xml give
		// id=q2&format=xml&user_id=...&username=...
		StringBuilder query = new StringBuilder();
		for (String p : params) {
			query.append(p).append('&');
		}
		// In testing mode the stored preferences are not read at all.
		String userId = testing ? testUserId : Utils.getUserId();
		String username = testing ? testUsername : Utils.getUsername();
		query.append("user_id=").append(encode(userId)).append("&username=").append(encode(username));
		try {
			HttpURLConnection c;
			if (post) {
				// POST sends the same query as a form body; the connection is made when the output
				// stream is requested.
				c = (HttpURLConnection) new URL(server() + path).openConnection();
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			} else {
				c = (HttpURLConnection) new URL(server() + path + "?" + query).openConnection();
			}
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			// Any final status other than 200 becomes a GlobalMindException naming the code and
			// the path, and the body is not read.
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new GlobalMindException("Server answered " + code + " for " + path);
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until the end of the stream, so the whole body is held in memory before
			// parsing.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return parse(body.toByteArray());
		} catch (GlobalMindException e) {
			throw e;
		} catch (Exception e) {
			throw new GlobalMindException("Communication with " + path + " failed", e);
		}
	}

	/**
	 * The answer is a list element with a has_more attribute; each child is one model, named by
	 * its type, and each of its children one property.
	 */
	private static ListResults parse(byte[] xml) throws Exception {
		// The body is parsed whole, and its document element is the list.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		List<IModel> list = new ArrayList<IModel>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Whitespace text and comments between items are skipped by their node type.
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			IModel model = newModel(n.getNodeName());
			NodeList properties = n.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node p = properties.item(i);
				// A property's value is all of its text content, including any nested text.
				if (p.getNodeType() == Node.ELEMENT_NODE) {
					model.setProperty(p.getNodeName(), p.getTextContent());
				}
			}
			list.add(model);
		}
		// Only has_more="y" means another page; any other value, or a missing attribute, gives
		// false.
		return new ListResults(list, "y".equals(root.getAttribute("has_more")));
	}

	private static IModel newModel(String type) {
		if (type.equals("question")) return new Question();
		if (type.equals("answer")) return new Answer();
		if (type.equals("tag")) return new Tag();
		if (type.equals("user")) return new User();
		if (type.equals("status")) return new Status();
		// An element of any other name fails the whole reply, not only that item.
		throw new GlobalMindException("Unknown model type: " + type);
	}
}
