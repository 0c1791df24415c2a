// Stand-in for the video site, written for tests: video lists (ranking, new arrivals, recent,
// search, tag), mylists and the default list, watch history, timeline, tokens and the list
// changes. Not the real service.

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Lists {
	/** videos a page in the HTML lists */
	static final int PAGE = 4;
	/** timeline events a page */
	static final int TIMELINE_PAGE = 2;

	static int page(Site.Req q) {
		return q.q("page").isEmpty() ? 1 : Integer.parseInt(q.q("page"));
	}

	static List<Store.Video> publicVideos() {
		List<Store.Video> l = new ArrayList<>();
		for (Store.Video v : Site.store.videos.values()) {
			if (!v.deleted) {
				l.add(v);
			}
		}
		return l;
	}

	static <T> List<T> slice(List<T> l, int page) {
		int from = Math.min(l.size(), (page - 1) * PAGE);
		return l.subList(from, Math.min(l.size(), from + PAGE));
	}

	/** description without markup, for list pages */
	static String plain(String d) {
		return d.replaceAll("<[^>]*>", " ");
	}

	static long lastCommentTime(Store.Video v) {
		Store.Chat c = Site.store.lastChat(v.thread);
		return c == null ? 0 : c.date;
	}

	static int comments(Store.Video v) {
		return Site.store.chats(v.thread).size();
	}

	// ---- ranking ----

	static Site.Resp ranking(Site.Req q, String genre) {
		long span;
		switch (q.q("term")) {
		case "hour": span = 3600; break;
		case "24h": span = 86400; break;
		case "week": span = 7 * 86400; break;
		case "month": span = 30 * 86400; break;
		case "total": span = -1; break;
		default: return Site.notFound();
		}
		String tag = q.q("tag");
		long since = Store.now() - span;
		List<Store.Video> l = new ArrayList<>();
		for (Store.Video v : publicVideos()) {
			if ((genre.equals("all") || genre.equals(v.genre)) && (tag.isEmpty() || hasTag(v, tag))) {
				l.add(v);
			}
		}
		// total: by views; other terms: by comments posted within the term, then by views
		l.sort(Comparator.comparingLong((Store.Video v) -> span < 0 ? 0 : -recentComments(v, since))
				.thenComparingLong(v -> -v.views));
		StringBuilder b = new StringBuilder("<html><body>\n<div class=\"SpecifiedRanking-main\">\n<div class=\"RankingMainVideo-list\">\n");
		if (l.isEmpty()) {
			b.append("<p class=\"RankingMainVideo-empty\">ランキングに該当する動画がありません。</p>\n");
		}
		int rank = 1;
		for (Store.Video v : l) {
			b.append("<div class=\"MediaObject RankingMainVideo\" data-video-id=\"").append(v.id).append("\">")
					.append("<div class=\"MediaObject-media\"><a class=\"Thumbnail-link\" href=\"/watch/").append(v.id).append("\">")
					.append("<div class=\"RankingMainVideo-rank\">").append(rank++).append("</div>")
					.append("<div class=\"NC-Thumbnail\"><div class=\"NC-Thumbnail-image\" role=\"img\" aria-label=\"").append(Site.esc(v.title))
					.append("\" data-background-image=\"").append(Play.thumbnail(v)).append("\"></div>")
					.append("<div class=\"VideoLength\">").append(Play.length(v.seconds)).append("</div></div></a></div>")
					.append("<div class=\"MediaObject-body\"><div class=\"RankingMainVideo-title\"><a href=\"/watch/").append(v.id).append("\">")
					.append(Site.esc(v.title)).append("</a></div>")
					.append("<p class=\"RankingMainVideo-description\">").append(Site.esc(plain(v.description))).append("</p>")
					.append("<div class=\"RankingMainVideo-info\"><span class=\"VideoPostedAt\">").append(Play.ymd(v.firstRetrieve)).append("</span>")
					.append(" 再生 <span class=\"ViewCount\">").append(Play.comma(v.views)).append("</span>")
					.append(" コメ <span class=\"CommentCount\">").append(Play.comma(comments(v))).append("</span>")
					.append(" マイ <span class=\"MylistCount\">").append(Play.comma(Site.store.mylistCount(v))).append("</span></div></div></div>\n");
		}
		b.append("</div>\n</div>\n<div class=\"SpecifiedRanking-sub\">\n</div>\n</body></html>\n");
		return Site.html(b.toString());
	}

	static boolean hasTag(Store.Video v, String tag) {
		for (String t : v.tags) {
			if (t.equalsIgnoreCase(tag)) {
				return true;
			}
		}
		return false;
	}

	static long recentComments(Store.Video v, long since) {
		long n = 0;
		for (Store.Chat c : Site.store.chats(v.thread)) {
			if (c.date >= since) {
				n++;
			}
		}
		return n;
	}

	// ---- newarrival, recent ----

	static Site.Resp newArrival(Site.Req q, boolean recent) {
		Store s = Site.store;
		List<Store.Video> l = publicVideos();
		if (recent) {
			// recently commented first; videos without comments are left out
			l.removeIf(v -> lastCommentTime(v) == 0);
			l.sort(Comparator.comparingLong(v -> -lastCommentTime(v)));
		} else {
			l.sort(Comparator.comparingLong(v -> -v.firstRetrieve));
		}
		int page = page(q);
		String self = recent ? "recent" : "newarrival";
		StringBuilder b = new StringBuilder("<html><body>\n");
		b.append("<div id=\"PAGEBODY\">\n<h1>").append(recent ? "新着コメント動画" : "新着投稿動画").append(" (").append(page).append("ページ目)</h1>\n");
		b.append("<div class=\"content_672\">\n<table width=\"624\" cellpadding=\"4\" cellspacing=\"0\" summary=\"\">\n");
		List<Store.Video> part = slice(l, page);
		if (part.isEmpty()) {
			b.append("<tr><td><p class=\"TXT12\">動画がありません。</p></td></tr>\n");
		}
		for (Store.Video v : part) {
			b.append("<tr valign=\"top\">\n<td><a href=\"watch/").append(v.id).append("\"><img src=\"").append(Play.thumbnail(v))
					.append("\" class=\"img_std96\" alt=\"\"></a></td>\n")
					.append("<td><p class=\"TXT12\"><a href=\"watch/").append(v.id).append("\" class=\"watch\">").append(Site.esc(v.title)).append("</a></p>\n")
					.append("<p class=\"vinfo_description\">").append(Site.esc(plain(v.description))).append("</p>\n")
					.append("<p class=\"TXT10\">再生：<strong>").append(Play.comma(v.views)).append("</strong> コメント：<strong>")
					.append(Play.comma(comments(v))).append("</strong> マイリスト：<strong>").append(Play.comma(s.mylistCount(v)))
					.append("</strong></p>\n<p class=\"TXT10\"><nobr>").append(Play.ymd(recent ? lastCommentTime(v) : v.firstRetrieve))
					.append(recent ? " コメント" : " 投稿").append("</nobr> | ").append(Play.length(v.seconds)).append("</p></td>\n</tr>\n");
		}
		b.append("</table>\n<div class=\"pagelink\">");
		if (page > 1) {
			b.append("<a href=\"").append(self).append("?page=").append(page - 1).append("\">前のページ</a> ");
		}
		if (page * PAGE < l.size()) {
			b.append("<a href=\"").append(self).append("?page=").append(page + 1).append("\">次のページ</a>");
		}
		b.append("</div>\n</div>\n<div class=\"content_312\">\n</div>\n</div>\n</body></html>\n");
		return Site.html(b.toString());
	}

	// ---- search/<kw>, tag/<kw> ----

	static Site.Resp search(Site.Req q, String keyword, boolean tag) {
		Store s = Site.store;
		List<Store.Video> l = new ArrayList<>();
		String[] words = keyword.toLowerCase(Locale.ROOT).split("\\s+");
		for (Store.Video v : publicVideos()) {
			boolean ok = true;
			if (tag) {
				ok = hasTag(v, keyword);
			} else {
				String text = (v.title + " " + v.description + " " + String.join(" ", v.tags)).toLowerCase(Locale.ROOT);
				for (String w : words) {
					ok &= text.contains(w);
				}
			}
			if (ok) {
				l.add(v);
			}
		}
		String sort = q.q("sort");
		boolean asc = "a".equals(q.q("order"));
		Comparator<Store.Video> c;
		switch (sort) {
		case "n": c = Comparator.comparingLong(v -> v.firstRetrieve); break;
		case "v": c = Comparator.comparingLong(v -> v.views); break;
		case "r": c = Comparator.comparingLong(v -> comments(v)); break;
		case "m": c = Comparator.comparingLong(v -> s.mylistCount(v)); break;
		case "l": c = Comparator.comparingLong(v -> v.seconds); break;
		case "h": c = Comparator.comparingLong(v -> relevance(v, words)); break;
		// f: popularity
		default: c = Comparator.comparingLong(Lists::popularity); break;
		}
		l.sort(asc ? c : c.reversed());
		int page = page(q);
		String base = (tag ? "/tag/" : "/search/") + Site.enc(keyword) + "?sort=" + sort + "&amp;order=" + (asc ? "a" : "d");
		StringBuilder b = new StringBuilder("<html><body>\n");
		List<Store.Video> part = slice(l, page);
		if (l.isEmpty()) {
			b.append("<div class=\"contentBody searchEmpty\">\n<!--↓動画該当なし↓-->\n<p class=\"noResult\">「").append(Site.esc(keyword))
					.append("」を含む動画は見つかりませんでした。</p>\n<!--↑動画該当なし↑-->\n</div>\n");
		} else if (part.isEmpty()) {
			b.append("<div class=\"searchTips\">\n<div data-main-contents><p><strong>検索のヒント：</strong>このページには動画がありません。ページ番号を確認してください。</p></div>\n</div>\n");
		} else {
			b.append("<div class=\"contentBody video uad videoList videoList01\">\n<ul class=\"list\">\n");
			for (Store.Video v : part) {
				b.append("<li class=\"item\" data-video-id=\"").append(v.id).append("\">\n")
						.append("<div class=\"itemThumbBox\"><div class=\"itemThumb\"><a href=\"/watch/").append(v.id).append("\" class=\"itemThumbWrap\">")
						.append("<img src=\"").append(Play.thumbnail(v)).append("\" class=\"thumb\" alt=\"\"></a>")
						.append("<span class=\"videoLength\">").append(Play.length(v.seconds)).append("</span></div></div>\n")
						.append("<div class=\"itemContent\"><p class=\"itemTitle\"><a href=\"/watch/").append(v.id).append("\" title=\"")
						.append(Site.esc(v.title)).append("\">").append(Site.esc(v.title)).append("</a></p>\n")
						.append("<div class=\"wrap\"><p class=\"itemDescription\" style=\"display: none\">").append(Site.esc(plain(v.description))).append("</p></div></div>\n")
						.append("<div class=\"itemData\"><ul class=\"list\"><li class=\"count view\">再生 <span class=\"value\">").append(Play.comma(v.views))
						.append("</span></li><li class=\"count comment\">コメ <span class=\"value\">").append(Play.comma(comments(v)))
						.append("</span></li><li class=\"count mylist\">マイ <span class=\"value\">").append(Play.comma(s.mylistCount(v)))
						.append("</span></li></ul></div>\n<p class=\"itemTime\"><span class=\"time\">").append(Play.ymd(v.firstRetrieve)).append("</span></p>\n</li>\n");
			}
			b.append("</ul>\n<div class=\"pager\">");
			if (page > 1) {
				b.append("<a href=\"").append(base).append("&amp;page=").append(page - 1).append("\" class=\"prev\">前へ</a> ");
			}
			b.append("<span class=\"pagerBtn active\">").append(page).append("</span>");
			if (page * PAGE < l.size()) {
				b.append(" <a href=\"").append(base).append("&amp;page=").append(page + 1).append("\" class=\"next\">次へ</a>");
			}
			b.append("</div>\n</div>\n");
		}
		b.append("<div style=\"display:none;\" data-tags=\"").append(Site.esc(keyword)).append("\"></div>\n</body></html>\n");
		return Site.html(b.toString());
	}

	static long popularity(Store.Video v) {
		return v.views + 10 * Site.store.mylistCount(v) + 5L * comments(v);
	}

	static long relevance(Store.Video v, String[] words) {
		long n = 0;
		for (String w : words) {
			if (v.title.toLowerCase(Locale.ROOT).contains(w)) {
				n += 3;
			}
			for (String t : v.tags) {
				if (t.toLowerCase(Locale.ROOT).contains(w)) {
					n += 2;
				}
			}
			if (v.description.toLowerCase(Locale.ROOT).contains(w)) {
				n++;
			}
		}
		return n;
	}

	// ---- mylist JSON (deflist, mylist, public mylist page) ----

	static String itemsJson(List<Store.Item> items) {
		Store s = Site.store;
		StringBuilder b = new StringBuilder("[");
		for (Store.Item i : items) {
			Store.Video v = s.videos.get(i.videoId);
			if (b.length() > 1) {
				b.append(',');
			}
			// counters and length as strings, as the site sends them
			b.append("{\"item_type\":\"0\",\"item_id\":").append(Site.js(v.thread)).append(",\"create_time\":").append(i.time)
					.append(",\"item_data\":{\"video_id\":").append(Site.js(v.id))
					.append(",\"title\":").append(Site.js(v.title))
					.append(",\"thumbnail_url\":").append(Site.js(Play.thumbnail(v)))
					.append(",\"first_retrieve\":").append(v.firstRetrieve)
					.append(",\"view_counter\":").append(Site.js(String.valueOf(v.views)))
					.append(",\"mylist_counter\":").append(Site.js(String.valueOf(s.mylistCount(v))))
					.append(",\"num_res\":").append(Site.js(String.valueOf(comments(v))))
					.append(",\"length_seconds\":").append(Site.js(String.valueOf(v.seconds)))
					.append(",\"deleted\":").append(Site.js(v.deleted ? "1" : "0")).append("}}");
		}
		return b.append(']').toString();
	}

	static Site.Resp fail(String description) {
		return Site.json("{\"status\":\"fail\",\"error\":{\"description\":" + Site.js(description) + "}}");
	}

	static Site.Resp itemList(List<Store.Item> items) {
		return Site.json("{\"mylistitem\":" + itemsJson(items) + "}");
	}

	static Site.Resp deflistList(Site.Req q) {
		Store.User u = q.user();
		if (u == null) {
			return fail("ログインしてください");
		}
		return itemList(Site.store.deflists.getOrDefault(u.id, List.of()));
	}

	static Site.Resp mylistList(Site.Req q) {
		Store.Mylist m = ownMylist(q, q.q("group_id"));
		return m == null ? fail("マイリストが見つかりません") : itemList(m.items);
	}

	/** the logged-in user's mylist of that id, or null */
	static Store.Mylist ownMylist(Site.Req q, String id) {
		Store.User u = q.user();
		Store.Mylist m = Site.store.mylists.get(id);
		return u == null || m == null || !m.userId.equals(u.id) ? null : m;
	}

	static Site.Resp mylistGroups(Site.Req q) {
		Store.User u = q.user();
		if (u == null) {
			return fail("ログインしてください");
		}
		StringBuilder b = new StringBuilder("{\"mylistgroup\":[");
		for (Store.Mylist m : Site.store.mylists.values()) {
			if (m.userId.equals(u.id)) {
				if (b.charAt(b.length() - 1) != '[') {
					b.append(',');
				}
				b.append("{\"id\":").append(Site.js(m.id)).append(",\"name\":").append(Site.js(m.name)).append('}');
			}
		}
		return Site.json(b.append("]}").toString());
	}

	/** the logged-in user when the token was given to them, else null */
	static Store.User tokenUser(Site.Req q, String kind) {
		Store.User u = q.user();
		return u != null && u.id.equals(Site.store.tokens.get(kind + ":" + q.f("token"))) ? u : null;
	}

	/** www.nicovideo.jp/my/history: the HTML history with its delete token */
	static Site.Resp historyPage(Site.Req q) {
		Store s = Site.store;
		Store.User u = q.user();
		if (u == null) {
			return loginPage();
		}
		String token = s.newToken("history", u.id);
		List<Store.Item> items = new ArrayList<>(s.histories.getOrDefault(u.id, List.of()));
		items.sort(Comparator.comparingLong(i -> -i.time));
		int page = page(q);
		StringBuilder b = new StringBuilder("<html><head>\n");
		b.append("<script type=\"text/javascript\">\nvar historyAction = new VideoViewHistory.Action('").append(token).append("');\n</script>\n");
		b.append("</head><body>\n<!-- content -->\n<div class=\"content\" id=\"history\"><div class=\"articleBody\">\n<div id=\"historyList\">\n");
		List<Store.Item> part = slice(items, page);
		if (part.isEmpty()) {
			b.append("<div class=\"notice\">視聴履歴はありません。</div>\n");
		}
		for (Store.Item i : part) {
			Store.Video v = s.videos.get(i.videoId);
			b.append("<div class=\"outer\" id=\"").append(v.id).append("\">\n<div class=\"thumbContainer\"><a href=\"watch/").append(v.id)
					.append("\"><img src=\"").append(Play.thumbnail(v)).append("\" class=\"video\" alt=\"\"></a><span class=\"videoTime\">")
					.append(Play.length(v.seconds)).append("</span></div>\n")
					.append("<div class=\"section\"><h5><a href=\"watch/").append(v.id).append("\">").append(Site.esc(v.title)).append("</a></h5>\n")
					.append("<p class=\"posttime\">").append(Play.ymd(i.time)).append(" 視聴</p>\n")
					.append("<ul class=\"metadata\"><li class=\"play\">再生:").append(Play.comma(v.views)).append("</li><li class=\"comment\">コメント:")
					.append(Play.comma(comments(v))).append("</li></ul>\n")
					.append("<a href=\"javascript:void(0);\" class=\"deleteBtn\" id=\"history_").append(v.id).append("\">削除</a>\n</div>\n</div>\n");
		}
		b.append("</div>\n<div class=\"pager\">");
		if (page * PAGE < items.size()) {
			b.append("<a href=\"/my/history?page=").append(page + 1).append("\">次のページ</a>");
		}
		b.append("</div>\n</div></div>\n<!-- //content -->\n</body></html>\n");
		return Site.html(b.toString());
	}

	/** POST /my/history: mode=delete&video_id=…&token=… */
	static Site.Resp historyDelete(Site.Req q) {
		Store.User u = tokenUser(q, "history");
		if (u == null) {
			return fail("不正なトークンです");
		}
		Site.store.histories.getOrDefault(u.id, new ArrayList<>()).removeIf(i -> i.videoId.equals(q.f("video_id")));
		return Site.json("{\"status\":\"ok\"}");
	}

	// ---- the public mylist page ----

	static Site.Resp mylistPage(Site.Req q, String id) {
		Store.Mylist m = Site.store.mylists.get(id);
		if (m == null) {
			return Site.notFound();
		}
		if (!m.isPublic && ownMylist(q, id) == null) {
			return new Site.Resp(403, "text/html; charset=utf-8", "<html><body>このマイリストは非公開です</body></html>");
		}
		return Site.html("<html><head><title>" + Site.esc(m.name) + " - ニコニコ動画</title>\n<script type=\"text/javascript\">\n"
				+ "\tMylist.preload(" + m.id + ", " + itemsJson(m.items) + ");\n</script>\n</head><body></body></html>\n");
	}

	// ---- token pages and list changes ----

	static Site.Resp loginPage() {
		return Site.html("<html><body><p class=\"notice__text\">ログインしてください</p></body></html>\n");
	}

	/** /my/mylist and /mylist_add/video/<id>: the page's NicoAPI.token allows the list changes */
	static Site.Resp tokenPage(Site.Req q) {
		Store.User u = q.user();
		if (u == null) {
			return loginPage();
		}
		return Site.html("<html><head><script type=\"text/javascript\">\nvar NicoAPI = {};\nNicoAPI.token = \"" + Site.store.newToken("api", u.id) + "\";\n</script></head><body></body></html>\n");
	}

	/** POST /api/mylist/add|delete and /api/deflist/add|delete: token, item_id or id_list[0][], group_id for a mylist */
	static Site.Resp change(Site.Req q, boolean mylist, boolean add) {
		Store s = Site.store;
		Store.User u = tokenUser(q, "api");
		if (u == null) {
			return fail("不正なトークンです");
		}
		List<Store.Item> items;
		if (mylist) {
			Store.Mylist m = ownMylist(q, q.f("group_id"));
			if (m == null) {
				return fail("マイリストが見つかりません");
			}
			items = m.items;
		} else {
			items = s.deflists.computeIfAbsent(u.id, k -> new ArrayList<>());
		}
		if (!add) {
			Store.Video v = s.video(q.f("id_list[0][]"));
			items.removeIf(i -> v != null && i.videoId.equals(v.id));
			return Site.json("{\"status\":\"ok\"}");
		}
		Store.Video v = s.video(q.f("item_id"));
		if (v == null || v.deleted) {
			return fail("動画が見つかりません");
		}
		if (items.stream().anyMatch(i -> i.videoId.equals(v.id))) {
			return fail("すでに登録されています");
		}
		items.add(new Store.Item(v.id, Store.now()));
		return Site.json("{\"status\":\"ok\"}");
	}

	// ---- timeline ----

	static String created(long t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Instant.ofEpochSecond(t).atOffset(Store.JST));
	}

	static Site.Resp timeline(Site.Req q) {
		Store s = Site.store;
		Store.User u = q.user();
		if (u == null) {
			return Site.json("{\"status\":\"fail\"}");
		}
		List<Store.Event> mine = new ArrayList<>();
		for (Store.Event e : s.events) {
			if (e.receiver.equals(u.id)) {
				mine.add(e);
			}
		}
		// newest first; the cursor is the id of the last event shown, the next page starts below it
		mine.sort(Comparator.comparingLong((Store.Event e) -> -e.time).thenComparingLong(e -> -e.id));
		String cursor = q.q("cursor");
		int start = 0;
		if (!cursor.isEmpty()) {
			start = mine.size();
			for (int i = 0; i < mine.size(); i++) {
				if (String.valueOf(mine.get(i).id).equals(cursor)) {
					start = i + 1;
				}
			}
		}
		List<Store.Event> part = mine.subList(start, Math.min(mine.size(), start + TIMELINE_PAGE));
		StringBuilder b = new StringBuilder("{\"status\":\"ok\",\"meta\":{\"minId\":")
				.append(Site.js(start + TIMELINE_PAGE < mine.size() ? String.valueOf(part.get(part.size() - 1).id) : "")).append("},\"data\":[");
		for (Store.Event e : part) {
			Store.Video v = s.videos.get(e.videoId);
			Store.User sender = s.users.get(e.sender);
			if (e != part.get(0)) {
				b.append(',');
			}
			b.append("{\"topic\":").append(Site.js(e.topic)).append(",\"createdAt\":").append(Site.js(created(e.time)))
					.append(",\"senderNiconicoUser\":{\"id\":").append(Site.js(sender.id)).append(",\"nickname\":").append(Site.js(sender.nickname))
					.append(",\"icons\":{\"tags\":{\"defaultValue\":{\"urls\":{\"s50x50\":")
					.append(Site.js("https://secure-dcdn.cdn.nimg.jp/nicoaccount/usericon/defaults/blank_s.jpg"))
					.append("}}}}}")
					.append(",\"video\":{\"id\":").append(Site.js(v.id)).append(",\"title\":").append(Site.js(v.title))
					.append(",\"thumbnailUrl\":{\"normal\":").append(Site.js(Play.thumbnail(v))).append("}}}");
		}
		return Site.json(b.append("]}").toString());
	}
}
