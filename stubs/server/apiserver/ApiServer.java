/*
 * The API replacement server: a small working stand-in for the ticketing service the app talks to
 * (none can be had here), written from ../shared/API.md. It answers the JSON-RPC methods posted to
 * /api.php with real behaviour on in-memory state loaded from seed.json beside it, and serves
 * placeholder PNGs for friend pictures (/member/<UserID>/<Picture>) and showbills. Run it alone with
 * the README's command; the start command and the tests start it on a loopback port.
 */
package apiserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {

	private static final int PAGE_SIZE = 3;
	private static final double SEARCH_MILES = 50;

	private final HttpServer http;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, JsonObject> venues = new LinkedHashMap<>();
	private final Map<String, JsonObject> events = new LinkedHashMap<>();
	private final Map<String, JsonObject> performances = new LinkedHashMap<>();
	private final Map<String, JsonObject> orders = new LinkedHashMap<>();
	private final Map<String, JsonObject> transfers = new LinkedHashMap<>();
	private final Map<String, JsonObject> imports = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, JsonArray> facebookFriends = new HashMap<>();
	private final List<JsonArray> feedback = new ArrayList<>();
	private JsonArray locations;
	private int nextId = 1000;

	private ApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		reset();
		http.start();
	}

	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API replacement server on http://127.0.0.1:" + server.getPort() + " (set -Dwalletini.server to this address)");
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** A copy of a user's record, as this server keeps it. */
	public synchronized JsonObject user(String email) {
		return userByEmail(email).deepCopy();
	}

	/** Drops all state and loads seed.json again; future dates count from now. */
	public synchronized void reset() throws IOException {
		for (Map<?, ?> map : List.of(users, venues, events, performances, orders, transfers, imports, tokens, facebookFriends))
			map.clear();
		feedback.clear();
		JsonObject seed;
		try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
			seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		for (JsonElement e : seed.getAsJsonArray("Users"))
			users.put(id(e, "UserID"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("Venues"))
			venues.put(id(e, "VenueID"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("Events"))
			events.put(id(e, "EventID"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("Performances")) {
			JsonObject p = e.getAsJsonObject();
			p.addProperty("Date", seedDate(p));
			performances.put(id(p, "PerformanceID"), p);
		}
		for (JsonElement e : seed.getAsJsonArray("Orders")) {
			JsonObject o = e.getAsJsonObject();
			for (JsonElement t : o.getAsJsonArray("Tickets"))
				t.getAsJsonObject().addProperty("PendingForTransfer", 0);
			orders.put(id(o, "OrderID"), o);
		}
		for (JsonElement e : seed.getAsJsonArray("Transfers")) {
			JsonObject t = e.getAsJsonObject();
			JsonArray tickets = new JsonArray();
			for (JsonElement ticketId : t.remove("TicketIDs").getAsJsonArray()) {
				JsonObject ticket = ticketOf(orders.get(str(t, "OrderID")), ticketId.getAsString());
				ticket.addProperty("PendingForTransfer", 1);
				tickets.add(ticket);
			}
			t.add("Tickets", tickets);
			t.addProperty("StatusChanged", now());
			transfers.put(id(t, "TransferID"), t);
		}
		locations = seed.getAsJsonArray("Locations");
	}

	/** "Today": later today; otherwise "Days" from today at "Hour" o'clock, local time. */
	private static long seedDate(JsonObject p) {
		Calendar now = Calendar.getInstance();
		if (p.has("Today")) {
			Calendar midnight = (Calendar) now.clone();
			midnight.set(Calendar.HOUR_OF_DAY, 23);
			midnight.set(Calendar.MINUTE, 59);
			return (now.getTimeInMillis() + (midnight.getTimeInMillis() - now.getTimeInMillis()) / 2) / 1000;
		}
		Calendar day = (Calendar) now.clone();
		day.add(Calendar.DAY_OF_MONTH, p.get("Days").getAsInt());
		day.set(Calendar.HOUR_OF_DAY, p.get("Hour").getAsInt());
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		return day.getTimeInMillis() / 1000;
	}

	private static String id(JsonElement e, String key) {
		return e.getAsJsonObject().get(key).getAsString();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	/* HTTP */

	/** The request body's charset as its Content-Type names it; HTTP's default is ISO-8859-1. */
	private static Charset charset(String contentType) {
		Matcher m = Pattern.compile("charset=\"?([^;\"]+)", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);
		return m.find() ? Charset.forName(m.group(1).trim()) : StandardCharsets.ISO_8859_1;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		String type = "application/json";
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				String request = new String(exchange.getRequestBody().readAllBytes(), charset(exchange.getRequestHeaders().getFirst("Content-Type")));
				JsonObject reply = new JsonObject();
				reply.add("result", call(JsonParser.parseString(request).getAsJsonObject()));
				reply.add("id", JsonNull.INSTANCE);
				body = new GsonBuilder().serializeNulls().create().toJson(reply).getBytes(StandardCharsets.UTF_8);
			} else {
				body = image(exchange.getRequestURI().toString().replaceAll("^/+", "/"));
				type = "image/png";
				if (body == null) {
					status = 404;
					body = new byte[0];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized byte[] image(String path) throws IOException {
		Matcher member = Pattern.compile("/member/([^/]+)/(.+)").matcher(path);
		if (member.matches()) {
			JsonObject user = users.get(member.group(1));
			if (user == null || !member.group(2).equals(str(user, "Picture")))
				return null;
			if (str(user, "PictureData") != null)
				return Base64.getMimeDecoder().decode(str(user, "PictureData"));
			return png(new Color(0x5D6D7E + user.hashCode() % 0x40));
		}
		for (JsonObject event : events.values())
			if (path.equals(str(event, "ShowbillPath")))
				return png(new Color(0x884EA0 ^ (event.get("EventID").getAsString().hashCode() & 0x7F7F7F)));
		return null;
	}

	private static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/* JSON-RPC */

	static class Failure extends Exception {
		final boolean forceLogout;

		Failure(String message, boolean forceLogout) {
			super(message);
			this.forceLogout = forceLogout;
		}
	}

	private static Failure fail(String message) {
		return new Failure(message, false);
	}

	/** Answers one JSON-RPC request, as the HTTP endpoint does. */
	public synchronized JsonObject call(JsonObject request) {
		String method = request.get("method").getAsString();
		JsonArray params = request.getAsJsonArray("params");
		JsonObject result = new JsonObject();
		try {
			dispatch(method, params, result);
			result.addProperty("Result", 1);
		} catch (Failure f) {
			result = new JsonObject();
			result.addProperty("Result", 0);
			result.addProperty("Error", f.getMessage());
			result.addProperty("ForceLogout", f.forceLogout);
		} catch (RuntimeException e) {
			result = new JsonObject();
			result.addProperty("Result", 0);
			result.addProperty("Error", "Bad request: " + e);
			result.addProperty("ForceLogout", false);
		}
		System.out.println("API " + method + " -> " + result.get("Result"));
		return result;
	}

	private void dispatch(String method, JsonArray p, JsonObject r) throws Failure {
		switch (method) {
		case "register":
			register(str(p, 0), str(p, 1));
			return;
		case "login":
			login(str(p, 0), str(p, 1), str(p, 2), r);
			return;
		case "forgotPassword":
			if (userByEmail(str(p, 0)) == null)
				throw fail("There is no account for " + str(p, 0) + ".");
			System.out.println("Password reset e-mail sent to " + str(p, 0));
			return;
		case "getEvents":
			getEvents(str(p, 0), p.get(1).isJsonNull() ? null : p.get(1).getAsDouble(), p.get(2).isJsonNull() ? null : p.get(2).getAsDouble(), p.get(5).getAsInt(), r);
			return;
		case "getLocations":
			getLocations(str(p, 0), r);
			return;
		default:
			break;
		}
		JsonObject user = authenticate(p);
		String userId = str(user, "UserID");
		switch (method) {
		case "getOrders": {
			boolean past = p.get(3).getAsBoolean();
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject o : orders.values())
				if (userId.equals(str(o, "Owner")) && (date(o) <= now()) == past)
					list.add(o);
			addOrders(list, false, r);
			return;
		}
		case "getOrdersForFriend": {
			String friendId = str(p, 2);
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject o : orders.values())
				if (friendId.equals(str(o, "Owner")) && date(o) > now())
					list.add(o);
			r.addProperty("UserID", friendId);
			addOrders(list, false, r);
			return;
		}
		case "getFriendsInfo": {
			JsonArray friends = new JsonArray();
			for (JsonObject friend : friends(userId))
				friends.add(friendJson(friend));
			r.add("Friends", friends);
			return;
		}
		case "getFriendsOrders": {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject friend : friends(userId))
				for (JsonObject o : orders.values())
					if (str(friend, "UserID").equals(str(o, "Owner")) && date(o) > now())
						list.add(o);
			addOrders(list, true, r);
			return;
		}
		case "storeFacebookUIDs":
			user.add("StoredFacebookUID", p.get(2));
			facebookFriends.put(userId, p.get(3).getAsJsonArray());
			return;
		case "getPendingTransfers":
			getPendingTransfers(userId, p.get(2).getAsBoolean(), r);
			return;
		case "getCompletedTransfers": {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject t : transfers.values())
				if ((userId.equals(str(t, "From")) || userId.equals(str(t, "To"))) && "AR".contains(str(t, "Status")))
					list.add(t);
			addTransfers(list, userId, r);
			return;
		}
		case "requestTransfer":
			requestTransfer(user, str(p, 2), p.get(3).getAsJsonArray(), str(p, 4), p.get(5).getAsDouble(), r);
			return;
		case "cancelTransfer":
			answerTransfer(userId, str(p, 2), "From", "C");
			r.addProperty("TransferID", str(p, 2));
			return;
		case "refuseTransfer":
			answerTransfer(userId, str(p, 2), "To", "R");
			r.addProperty("TransferID", str(p, 2));
			return;
		case "acceptTransfer":
			acceptTransfer(userId, str(p, 2), str(p, 3), str(p, 5), str(p, 6), r);
			return;
		case "editUserPicture":
			user.add("PictureData", p.get(3).getAsBoolean() ? JsonNull.INSTANCE : p.get(2));
			user.add("Picture", user.get("PictureData").isJsonNull() ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(newId("picture") + ".png"));
			r.add("Picture", user.get("PictureData"));
			return;
		case "editUserInfo": {
			String[] keys = { "FirstName", "LastName", "StreetAddress1", "StreetAddress2", "City", "State", "ZIPCode", "Country", "PhoneNumber" };
			JsonObject info = userInfo(user);
			for (int i = 0; i < keys.length; i++)
				if (!p.get(i + 2).isJsonNull())
					info.addProperty(keys[i], str(p, i + 2));
			user.add("UserInfo", info);
			user.addProperty("FirstName", str(info, "FirstName"));
			user.addProperty("LastName", str(info, "LastName"));
			r.add("UserInfo", info);
			return;
		}
		case "editUserPayoutInfo": {
			JsonObject payout = new JsonObject();
			payout.addProperty("AccountName", str(p, 3));
			payout.addProperty("BankAccount", str(p, 4));
			payout.addProperty("RoutingNumber", str(p, 5));
			user.add("UserPayoutInfo", payout);
			r.add("UserPayoutInfo", payout);
			return;
		}
		case "editUserEmails":
			editUserEmails(user, str(p, 2), p.get(3).getAsJsonArray(), p.get(4).getAsJsonArray(), r);
			return;
		case "uploadTicket":
			uploadTicket(userId, str(p, 2), r);
			return;
		case "importTicket":
			importTicket(user, p.get(2).getAsJsonObject(), p.get(3).getAsBoolean(), r);
			return;
		case "storeDeviceToken":
			user.addProperty("DeviceToken", str(p, 2));
			return;
		case "sendFeedback":
			feedback.add(p);
			System.out.println("Feedback " + p.get(2) + "/5 from " + userId + ": " + str(p, 3));
			return;
		default:
			throw fail("Unknown method " + method);
		}
	}

	private static String str(JsonArray a, int i) {
		return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : null;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private JsonObject authenticate(JsonArray p) throws Failure {
		String userId = str(p, 0);
		String token = str(p, 1);
		if (userId == null || token == null || !userId.equals(tokens.get(token)))
			throw new Failure("Your session has expired. Please log in again.", true);
		return users.get(userId);
	}

	/* Accounts */

	private JsonObject userByEmail(String email) {
		for (JsonObject user : users.values()) {
			if (email != null && email.equalsIgnoreCase(str(user, "Email")))
				return user;
			if (user.has("OtherEmails"))
				for (JsonElement other : user.getAsJsonArray("OtherEmails"))
					if (email != null && email.equalsIgnoreCase(str(other.getAsJsonObject(), "Email")))
						return user;
		}
		return null;
	}

	private void register(String email, String password) throws Failure {
		if (email == null || password == null || password.length() < 5)
			throw fail("An e-mail address and a password of at least 5 characters are required.");
		if (userByEmail(email) != null)
			throw fail("An account with the e-mail " + email + " already exists.");
		JsonObject user = new JsonObject();
		user.addProperty("UserID", newId("u"));
		user.addProperty("Email", email);
		user.addProperty("Password", password);
		user.add("OtherEmails", new JsonArray());
		users.put(str(user, "UserID"), user);
	}

	private void login(String email, String password, String deviceToken, JsonObject r) throws Failure {
		JsonObject user = null;
		for (JsonObject u : users.values())
			if (email != null && email.equalsIgnoreCase(str(u, "Email")))
				user = u;
		if (user == null || !str(user, "Password").equals(password))
			throw fail("The e-mail address or the password is wrong.");
		String token = UUID.randomUUID().toString();
		tokens.put(token, str(user, "UserID"));
		if (deviceToken != null && deviceToken.length() > 0)
			user.addProperty("DeviceToken", deviceToken);
		int tickets = 0;
		for (JsonObject o : orders.values())
			if (str(user, "UserID").equals(str(o, "Owner")))
				tickets += o.getAsJsonArray("Tickets").size();
		r.addProperty("UserID", str(user, "UserID"));
		r.addProperty("AuthToken", token);
		r.addProperty("Email", str(user, "Email"));
		r.add("Picture", user.has("PictureData") ? user.get("PictureData") : JsonNull.INSTANCE);
		r.addProperty("TotalTickets", tickets);
		r.addProperty("TotalPoints", user.has("Points") ? user.get("Points").getAsInt() : 0);
		r.add("OtherEmails", user.has("OtherEmails") ? user.get("OtherEmails") : new JsonArray());
		r.add("UserInfo", user.has("UserInfo") ? user.get("UserInfo") : JsonNull.INSTANCE);
		r.add("UserPayoutInfo", user.has("UserPayoutInfo") ? user.get("UserPayoutInfo") : JsonNull.INSTANCE);
		r.add("GhostingAdmin", JsonNull.INSTANCE);
		r.add("DeviceToken", deviceToken != null && deviceToken.length() > 0 ? user.get("DeviceToken") : JsonNull.INSTANCE);
	}

	private static JsonObject userInfo(JsonObject user) {
		JsonObject info = user.has("UserInfo") && user.get("UserInfo").isJsonObject() ? user.getAsJsonObject("UserInfo") : new JsonObject();
		for (String key : new String[] { "FirstName", "LastName", "StreetAddress1", "StreetAddress2", "City", "State", "ZIPCode", "Country", "PhoneNumber" })
			if (!info.has(key))
				info.addProperty(key, "");
		return info;
	}

	private void editUserEmails(JsonObject user, String primary, JsonArray add, JsonArray remove, JsonObject r) throws Failure {
		JsonArray others = user.getAsJsonArray("OtherEmails");
		String oldPrimary = str(user, "Email");
		if (!primary.equalsIgnoreCase(oldPrimary)) {
			JsonObject chosen = null;
			for (JsonElement e : others)
				if (primary.equalsIgnoreCase(str(e.getAsJsonObject(), "Email")))
					chosen = e.getAsJsonObject();
			if (chosen == null || chosen.get("Confirmed").getAsLong() == 0)
				throw fail("Only a confirmed address can become the primary one.");
			others.remove(chosen);
			JsonObject old = new JsonObject();
			old.addProperty("Email", oldPrimary);
			old.addProperty("Confirmed", now());
			others.add(old);
			user.addProperty("Email", primary);
		}
		for (JsonElement e : add) {
			JsonObject owner = userByEmail(e.getAsString());
			if (owner != null && owner != user)
				throw fail("The address " + e.getAsString() + " belongs to another account.");
			if (owner == null) {
				JsonObject other = new JsonObject();
				other.addProperty("Email", e.getAsString());
				other.addProperty("Confirmed", 0);
				others.add(other);
				System.out.println("Confirmation e-mail sent to " + e.getAsString());
			}
		}
		for (JsonElement e : remove)
			for (int i = others.size() - 1; i >= 0; i--)
				if (e.getAsString().equalsIgnoreCase(str(others.get(i).getAsJsonObject(), "Email")))
					others.remove(i);
		r.addProperty("Email", str(user, "Email"));
		r.add("OtherEmails", others);
	}

	/* Orders and events */

	private long date(JsonObject order) {
		return performances.get(str(order, "PerformanceID")).get("Date").getAsLong();
	}

	private JsonObject orderJson(JsonObject o, boolean withOwner) {
		JsonObject json = o.deepCopy();
		json.remove("Owner");
		if (withOwner)
			json.addProperty("UserID", str(o, "Owner"));
		return json;
	}

	/** Adds the orders with their performances, events and venues. */
	private void addOrders(List<JsonObject> list, boolean withOwner, JsonObject r) {
		JsonArray orderArray = new JsonArray();
		List<String> performanceIds = new ArrayList<>();
		for (JsonObject o : list) {
			orderArray.add(orderJson(o, withOwner));
			performanceIds.add(str(o, "PerformanceID"));
		}
		addPerformances(performanceIds, r);
		r.add("Orders", orderArray);
	}

	private void addPerformances(List<String> performanceIds, JsonObject r) {
		Map<String, JsonObject> ps = new LinkedHashMap<>(), es = new LinkedHashMap<>(), vs = new LinkedHashMap<>();
		for (String id : performanceIds) {
			JsonObject p = performances.get(id);
			JsonObject e = events.get(str(p, "EventID"));
			ps.put(id, performanceJson(p));
			es.put(str(e, "EventID"), e);
			vs.put(str(e, "VenueID"), venues.get(str(e, "VenueID")));
		}
		r.add("Venues", array(vs));
		r.add("Events", array(es));
		r.add("Performances", array(ps));
	}

	private static JsonObject performanceJson(JsonObject p) {
		JsonObject json = new JsonObject();
		for (String key : new String[] { "PerformanceID", "EventID", "Date", "TicketsAvailable", "PriceRange" })
			if (p.has(key))
				json.add(key, p.get(key));
		return json;
	}

	private static JsonArray array(Map<String, JsonObject> map) {
		JsonArray a = new JsonArray();
		for (JsonObject o : map.values())
			a.add(o);
		return a;
	}

	private List<JsonObject> friends(String userId) {
		List<JsonObject> list = new ArrayList<>();
		JsonArray uids = facebookFriends.get(userId);
		if (uids != null)
			for (JsonObject u : users.values())
				if (u.has("FacebookUID") && uids.contains(u.get("FacebookUID")))
					list.add(u);
		return list;
	}

	private static JsonObject friendJson(JsonObject u) {
		JsonObject f = new JsonObject();
		for (String key : new String[] { "UserID", "FirstName", "LastName", "Email", "Location", "Picture", "Points" })
			f.add(key, u.has(key) ? u.get(key) : JsonNull.INSTANCE);
		return f;
	}

	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 3959 * 2 * Math.asin(Math.sqrt(a));
	}

	private void getEvents(String zip, Double lat, Double lng, int offset, JsonObject r) throws Failure {
		if (lat == null) {
			for (JsonElement l : locations)
				for (JsonElement z : l.getAsJsonObject().getAsJsonArray("ZIPCodes"))
					if (str(z.getAsJsonObject(), "ZIPCode").equals(zip)) {
						lat = z.getAsJsonObject().get("Latitude").getAsDouble();
						lng = z.getAsJsonObject().get("Longitude").getAsDouble();
					}
			if (lat == null)
				throw fail("Unknown ZIP code " + zip + ".");
		}
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject p : performances.values()) {
			JsonObject venue = venues.get(str(events.get(str(p, "EventID")), "VenueID"));
			if (p.get("Date").getAsLong() > now() && miles(lat, lng, venue.get("Latitude").getAsDouble(), venue.get("Longitude").getAsDouble()) <= SEARCH_MILES)
				found.add(p);
		}
		found.sort((a, b) -> Long.compare(a.get("Date").getAsLong(), b.get("Date").getAsLong()));
		List<String> page = new ArrayList<>();
		for (int i = offset; i < Math.min(found.size(), offset + PAGE_SIZE); i++)
			page.add(str(found.get(i), "PerformanceID"));
		addPerformances(page, r);
		r.addProperty("MoreResults", offset + PAGE_SIZE < found.size() ? offset + PAGE_SIZE : 0);
	}

	private void getLocations(String query, JsonObject r) {
		JsonArray found = new JsonArray();
		String q = query == null ? "" : query.trim().toLowerCase();
		for (JsonElement l : locations) {
			JsonObject location = l.getAsJsonObject();
			boolean zipMatches = false;
			for (JsonElement z : location.getAsJsonArray("ZIPCodes"))
				zipMatches |= str(z.getAsJsonObject(), "ZIPCode").startsWith(q);
			if (q.length() > 0 && (str(location, "City").toLowerCase().contains(q) || str(location, "State").equalsIgnoreCase(q) || zipMatches))
				found.add(location);
		}
		r.add("Locations", found);
	}

	/* Transfers */

	private JsonObject transferJson(JsonObject t, String viewer) {
		boolean incoming = viewer.equals(str(t, "To"));
		JsonObject other = users.get(str(t, incoming ? "From" : "To"));
		JsonObject json = new JsonObject();
		json.addProperty("IsIncoming", incoming);
		json.addProperty(incoming ? "OffererUserID" : "InvitedUserID", str(other, "UserID"));
		String name = str(other, "FirstName") != null && str(other, "LastName") != null ? str(other, "FirstName") + " " + str(other, "LastName") : str(other, "Email");
		json.addProperty(incoming ? "OffererUserName" : "InvitedUserName", name);
		for (String key : new String[] { "TransferID", "PerformanceID", "Status", "Payback", "ServiceFee", "StatusChanged", "OrderID" })
			json.add(key, t.get(key));
		JsonArray tickets = new JsonArray();
		for (JsonElement ticket : t.getAsJsonArray("Tickets"))
			tickets.add(ticket.getAsJsonObject().deepCopy());
		json.add("Tickets", tickets);
		return json;
	}

	private void addTransfers(List<JsonObject> list, String viewer, JsonObject r) {
		JsonArray array = new JsonArray();
		List<String> performanceIds = new ArrayList<>();
		for (JsonObject t : list) {
			array.add(transferJson(t, viewer));
			performanceIds.add(str(t, "PerformanceID"));
		}
		addPerformances(performanceIds, r);
		r.add("Transfers", array);
	}

	private void getPendingTransfers(String userId, boolean incoming, JsonObject r) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject t : transfers.values()) {
			String status = str(t, "Status");
			if (incoming && userId.equals(str(t, "To"))) {
				if (status.equals("P") || (status.equals("C") && !t.has("ReportedToRecipient"))) {
					list.add(t);
					if (status.equals("C"))
						t.addProperty("ReportedToRecipient", true);
				}
			} else if (!incoming && userId.equals(str(t, "From"))) {
				if (status.equals("P") || ("AR".contains(status) && !t.has("ReportedToSender"))) {
					list.add(t);
					if (!status.equals("P"))
						t.addProperty("ReportedToSender", true);
				}
			}
		}
		addTransfers(list, userId, r);
	}

	private JsonObject ticketOf(JsonObject order, String ticketId) {
		for (JsonElement t : order.getAsJsonArray("Tickets"))
			if (ticketId.equals(str(t.getAsJsonObject(), "TicketID")))
				return t.getAsJsonObject();
		return null;
	}

	private void requestTransfer(JsonObject user, String orderId, JsonArray ticketIds, String email, double payment, JsonObject r) throws Failure {
		JsonObject order = orders.get(orderId);
		if (order == null || !str(user, "UserID").equals(str(order, "Owner")))
			throw fail("This order is not yours.");
		JsonObject recipient = userByEmail(email);
		if (recipient == null)
			throw fail("There is no account for " + email + ". Ask your friend to register first.");
		if (recipient == user)
			throw fail("You cannot transfer tickets to yourself.");
		if (ticketIds.size() == 0)
			throw fail("Select at least one ticket.");
		JsonArray tickets = new JsonArray();
		for (JsonElement id : ticketIds) {
			JsonObject ticket = ticketOf(order, id.getAsString());
			if (ticket == null)
				throw fail("The ticket " + id.getAsString() + " is not in this order.");
			if (ticket.get("PendingForTransfer").getAsInt() != 0)
				throw fail("The ticket " + str(ticket, "Description") + " is already pending for transfer.");
			int delivery = ticket.has("DeliveryType") ? ticket.get("DeliveryType").getAsInt() : 0;
			if (delivery == 1 || delivery == 3 || delivery == 4)
				throw fail("The ticket " + str(ticket, "Description") + " cannot be transferred.");
			tickets.add(ticket);
		}
		for (JsonElement ticket : tickets)
			ticket.getAsJsonObject().addProperty("PendingForTransfer", 1);
		JsonObject t = new JsonObject();
		t.addProperty("TransferID", newId("t"));
		t.addProperty("From", str(user, "UserID"));
		t.addProperty("To", str(recipient, "UserID"));
		t.addProperty("PerformanceID", str(order, "PerformanceID"));
		t.addProperty("Status", "P");
		t.addProperty("Payback", payment);
		t.addProperty("ServiceFee", 0.0);
		t.addProperty("StatusChanged", now());
		t.addProperty("OrderID", orderId);
		t.add("Tickets", tickets);
		transfers.put(str(t, "TransferID"), t);
		r.add("Transfer", transferJson(t, str(user, "UserID")));
	}

	/** A pending transfer answered by its sender ("From": cancel) or recipient ("To": refuse). */
	private JsonObject answerTransfer(String userId, String transferId, String side, String status) throws Failure {
		JsonObject t = transfers.get(transferId);
		if (t == null || !userId.equals(str(t, side)))
			throw fail("Unknown transfer.");
		if (!"P".equals(str(t, "Status")))
			throw fail("This transfer has already been answered.");
		t.addProperty("Status", status);
		t.addProperty("StatusChanged", now());
		if (!status.equals("A"))
			for (JsonElement ticket : t.getAsJsonArray("Tickets"))
				ticket.getAsJsonObject().addProperty("PendingForTransfer", 0);
		return t;
	}

	private void acceptTransfer(String userId, String transferId, String card, String year, String cvv, JsonObject r) throws Failure {
		JsonObject t = transfers.get(transferId);
		if (t != null && t.get("Payback").getAsDouble() > 0 && (card == null || card.replaceAll("\\D", "").length() < 15 || year == null || cvv == null || cvv.length() < 3))
			throw fail("Your credit card data are missing or incorrect.");
		answerTransfer(userId, transferId, "To", "A");
		JsonObject source = orders.get(str(t, "OrderID"));
		JsonObject order = new JsonObject();
		order.addProperty("OrderID", newId("o"));
		order.addProperty("PerformanceID", str(t, "PerformanceID"));
		order.addProperty("Owner", userId);
		order.addProperty("Fee", 0.0);
		if (source != null && source.has("ImportID"))
			order.add("ImportID", source.get("ImportID"));
		JsonArray tickets = new JsonArray();
		for (JsonElement ticket : t.getAsJsonArray("Tickets")) {
			ticket.getAsJsonObject().addProperty("PendingForTransfer", 0);
			if (source != null)
				source.getAsJsonArray("Tickets").remove(ticketOf(source, str(ticket.getAsJsonObject(), "TicketID")));
			tickets.add(ticket.getAsJsonObject().deepCopy());
		}
		order.add("Tickets", tickets);
		if (source != null && source.getAsJsonArray("Tickets").size() == 0)
			orders.remove(str(source, "OrderID"));
		orders.put(str(order, "OrderID"), order);
		JsonObject parts = new JsonObject();
		addPerformances(List.of(str(t, "PerformanceID")), parts);
		r.add("Venue", parts.getAsJsonArray("Venues").get(0));
		r.add("Event", parts.getAsJsonArray("Events").get(0));
		r.add("Performance", parts.getAsJsonArray("Performances").get(0));
		r.add("Order", orderJson(order, false));
		r.addProperty("TransferID", transferId);
	}

	/* Ticket import: see the README for the ticket file format */

	private void uploadTicket(String userId, String base64, JsonObject r) {
		String text = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.ISO_8859_1);
		JsonObject parsed = parseTicketFile(text);
		if (parsed == null) {
			System.out.println("Manual import queued for " + userId);
			r.addProperty("ManualImport", true);
			return;
		}
		String key = UUID.randomUUID().toString();
		parsed.addProperty("ImportKey", key);
		imports.put(key, parsed);
		r.addProperty("ManualImport", false);
		r.add("ParsedData", parsed);
	}

	static JsonObject parseTicketFile(String text) {
		if (!text.startsWith("WALLETINI TICKET"))
			return null;
		Map<String, String> fields = new HashMap<>();
		JsonArray tickets = new JsonArray();
		try {
			for (String line : text.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
				if (key.equals("Ticket")) {
					String[] parts = value.split("\\|");
					String barcode = parts[3].trim();
					if (!barcode.matches("(\\d\\d)+"))
						return null;
					JsonObject ticket = new JsonObject();
					ticket.addProperty("Description", parts[0].trim());
					ticket.addProperty("Price", Double.parseDouble(parts[1].trim()));
					ticket.addProperty("ServiceFee", Double.parseDouble(parts[2].trim()));
					ticket.addProperty("Barcode", barcode);
					tickets.add(ticket);
				} else {
					fields.put(key, value);
				}
			}
			JsonObject parsed = new JsonObject();
			parsed.addProperty("PatronName", fields.get("Patron"));
			parsed.addProperty("OrderNumber", fields.get("Order"));
			parsed.addProperty("VenueName", fields.get("Venue"));
			parsed.addProperty("VenueDescription", fields.get("VenueDescription"));
			parsed.addProperty("EventTitle", fields.get("Event"));
			parsed.addProperty("PerformanceDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fields.get("Date")).getTime() / 1000);
			parsed.add("Tickets", tickets);
			for (String key : new String[] { "PatronName", "OrderNumber", "VenueName", "EventTitle" })
				if (parsed.get(key).isJsonNull())
					return null;
			return tickets.size() > 0 ? parsed : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void importTicket(JsonObject user, JsonObject parsed, boolean cancel, JsonObject r) throws Failure {
		JsonObject pending = imports.remove(str(parsed, "ImportKey"));
		if (pending == null)
			throw fail("This import is unknown or was already handled.");
		if (cancel) {
			System.out.println("Import reported inaccurate by " + str(user, "UserID") + ": " + parsed);
			r.add("Order", JsonNull.INSTANCE);
			return;
		}
		JsonObject venue = new JsonObject();
		venue.addProperty("VenueID", newId("v"));
		venue.addProperty("Name", str(pending, "VenueName"));
		venue.addProperty("OrganizationName", str(pending, "VenueName"));
		venue.addProperty("Address", str(pending, "VenueDescription"));
		venue.addProperty("City", "");
		venue.addProperty("State", "");
		venue.addProperty("Latitude", 0.0);
		venue.addProperty("Longitude", 0.0);
		venues.put(str(venue, "VenueID"), venue);
		JsonObject event = new JsonObject();
		event.addProperty("EventID", newId("e"));
		event.addProperty("VenueID", str(venue, "VenueID"));
		event.addProperty("Title", str(pending, "EventTitle"));
		event.addProperty("Description", "");
		event.addProperty("Timezone", java.util.TimeZone.getDefault().getID());
		event.addProperty("ShowbillPath", "/images/1x1_blank.gif");
		events.put(str(event, "EventID"), event);
		JsonObject performance = new JsonObject();
		performance.addProperty("PerformanceID", newId("p"));
		performance.addProperty("EventID", str(event, "EventID"));
		performance.add("Date", pending.get("PerformanceDate"));
		performances.put(str(performance, "PerformanceID"), performance);
		JsonObject order = new JsonObject();
		order.addProperty("OrderID", newId("o"));
		order.addProperty("PerformanceID", str(performance, "PerformanceID"));
		order.addProperty("Owner", str(user, "UserID"));
		order.addProperty("ImportID", newId("i"));
		order.addProperty("Fee", 0.0);
		JsonArray tickets = new JsonArray();
		for (JsonElement e : pending.getAsJsonArray("Tickets")) {
			JsonObject parsedTicket = e.getAsJsonObject();
			JsonObject ticket = new JsonObject();
			ticket.addProperty("TicketID", newId("k"));
			ticket.addProperty("EncryptedID", str(parsedTicket, "Barcode"));
			ticket.addProperty("DeliveryType", 2);
			ticket.addProperty("Description", str(parsedTicket, "Description"));
			ticket.addProperty("Type", "Imported");
			ticket.add("Price", parsedTicket.get("Price"));
			ticket.add("Fee", parsedTicket.get("ServiceFee"));
			ticket.addProperty("PendingForTransfer", 0);
			tickets.add(ticket);
		}
		order.add("Tickets", tickets);
		orders.put(str(order, "OrderID"), order);
		r.add("Venue", venue);
		r.add("Event", event);
		r.add("Performance", performance);
		r.add("Order", orderJson(order, false));
	}
}
