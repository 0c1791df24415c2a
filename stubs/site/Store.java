// Stand-in for the video site, written for tests: the state of the stand-in server (data.tsv plus
// what requests changed, in memory). Not the real service.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {
	static final ZoneOffset JST = ZoneOffset.ofHours(9);

	static class User {
		String id, mail, password, nickname;
		boolean premium, thumbPage;
	}

	static class Video {
		String id, thread, userId, genre, title, description;
		int seconds;
		long firstRetrieve, views, mylistCounter;
		boolean deleted;
		List<String> tags = new ArrayList<>();
		List<Boolean> locked = new ArrayList<>();
	}

	static class Mylist {
		String id, userId, name, description;
		boolean isPublic;
		List<Item> items = new ArrayList<>();
	}

	static class Item {
		String videoId;
		long time;
		Item(String videoId, long time) { this.videoId = videoId; this.time = time; }
	}

	static class Event {
		String receiver, topic, sender, videoId;
		long id, time;
	}

	static class Chat {
		String thread, mail, userId, text;
		int no, vpos, score;
		long date;
		boolean premium;
	}

	/** a thread of another comment source (dalnonix group, nosub player, saymove / momovideo movie) */
	static class Source {
		String service, movieId, key, title;
		int share;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Video> videos = new LinkedHashMap<>();
	final Map<String, Mylist> mylists = new LinkedHashMap<>();
	final Map<String, List<Item>> deflists = new HashMap<>();
	final Map<String, List<Item>> histories = new HashMap<>();
	final List<Event> events = new ArrayList<>();
	final Map<String, List<Chat>> chats = new HashMap<>();
	final List<Source> sources = new ArrayList<>();
	/** service + ":" + key → comments, in posting order (no = index + 1) */
	final Map<String, List<Chat>> otherChats = new HashMap<>();
	/** session cookie value → user id */
	final Map<String, String> sessions = new HashMap<>();
	/** kind + ":" + token → what it stands for (see newToken(kind, value)) */
	final Map<String, String> tokens = new HashMap<>();
	/** session API: the session ids made */
	final Set<String> playSessions = new HashSet<>();
	final SecureRandom random = new SecureRandom();
	/** makes tickets differ between runs */
	final String secret = newToken();

	static long time(String s) {
		return LocalDateTime.parse(s).toEpochSecond(JST);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	Store(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			switch (f[0]) {
			case "user": {
				User u = new User();
				u.id = f[1]; u.mail = f[2]; u.password = f[3]; u.nickname = f[4];
				u.premium = "1".equals(f[5]); u.thumbPage = "1".equals(f[6]);
				users.put(u.id, u);
				break;
			}
			case "video": {
				Video v = new Video();
				v.id = f[1]; v.thread = f[2]; v.userId = f[3]; v.seconds = Integer.parseInt(f[4]);
				v.firstRetrieve = time(f[5]); v.views = Long.parseLong(f[6]);
				v.mylistCounter = Long.parseLong(f[7]); v.deleted = "1".equals(f[8]);
				v.genre = f[9];
				for (String t : f[10].split(",")) {
					boolean lock = t.startsWith("*");
					v.tags.add(lock ? t.substring(1) : t);
					v.locked.add(lock);
				}
				v.title = f[11]; v.description = f[12];
				videos.put(v.id, v);
				break;
			}
			case "mylist": {
				Mylist m = new Mylist();
				m.id = f[1]; m.userId = f[2]; m.isPublic = "1".equals(f[3]); m.name = f[4]; m.description = f[5];
				mylists.put(m.id, m);
				break;
			}
			case "item":
				mylists.get(f[1]).items.add(new Item(f[2], time(f[3])));
				break;
			case "deflist":
				deflists.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Item(f[2], time(f[3])));
				break;
			case "history":
				histories.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Item(f[2], time(f[3])));
				break;
			case "event": {
				Event e = new Event();
				e.receiver = f[1]; e.time = time(f[2]); e.topic = f[3]; e.sender = f[4]; e.videoId = f[5];
				e.id = events.size() + 1;
				events.add(e);
				break;
			}
			case "chat": {
				Chat c = new Chat();
				c.thread = f[1]; c.vpos = Integer.parseInt(f[2]); c.date = time(f[3]); c.mail = f[4];
				c.userId = f[5]; c.premium = "1".equals(f[6]); c.text = f[7];
				c.score = f.length > 8 && !f[8].isEmpty() ? Integer.parseInt(f[8]) : 0;
				addChat(c);
				break;
			}
			case "source": {
				Source o = new Source();
				o.service = f[1]; o.movieId = f[2]; o.key = f[3]; o.share = Integer.parseInt(f[4]); o.title = f[5];
				sources.add(o);
				break;
			}
			case "comment": {
				Chat c = new Chat();
				c.thread = f[2]; c.vpos = Integer.parseInt(f[3]); c.date = time(f[4]); c.mail = f[5]; c.userId = f[6]; c.text = f[7];
				addOtherChat(f[1], c);
				break;
			}
			default:
				throw new IOException("unknown record: " + line);
			}
		}
	}

	void addChat(Chat c) {
		List<Chat> list = chats.computeIfAbsent(c.thread, k -> new ArrayList<>());
		c.no = list.size() + 1;
		list.add(c);
	}

	void addOtherChat(String service, Chat c) {
		List<Chat> list = otherChats.computeIfAbsent(service + ":" + c.thread, k -> new ArrayList<>());
		c.no = list.size() + 1;
		list.add(c);
	}

	List<Chat> otherChats(String service, String key) {
		return otherChats.getOrDefault(service + ":" + key, List.of());
	}

	List<Chat> chats(String thread) {
		return chats.getOrDefault(thread, List.of());
	}

	String newToken() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	/**
	 * A token given out: "history" and "api" (the list pages' tokens) and "dmc" (the session API's)
	 * stand for a user id, "threadkey" for a thread, "postkey" for a thread, block and user id.
	 */
	String newToken(String kind, String value) {
		String token = newToken();
		tokens.put(kind + ":" + token, value);
		return token;
	}

	/** A video by its id (sm/so) or by its thread number. */
	Video video(String id) {
		Video v = videos.get(id);
		return v != null ? v : videoByThread(id);
	}

	Video videoByThread(String thread) {
		for (Video w : videos.values()) {
			if (w.thread.equals(thread)) {
				return w;
			}
		}
		return null;
	}

	User userByMail(String mail) {
		for (User u : users.values()) {
			if (!u.mail.isEmpty() && u.mail.equalsIgnoreCase(mail)) {
				return u;
			}
		}
		return null;
	}

	Chat lastChat(String thread) {
		List<Chat> list = chats(thread);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** a watched video goes to the top of the user's history */
	void watched(String userId, String videoId) {
		List<Item> list = histories.computeIfAbsent(userId, k -> new ArrayList<>());
		list.removeIf(i -> i.videoId.equals(videoId));
		list.add(new Item(videoId, now()));
	}

	/** mylist_counter from data plus the mylists that hold the video now */
	long mylistCount(Video v) {
		long n = v.mylistCounter;
		for (Mylist m : mylists.values()) {
			for (Item i : m.items) {
				if (i.videoId.equals(v.id)) {
					n++;
				}
			}
		}
		return n;
	}
}
