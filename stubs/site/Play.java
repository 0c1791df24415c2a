// Stand-in for the video site, written for tests: video info, watch page, getflv, thread/post
// keys, the comment server (msg.nicovideo.jp), the session API (dmc.nicovideo.jp), the stream
// and the thumbnails. Not the real service.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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

	/** JSON string safe inside an HTML attribute that the app decodes with &quot; → " and URLDecoder */
	static String attrJs(String s) {
		String j = Site.js(s);
		StringBuilder b = new StringBuilder();
		for (char c : j.toCharArray()) {
			if (c == '<' || c == '>' || c == '&' || c == '%' || c == '+' || c == '\'') {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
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
					.append("</code>\n<description>").append(code.equals("NOT_FOUND") ? "not found or invalid" : code.equals("DELETED") ? "deleted" : "community")
					.append("</description>\n</error>\n</nicovideo_thumb_response>");
			return Site.xml(b.toString());
		}
		b.append("<nicovideo_thumb_response status=\"ok\">\n<thumb>\n");
		b.append("<video_id>").append(v.id).append("</video_id>\n");
		b.append("<title>").append(Site.esc(v.title)).append("</title>\n");
		b.append("<description>").append(Site.esc(v.description)).append("</description>\n");
		b.append("<thumbnail_url>").append(thumbnail(v)).append("</thumbnail_url>\n");
		b.append("<first_retrieve>").append(iso(v.firstRetrieve)).append("</first_retrieve>\n");
		b.append("<length>").append(length(v.seconds)).append("</length>\n");
		b.append("<movie_type>mp4</movie_type>\n");
		b.append("<size_high>").append(v.seconds * 40000L).append("</size_high>\n");
		b.append("<size_low>").append(v.seconds * 20000L).append("</size_low>\n");
		b.append("<view_counter>").append(v.views).append("</view_counter>\n");
		b.append("<comment_num>").append(s.commentCount(v.thread)).append("</comment_num>\n");
		b.append("<mylist_counter>").append(s.mylistCount(v)).append("</mylist_counter>\n");
		Store.Chat last = s.lastChat(v.thread);
		if (last != null) {
			b.append("<last_res_body>").append(Site.esc(last.text)).append(" </last_res_body>\n");
		}
		b.append("<watch_url>https://www.nicovideo.jp/watch/").append(v.id).append("</watch_url>\n");
		b.append("<thumb_type>video</thumb_type>\n<embeddable>1</embeddable>\n<no_live_play>0</no_live_play>\n");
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
			String loc = "https://www.nicovideo.jp/watch/" + v.thread + (q.rawQuery.isEmpty() ? "" : "?" + q.rawQuery);
			return Site.redirect(302, loc);
		}
		Store.User u = q.user();
		boolean eco = "1".equals(q.q("eco"));
		StringBuilder b = new StringBuilder();
		b.append("<!DOCTYPE html>\n<html lang=\"ja\">\n<head>\n<meta charset=\"utf-8\">\n");
		b.append("<base href=\"https://www.nicovideo.jp/\">\n");
		b.append("<title>").append(Site.esc(v.title)).append(" - ニコニコ動画</title>\n");
		b.append("<link rel=\"canonical\" href=\"https://www.nicovideo.jp/watch/").append(v.id).append("\">\n");
		b.append("</head>\n<body>\n");
		if (v.deleted) {
			b.append("<div class=\"videoDeleted\"><p>この動画は削除されました</p></div>\n");
		}
		b.append("<div class=\"videoHeader\">\n");
		b.append("<h2 class=\"videoHeaderTitle\"><span class=\"originalVideoTitle\">").append(Site.esc(v.title)).append("</span></h2>\n");
		b.append("<div class=\"videoStats\"><span class=\"videoPostedAt\">").append(ymd(v.firstRetrieve)).append("</span>")
				.append(" 再生:<span class=\"viewCount\">").append(comma(v.views)).append("</span>")
				.append(" コメント:<span class=\"commentCount\">").append(comma(s.commentCount(v.thread))).append("</span>")
				.append(" マイリスト:<span class=\"mylistCount\">").append(comma(s.mylistCount(v))).append("</span></div>\n");
		b.append("<ul class=\"videoHeaderTagList\">\n");
		for (String t : v.tags) {
			b.append("<li><a href=\"/tag/").append(Site.enc(t)).append("\" class=\"videoHeaderTagLink\">").append(Site.esc(t)).append("</a></li>\n");
		}
		b.append("</ul>\n</div>\n");
		b.append("<div class=\"videoOwnerInfo\"><a href=\"/user/").append(v.userId).append("\" data-click-target=\"userName\">")
				.append(Site.esc(nickname(v.userId))).append(" さん</a></div>\n");
		// the description keeps its own markup (<br> and links), on one line
		b.append("<p class=\"videoDescription description\">").append(linkify(v.description).replace("\n", "<br>")).append("</p>\n");
		if (u != null && !v.deleted) {
			String smile = "https://smile.nicovideo.jp/smile?m=" + v.thread + "." + (v.seconds * 7 + 1000) + (eco && !u.premium ? "low" : "");
			String token = s.newToken();
			synchronized (s) {
				s.tokens.put("dmc:" + token, v.id + " " + u.id);
				s.views(v);
				s.watched(u.id, v.id);
			}
			StringBuilder j = new StringBuilder("{");
			j.append("\"video\":{\"id\":").append(attrJs(v.id)).append(",\"title\":").append(attrJs(v.title))
					.append(",\"duration\":").append(v.seconds)
					.append(",\"smileInfo\":{\"url\":").append(attrJs(smile)).append(",\"isSlowLine\":false,\"currentQualityId\":")
					.append(attrJs(smile.endsWith("low") ? "low" : "auto")).append("}")
					.append(",\"dmcInfo\":{\"session_api\":{\"recipe_id\":").append(attrJs("nicovideo-" + v.id))
					.append(",\"player_id\":").append(attrJs("nicovideo-6-" + token.substring(0, 8)))
					.append(",\"videos\":[\"archive_h264_360p\",\"archive_h264_360p_low\"],\"audios\":[\"archive_aac_64kbps\"]")
					.append(",\"protocols\":[\"http\"],\"auth_types\":{\"http\":\"ht2\"}")
					.append(",\"service_user_id\":").append(attrJs(u.id))
					.append(",\"token\":").append(attrJs(token))
					.append(",\"signature\":").append(attrJs(Integer.toHexString((token + v.id).hashCode())))
					.append(",\"content_id\":\"out1\",\"heartbeat_lifetime\":120000,\"content_key_timeout\":600000,\"priority\":")
					.append(u.premium ? "0.8" : "0.2")
					.append(",\"urls\":[{\"url\":").append(attrJs(SESSION_API)).append(",\"is_well_known_port\":true,\"is_ssl\":true}]}}")
					.append("},\"thread\":{\"ids\":{\"default\":").append(attrJs(v.thread)).append("}}")
					.append(",\"viewer\":{\"id\":").append(u.id).append(",\"nickname\":").append(attrJs(u.nickname))
					.append(",\"isPremium\":").append(u.premium).append("}}");
			b.append("<div id=\"js-initial-watch-data\" data-environment=\"{}\" data-api-data=\"")
					.append(j.toString().replace("\"", "&quot;")).append("\">\n</div>\n");
		}
		b.append("</body>\n</html>\n");
		return Site.html(b.toString());
	}

	/** plain URLs in a description become links, as on the watch page */
	static String linkify(String d) {
		return d.replaceAll("(https?://[\\x21-\\x7e]+)", "<a href=\"$1\" target=\"_blank\">$1</a>");
	}

	// ---- flapi.nicovideo.jp/api/getflv, getthreadkey, getpostkey ----

	static Site.Resp getflv(Site.Req q, String id) {
		Store s = Site.store;
		Store.User u = q.user();
		if (u == null) {
			return Site.text("closed=1&done=true");
		}
		Store.Video v = s.video(id);
		if (v == null) {
			return Site.text("error=invalid_v1&done=true");
		}
		if (v.deleted) {
			return Site.text("thread_id=" + v.thread + "&l=" + v.seconds + "&deleted=1&done=true");
		}
		boolean eco = "1".equals(q.q("eco")) && !u.premium;
		String url = "https://smile.nicovideo.jp/smile?m=" + v.thread + "." + (v.seconds * 7 + 1000) + (eco ? "low" : "");
		StringBuilder b = new StringBuilder();
		b.append("thread_id=").append(v.thread)
				.append("&l=").append(v.seconds)
				.append("&url=").append(Site.enc(url))
				.append("&ms=").append(Site.enc(MS))
				.append("&ms_sub=").append(Site.enc(MS))
				.append("&user_id=").append(u.id)
				.append("&is_premium=").append(u.premium ? 1 : 0)
				.append("&nickname=").append(Site.enc(u.nickname))
				.append("&time=").append(System.currentTimeMillis())
				.append("&done=true")
				.append("&needs_key=").append(v.id.startsWith("so") ? 1 : 0)
				.append("&optional_thread_id=")
				.append("&userkey=").append(s.newToken())
				.append("&ng_up=&ng_ch=&hms=&hmsp=0&hmst=&hmstk=");
		return Site.text(b.toString());
	}

	static Site.Resp threadkey(Site.Req q) {
		Store s = Site.store;
		Store.User u = q.user();
		Store.Video v = s.videoByThread(q.q("thread"));
		if (u == null || v == null) {
			return Site.text("");
		}
		String key = s.newToken();
		synchronized (s) {
			s.tokens.put("threadkey:" + key, v.thread);
		}
		return Site.text("threadkey=" + key + "&force_184=1");
	}

	static Site.Resp postkey(Site.Req q) {
		Store s = Site.store;
		Store.User u = q.user();
		String thread = q.q("thread");
		if (u == null || s.videoByThread(thread) == null) {
			return Site.text("postkey=");
		}
		int block;
		try {
			block = Integer.parseInt(q.q("block_no"));
		} catch (NumberFormatException e) {
			return Site.text("postkey=");
		}
		String key = s.newToken();
		synchronized (s) {
			s.postkeys.put(key, thread + " " + block + " " + u.id);
		}
		return Site.text("postkey=" + key);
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

	static String anonymousId(String userId, String thread) {
		String h = Integer.toHexString((userId + ":" + thread + Site.store.secret).hashCode());
		StringBuilder b = new StringBuilder("a");
		while (b.length() < 27) {
			b.append(h);
		}
		return b.substring(0, 27);
	}

	static Site.Resp commentServer(Site.Req q) {
		Store s = Site.store;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet>");
		List<Store.Chat> out = new ArrayList<>();
		List<String> leaves = new ArrayList<>();
		Matcher m = ELEMENT.matcher(q.body);
		boolean any = false;
		boolean scores = false;
		while (m.find()) {
			any = true;
			Map<String, String> a = attrs(m.group(2));
			scores |= "1".equals(a.get("scores"));
			String thread = a.getOrDefault("thread", "");
			Store.Video v = s.videoByThread(thread);
			switch (m.group(1)) {
			case "chat":
				b.append(postChat(a, m.group(4) == null ? "" : m.group(4), v));
				break;
			case "thread": {
				List<Store.Chat> all = s.chats(thread);
				boolean fork = "1".equals(a.get("fork"));
				int result = v == null ? 1 : keyOk(a, v) ? 0 : 11;
				b.append("<thread resultcode=\"").append(result).append("\" thread=\"").append(Site.esc(thread)).append('"');
				if (result == 0) {
					b.append(" last_res=\"").append(fork ? 0 : all.size()).append('"')
							.append(" ticket=\"").append(ticket(thread)).append('"')
							.append(" revision=\"1\"");
				}
				if (fork) {
					b.append(" fork=\"1\"");
				}
				b.append(" server_time=\"").append(System.currentTimeMillis() / 1000).append("\"/>");
				// the owner thread (fork) has no comments here; res_from asks for the last N or from no. N
				if (result == 0 && !fork && a.containsKey("res_from")) {
					int from;
					try {
						from = Integer.parseInt(a.get("res_from"));
					} catch (NumberFormatException e) {
						from = -1000;
					}
					for (Store.Chat c : all) {
						if (from < 0 ? c.no > all.size() + from : c.no >= from) {
							out.add(c);
						}
					}
				}
				break;
			}
			case "thread_leaves": {
				if (v == null || !keyOk(a, v)) {
					break;
				}
				// body "0-L:100,1000": one leaf a minute up to L, up to 100 a leaf, up to 1000 in all
				String body = m.group(4) == null ? "" : m.group(4).trim();
				int minutes = 1, perLeaf = 100, total = 1000;
				Matcher lm = Pattern.compile("0-([0-9]+):([0-9]+),([0-9]+)").matcher(body);
				if (lm.find()) {
					minutes = Integer.parseInt(lm.group(1));
					perLeaf = Integer.parseInt(lm.group(2));
					total = Integer.parseInt(lm.group(3));
				}
				List<Store.Chat> all = s.chats(thread);
				List<Store.Chat> picked = new ArrayList<>();
				for (int leaf = 0; leaf < minutes; leaf++) {
					int count = 0;
					for (int i = all.size() - 1; i >= 0 && count < perLeaf; i--) {
						Store.Chat c = all.get(i);
						if (c.vpos / 6000 == leaf || (leaf == minutes - 1 && c.vpos / 6000 > leaf)) {
							picked.add(c);
							count++;
						}
					}
					if (count > 0) {
						leaves.add("<leaf thread=\"" + thread + "\"" + (leaf > 0 ? " leaf=\"" + leaf + "\"" : "") + " count=\"" + count + "\"/>");
					}
				}
				picked.sort((x, y) -> x.no - y.no);
				while (picked.size() > total) {
					picked.remove(0);
				}
				for (Store.Chat c : picked) {
					if (!out.contains(c)) {
						out.add(c);
					}
				}
				break;
			}
			}
		}
		if (!any) {
			return new Site.Resp(400, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet></packet>");
		}
		for (String l : leaves) {
			b.append(l);
		}
		out.sort((x, y) -> x.no - y.no);
		for (Store.Chat c : out) {
			b.append("<chat thread=\"").append(c.thread).append("\" no=\"").append(c.no).append("\" vpos=\"").append(c.vpos)
					.append("\" date=\"").append(c.date).append("\" date_usec=\"0\" mail=\"").append(Site.esc(c.mail))
					.append("\" user_id=\"").append(Site.esc(c.userId)).append("\" premium=\"").append(c.premium ? 1 : 0)
					.append('"').append(c.mail.contains("184") ? " anonymity=\"1\"" : "")
					.append(scores && c.score < 0 ? " score=\"" + c.score + "\"" : "").append('>')
					.append(Site.esc(c.text)).append("</chat>");
		}
		b.append("</packet>");
		return Site.xml(b.toString());
	}

	/** threads of channel videos (needs_key=1 in getflv) need a threadkey from getthreadkey */
	static boolean keyOk(Map<String, String> a, Store.Video v) {
		if (!v.id.startsWith("so")) {
			return true;
		}
		synchronized (Site.store) {
			return v.thread.equals(Site.store.tokens.get("threadkey:" + a.getOrDefault("threadkey", "")));
		}
	}

	static String postChat(Map<String, String> a, String text, Store.Video v) {
		Store s = Site.store;
		String thread = a.getOrDefault("thread", "");
		String body = unesc(text);
		int status;
		Store.Chat c = null;
		String key;
		synchronized (s) {
			key = s.postkeys.get(a.getOrDefault("postkey", ""));
		}
		int block = (s.commentCount(thread) + 1) / 100;
		if (v == null) {
			status = 1;
		} else if (key == null || !key.equals(thread + " " + block + " " + a.getOrDefault("user_id", ""))) {
			status = 4;
		} else if (!ticket(thread).equals(a.get("ticket"))) {
			status = 3;
		} else if (body.trim().isEmpty() || body.length() > 75 * 10) {
			status = 1;
		} else {
			Store.User u = s.users.get(a.get("user_id"));
			c = new Store.Chat();
			c.thread = thread;
			try {
				c.vpos = Math.max(0, Integer.parseInt(a.getOrDefault("vpos", "0")));
			} catch (NumberFormatException e) {
				c.vpos = 0;
			}
			c.date = System.currentTimeMillis() / 1000;
			c.mail = a.getOrDefault("mail", "");
			if (v.id.startsWith("so") && !c.mail.contains("184")) {
				c.mail = (c.mail + " 184").trim();
			}
			c.premium = u != null && u.premium;
			c.userId = c.mail.contains("184") ? anonymousId(a.get("user_id"), thread) : a.get("user_id");
			c.text = body;
			s.addChat(c);
			status = 0;
		}
		return "<chat_result thread=\"" + Site.esc(thread) + "\" status=\"" + status + "\"" + (c != null ? " no=\"" + c.no + "\"" : "") + "/>";
	}

	// ---- dmc.nicovideo.jp: session API (play_mode 1) and its stream ----

	static final Pattern TAG = Pattern.compile("<(token|recipe_id|content_id|service_user_id)>(.*?)</\\1>", Pattern.DOTALL);

	static Site.Resp session(Site.Req q, String path) {
		Store s = Site.store;
		Map<String, String> f = new LinkedHashMap<>();
		Matcher m = TAG.matcher(q.body);
		while (m.find()) {
			f.put(m.group(1), m.group(2).trim());
		}
		if (path.equals("/api/sessions")) {
			String owner;
			synchronized (s) {
				owner = s.tokens.get("dmc:" + f.getOrDefault("token", ""));
			}
			if (owner == null || !owner.endsWith(" " + f.getOrDefault("service_user_id", ""))) {
				return sessionReply(403, null, null);
			}
			String videoId = owner.substring(0, owner.indexOf(' '));
			String id = s.newToken();
			synchronized (s) {
				s.playSessions.put(id, videoId);
			}
			return sessionReply(201, id, videoId);
		}
		// /api/sessions/<id>?_method=PUT (heartbeat)
		String id = path.substring("/api/sessions/".length());
		String videoId;
		synchronized (s) {
			videoId = s.playSessions.get(id);
		}
		if (videoId == null || !"PUT".equals(q.q("_method"))) {
			return new Site.Resp(404, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><object><meta><status>404</status><message>not found</message></meta></object>");
		}
		return sessionReply(200, id, videoId);
	}

	static Site.Resp sessionReply(int status, String id, String videoId) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<object><meta><status>")
				.append(status).append("</status><message>").append(status == 403 ? "forbidden" : "ok").append("</message></meta>");
		if (id != null) {
			b.append("<data><session>\n")
					.append("  <recipe_id>nicovideo-").append(videoId).append("</recipe_id>\n")
					.append("  <content_id>out1</content_id>\n")
					.append("  <content_type>movie</content_type>\n")
					.append("  <content_uri>https://dmc.nicovideo.jp/data/").append(id).append("/video.mp4</content_uri>\n")
					.append("  <keep_method><heartbeat><lifetime>120000</lifetime></heartbeat></keep_method>\n")
					.append("  <created_time>").append(System.currentTimeMillis()).append("</created_time>\n")
					.append("  <id>").append(id).append("</id>\n")
					.append("</session></data>");
		}
		b.append("</object>");
		// suppress_response_codes=true: the HTTP status is always 200, the real one is in meta
		return Site.xml(b.toString());
	}

	/** the stream: no real video, a few bytes named after the video, only for known sessions / threads */
	static Site.Resp stream(String videoId) {
		if (videoId == null) {
			return Site.notFound();
		}
		return new Site.Resp(200, "video/mp4", ("stand-in video stream of " + videoId + "\n").getBytes());
	}

	// ---- nicovideo.cdn.nimg.jp/thumbnails/<n>/<n> ----

	static Site.Resp thumbnailImage(String n) throws Exception {
		Store.Video v = Site.store.videoByThread(n);
		if (v == null) {
			return Site.notFound();
		}
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((v.id.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 8; x++) {
				img.setRGB(x, y, y < 4 ? c.getRGB() : 0x202020);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Site.Resp(200, "image/png", out.toByteArray());
	}
}
