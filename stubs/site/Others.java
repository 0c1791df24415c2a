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
		for (Store.Source o : Site.store.sources) {
			if (o.service.equals(service) && o.movieId.equals(movieId)) {
				l.add(o);
			}
		}
		return l;
	}

	static Store.Source sourceByKey(String service, String key) {
		for (Store.Source o : Site.store.sources) {
			if (o.service.equals(service) && o.key.equals(key)) {
				return o;
			}
		}
		return null;
	}

	/** vpos in 1/100 s, or in whole seconds for momovideo */
	static String chatXml(Store.Chat c, int vpos) {
		return "<chat no=\"" + c.no + "\" vpos=\"" + vpos + "\" date=\"" + c.date + "\" mail=\"" + Site.esc(c.mail)
				+ "\" user_id=\"" + Site.esc(c.userId) + "\">" + Site.esc(c.text) + "</chat>";
	}

	static void addChat(String service, String key, int vpos, long date, String mail, String text) {
		Store.Chat c = new Store.Chat();
		c.thread = key; c.vpos = vpos; c.date = date; c.mail = mail.trim(); c.userId = service; c.text = text;
		Site.store.addOtherChat(service, c);
	}

	// ---- dalnonix.in ----

	static Site.Resp dalnonix(Site.Req q) {
		Store s = Site.store;
		if (q.method.equals("POST")) {
			// mode=comment: id, vpos, adddate, comment, mail, group_id
			Store.Source o = sourceByKey("dalnonix", q.f("group_id"));
			if (o == null || !o.movieId.equals(q.f("id"))) {
				return Site.text("false");
			}
			addChat("dalnonix", o.key, Integer.parseInt(q.f("vpos")), Long.parseLong(q.f("adddate")), q.f("mail"), q.f("comment"));
			return Site.text("true");
		}
		switch (q.q("mode")) {
		case "info": {
			String id = q.q("id");
			if (id.isEmpty()) {
				// by the title, or the file name of a local video (its extension left out)
				String title = q.q("title").replaceFirst("\\.[0-9A-Za-z]{2,4}$", "");
				for (Store.Source o : s.sources) {
					if (o.service.equals("dalnonix") && o.title.equals(title)) {
						id = o.movieId;
						break;
					}
				}
			}
			List<Store.Source> l = sources("dalnonix", id);
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
			if (!l.isEmpty()) {
				// the movie's own group and the groups that share their comments
				b.append("<movie id=\"").append(Site.esc(id)).append("\" group_id=\"").append(l.get(0).key).append("\">\n");
				for (Store.Source o : l) {
					b.append("<group id=\"").append(o.key).append("\" last_res=\"").append(s.otherChats("dalnonix", o.key).size())
							.append("\" share=\"").append(o.share).append("\"/>\n");
				}
				b.append("</movie>\n");
			}
			return Site.xml(b.append("</response>\n").toString());
		}
		case "get_comment": {
			// the comments of the groups asked for (all when none), the last -res_from of them
			List<String> wanted = q.q("group_id").isEmpty() ? null : Arrays.asList(q.q("group_id").split(","));
			List<Store.Chat> all = new ArrayList<>();
			for (Store.Source o : sources("dalnonix", q.q("id"))) {
				if (wanted == null || wanted.contains(o.key)) {
					all.addAll(s.otherChats("dalnonix", o.key));
				}
			}
			all.sort(Comparator.comparingLong((Store.Chat c) -> c.date).thenComparingInt(c -> c.no));
			if (!q.q("res_from").isEmpty()) {
				all = all.subList(Math.max(0, all.size() + Integer.parseInt(q.q("res_from"))), all.size());
			}
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet>\n");
			for (Store.Chat c : all) {
				b.append(chatXml(c, c.vpos)).append('\n');
			}
			return Site.xml(b.append("</packet>\n").toString());
		}
		default:
			return Site.notFound();
		}
	}

	// ---- nosub ----

	/** http://www.nosub.tv/watch/<id>.html: its player's playerID, and the canonical link and player address that a saved page is known by */
	static Site.Resp nosubPage(String id) {
		List<Store.Source> l = sources("nosub", id);
		if (l.isEmpty()) {
			return Site.notFound();
		}
		return Site.html("<html><head>\n<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/" + Site.esc(id) + ".html\" />\n"
				+ "</head><body>\n<object type=\"application/x-shockwave-flash\" data=\"http://www.nosub.tv/wp-content/plugins/mukioplayer/player.swf\">"
				+ "<param name=\"flashvars\" value=\"playerID=" + l.get(0).key + "&amp;type=video\" /></object>\n</body></html>\n");
	}

	/** nico-style commands → nosub mode, colour, fontsize */
	static String nosubMessage(Store.Chat c) {
		List<String> m = Arrays.asList(c.mail.split("\\s+"));
		int mode = m.contains("shita") ? 4 : m.contains("ue") ? 5 : 1;
		int size = m.contains("big") ? 39 : m.contains("small") ? 15 : 25;
		int color = 0xffffff;
		for (String w : m) {
			if (w.matches("#[0-9a-f]{6}")) {
				color = Integer.parseInt(w.substring(1), 16);
			}
		}
		return "<message fontsize=\"" + size + "\" color=\"" + color + "\" mode=\"" + mode + "\">" + Site.esc(c.text) + "</message>";
	}

	/** POST https://www.nosub.tv/wp-admin/admin-ajax.php: action=mukio_load or mukio_submit */
	static Site.Resp nosubAjax(Site.Req q) {
		Store.Source o = sourceByKey("nosub", q.f("playerID"));
		if (q.f("action").equals("mukio_load")) {
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<information>\n");
			if (o != null) {
				DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
				for (Store.Chat c : Site.store.otherChats("nosub", o.key)) {
					b.append("<data><playTime>").append(String.format(Locale.ROOT, "%.1f", c.vpos / 100.0)).append("</playTime>")
							.append(nosubMessage(c)).append("<times>").append(f.format(Instant.ofEpochSecond(c.date).atOffset(Store.JST)))
							.append("</times></data>\n");
				}
			}
			return Site.xml(b.append("</information>\n").toString());
		}
		// mukio_submit: playTime (s), color, mode, fontsize, message
		if (o == null) {
			return Site.text("0");
		}
		int mode = Integer.parseInt(q.f("mode"));
		int size = Integer.parseInt(q.f("fontsize"));
		int color = Integer.parseInt(q.f("color")) & 0xffffff;
		// sizes 15, 25 and 39: the nearest one
		String mail = (mode == 4 ? "shita " : mode == 5 || mode == 2 ? "ue " : "") + (size > 32 ? "big " : size < 20 ? "small " : "")
				+ (color != 0xffffff ? String.format("#%06x", color) : "");
		addChat("nosub", o.key, (int) Math.round(Double.parseDouble(q.f("playTime")) * 100), Store.now(), mail, q.f("message"));
		return Site.text("1");
	}

	// ---- saymove ----

	/** http://comment.saymove.org/<id without its last 3 digits>000/<id>.xml ("0/" up to 999) */
	static Site.Resp saymoveXml(String path) {
		String[] p = path.split("/");
		String id = p[p.length - 1].replace(".xml", "");
		Store.Source o = sourceByKey("saymove", id);
		String dir = Integer.parseInt(id) > 999 ? id.substring(0, id.length() - 3) + "000" : "0";
		if (o == null || !path.equals("/" + dir + "/" + id + ".xml")) {
			return Site.notFound();
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet>\n");
		b.append("<view_counter id=\"").append(id).append("\"/>\n");
		for (Store.Chat c : Site.store.otherChats("saymove", id)) {
			b.append(chatXml(c, c.vpos)).append('\n');
		}
		return Site.xml(b.append("</packet>\n").toString());
	}

	/** POST xmlkaki.php (date, comebun, vpos, mail, comeid): say-move.org checks the post, comment.saymove.org writes it to the comment file */
	static Site.Resp saymovePost(Site.Req q, boolean store) {
		Store.Source o = sourceByKey("saymove", q.f("comeid"));
		if (o == null) {
			return Site.text("NG");
		}
		if (store) {
			addChat("saymove", o.key, Integer.parseInt(q.f("vpos")), Long.parseLong(q.f("date")), q.f("mail"), q.f("comebun"));
		}
		return Site.text("OK");
	}

	// ---- momovideo ----

	/** POST http://comment.momovideo.net/COMMENT/: service=getCommentData or putCommentData, vpos in seconds */
	static Site.Resp momovideo(Site.Req q) {
		Store.Source o = sourceByKey("momovideo", q.f("commentId"));
		if (q.f("service").equals("getCommentData")) {
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<packet>\n");
			if (o != null) {
				for (Store.Chat c : Site.store.otherChats("momovideo", o.key)) {
					b.append(chatXml(c, c.vpos / 100)).append('\n');
				}
			}
			return Site.xml(b.append("</packet>\n").toString());
		}
		// putCommentData: comment, vpos, command
		if (o == null) {
			return Site.text("NG");
		}
		addChat("momovideo", o.key, Integer.parseInt(q.f("vpos")) * 100, Store.now(), q.f("command"), q.f("comment"));
		return Site.text("OK");
	}
}
