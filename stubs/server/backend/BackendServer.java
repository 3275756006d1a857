/*
 * Stand-in for the association's server (app-server.example) and its image host
 * (content.example), written from the Api's callers. The JDK's HTTP server answers on 127.0.0.1
 * port 80; the hosts file stubs/hosts points both names there. It reads stubs/server/data.json
 * (members and nodes) at start and keeps sessions, bookmarks and cards in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	private static final String BASE = "stubs/server/";
	private static final String[] CARD_KEYS = { "card-basic", "card-flag", "card-hero", "card-houses", "card-abr", "card-comm" };
	private static final String KEY = "backend.server";

	private final Map<String, JSONObject> members = new HashMap<>();
	private final Map<Integer, JSONObject> nodes = new HashMap<>();
	private final List<Integer> nodeOrder = new ArrayList<>();
	/** session id to member id */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Set<Integer>> bookmarks = new ConcurrentHashMap<>();
	private final Map<String, String[]> cards = new ConcurrentHashMap<>();

	/**
	 * Starts the stand-in once per JVM; a later call is no error. The running server is kept in the
	 * system properties, which every class loader of the JVM (each Robolectric sandbox) shares.
	 */
	public static void start() throws IOException, JSONException {
		synchronized (System.class) {
			if (System.getProperties().get(KEY) != null)
				return;
			BackendServer backend = new BackendServer();
			backend.load();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", backend::handle);
			server.start();
			System.getProperties().put(KEY, server);
		}
	}

	/** Stops the stand-in, as a server that cannot be reached; start() brings it back afresh. */
	public static void stop() {
		synchronized (System.class) {
			Object server = System.getProperties().remove(KEY);
			if (server != null)
				((HttpServer) server).stop(0);
		}
	}

	private void load() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(BASE + "data.json").toPath()), StandardCharsets.UTF_8));
		JSONArray ms = data.getJSONArray("members");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			String id = m.getString("MemberId");
			members.put(id, m);
			Set<Integer> marks = new LinkedHashSet<>();
			JSONArray b = m.getJSONArray("bookmarks");
			for (int j = 0; j < b.length(); j++)
				marks.add(b.getInt(j));
			bookmarks.put(id, marks);
			JSONObject card = m.getJSONObject("card");
			cards.put(id, new String[] { card.getString("background"), card.getString("designations") });
		}
		JSONArray ns = data.getJSONArray("nodes");
		for (int i = 0; i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			nodes.put(n.getInt("nid"), n);
			nodeOrder.add(n.getInt("nid"));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			String path = ex.getRequestURI().getPath();
			if (host.startsWith("content.example")) {
				File f = new File(BASE + "files", path.replace("..", ""));
				if (f.isFile())
					send(ex, 200, Files.readAllBytes(f.toPath()), "image/png");
				else
					send(ex, 404, "Not Found");
				return;
			}
			Map<String, String> params = query(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				params.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String session = session(ex);
			if (path.equals("/mobileapp/user/nrds_login")) {
				login(ex, params, session);
				return;
			}
			String member = session == null ? null : sessions.get(session);
			if (member == null) {
				send(ex, 401, "Unauthorized");
				return;
			}
			if (path.equals("/mobileapp/user/logout")) {
				sessions.remove(session);
				send(ex, 200, new JSONObject().put("logout", true).toString());
			} else if (path.startsWith("/mobileapp/views/")) {
				String view = path.substring("/mobileapp/views/".length()).replace(".json", "");
				send(ex, 200, view(view, params, member).toString());
			} else if (path.equals("/mobileapp/user/get_card.json")) {
				String[] card = cards.get(member);
				send(ex, 200, new JSONObject().put("background", card[0]).put("designations", card[1]).toString());
			} else if (path.equals("/mobileapp/user/set_card.json")) {
				send(ex, 200, String.valueOf(setCard(member, params.get("background"), params.get("designations"))));
			} else if (path.startsWith("/mobileapp/node/")) {
				node(ex, path.substring("/mobileapp/node/".length()), member);
			} else {
				send(ex, 404, "Not Found");
			}
		} catch (JSONException e) {
			send(ex, 500, "Internal Server Error");
		}
	}

	private void login(HttpExchange ex, Map<String, String> params, String session) throws IOException, JSONException {
		if (session != null && sessions.containsKey(session)) {
			send(ex, 406, "Not Acceptable");
			return;
		}
		JSONObject m = members.get(params.get("nrds_id"));
		String lastName = params.get("lastname");
		if (m == null || lastName == null || !m.getString("MemberLastName").equalsIgnoreCase(lastName.trim())) {
			send(ex, 401, "Unauthorized");
			return;
		}
		String sessid = UUID.randomUUID().toString().replace("-", "");
		String sessionName = "SESS" + Integer.toHexString(m.getString("MemberId").hashCode());
		sessions.put(sessid, m.getString("MemberId"));
		JSONObject member = new JSONObject(m.toString());
		member.remove("bookmarks");
		member.remove("card");
		ex.getResponseHeaders().add("Set-Cookie", sessionName + "=" + sessid + "; path=/");
		send(ex, 200, new JSONObject().put("sessid", sessid).put("session_name", sessionName).put("member", member).toString());
	}

	private JSONArray view(String view, Map<String, String> params, String member) throws JSONException {
		JSONArray rows = new JSONArray();
		for (int nid : nodeOrder) {
			JSONObject n = nodes.get(nid);
			String type = n.getString("type");
			JSONObject row = new JSONObject().put("nid", String.valueOf(nid)).put("node_title", n.getString("title"));
			switch (view) {
			case "events":
				if (!type.equals("event"))
					continue;
				row.put("node_data_field_event_date_field_event_desc_value", n.getString("body"))
						.put("node_created", n.getString("created")).put("node_changed", n.getString("changed")).put("type", type)
						.put("node_data_field_event_date_field_event_date_value", n.getString("date"))
						.put("node_data_field_event_date_field_event_date_timezone", "America/Chicago")
						.put("node_data_field_event_date_field_event_date_offset", "-21600");
				break;
			case "whats_new":
				if (!type.equals("whats_new"))
					continue;
				row.put("node_data_field_whats_new_body_field_whats_new_body_value", n.getString("body"))
						.put("node_created", n.getString("created")).put("type", type);
				break;
			case "my_items":
				if (!bookmarks.get(member).contains(nid))
					continue;
				row.put("node_type", type);
				break;
			case "benefits":
				if (!type.equals("benefit") || !n.getString("category").equals(params.get("args")))
					continue;
				row.put("node_data_field_benefit_category_field_benefit_category_value", n.getString("category"));
				break;
			case "node_search":
				String term = params.get("s") == null ? "" : params.get("s").toLowerCase(Locale.ROOT);
				if (term.isEmpty() || !(n.getString("title") + " " + n.getString("body")).toLowerCase(Locale.ROOT).contains(term))
					continue;
				row.put("node_data_field_page_body_field_page_body_value", n.getString("body"))
						.put("revision_timestamp", n.getString("changed")).put("node_type", type);
				break;
			default:
				continue;
			}
			rows.put(row);
		}
		return rows;
	}

	private void node(HttpExchange ex, String rest, String member) throws IOException, JSONException {
		String[] parts = rest.replace(".json", "").split("/");
		JSONObject n;
		try {
			n = nodes.get(Integer.parseInt(parts[0]));
		} catch (NumberFormatException e) {
			n = null;
		}
		if (n == null) {
			send(ex, 404, "Not Found");
			return;
		}
		if (parts.length > 1) {
			Set<Integer> marks = bookmarks.get(member);
			if (parts[1].equals("flag"))
				marks.add(n.getInt("nid"));
			else if (parts[1].equals("unflag"))
				marks.remove(n.getInt("nid"));
			else {
				send(ex, 404, "Not Found");
				return;
			}
			send(ex, 200, new JSONObject().put("response", "success").toString());
			return;
		}
		send(ex, 200, nodeJson(n).toString());
	}

	/** A node with the keys that the app's parser for its type reads. */
	private JSONObject nodeJson(JSONObject n) throws JSONException {
		String type = n.getString("type");
		JSONObject o = new JSONObject().put("nid", n.getString("nid")).put("uid", "1").put("title", n.getString("title"))
				.put("node_title", n.getString("title")).put("type", type).put("node_type", type)
				.put("created", n.getString("created")).put("changed", n.getString("changed"))
				.put("node_created", n.getString("created")).put("node_changed", n.getString("changed"))
				.put("revision_timestamp", n.getString("changed")).put("is_new_or_updated", n.optString("is_new", "0"));
		JSONArray body = values("value", n.getString("body"));
		switch (type) {
		case "event":
			o.put("field_event_desc", body).put("field_event_date", values("value", n.getString("date")));
			break;
		case "whats_new":
			o.put("field_whats_new_body", body).put("field_whats_new_img", values("filepath", n.getString("image")));
			break;
		case "benefit":
			o.put("field_benefit_desc", body).put("field_benefit_offer", values("value", n.getString("offer")))
					.put("field_benefit_contact", values("value", n.getString("contact")));
			break;
		case "profile_assoc":
			o.put("field_profile_assoc_desc", body).put("field_profile_assoc_contact", values("value", n.getString("contact")))
					.put("field_profile_assoc_website", values("url", n.getString("website")))
					.put("field_profile_assoc_sm_summary", values("value", n.optString("summary", "")));
			for (String sm : new String[] { "twitter", "facebook", "linkedin" })
				if (n.has(sm))
					o.put("field_profile_assoc_sm_" + sm, values("url", n.getString(sm)));
			break;
		default:
			o.put("field_page_body", body);
		}
		return o;
	}

	private boolean setCard(String member, String background, String designations) {
		if (background == null || !List.of(CARD_KEYS).contains(background))
			return false;
		JSONArray held = members.get(member).optJSONArray("MemberDesignationList");
		String ds = designations == null ? "" : designations;
		for (String d : ds.split(",")) {
			if (d.isEmpty())
				continue;
			boolean known = false;
			for (int i = 0; held != null && i < held.length(); i++)
				known |= d.equals(held.optString(i));
			if (!known)
				return false;
		}
		cards.put(member, new String[] { background, ds });
		return true;
	}

	private static JSONArray values(String key, String value) throws JSONException {
		return new JSONArray().put(new JSONObject().put(key, value));
	}

	private String session(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null)
			return null;
		for (String header : cookies)
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].startsWith("SESS") && sessions.containsKey(kv[1]))
					return kv[1];
			}
		return null;
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		if (q == null || q.isEmpty())
			return m;
		for (String pair : q.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
