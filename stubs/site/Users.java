// Stand-in for the video site, written for tests: user pages (thumb_user, seiga user info), a
// user's uploaded videos and public mylists, related videos. Not the real service.

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Users {
	/** ext.nicovideo.jp/thumb_user/<id>: 404 for a user without a thumb page */
	static Site.Resp thumbUser(String id) {
		Store.User u = Site.store.users.get(id);
		if (u == null || !u.thumbPage) {
			return Site.notFound();
		}
		int videos = uploaded(u.id).size();
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		b.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"ja\">\n<head>\n");
		b.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		b.append("<title>").append(Site.esc(u.nickname)).append("のプロフィール\u2010ニコニコ動画</title>\n");
		b.append("</head>\n<body>\n<div class=\"userProfile\">\n<p class=\"TXT12\"><a href=\"https://www.nicovideo.jp/user/").append(u.id)
				.append("\" target=\"_blank\"><strong>").append(Site.esc(u.nickname)).append("</strong></a> さん</p>\n");
		b.append("<p class=\"TXT10\">投稿動画 ").append(videos).append(" 件</p>\n</div>\n</body>\n</html>\n");
		return Site.html(b.toString());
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

	/** public videos a user uploaded (channel "so" videos are not a user's) */
	static List<Store.Video> uploaded(String userId) {
		List<Store.Video> l = new ArrayList<>();
		for (Store.Video v : Site.store.videos.values()) {
			if (v.userId.equals(userId) && !v.deleted && v.id.startsWith("sm")) {
				l.add(v);
			}
		}
		l.sort(Comparator.comparingLong(v -> -v.firstRetrieve));
		return l;
	}

	static String date(long t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(t).atOffset(Store.JST));
	}

	/** flapi.nicovideo.jp/api/watch/uploadedvideo?user_id=U */
	static Site.Resp uploadedVideo(Site.Req q) {
		Store s = Site.store;
		Store.User u = s.users.get(q.q("user_id"));
		if (u == null) {
			return Site.json("{\"status\":\"fail\",\"error\":{\"code\":\"NOT_FOUND\",\"description\":\"user not found\"}}");
		}
		StringBuilder b = new StringBuilder("{\"user_id\":").append(Site.js(u.id)).append(",\"list\":[");
		boolean first = true;
		for (Store.Video v : uploaded(u.id)) {
			if (!first) {
				b.append(',');
			}
			first = false;
			b.append("{\"id\":").append(Site.js(v.id)).append(",\"title\":").append(Site.js(v.title))
					.append(",\"thumbnail_url\":").append(Site.js(Play.thumbnail(v)))
					.append(",\"length\":").append(Site.js(Play.length(v.seconds)))
					.append(",\"view_counter\":").append(Site.js(String.valueOf(v.views)))
					.append(",\"num_res\":").append(Site.js(String.valueOf(s.commentCount(v.thread))))
					.append(",\"mylist_counter\":").append(Site.js(String.valueOf(s.mylistCount(v))))
					.append(",\"first_retrieve\":").append(Site.js(date(v.firstRetrieve))).append('}');
		}
		return Site.json(b.append("],\"status\":\"ok\"}").toString());
	}

	/** flapi.nicovideo.jp/api/watch/uservideo?user_id=U: the user's public mylists */
	static Site.Resp userMylists(Site.Req q) {
		Store s = Site.store;
		Store.User u = s.users.get(q.q("user_id"));
		if (u == null) {
			return Site.json("{\"status\":\"fail\",\"error\":{\"code\":\"NOT_FOUND\",\"description\":\"user not found\"}}");
		}
		StringBuilder b = new StringBuilder("{\"user_id\":").append(Site.js(u.id)).append(",\"list\":[");
		boolean first = true;
		synchronized (s) {
			for (Store.Mylist m : s.mylists.values()) {
				if (m.userId.equals(u.id) && m.isPublic) {
					if (!first) {
						b.append(',');
					}
					first = false;
					b.append("{\"id\":").append(Site.js(m.id)).append(",\"name\":").append(Site.js(m.name))
							.append(",\"description\":").append(Site.js(m.description))
							.append(",\"item_count\":").append(Site.js(String.valueOf(m.items.size()))).append('}');
				}
			}
		}
		return Site.json(b.append("],\"status\":\"ok\"}").toString());
	}

	/** flapi.nicovideo.jp/api/getrelation?video=ID&page=N&sort=p|f|v|r|m&order=a|d: videos sharing a tag */
	static Site.Resp relation(Site.Req q) {
		Store s = Site.store;
		Store.Video v = s.video(q.q("video"));
		if (v == null) {
			return Site.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<related_video status=\"fail\">\n<error>\n<code>NOT_FOUND</code>\n"
					+ "<description>video not found</description>\n</error>\n</related_video>\n");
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
		case "r": c = Comparator.comparingLong(w -> s.commentCount(w.thread)); break;
		case "m": c = Comparator.comparingLong(w -> s.mylistCount(w)); break;
		// p: popularity
		default: c = Comparator.comparingLong(w -> w.views + 10 * s.mylistCount(w) + 5L * s.commentCount(w.thread)); break;
		}
		l.sort("a".equals(q.q("order")) ? c : c.reversed());
		int pages = Math.max(1, (l.size() + Lists.PAGE - 1) / Lists.PAGE);
		List<Store.Video> part = Lists.slice(l, Lists.page(q), Lists.PAGE);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<related_video status=\"ok\">\n");
		b.append("<total_count>").append(l.size()).append("</total_count>\n<page_count>").append(pages).append("</page_count>\n")
				.append("<data_count>").append(part.size()).append("</data_count>\n<type>recommend</type>\n");
		for (Store.Video w : part) {
			b.append("<video>\n<url>https://www.nicovideo.jp/watch/").append(w.id).append("</url>\n")
					.append("<thumbnail>").append(Play.thumbnail(w)).append("</thumbnail>\n")
					.append("<title>").append(Site.esc(w.title)).append("</title>\n")
					.append("<view>").append(w.views).append("</view>\n")
					.append("<comment>").append(s.commentCount(w.thread)).append("</comment>\n")
					.append("<mylist>").append(s.mylistCount(w)).append("</mylist>\n")
					.append("<length>").append(w.seconds).append("</length>\n")
					.append("<time>").append(w.firstRetrieve).append("</time>\n</video>\n");
		}
		return Site.xml(b.append("</related_video>\n").toString());
	}
}
