// Stand-in for the video site and the comment servers, written for the app's tests. Not the real
// service: a small local server (JDK only) that answers the requests the app sends, computed from
// data.tsv and what earlier requests changed. Started by stubs/site/start.
//
// usage: java -cp target/classes Site <data.tsv> <keystore.p12> <keystore password>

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

public class Site {
	static Path dataFile;
	static volatile Store store;

	/** One request, decoded. */
	static class Req {
		String method, host, path, rawQuery = "";
		Map<String, String> query = new LinkedHashMap<>();
		Map<String, List<String>> form = new LinkedHashMap<>();
		String body = "";
		Map<String, String> cookies = new LinkedHashMap<>();
		HttpExchange ex;

		String q(String k) { return query.getOrDefault(k, ""); }

		String f(String k) {
			List<String> l = form.get(k);
			return l == null || l.isEmpty() ? "" : l.get(0);
		}

		/** the logged-in user, from the session cookie, or null */
		Store.User user() {
			String s = cookies.get("user_session");
			if (s == null) {
				return null;
			}
			synchronized (store) {
				String id = store.sessions.get(s);
				return id == null ? null : store.users.get(id);
			}
		}
	}

	/** One reply. */
	static class Resp {
		int status;
		String type;
		byte[] body;
		Map<String, List<String>> headers = new LinkedHashMap<>();

		Resp(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Resp(int status, String type, byte[] body) {
			this.status = status; this.type = type; this.body = body;
		}

		Resp header(String k, String v) {
			headers.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			return this;
		}
	}

	static Resp html(String s) { return new Resp(200, "text/html; charset=utf-8", s); }
	static Resp xml(String s) { return new Resp(200, "text/xml; charset=utf-8", s); }
	static Resp json(String s) { return new Resp(200, "application/json; charset=utf-8", s); }
	static Resp text(String s) { return new Resp(200, "text/plain; charset=utf-8", s); }
	static Resp notFound() { return new Resp(404, "text/html; charset=utf-8", "<html><body>404 Not Found</body></html>"); }
	static Resp redirect(int status, String location) {
		return new Resp(status, "text/html; charset=utf-8", "<html><body>moved</body></html>").header("Location", location);
	}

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

		HttpsServer https = HttpsServer.create(new InetSocketAddress(args.length > 3 ? args[3] : "127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", Site::serve);
		https.setExecutor(Executors.newFixedThreadPool(8));
		HttpServer http = HttpServer.create(new InetSocketAddress(args.length > 3 ? args[3] : "127.0.0.1", 80), 50);
		http.createContext("/", Site::serve);
		http.setExecutor(Executors.newFixedThreadPool(4));
		https.start();
		http.start();
		System.out.println("site stand-in listening on 127.0.0.1:443 and :80");
	}

	static void serve(HttpExchange ex) throws IOException {
		Resp r;
		Req q = new Req();
		try {
			q.ex = ex;
			q.method = ex.getRequestMethod();
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.toLowerCase();
			int colon = host.indexOf(':');
			q.host = colon < 0 ? host : host.substring(0, colon);
			q.path = ex.getRequestURI().getRawPath();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				q.rawQuery = raw;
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
			r = route(q);
		} catch (Exception e) {
			e.printStackTrace();
			r = new Resp(500, "text/plain; charset=utf-8", "500 " + e);
		}
		System.out.println(q.method + " " + q.host + " " + ex.getRequestURI() + " -> " + r.status);
		for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
			for (String v : h.getValue()) {
				ex.getResponseHeaders().add(h.getKey(), v);
			}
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
		ex.sendResponseHeaders(r.status, "HEAD".equals(q.method) || body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!"HEAD".equals(q.method)) {
				out.write(body);
			}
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
		case "127.0.0.1":
			if (q.path.equals("/reset")) {
				store = new Store(dataFile);
				return text("reset");
			}
			return text("site stand-in");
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
				return Play.session(q, q.path);
			}
			if (q.path.startsWith("/data/") && q.path.endsWith("/video.mp4")) {
				String id = q.path.substring("/data/".length(), q.path.length() - "/video.mp4".length());
				synchronized (store) {
					return Play.stream(store.playSessions.get(id));
				}
			}
			return notFound();
		case "smile.nicovideo.jp": {
			String m = q.q("m");
			Store.Video v = store.videoByThread(m.contains(".") ? m.substring(0, m.indexOf('.')) : m);
			return Play.stream(q.path.equals("/smile") && v != null ? v.id : null);
		}
		case "nicovideo.cdn.nimg.jp":
			if (q.path.startsWith("/thumbnails/")) {
				String[] p = q.path.split("/");
				return p.length == 4 && p[2].equals(p[3]) ? Play.thumbnailImage(p[2]) : notFound();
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
			String kw = dec(p.substring(p.indexOf('/', 1) + 1));
			return kw.trim().isEmpty() ? notFound() : Lists.search(q, kw, p.startsWith("/tag/"));
		}
		if (p.startsWith("/mylist/")) {
			return Lists.mylistPage(q, p.substring("/mylist/".length()));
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
			return Lists.tokenPage(q, "マイリスト");
		case "/api/mylist/add":
		case "/api/mylist/delete":
		case "/api/deflist/add":
		case "/api/deflist/delete":
			return post ? Lists.change(q, p.startsWith("/api/mylist/"), p.endsWith("/add")) : notFound();
		default:
			if (p.startsWith("/mylist_add/video/")) {
				return Lists.tokenPage(q, "マイリスト登録");
			}
			return notFound();
		}
	}

	// ---- account ----

	static Resp login(Req q) {
		Store s = store;
		Store.User u = s.userByMail(q.f("mail_tel"));
		StringBuilder b = new StringBuilder();
		b.append("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>ログイン - niconico</title>\n");
		Resp r;
		if (u != null && u.password.equals(q.f("password"))) {
			String session = "user_session_" + u.id + "_" + s.newToken();
			synchronized (s) {
				s.sessions.put(session, u.id);
			}
			b.append("<script>\nvar user = {};\nuser.login_status = 'login';\nuser.user_id = ").append(u.id)
					.append(";\nuser.member_status = '").append(u.premium ? "premium" : "normal").append("';\n</script>\n");
			b.append("</head><body><p>").append(esc(u.nickname)).append(" さん、ようこそ</p></body></html>\n");
			r = html(b.toString());
			r.header("Set-Cookie", "user_session=" + session + "; Domain=.nicovideo.jp; Path=/");
		} else {
			b.append("<script>\nvar user = {};\nuser.login_status = 'not_login';\n</script>\n</head><body>\n");
			b.append("<div class=\"notice notice--error\"><p class=\"notice__text\">メールアドレスまたはパスワードが間違っています</p></div>\n");
			b.append("</body></html>\n");
			r = html(b.toString());
		}
		return r;
	}
}
