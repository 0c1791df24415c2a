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
		try {
			return Math.max(1, Integer.parseInt(q.q("page")));
		} catch (NumberFormatException e) {
			return 1;
		}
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

	static <T> List<T> slice(List<T> l, int page, int size) {
		int from = Math.min(l.size(), (page - 1) * size);
		return l.subList(from, Math.min(l.size(), from + size));
	}

	/** description without markup, for list pages */
	static String plain(String d) {
		return d.replaceAll("<[^>]*>", " ");
	}

	static long lastCommentTime(Store.Video v) {
		Store.Chat c = Site.store.lastChat(v.thread);
		return c == null ? 0 : c.date;
	}

	// ---- ranking ----

	static Site.Resp ranking(Site.Req q, String genre) {
		Store s = Site.store;
		String term = q.q("term").isEmpty() ? "24h" : q.q("term");
		long span;
		switch (term) {
		case "hour": span = 3600; break;
		case "24h": span = 86400; break;
		case "week": span = 7 * 86400; break;
		case "month": span = 30 * 86400; break;
		case "total": span = -1; break;
		default: return Site.notFound();
		}
		String tag = q.q("tag");
		long now = System.currentTimeMillis() / 1000;
		List<Store.Video> l = new ArrayList<>();
		for (Store.Video v : publicVideos()) {
			if ((genre.equals("all") || genre.equals(v.genre)) && (tag.isEmpty() || hasTag(v, tag))) {
				l.add(v);
			}
		}
		// total: by views; other terms: by comments posted within the term, then by views
		l.sort(Comparator.comparingLong((Store.Video v) -> span < 0 ? 0 : -recentComments(v, now - span))
				.thenComparingLong(v -> -v.views));
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n");
		b.append("<title>").append(Site.esc(genre)).append(tag.isEmpty() ? "" : " " + Site.esc(tag)).append(" ランキング (")
				.append(Site.esc(term)).append(") - ニコニコ動画</title>\n</head><body>\n");
		b.append("<div class=\"SpecifiedRanking\">\n<div class=\"SpecifiedRanking-main\">\n<div class=\"RankingMainVideo-list\">\n");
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
					.append(" コメ <span class=\"CommentCount\">").append(Play.comma(s.commentCount(v.thread))).append("</span>")
					.append(" マイ <span class=\"MylistCount\">").append(Play.comma(s.mylistCount(v))).append("</span></div></div></div>\n");
		}
		b.append("</div>\n</div>\n<div class=\"SpecifiedRanking-sub\">\n<ul class=\"GenreList\">\n");
		for (String g : new String[] {"all", "anime", "game", "music_sound", "animal", "commentary_lecture", "other"}) {
			b.append("<li><a href=\"/ranking/genre/").append(g).append("?term=").append(term).append("\">").append(g).append("</a></li>\n");
		}
		b.append("</ul>\n</div>\n</div>\n<footer><p>stand-in for tests</p></footer>\n</body></html>\n");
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
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n<title>")
				.append(recent ? "新着コメント動画" : "新着投稿動画").append(" - ニコニコ動画</title>\n</head><body>\n");
		b.append("<div id=\"PAGEBODY\">\n<h1>").append(recent ? "新着コメント動画" : "新着投稿動画").append(" (").append(page).append("ページ目)</h1>\n");
		b.append("<div class=\"content_672\">\n<table width=\"624\" cellpadding=\"4\" cellspacing=\"0\" summary=\"\">\n");
		List<Store.Video> part = slice(l, page, PAGE);
		if (part.isEmpty()) {
			b.append("<tr><td><p class=\"TXT12\">動画がありません。</p></td></tr>\n");
		}
		for (Store.Video v : part) {
			b.append("<tr valign=\"top\">\n<td><a href=\"watch/").append(v.id).append("\"><img src=\"").append(Play.thumbnail(v))
					.append("\" class=\"img_std96\" alt=\"\"></a></td>\n")
					.append("<td><p class=\"TXT12\"><a href=\"watch/").append(v.id).append("\" class=\"watch\">").append(Site.esc(v.title)).append("</a></p>\n")
					.append("<p class=\"vinfo_description\">").append(Site.esc(plain(v.description))).append("</p>\n")
					.append("<p class=\"TXT10\">再生：<strong>").append(Play.comma(v.views)).append("</strong> コメント：<strong>")
					.append(Play.comma(s.commentCount(v.thread))).append("</strong> マイリスト：<strong>").append(Play.comma(s.mylistCount(v)))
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
		b.append("</div>\n</div>\n<div class=\"content_312\">\n<p>ランキング: <a href=\"/ranking/genre/all\">総合</a></p>\n</div>\n</div>\n</body></html>\n");
		return Site.html(b.toString());
	}

	// ---- search/<kw>, tag/<kw> ----

	static Site.Resp search(Site.Req q, String keyword, boolean tag) {
		Store s = Site.store;
		List<Store.Video> l = new ArrayList<>();
		String[] words = keyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
		for (Store.Video v : publicVideos()) {
			boolean ok = true;
			if (tag) {
				ok = hasTag(v, keyword.trim());
			} else {
				String text = (v.title + " " + v.description + " " + String.join(" ", v.tags)).toLowerCase(Locale.ROOT);
				for (String w : words) {
					ok &= !w.isEmpty() && text.contains(w);
				}
			}
			if (ok) {
				l.add(v);
			}
		}
		String sort = q.q("sort").isEmpty() ? "f" : q.q("sort");
		boolean asc = "a".equals(q.q("order"));
		Comparator<Store.Video> c;
		switch (sort) {
		case "n": c = Comparator.comparingLong(v -> v.firstRetrieve); break;
		case "v": c = Comparator.comparingLong(v -> v.views); break;
		case "r": c = Comparator.comparingLong(v -> s.commentCount(v.thread)); break;
		case "m": c = Comparator.comparingLong(v -> s.mylistCount(v)); break;
		case "l": c = Comparator.comparingLong(v -> v.seconds); break;
		case "h": c = Comparator.comparingLong(v -> relevance(v, words)); break;
		// f: popularity
		default: c = Comparator.comparingLong(v -> v.views + 10 * s.mylistCount(v) + 5L * s.commentCount(v.thread)); break;
		}
		l.sort(asc ? c : c.reversed());
		int page = page(q);
		String base = (tag ? "/tag/" : "/search/") + Site.enc(keyword.trim()) + "?sort=" + sort + "&amp;order=" + (asc ? "a" : "d");
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n<title>")
				.append(Site.esc(keyword)).append(tag ? "の動画 - タグ検索" : "の動画 - キーワード検索").append(" - ニコニコ動画</title>\n</head><body>\n");
		b.append("<div class=\"container\">\n<div class=\"searchResult\">\n<p class=\"dataValue\"><span class=\"num\">").append(l.size())
				.append("</span>件</p>\n");
		List<Store.Video> part = slice(l, page, PAGE);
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
						.append("</span></li><li class=\"count comment\">コメ <span class=\"value\">").append(Play.comma(s.commentCount(v.thread)))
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
		b.append("<div style=\"display:none;\" data-tags=\"").append(Site.esc(keyword)).append("\"></div>\n</div>\n</div>\n</body></html>\n");
		return Site.html(b.toString());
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

	// ---- mylist JSON (deflist, mylist, history, public mylist page) ----

	static String itemJson(Store.Item i) {
		Store s = Site.store;
		Store.Video v = s.videos.get(i.videoId);
		StringBuilder b = new StringBuilder("{\"item_type\":\"0\",\"item_id\":").append(Site.js(v.thread))
				.append(",\"description\":\"\",\"create_time\":").append(i.time).append(",\"update_time\":").append(i.time)
				.append(",\"watch\":0,\"item_data\":{\"video_id\":").append(Site.js(v.id))
				.append(",\"title\":").append(Site.js(v.title))
				.append(",\"thumbnail_url\":").append(Site.js(Play.thumbnail(v)))
				.append(",\"first_retrieve\":").append(v.firstRetrieve)
				.append(",\"update_time\":").append(v.firstRetrieve)
				.append(",\"view_counter\":").append(Site.js(String.valueOf(v.views)))
				.append(",\"mylist_counter\":").append(Site.js(String.valueOf(s.mylistCount(v))))
				.append(",\"num_res\":").append(Site.js(String.valueOf(s.commentCount(v.thread))))
				.append(",\"group_type\":\"default\"")
				.append(",\"length_seconds\":").append(Site.js(String.valueOf(v.seconds)))
				.append(",\"deleted\":").append(Site.js(v.deleted ? "1" : "0"));
		Store.Chat last = s.lastChat(v.thread);
		b.append(",\"last_res_body\":").append(Site.js(last == null ? "" : last.text))
				.append(",\"watch_id\":").append(Site.js(v.id)).append("}}");
		return b.toString();
	}

	static String itemsJson(List<Store.Item> items) {
		StringBuilder b = new StringBuilder("[");
		synchronized (Site.store) {
			for (Store.Item i : items) {
				if (b.length() > 1) {
					b.append(',');
				}
				b.append(itemJson(i));
			}
		}
		return b.append(']').toString();
	}

	static Site.Resp fail(String code, String description) {
		return Site.json("{\"error\":{\"code\":" + Site.js(code) + ",\"description\":" + Site.js(description) + "},\"status\":\"fail\"}");
	}

	static Site.Resp deflistList(Site.Req q) {
		Store.User u = q.user();
		if (u == null) {
			return fail("NOAUTH", "ログインしてください");
		}
		List<Store.Item> items;
		synchronized (Site.store) {
			items = new ArrayList<>(Site.store.deflists.getOrDefault(u.id, new ArrayList<>()));
		}
		return Site.json("{\"mylistitem\":" + itemsJson(items) + ",\"status\":\"ok\"}");
	}

	static Site.Resp mylistList(Site.Req q) {
		Store.User u = q.user();
		if (u == null) {
			return fail("NOAUTH", "ログインしてください");
		}
		Store.Mylist m = Site.store.mylists.get(q.q("group_id"));
		if (m == null || !m.userId.equals(u.id)) {
			return fail("NONEXIST", "マイリストが見つかりません");
		}
		List<Store.Item> items;
		synchronized (Site.store) {
			items = new ArrayList<>(m.items);
		}
		return Site.json("{\"mylistitem\":" + itemsJson(items) + ",\"status\":\"ok\"}");
	}

	static Site.Resp mylistGroups(Site.Req q) {
		Store.User u = q.user();
		if (u == null) {
			return fail("NOAUTH", "ログインしてください");
		}
		StringBuilder b = new StringBuilder("{\"mylistgroup\":[");
		synchronized (Site.store) {
			for (Store.Mylist m : Site.store.mylists.values()) {
				if (m.userId.equals(u.id)) {
					if (b.charAt(b.length() - 1) != '[') {
						b.append(',');
					}
					b.append("{\"id\":").append(Site.js(m.id)).append(",\"user_id\":").append(Site.js(m.userId))
							.append(",\"name\":").append(Site.js(m.name)).append(",\"description\":").append(Site.js(m.description))
							.append(",\"public\":").append(Site.js(m.isPublic ? "1" : "0")).append(",\"default_sort\":\"1\"")
							.append(",\"create_time\":").append(m.created).append(",\"update_time\":").append(m.created)
							.append(",\"sort_order\":\"0\",\"icon_id\":\"0\"}");
				}
			}
		}
		return Site.json(b.append("],\"status\":\"ok\"}").toString());
	}

	static List<Store.Item> history(Store.User u) {
		List<Store.Item> items;
		synchronized (Site.store) {
			items = new ArrayList<>(Site.store.histories.getOrDefault(u.id, new ArrayList<>()));
		}
		items.sort(Comparator.comparingLong(i -> -i.time));
		return items;
	}

	/** www.nicovideo.jp/my/history: the HTML history with its delete token */
	static Site.Resp historyPage(Site.Req q) {
		Store s = Site.store;
		Store.User u = q.user();
		if (u == null) {
			return loginPage();
		}
		String token = s.newToken();
		synchronized (s) {
			s.tokens.put("history:" + token, u.id);
		}
		List<Store.Item> items = history(u);
		int page = page(q);
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n<title>視聴履歴 - ニコニコ動画</title>\n");
		b.append("<script type=\"text/javascript\">\nvar historyAction = new VideoViewHistory.Action('").append(token).append("');\n</script>\n");
		b.append("</head><body>\n<!-- content -->\n<div class=\"content\" id=\"history\"><div class=\"articleBody\">\n");
		b.append("<div class=\"buttonOuter\"><a href=\"https://live.nicovideo.jp/history\">生放送の視聴履歴</a></div>\n<div id=\"historyList\">\n");
		List<Store.Item> part = slice(items, page, PAGE);
		if (part.isEmpty()) {
			b.append("<div class=\"notice\">視聴履歴はありません。</div>\n");
		}
		synchronized (s) {
			for (Store.Item i : part) {
				Store.Video v = s.videos.get(i.videoId);
				b.append("<div class=\"outer\" id=\"").append(v.id).append("\">\n<div class=\"thumbContainer\"><a href=\"watch/").append(v.id)
						.append("\"><img src=\"").append(Play.thumbnail(v)).append("\" class=\"video\" alt=\"\"></a><span class=\"videoTime\">")
						.append(Play.length(v.seconds)).append("</span></div>\n")
						.append("<div class=\"section\"><h5><a href=\"watch/").append(v.id).append("\">").append(Site.esc(v.title)).append("</a></h5>\n")
						.append("<p class=\"posttime\">").append(Play.ymd(i.time)).append(" 視聴</p>\n")
						.append("<ul class=\"metadata\"><li class=\"play\">再生:").append(Play.comma(v.views)).append("</li><li class=\"comment\">コメント:")
						.append(Play.comma(s.commentCount(v.thread))).append("</li></ul>\n")
						.append("<a href=\"/mylist_add/video/").append(v.id).append("\" class=\"mylistAdd\">マイリスト</a>\n")
						.append("<a href=\"javascript:void(0);\" class=\"deleteBtn\" id=\"history_").append(v.id).append("\">削除</a>\n</div>\n</div>\n");
			}
		}
		b.append("</div>\n<div class=\"pager\">");
		if (page * PAGE < items.size()) {
			b.append("<a href=\"/my/history?page=").append(page + 1).append("\">次のページ</a>");
		}
		b.append("</div>\n</div></div>\n<!-- //content -->\n</body></html>\n");
		return Site.html(b.toString());
	}

	static Site.Resp historyDelete(Site.Req q) {
		Store s = Site.store;
		Store.User u = q.user();
		if (u == null) {
			return fail("NOAUTH", "ログインしてください");
		}
		synchronized (s) {
			if (!u.id.equals(s.tokens.get("history:" + q.f("token")))) {
				return fail("INVALIDTOKEN", "不正なトークンです");
			}
			if (!"delete".equals(q.f("mode"))) {
				return fail("PARAMERROR", "mode が不正です");
			}
			List<Store.Item> list = s.histories.getOrDefault(u.id, new ArrayList<>());
			String id = q.f("video_id");
			if (!list.removeIf(i -> i.videoId.equals(id))) {
				return fail("NONEXIST", "履歴にない動画です");
			}
		}
		return Site.json("{\"status\":\"ok\"}");
	}

	// ---- the public mylist page ----

	static Site.Resp mylistPage(Site.Req q, String id) {
		Store.Mylist m = Site.store.mylists.get(id);
		Store.User u = q.user();
		if (m == null) {
			return Site.notFound();
		}
		if (!m.isPublic && (u == null || !u.id.equals(m.userId))) {
			return new Site.Resp(403, "text/html; charset=utf-8", "<html><head><title>非公開マイリスト - ニコニコ動画</title></head><body>このマイリストは非公開です</body></html>");
		}
		List<Store.Item> items;
		synchronized (Site.store) {
			items = new ArrayList<>(m.items);
		}
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\">\n");
		b.append("<title>").append(Site.esc(m.name)).append(" - ").append(Site.esc(Play.nickname(m.userId))).append("さんの公開マイリスト - ニコニコ動画</title>\n");
		b.append("</head><body>\n<h1 id=\"SYS_box_mylist_header\">").append(Site.esc(m.name)).append("</h1>\n<p class=\"mylist_description\">")
				.append(Site.esc(m.description)).append("</p>\n");
		b.append("<script type=\"text/javascript\">\n");
		b.append("\tMylist.preload(").append(m.id).append(", ").append(itemsJson(items)).append(");\n");
		b.append("</script>\n</body></html>\n");
		return Site.html(b.toString());
	}

	// ---- token pages and list changes ----

	static Site.Resp loginPage() {
		return Site.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>ログイン - niconico</title></head>"
				+ "<body><p class=\"notice__text\">ログインしてください</p></body></html>\n");
	}

	static Site.Resp tokenPage(Site.Req q, String title) {
		Store s = Site.store;
		Store.User u = q.user();
		if (u == null) {
			return loginPage();
		}
		String token = s.newToken();
		synchronized (s) {
			s.tokens.put("api:" + token, u.id);
		}
		return Site.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>" + Site.esc(title) + " - ニコニコ動画</title>\n"
				+ "<script type=\"text/javascript\">\nvar NicoAPI = {};\nNicoAPI.token = \"" + token + "\";\n</script>\n"
				+ "</head><body><h1>" + Site.esc(title) + "</h1><p>" + Site.esc(u.nickname) + " さん</p></body></html>\n");
	}

	/** POST /api/mylist/add|delete and /api/deflist/add|delete */
	static Site.Resp change(Site.Req q, boolean mylist, boolean add) {
		Store s = Site.store;
		Store.User u = q.user();
		if (u == null) {
			return fail("NOAUTH", "ログインしてください");
		}
		synchronized (s) {
			if (!u.id.equals(s.tokens.get("api:" + q.f("token")))) {
				return fail("INVALIDTOKEN", "不正なトークンです");
			}
			if (!"0".equals(q.f("item_type"))) {
				return fail("PARAMERROR", "item_type が不正です");
			}
			List<Store.Item> items;
			if (mylist) {
				Store.Mylist m = s.mylists.get(q.f("group_id"));
				if (m == null || !m.userId.equals(u.id)) {
					return fail("NONEXIST", "マイリストが見つかりません");
				}
				items = m.items;
			} else {
				items = s.deflists.computeIfAbsent(u.id, k -> new ArrayList<>());
			}
			if (add) {
				Store.Video v = s.video(q.f("item_id"));
				if (v == null || v.deleted) {
					return fail("NONEXIST", "動画が見つかりません");
				}
				for (Store.Item i : items) {
					if (i.videoId.equals(v.id)) {
						return fail("EXIST", "すでに登録されています");
					}
				}
				items.add(new Store.Item(v.id, System.currentTimeMillis() / 1000));
				if (!mylist) {
					s.deflistAdded(u.id, v.id);
				}
			} else {
				List<String> ids = q.form.getOrDefault("id_list[0][]", new ArrayList<>());
				if (ids.isEmpty()) {
					return fail("PARAMERROR", "id_list がありません");
				}
				int removed = 0;
				for (String id : ids) {
					Store.Video v = s.video(id);
					if (v != null && items.removeIf(i -> i.videoId.equals(v.id))) {
						removed++;
					}
				}
				if (removed == 0) {
					return fail("NONEXIST", "登録されていない動画です");
				}
				return Site.json("{\"delete_count\":" + removed + ",\"status\":\"ok\"}");
			}
		}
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
			return new Site.Resp(401, "application/json; charset=utf-8", "{\"meta\":{\"status\":401},\"status\":\"fail\"}");
		}
		List<Store.Event> mine = new ArrayList<>();
		synchronized (s) {
			for (int i = 0; i < s.events.size(); i++) {
				Store.Event e = s.events.get(i);
				if (e.receiver.equals(u.id)) {
					mine.add(e);
				}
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
		StringBuilder b = new StringBuilder("{\"meta\":{\"status\":200,\"maxId\":");
		b.append(Site.js(part.isEmpty() ? "" : String.valueOf(part.get(0).id))).append(",\"minId\":")
				.append(Site.js(start + TIMELINE_PAGE < mine.size() ? String.valueOf(part.get(part.size() - 1).id) : ""))
				.append(",\"impressionId\":").append(Site.js(s.newToken())).append(",\"clientAppGroup\":\"pc_myrepo\",\"_limit\":")
				.append(TIMELINE_PAGE).append("},\"data\":[");
		boolean first = true;
		for (Store.Event e : part) {
			Store.Video v = s.videos.get(e.videoId);
			Store.User sender = s.users.get(e.sender);
			if (!first) {
				b.append(',');
			}
			first = false;
			b.append("{\"id\":").append(Site.js(String.valueOf(e.id))).append(",\"topic\":").append(Site.js(e.topic))
					.append(",\"createdAt\":").append(Site.js(created(e.time))).append(",\"isVisible\":true,\"isMuted\":false")
					.append(",\"senderNiconicoUser\":{\"id\":").append(Site.js(sender.id)).append(",\"nickname\":").append(Site.js(sender.nickname))
					.append(",\"icons\":{\"tags\":{\"defaultValue\":{\"urls\":{\"s50x50\":")
					.append(Site.js("https://secure-dcdn.cdn.nimg.jp/nicoaccount/usericon/defaults/blank_s.jpg"))
					.append("}}}}}")
					.append(",\"video\":{\"id\":").append(Site.js(v.id)).append(",\"title\":").append(Site.js(v.title))
					.append(",\"status\":").append(Site.js(v.deleted ? "deleted" : "public"))
					.append(",\"thumbnailUrl\":{\"normal\":").append(Site.js(Play.thumbnail(v))).append("}}}");
		}
		b.append("],\"status\":\"ok\"}");
		return Site.json(b.toString());
	}
}
