// Stand-in for the video site and the comment servers, written for the app's tests. Not the real
// service: a small local server (JDK only) that answers the requests the app sends, computed from
// data.tsv and what earlier requests changed. Started by stubs/site/start.
//
// usage: java -cp target/classes Site <data.tsv> <keystore.p12> <keystore password> <address>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every host name the app contacts from one process, on ports 443 (TLS, with the key from
 * the given PKCS12 store) and 80 of one address, and picks a handler by the Host header with its
 * port removed. Unlike the real site, replies are built from the in-memory Store, and an unlisted
 * host or path gets a plain 404 page. Request handling is serialized on the Site class, so the
 * thread pools run only the reading of requests and the writing of replies side by side.
 */
public class Site {
	static Path dataFile;
	/** requests still to be dropped unanswered, as a network fault does (GET http://localhost/drop?n=N) */
	static int drops;
	/** the state; requests are answered one at a time (see serve), so no other lock guards it */
	static Store store;

	/** One request, decoded. */
	static class Req {
		String method, host, path;
		Map<String, String> query = new LinkedHashMap<>();
		Map<String, List<String>> form = new LinkedHashMap<>();
		String body = "";
		Map<String, String> cookies = new LinkedHashMap<>();

		String q(String k) { return query.getOrDefault(k, ""); }

		String f(String k) {
			List<String> l = form.get(k);
			return l == null ? "" : l.get(0);
		}

		/** the logged-in user, from the session cookie, or null */
		Store.User user() {
			String id = store.sessions.get(cookies.getOrDefault("user_session", ""));
			return id == null ? null : store.users.get(id);
		}
	}

	/** One reply. */
	static class Resp {
		int status;
		String type;
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<>();

		Resp(int status, String type, String body) {
			this.status = status; this.type = type; this.body = body.getBytes(StandardCharsets.UTF_8);
		}

		Resp header(String k, String v) {
			headers.put(k, v);
			return this;
		}
	}

	static Resp html(String s) { return new Resp(200, "text/html; charset=utf-8", s); }
	static Resp xml(String s) { return new Resp(200, "text/xml; charset=utf-8", s); }
	static Resp json(String s) { return new Resp(200, "application/json; charset=utf-8", s); }
	static Resp text(String s) { return new Resp(200, "text/plain; charset=utf-8", s); }
	static Resp notFound() { return new Resp(404, "text/html; charset=utf-8", "<html><body>404 Not Found</body></html>"); }
	static Resp redirect(String location) { return new Resp(302, "text/html; charset=utf-8", "<html><body>moved</body></html>").header("Location", location); }

	public static void main(String[] args) throws Exception {
		dataFile = Path.of(args[0]);
		store = new Store(dataFile);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		String addr = args[3];
		HttpsServer https = HttpsServer.create(new InetSocketAddress(addr, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", Site::serve);
		https.setExecutor(Executors.newFixedThreadPool(8));
		HttpServer http = HttpServer.create(new InetSocketAddress(addr, 80), 50);
		http.createContext("/", Site::serve);
		http.setExecutor(Executors.newFixedThreadPool(4));
		https.start();
		http.start();
		System.out.println("site stand-in listening on " + addr + ":443 and :80");
	}

	static void serve(HttpExchange ex) throws IOException {
		Resp r;
		Req q = new Req();
		try {
			q.method = ex.getRequestMethod();
			String host = ex.getRequestHeaders().getFirst("Host").toLowerCase();
			int colon = host.indexOf(':');
			q.host = colon < 0 ? host : host.substring(0, colon);
			q.path = ex.getRequestURI().getRawPath();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				// "?a=1?device=x" (a second '?' the app may append) is read as "&"
				for (Map.Entry<String, List<String>> e : parseForm(raw.replace('?', '&')).entrySet()) {
					q.query.put(e.getKey(), e.getValue().get(0));
				}
			}
			q.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
				q.form = parseForm(q.body);
			}
			List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null) {
				for (String h : cookieHeaders) {
					for (String c : h.split(";")) {
						int eq = c.indexOf('=');
						if (eq > 0) {
							q.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
						}
					}
				}
			}
			synchronized (Site.class) {
				// Requests to localhost are never dropped, so the control paths still answer while
				// drops are pending.
				if (drops > 0 && !q.host.equals("localhost")) {
					drops--;
					System.out.println(q.method + " " + q.host + " " + ex.getRequestURI() + " -> dropped");
					ex.close();
					return;
				}
				r = route(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Resp(500, "text/plain; charset=utf-8", "500 " + e);
		}
		System.out.println(q.method + " " + q.host + " " + ex.getRequestURI() + " -> " + r.status);
		for (Map.Entry<String, String> h : r.headers.entrySet()) {
			ex.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		byte[] body = r.body;
		String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (ae != null && ae.contains("gzip") && body.length > 0) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(body);
			}
			body = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, List<String>> parseForm(String s) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.computeIfAbsent(dec(k), x -> new ArrayList<>()).add(dec(v));
		}
		return m;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** XML/HTML text escape */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JSON string literal */
	static String js(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '/': b.append("\\/"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				// < > & escaped as unicode, so JSON can sit in a script element or an attribute
				if (c < 0x20 || c == '<' || c == '>' || c == '&') {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		return b.append('"').toString();
	}

	static Resp route(Req q) throws Exception {
		switch (q.host) {
		case "localhost":
			if (q.path.equals("/reset")) {
				store = new Store(dataFile);
				drops = 0;
				return text("reset");
			}
			if (q.path.equals("/drop")) {
				drops += Integer.parseInt(q.q("n"));
				return text("drop");
			}
			return notFound();
		case "account.nicovideo.jp":
			if (q.path.equals("/api/v1/login") && q.method.equals("POST")) {
				return login(q);
			}
			return notFound();
		case "ext.nicovideo.jp":
			if (q.path.startsWith("/api/getthumbinfo/")) {
				return Play.thumbinfo(q.path.substring("/api/getthumbinfo/".length()));
			}
			if (q.path.startsWith("/thumb_user/")) {
				return Users.thumbUser(q.path.substring("/thumb_user/".length()));
			}
			return notFound();
		case "seiga.nicovideo.jp":
			return q.path.equals("/api/user/info") ? Users.seigaInfo(q.q("id")) : notFound();
		case "www.nicovideo.jp":
		case "nicovideo.jp":
			return site(q);
		case "flapi.nicovideo.jp":
			if (q.path.startsWith("/api/getflv/")) {
				return Play.getflv(q, q.path.substring("/api/getflv/".length()));
			}
			if (q.path.equals("/api/getthreadkey")) {
				return Play.threadkey(q);
			}
			if (q.path.equals("/api/getpostkey")) {
				return Play.postkey(q);
			}
			if (q.path.equals("/api/watch/uploadedvideo")) {
				return Users.uploadedVideo(q);
			}
			if (q.path.equals("/api/watch/uservideo")) {
				return Users.userMylists(q);
			}
			if (q.path.equals("/api/getrelation")) {
				return Users.relation(q);
			}
			return notFound();
		case "msg.nicovideo.jp":
			if (q.path.startsWith("/10/api") && q.method.equals("POST")) {
				return Play.commentServer(q);
			}
			return notFound();
		case "dmc.nicovideo.jp":
			if (q.path.startsWith("/api/sessions") && q.method.equals("POST")) {
				return Play.session(q);
			}
			return notFound();
		case "dalnonix.in":
			return q.path.equals("/") ? Others.dalnonix(q) : notFound();
		case "www.nosub.tv":
			if (q.path.startsWith("/watch/") && q.path.endsWith(".html")) {
				return Others.nosubPage(dec(q.path.substring("/watch/".length(), q.path.length() - ".html".length())));
			}
			if (q.path.equals("/wp-admin/admin-ajax.php") && q.method.equals("POST")) {
				return Others.nosubAjax(q);
			}
			return notFound();
		case "comment.saymove.org":
			if (q.path.equals("/xmlkaki.php") && q.method.equals("POST")) {
				return Others.saymovePost(q, true);
			}
			return Others.saymoveXml(q.path);
		case "say-move.org":
			if (q.path.equals("/xmlkaki.php") && q.method.equals("POST")) {
				return Others.saymovePost(q, false);
			}
			return notFound();
		case "comment.momovideo.net":
			if (q.path.equals("/COMMENT/") && q.method.equals("POST")) {
				return Others.momovideo(q);
			}
			return notFound();
		default:
			return notFound();
		}
	}

	/** www.nicovideo.jp and nicovideo.jp */
	static Resp site(Req q) throws Exception {
		String p = q.path;
		boolean post = q.method.equals("POST");
		if (p.startsWith("/watch/")) {
			return Play.watch(q, p.substring("/watch/".length()));
		}
		if (p.startsWith("/ranking/genre/")) {
			return Lists.ranking(q, p.substring("/ranking/genre/".length()));
		}
		if (p.equals("/newarrival") || p.equals("/recent")) {
			return Lists.newArrival(q, p.equals("/recent"));
		}
		if (p.startsWith("/search/") || p.startsWith("/tag/")) {
			return Lists.search(q, dec(p.substring(p.indexOf('/', 1) + 1)), p.startsWith("/tag/"));
		}
		if (p.startsWith("/mylist/")) {
			return Lists.mylistPage(q, p.substring("/mylist/".length()));
		}
		if (p.startsWith("/mylist_add/video/")) {
			return Lists.tokenPage(q);
		}
		switch (p) {
		case "/api/deflist/list":
			return Lists.deflistList(q);
		case "/api/mylist/list":
			return Lists.mylistList(q);
		case "/api/mylistgroup/list":
			return Lists.mylistGroups(q);
		case "/api/nicorepo/timeline/my/all":
			return Lists.timeline(q);
		case "/my/history":
			return post ? Lists.historyDelete(q) : Lists.historyPage(q);
		case "/my/mylist":
			return Lists.tokenPage(q);
		case "/api/mylist/add":
		case "/api/mylist/delete":
		case "/api/deflist/add":
		case "/api/deflist/delete":
			return post ? Lists.change(q, p.startsWith("/api/mylist/"), p.endsWith("/add")) : notFound();
		default:
			return notFound();
		}
	}

	// ---- account ----

	static Resp login(Req q) {
		Store.User u = store.userByMail(q.f("mail_tel"));
		if (u == null || !u.password.equals(q.f("password"))) {
			return html("<html><head><script>\nuser.login_status = 'not_login';\n</script></head><body>\n"
					+ "<p class=\"notice__text\">メールアドレスまたはパスワードが間違っています</p>\n</body></html>\n");
		}
		// The cookie value carries the user id plus 24 hex characters from newToken. Each login
		// adds a new session and leaves the older ones valid until /reset.
		String session = "user_session_" + u.id + "_" + store.newToken();
		store.sessions.put(session, u.id);
		return html("<html><head><script>\nuser.login_status = 'login';\nuser.member_status = '" + (u.premium ? "premium" : "normal")
				+ "';\n</script></head><body></body></html>\n")
				.header("Set-Cookie", "user_session=" + session + "; Domain=.nicovideo.jp; Path=/");
	}
}
