// Stand-in for the other comment sources, written for tests: the app's own comment server
// (dalnonix.in), nosub, saymove and momovideo. Not the real services.

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Others {
	static List<Store.Source> sources(String service, String movieId) {
		List<Store.Source> l = new ArrayList<>();
		synchronized (Site.store) {
			for (Store.Source o : Site.store.sources) {
				if (o.service.equals(service) && o.movieId.equals(movieId)) {
					l.add(o);
				}
			}
		}
		return l;
	}

	static Store.Source sourceByKey(String service, String key) {
		synchronized (Site.store) {
			for (Store.Source o : Site.store.sources) {
				if (o.service.equals(service) && o.key.equals(key)) {
					return o;
				}
			}
		}
		return null;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static String chatXml(Store.Chat c, String vpos) {
		return "<chat thread=\"" + Site.esc(c.thread) + "\" no=\"" + c.no + "\" vpos=\"" + vpos + "\" date=\"" + c.date
				+ "\" mail=\"" + Site.esc(c.mail) + "\" user_id=\"" + Site.esc(c.userId) + "\" premium=\"0\">" + Site.esc(c.text) + "</chat>";
	}

	static Store.Chat newChat(String key, int vpos, long date, String mail, String userId, String text) {
		Store.Chat c = new Store.Chat();
		c.thread = key; c.vpos = Math.max(0, vpos); c.date = date; c.mail = mail.trim(); c.userId = userId; c.text = text;
		return c;
	}

	// ---- dalnonix.in ----

	static Site.Resp dalnonix(Site.Req q) {
		Store s = Site.store;
		if (q.method.equals("POST")) {
			// mode=comment: id, vpos, adddate, comment, mail, group_id
			Store.Source o = sourceByKey("dalnonix", q.f("group_id"));
			if (!"comment".equals(q.f("mode")) || o == null || !o.movieId.equals(q.f("id")) || q.f("comment").trim().isEmpty()) {
				return Site.text("false");
			}
			long date = parseInt(q.f("adddate"), 0) > 0 ? parseInt(q.f("adddate"), 0) : now();
			s.addOtherChat("dalnonix", newChat(o.key, parseInt(q.f("vpos"), 0), date, q.f("mail"), "dx-" + Integer.toHexString(q.f("mail").hashCode()), q.f("comment")));
			return Site.text("true");
		}
		switch (q.q("mode")) {
		case "info": {
			String id = q.q("id");
			if (id.isEmpty()) {
				// by the title, or the file name of a local video (its extension left out)
				String title = q.q("title").trim().replaceFirst("\\.[0-9A-Za-z]{2,4}$", "");
				synchronized (s) {
					for (Store.Source o : s.sources) {
						if (o.service.equals("dalnonix") && o.title.equalsIgnoreCase(title)) {
							id = o.movieId;
							break;
						}
					}
				}
			}
			List<Store.Source> l = sources("dalnonix", id);
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			if (l.isEmpty()) {
				return Site.xml(b.append("<response status=\"not_found\"></response>\n").toString());
			}
			int total = 0;
			StringBuilder groups = new StringBuilder();
			for (Store.Source o : l) {
				int n = s.otherChats("dalnonix", o.key).size();
				total += n;
				groups.append("<group id=\"").append(o.key).append("\" last_res=\"").append(n).append("\" share=\"").append(o.share).append("\"/>\n");
			}
			b.append("<response status=\"ok\">\n<movie id=\"").append(Site.esc(id)).append("\" group_id=\"").append(l.get(0).key)
					.append("\" last_res=\"").append(total).append("\" title=\"").append(Site.esc(l.get(0).title)).append("\">\n")
					.append(groups).append("</movie>\n</response>\n");
			return Site.xml(b.toString());
		}
		case "get_comment": {
			List<Store.Source> l = sources("dalnonix", q.q("id"));
			if (l.isEmpty()) {
				return Site.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet></packet>\n");
			}
			List<String> wanted = q.q("group_id").isEmpty() ? null : Arrays.asList(q.q("group_id").split(","));
			List<Store.Chat> all = new ArrayList<>();
			for (Store.Source o : l) {
				if (wanted == null || wanted.contains(o.key)) {
					all.addAll(s.otherChats("dalnonix", o.key));
				}
			}
			all.sort(Comparator.comparingLong((Store.Chat c) -> c.date).thenComparingInt(c -> c.no));
			int from = parseInt(q.q("res_from"), 0);
			if (from < 0 && all.size() > -from) {
				all = all.subList(all.size() + from, all.size());
			}
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet>\n");
			for (Store.Chat c : all) {
				b.append(chatXml(c, String.valueOf(c.vpos))).append('\n');
			}
			return Site.xml(b.append("</packet>\n").toString());
		}
		default:
			return Site.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>dalnonix comments (stand-in)</title></head><body></body></html>\n");
		}
	}

	// ---- nosub ----

	/** http://www.nosub.tv/watch/<id>.html */
	static Site.Resp nosubPage(String id) {
		List<Store.Source> l = sources("nosub", id);
		if (l.isEmpty()) {
			return Site.notFound();
		}
		Store.Source o = l.get(0);
		return Site.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n<title>" + Site.esc(o.title) + " | nosub</title>\n"
				+ "<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/" + Site.esc(id) + ".html\" />\n"
				+ "<link rel=\"stylesheet\" href=\"http://www.nosub.tv/wp-content/themes/nosub/style.css\" type=\"text/css\" />\n"
				+ "</head><body>\n<h1>" + Site.esc(o.title) + "</h1>\n<div id=\"player\"><object type=\"application/x-shockwave-flash\" "
				+ "data=\"http://www.nosub.tv/wp-content/plugins/mukioplayer/player.swf\"><param name=\"flashvars\" value=\"playerID="
				+ o.key + "&amp;type=video\" /></object></div>\n</body></html>\n");
	}

	/** nico-style commands → nosub mode, color, fontsize */
	static String nosubMessage(Store.Chat c) {
		List<String> m = Arrays.asList(c.mail.toLowerCase(Locale.ROOT).split("\\s+"));
		int mode = m.contains("shita") ? 4 : m.contains("ue") ? 5 : 1;
		int size = m.contains("big") ? 39 : m.contains("small") ? 15 : 25;
		int color = 0xffffff;
		for (String w : m) {
			if (w.matches("#[0-9a-f]{6}")) {
				color = Integer.parseInt(w.substring(1), 16);
			} else if (w.equals("red")) {
				color = 0xff0000;
			} else if (w.equals("green")) {
				color = 0x00ff00;
			} else if (w.equals("blue")) {
				color = 0x0000ff;
			} else if (w.equals("yellow")) {
				color = 0xffff00;
			}
		}
		return "<message fontsize=\"" + size + "\" color=\"" + color + "\" mode=\"" + mode + "\">" + Site.esc(c.text) + "</message>";
	}

	/** POST https://www.nosub.tv/wp-admin/admin-ajax.php: action=mukio_load / mukio_submit */
	static Site.Resp nosubAjax(Site.Req q) {
		Store s = Site.store;
		Store.Source o = sourceByKey("nosub", q.f("playerID"));
		switch (q.f("action")) {
		case "mukio_load": {
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<information>\n");
			if (o != null) {
				DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
				for (Store.Chat c : s.otherChats("nosub", o.key)) {
					b.append("<data><playTime>").append(String.format(Locale.ROOT, "%.1f", c.vpos / 100.0)).append("</playTime>")
							.append(nosubMessage(c)).append("<times>").append(f.format(Instant.ofEpochSecond(c.date).atOffset(Store.JST)))
							.append("</times></data>\n");
				}
			}
			return Site.xml(b.append("</information>\n").toString());
		}
		case "mukio_submit": {
			if (o == null || q.f("message").trim().isEmpty()) {
				return Site.text("0");
			}
			StringBuilder mail = new StringBuilder();
			int mode = parseInt(q.f("mode"), 1);
			mail.append(mode == 4 ? "shita " : mode == 5 || mode == 2 ? "ue " : "");
			// sizes 15, 25 and 39: the nearest one
			int size = parseInt(q.f("fontsize"), 25);
			mail.append(size > 32 ? "big " : size < 20 ? "small " : "");
			int color = parseInt(q.f("color"), 0xffffff) & 0xffffff;
			if (color != 0xffffff) {
				mail.append(String.format("#%06x", color));
			}
			int vpos;
			try {
				vpos = (int) Math.round(Double.parseDouble(q.f("playTime")) * 100);
			} catch (NumberFormatException e) {
				vpos = 0;
			}
			s.addOtherChat("nosub", newChat(o.key, vpos, now(), mail.toString(), "nosub", q.f("message")));
			return Site.text("1");
		}
		default:
			return Site.text("0");
		}
	}

	// ---- saymove ----

	/** http://comment.saymove.org/<id without its last 3 digits>000/<id>.xml ("0/" up to 999) */
	static Site.Resp saymoveXml(String path) {
		String[] p = path.split("/");
		if (p.length != 3 || !p[2].endsWith(".xml")) {
			return Site.notFound();
		}
		String id = p[2].substring(0, p[2].length() - 4);
		Store.Source o = sourceByKey("saymove", id);
		String dir = id.length() > 3 && parseInt(id, 0) > 999 ? id.substring(0, id.length() - 3) + "000" : "0";
		if (o == null || !p[1].equals(dir)) {
			return Site.notFound();
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet>\n");
		List<Store.Chat> l = Site.store.otherChats("saymove", id);
		b.append("<view_counter id=\"").append(id).append("\" video=\"").append(l.size()).append("\"/>\n");
		for (Store.Chat c : l) {
			b.append(chatXml(c, String.valueOf(c.vpos))).append('\n');
		}
		return Site.xml(b.append("</packet>\n").toString());
	}

	/** POST xmlkaki.php: say-move.org checks the post, comment.saymove.org writes it to the comment file */
	static Site.Resp saymovePost(Site.Req q, boolean store) {
		Store.Source o = sourceByKey("saymove", q.f("comeid"));
		if (o == null || q.f("comebun").trim().isEmpty()) {
			return Site.text("NG");
		}
		if (store) {
			long date = parseInt(q.f("date"), 0) > 0 ? parseInt(q.f("date"), 0) : now();
			Site.store.addOtherChat("saymove", newChat(o.key, parseInt(q.f("vpos"), 0), date, q.f("mail"), "say", q.f("comebun")));
		}
		return Site.text("OK");
	}

	// ---- momovideo ----

	/** POST http://comment.momovideo.net/COMMENT/: service=getCommentData / putCommentData, vpos in seconds */
	static Site.Resp momovideo(Site.Req q) {
		Store.Source o = sourceByKey("momovideo", q.f("commentId"));
		switch (q.f("service")) {
		case "getCommentData": {
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet>\n");
			if (o != null) {
				for (Store.Chat c : Site.store.otherChats("momovideo", o.key)) {
					b.append(chatXml(c, String.format(Locale.ROOT, "%.2f", c.vpos / 100.0))).append('\n');
				}
			}
			return Site.xml(b.append("</packet>\n").toString());
		}
		case "putCommentData":
			if (o == null || q.f("comment").trim().isEmpty()) {
				return Site.text("NG");
			}
			Site.store.addOtherChat("momovideo", newChat(o.key, parseInt(q.f("vpos"), 0) * 100, now(), q.f("command"), "momo", q.f("comment")));
			return Site.text("OK");
		default:
			return Site.text("NG");
		}
	}
}
