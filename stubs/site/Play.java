// Stand-in for the video site, written for tests: video info, watch page, getflv, thread/post
// keys, the comment server (msg.nicovideo.jp) and the session API (dmc.nicovideo.jp). Not the
// real service.

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the video site's endpoints from the shared Site.store. thumbinfo and watch look a video
 * up by id; watch, getthreadkey and getpostkey issue tokens through newToken, and keyOk, postChat
 * and session later look them up in store.tokens. commentServer reads thread, thread_leaves and
 * chat elements from the request body with regular expressions. A chat is stored only when its
 * postkey token names the thread, the user and the block, which is (comment count + 1) / 100, and
 * when its ticket matches; a thread whose video id starts with "so" also needs a stored threadkey
 * before its comments or counts are given. Everything is held in memory, an owner (fork) thread
 * always has no comments here, and tickets and the session signature are hex String.hashCode
 * values. The session API opens a session only when a POST's token maps to its service_user_id,
 * and a later call with a session id just echoes back an id it already knows.
 */
class Play {
	static final String MS = "https://msg.nicovideo.jp/10/api/";
	static final String SESSION_API = "https://dmc.nicovideo.jp/api/sessions";

	static String iso(long t) {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochSecond(t).atOffset(Store.JST));
	}

	static String ymd(long t) {
		return DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").format(Instant.ofEpochSecond(t).atOffset(Store.JST));
	}

	static String length(int s) {
		return (s / 60) + ":" + String.format("%02d", s % 60);
	}

	static String thumbnail(Store.Video v) {
		String n = v.thread;
		return "https://nicovideo.cdn.nimg.jp/thumbnails/" + n + "/" + n;
	}

	static String nickname(String userId) {
		Store.User u = Site.store.users.get(userId);
		return u == null ? "" : u.nickname;
	}

	static String comma(long n) {
		return String.format("%,d", n);
	}

	/** the stream address; the economy one ("low") is for normal members only */
	static String smileUrl(Store.Video v, Site.Req q, Store.User u) {
		boolean low = "1".equals(q.q("eco")) && !u.premium;
		return "https://smile.nicovideo.jp/smile?m=" + v.thread + "." + (v.seconds * 7 + 1000) + (low ? "low" : "");
	}

	// ---- ext.nicovideo.jp/api/getthumbinfo/<id> ----

	static Site.Resp thumbinfo(String id) {
		Store s = Site.store;
		Store.Video v = s.video(id);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		String code = null;
		if (v == null) {
			code = "NOT_FOUND";
		} else if (v.deleted) {
			code = "DELETED";
		} else if (v.id.startsWith("so") && !id.equals(v.id)) {
			// a channel video asked for by its number
			code = "COMMUNITY";
		}
		if (code != null) {
			b.append("<nicovideo_thumb_response status=\"fail\">\n<error>\n<code>").append(code)
					.append("</code>\n</error>\n</nicovideo_thumb_response>");
			return Site.xml(b.toString());
		}
		b.append("<nicovideo_thumb_response status=\"ok\">\n<thumb>\n");
		b.append("<video_id>").append(v.id).append("</video_id>\n");
		b.append("<title>").append(Site.esc(v.title)).append("</title>\n");
		b.append("<description>").append(Site.esc(v.description)).append("</description>\n");
		b.append("<thumbnail_url>").append(thumbnail(v)).append("</thumbnail_url>\n");
		b.append("<first_retrieve>").append(iso(v.firstRetrieve)).append("</first_retrieve>\n");
		b.append("<length>").append(length(v.seconds)).append("</length>\n");
		b.append("<view_counter>").append(v.views).append("</view_counter>\n");
		b.append("<comment_num>").append(s.chats(v.thread).size()).append("</comment_num>\n");
		b.append("<mylist_counter>").append(s.mylistCount(v)).append("</mylist_counter>\n");
		Store.Chat last = s.lastChat(v.thread);
		if (last != null) {
			b.append("<last_res_body>").append(Site.esc(last.text)).append("</last_res_body>\n");
		}
		b.append("<watch_url>https://www.nicovideo.jp/watch/").append(v.id).append("</watch_url>\n");
		b.append("<tags domain=\"jp\">\n");
		for (int i = 0; i < v.tags.size(); i++) {
			b.append(v.locked.get(i) ? "<tag lock=\"1\">" : "<tag>").append(Site.esc(v.tags.get(i))).append("</tag>\n");
		}
		b.append("</tags>\n");
		b.append("<user_id>").append(v.userId).append("</user_id>\n");
		if (!nickname(v.userId).isEmpty()) {
			b.append("<user_nickname>").append(Site.esc(nickname(v.userId))).append("</user_nickname>\n");
		}
		b.append("</thumb>\n</nicovideo_thumb_response>");
		return Site.xml(b.toString());
	}

	// ---- www.nicovideo.jp/watch/<id> ----

	static Site.Resp watch(Site.Req q, String id) {
		Store s = Site.store;
		Store.Video v = s.video(id);
		if (v == null) {
			return Site.notFound();
		}
		if (id.startsWith("so")) {
			// channel videos move to their thread number
			return Site.redirect("https://www.nicovideo.jp/watch/" + v.thread);
		}
		Store.User u = q.user();
		StringBuilder b = new StringBuilder();
		b.append("<!DOCTYPE html>\n<html lang=\"ja\">\n<head>\n<meta charset=\"utf-8\">\n");
		b.append("<base href=\"https://www.nicovideo.jp/\">\n");
		b.append("<link rel=\"canonical\" href=\"https://www.nicovideo.jp/watch/").append(v.id).append("\">\n");
		b.append("</head>\n<body>\n");
		b.append("<h2 class=\"videoHeaderTitle\"><span class=\"originalVideoTitle\">").append(Site.esc(v.title)).append("</span></h2>\n");
		b.append("<div class=\"videoStats\"><span class=\"videoPostedAt\">").append(ymd(v.firstRetrieve)).append("</span>")
				.append(" 再生:<span class=\"viewCount\">").append(comma(v.views)).append("</span>")
				.append(" コメント:<span class=\"commentCount\">").append(comma(s.chats(v.thread).size())).append("</span></div>\n");
		b.append("<ul class=\"videoHeaderTagList\">\n");
		for (String t : v.tags) {
			b.append("<li><a href=\"/tag/").append(Site.enc(t)).append("\" class=\"videoHeaderTagLink\">").append(Site.esc(t)).append("</a></li>\n");
		}
		b.append("</ul>\n");
		b.append("<div class=\"videoOwnerInfo\"><a href=\"/user/").append(v.userId).append("\" data-click-target=\"userName\">")
				.append(Site.esc(nickname(v.userId))).append(" さん</a></div>\n");
		// the description keeps its own markup (<br>), on one line
		b.append("<p class=\"videoDescription description\">").append(v.description).append("</p>\n");
		if (u != null && !v.deleted) {
			String token = s.newToken("dmc", u.id);
			v.views++;
			s.watched(u.id, v.id);
			StringBuilder j = new StringBuilder("{\"video\":{\"title\":").append(Site.js(v.title))
					.append(",\"description\":").append(Site.js(v.description));
			j.append(",\"smileInfo\":{\"url\":").append(Site.js(smileUrl(v, q, u))).append("}")
					.append(",\"dmcInfo\":{\"session_api\":{\"recipe_id\":").append(Site.js("nicovideo-" + v.id))
					.append(",\"player_id\":").append(Site.js("nicovideo-6-" + token.substring(0, 8)))
					.append(",\"videos\":[\"archive_h264_360p\",\"archive_h264_360p_low\"],\"audios\":[\"archive_aac_64kbps\"]")
					.append(",\"protocols\":[\"http\"],\"auth_types\":{\"http\":\"ht2\"}")
					.append(",\"service_user_id\":").append(Site.js(u.id))
					.append(",\"token\":").append(Site.js(token))
					.append(",\"signature\":").append(Site.js(Integer.toHexString((token + v.id).hashCode())))
					.append(",\"content_id\":\"out1\",\"heartbeat_lifetime\":120000,\"content_key_timeout\":600000,\"priority\":")
					.append(u.premium ? "0.8" : "0.2")
					.append(",\"urls\":[{\"url\":").append(Site.js(SESSION_API)).append("}]}}}}");
			b.append("<div id=\"js-initial-watch-data\" data-api-data=\"").append(Site.esc(j.toString())).append("\">\n</div>\n");
		}
		b.append("</body>\n</html>\n");
		return Site.html(b.toString());
	}

	// ---- flapi.nicovideo.jp/api/getflv, getthreadkey, getpostkey ----

	static Site.Resp getflv(Site.Req q, String id) {
		Store.User u = q.user();
		if (u == null) {
			return Site.text("closed=1&done=true");
		}
		Store.Video v = Site.store.video(id);
		if (v == null) {
			return Site.text("error=invalid_v1&done=true");
		}
		if (v.deleted) {
			return Site.text("thread_id=" + v.thread + "&deleted=1&done=true");
		}
		// every key the app reads is followed by '&'
		return Site.text("thread_id=" + v.thread + "&url=" + Site.enc(smileUrl(v, q, u)) + "&ms=" + Site.enc(MS)
				+ "&user_id=" + u.id + "&needs_key=" + (v.id.startsWith("so") ? 1 : 0) + "&done=true");
	}

	static Site.Resp threadkey(Site.Req q) {
		Store s = Site.store;
		Store.Video v = s.videoByThread(q.q("thread"));
		if (q.user() == null || v == null) {
			return Site.text("");
		}
		return Site.text("threadkey=" + s.newToken("threadkey", v.thread) + "&force_184=1");
	}

	static Site.Resp postkey(Site.Req q) {
		Store s = Site.store;
		Store.User u = q.user();
		String thread = q.q("thread");
		if (u == null || s.videoByThread(thread) == null) {
			return Site.text("postkey=");
		}
		return Site.text("postkey=" + s.newToken("postkey", thread + " " + q.q("block_no") + " " + u.id));
	}

	// ---- the comment server (ms of getflv) ----

	static final Pattern ELEMENT = Pattern.compile("<(thread|thread_leaves|chat)\\b([^>]*?)(/>|>(.*?)</\\1>)", Pattern.DOTALL);
	static final Pattern ATTR = Pattern.compile("([a-z_0-9]+)=\"([^\"]*)\"");

	static Map<String, String> attrs(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		Matcher a = ATTR.matcher(s);
		while (a.find()) {
			m.put(a.group(1), a.group(2));
		}
		return m;
	}

	static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static String ticket(String thread) {
		return "0x" + Integer.toHexString((thread + Site.store.secret).hashCode());
	}

	/**
	 * A thread with res_from gives its last comments, a thread_leaves ("0-L:100,N") its last N; the
	 * owner thread (fork) has none here.
	 */
	static Site.Resp commentServer(Site.Req q) {
		Store s = Site.store;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet>");
		List<Store.Chat> out = new ArrayList<>();
		Matcher m = ELEMENT.matcher(q.body);
		while (m.find()) {
			Map<String, String> a = attrs(m.group(2));
			String thread = a.getOrDefault("thread", "");
			Store.Video v = s.videoByThread(thread);
			if (m.group(1).equals("chat")) {
				b.append(postChat(a, m.group(4), v));
				continue;
			}
			boolean ok = v != null && keyOk(a, v);
			List<Store.Chat> all = s.chats(thread);
			boolean fork = "1".equals(a.get("fork"));
			String last;
			if (m.group(1).equals("thread")) {
				b.append("<thread thread=\"").append(Site.esc(thread)).append('"');
				if (ok) {
					b.append(" last_res=\"").append(fork ? 0 : all.size()).append("\" ticket=\"").append(ticket(thread)).append('"');
				}
				b.append("/>");
				last = a.get("res_from");
			} else {
				last = m.group(4).substring(m.group(4).lastIndexOf(',') + 1);
			}
			if (ok && !fork && last != null) {
				int count = Math.abs(Integer.parseInt(last.trim()));
				out.addAll(all.subList(Math.max(0, all.size() - count), all.size()));
			}
		}
		for (Store.Chat c : out) {
			b.append("<chat no=\"").append(c.no).append("\" vpos=\"").append(c.vpos)
					.append("\" date=\"").append(c.date).append("\" mail=\"").append(Site.esc(c.mail))
					.append("\" user_id=\"").append(Site.esc(c.userId)).append("\" premium=\"").append(c.premium ? 1 : 0).append('"')
					.append(c.score < 0 ? " score=\"" + c.score + "\"" : "").append('>')
					.append(Site.esc(c.text)).append("</chat>");
		}
		b.append("</packet>");
		return Site.xml(b.toString());
	}

	/** threads of channel videos (needs_key=1 in getflv) need a threadkey from getthreadkey */
	static boolean keyOk(Map<String, String> a, Store.Video v) {
		return !v.id.startsWith("so") || v.thread.equals(Site.store.tokens.get("threadkey:" + a.get("threadkey")));
	}

	/** status 0: stored; 1: no such thread; 3: wrong ticket; 4: wrong postkey (for the block of the next comment) */
	static String postChat(Map<String, String> a, String text, Store.Video v) {
		Store s = Site.store;
		String thread = a.getOrDefault("thread", "");
		int block = (s.chats(thread).size() + 1) / 100;
		int status;
		Store.Chat c = null;
		if (v == null) {
			status = 1;
		} else if (!(thread + " " + block + " " + a.get("user_id")).equals(s.tokens.get("postkey:" + a.get("postkey")))) {
			status = 4;
		} else if (!ticket(thread).equals(a.get("ticket"))) {
			status = 3;
		} else {
			c = new Store.Chat();
			c.thread = thread;
			c.vpos = Integer.parseInt(a.get("vpos"));
			c.date = Store.now();
			c.mail = a.get("mail");
			c.premium = "1".equals(a.get("premium"));
			c.userId = a.get("user_id");
			c.text = unesc(text);
			s.addChat(c);
			status = 0;
		}
		return "<chat_result thread=\"" + Site.esc(thread) + "\" status=\"" + status + "\"" + (c != null ? " no=\"" + c.no + "\"" : "") + "/>";
	}

	// ---- dmc.nicovideo.jp: session API (play mode 1) ----

	static final Pattern TAG = Pattern.compile("<(token|service_user_id)>(.*?)</\\1>");

	/** POST /api/sessions makes a session from the watch page's token; /api/sessions/<id>?_method=PUT keeps it */
	static Site.Resp session(Site.Req q) {
		Store s = Site.store;
		String id;
		if (q.path.equals("/api/sessions")) {
			Map<String, String> f = new LinkedHashMap<>();
			Matcher m = TAG.matcher(q.body);
			while (m.find()) {
				f.put(m.group(1), m.group(2));
			}
			if (!f.getOrDefault("service_user_id", "").equals(s.tokens.get("dmc:" + f.get("token")))) {
				return new Site.Resp(403, "text/plain; charset=utf-8", "forbidden");
			}
			id = s.newToken();
			s.playSessions.add(id);
		} else {
			id = q.path.substring("/api/sessions/".length());
			if (!s.playSessions.contains(id)) {
				return Site.notFound();
			}
		}
		return Site.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<object><data><session>\n"
				+ "<id>" + id + "</id>\n<content_uri>https://dmc.nicovideo.jp/data/" + id + "/video.mp4</content_uri>\n"
				+ "</session></data></object>");
	}
}
