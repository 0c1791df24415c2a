// Stand-in for the video site, written for tests: user pages (thumb_user, seiga user info), a
// user's uploaded videos and public mylists, related videos. Not the real service.

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the user-related replies from Site.store: the XHTML title of a thumb page, the seiga user
 * XML, and JSON or XML lists filtered from Lists.publicVideos() and the mylists. Mylist counts are
 * computed on each request from the mylists' current items, so they follow changes made since
 * startup or the last reset.
 */
class Users {
	/** ext.nicovideo.jp/thumb_user/<id>: 404 for a user without a thumb page */
	static Site.Resp thumbUser(String id) {
		Store.User u = Site.store.users.get(id);
		if (u == null || !u.thumbPage) {
			return Site.notFound();
		}
		return Site.html("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"ja\">\n<head>\n<title>"
				+ Site.esc(u.nickname) + "のプロフィール\u2010ニコニコ動画</title>\n</head>\n<body></body>\n</html>\n");
	}

	/** seiga.nicovideo.jp/api/user/info?id=<id> */
	static Site.Resp seigaInfo(String id) {
		Store.User u = Site.store.users.get(id);
		if (u == null) {
			return Site.notFound();
		}
		return Site.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<user>\n<id>" + u.id + "</id>\n<nickname>"
				+ Site.esc(u.nickname) + "</nickname>\n</user>\n</response>\n");
	}

	static String date(long t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(t).atOffset(Store.JST));
	}

	/** flapi.nicovideo.jp/api/watch/uploadedvideo?user_id=U: the public videos the user uploaded, newest first (channel "so" videos are not a user's) */
	static Site.Resp uploadedVideo(Site.Req q) {
		Store s = Site.store;
		List<Store.Video> l = new ArrayList<>();
		for (Store.Video v : Lists.publicVideos()) {
			// user_id is the only query parameter read, and the whole list comes back in one reply
			// with no paging.
			if (v.userId.equals(q.q("user_id")) && v.id.startsWith("sm")) {
				l.add(v);
			}
		}
		l.sort(Comparator.comparingLong(v -> -v.firstRetrieve));
		List<String> items = new ArrayList<>();
		for (Store.Video v : l) {
			items.add("{\"id\":" + Site.js(v.id) + ",\"title\":" + Site.js(v.title) + ",\"thumbnail_url\":" + Site.js(Play.thumbnail(v))
					+ ",\"length\":" + Site.js(Play.length(v.seconds)) + ",\"view_counter\":" + Site.js(String.valueOf(v.views))
					+ ",\"num_res\":" + Site.js(String.valueOf(Lists.comments(v)))
					+ ",\"mylist_counter\":" + Site.js(String.valueOf(s.mylistCount(v)))
					+ ",\"first_retrieve\":" + Site.js(date(v.firstRetrieve)) + "}");
		}
		return Site.json("{\"list\":[" + String.join(",", items) + "]}");
	}

	/** flapi.nicovideo.jp/api/watch/uservideo?user_id=U: the user's public mylists */
	static Site.Resp userMylists(Site.Req q) {
		List<String> items = new ArrayList<>();
		for (Store.Mylist m : Site.store.mylists.values()) {
			if (m.userId.equals(q.q("user_id")) && m.isPublic) {
				items.add("{\"id\":" + Site.js(m.id) + ",\"name\":" + Site.js(m.name) + ",\"description\":" + Site.js(m.description) + "}");
			}
		}
		return Site.json("{\"list\":[" + String.join(",", items) + "]}");
	}

	/** flapi.nicovideo.jp/api/getrelation?video=ID&page=0&sort=p|f|v|r|m&order=a|d: videos sharing a tag */
	static Site.Resp relation(Site.Req q) {
		Store s = Site.store;
		Store.Video v = s.video(q.q("video"));
		if (v == null) {
			return Site.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<related_video status=\"fail\">\n</related_video>\n");
		}
		List<Store.Video> l = new ArrayList<>();
		for (Store.Video w : Lists.publicVideos()) {
			if (w != v) {
				for (String t : w.tags) {
					if (Lists.hasTag(v, t)) {
						l.add(w);
						break;
					}
				}
			}
		}
		Comparator<Store.Video> c;
		switch (q.q("sort")) {
		case "f": c = Comparator.comparingLong(w -> w.firstRetrieve); break;
		case "v": c = Comparator.comparingLong(w -> w.views); break;
		case "r": c = Comparator.comparingLong(w -> Lists.comments(w)); break;
		case "m": c = Comparator.comparingLong(w -> s.mylistCount(w)); break;
		// p: popularity
		default: c = Comparator.comparingLong(Lists::popularity); break;
		}
		l.sort("a".equals(q.q("order")) ? c : c.reversed());
		// the app asks for page 0 only: all of them
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<related_video status=\"ok\">\n");
		b.append("<total_count>").append(l.size()).append("</total_count>\n");
		for (Store.Video w : l) {
			b.append("<video>\n<url>https://www.nicovideo.jp/watch/").append(w.id).append("</url>\n")
					.append("<thumbnail>").append(Play.thumbnail(w)).append("</thumbnail>\n")
					.append("<title>").append(Site.esc(w.title)).append("</title>\n")
					.append("<view>").append(w.views).append("</view>\n")
					.append("<comment>").append(Lists.comments(w)).append("</comment>\n")
					.append("<mylist>").append(s.mylistCount(w)).append("</mylist>\n")
					.append("<length>").append(w.seconds).append("</length>\n")
					.append("<time>").append(w.firstRetrieve).append("</time>\n</video>\n");
		}
		return Site.xml(b.append("</related_video>\n").toString());
	}
}
