// Stand-in for the app's book-store server http://<host>:8080/mobileback/... (see README; catalogue in stubs/server/data)
package com.velrerex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BookServer {
	static final String BASE = "http://api.reader.example:8080/mobileback/";
	private static final String SECRET = "velrerex-stand-in";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final Object LOCK = new Object();
	private static HttpServer server;
	private static File dir;
	private static Map<String, Object> cat;
	private static List<Map<String, Object>> books;
	private static final Map<String, Long> sessions = new HashMap<>();
	private static final List<Account> accounts = new ArrayList<>();
	private static final List<Map<String, Object>> reviews = new ArrayList<>();
	private static final List<Map<String, Object>> records = new ArrayList<>();
	private static final Map<String, Map<String, Object>> progress = new HashMap<>();
	private static final Map<String, long[]> orders = new HashMap<>();
	private static final Set<String> usedCodes = new HashSet<>();
	private static String cur;
	private static long seq;

	static class Account {
		long id;
		String email, pwd, name, third;
		int gender;
		final Set<Long> owned = new TreeSet<>();
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/server/data");
		System.out.println("Velrerex stand-in server on 127.0.0.1:" + server.getAddress().getPort() + "/mobileback/");
	}

	/** Starts on port 8080 (data dir: -Dvelrerex.server.data, default stubs/server/data); when running, reloads the data (fresh state). */
	public static void start() throws IOException {
		start(8080, System.getProperty("velrerex.server.data", "stubs/server/data"));
	}

	public static synchronized void start(int port, String dataDir) throws IOException {
		load(new File(dataDir));
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mobileback/", BookServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** What the payment service's notification does: the order is paid, its account owns the book. */
	public static boolean markPaid(String orderId) {
		synchronized (LOCK) {
			long[] o = orders.get(orderId);
			if (o == null)
				return false;
			o[2] = 1;
			byId(o[0]).owned.add(o[1]);
			return true;
		}
	}

	private static void load(File d) throws IOException {
		synchronized (LOCK) {
			dir = d;
			cat = map(Json.parse(new String(Files.readAllBytes(new File(d, "catalog.json").toPath()), UTF_8)));
			books = list(cat.get("books"));
			sessions.clear();
			accounts.clear();
			reviews.clear();
			records.clear();
			progress.clear();
			orders.clear();
			usedCodes.clear();
			for (Map<String, Object> m : list(cat.get("accounts")))
				newAccount(m.get("email"), m.get("password"), m.get("nickname")).gender = (int) num(m.get("gender"));
			for (Map<String, Object> r : list(cat.get("reviews")))
				addReview(r, num(r.get("bookId")), str(r.get("reviewer")), BASE + "images/user.png");
		}
	}

	private static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/mobileback/".length());
		String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
		String c = x.getRequestHeaders().getFirst("Cookie");
		synchronized (LOCK) {
			cur = null;
			if (c != null)
				for (String p : c.split(";"))
					if (p.trim().startsWith("JSESSIONID="))
						cur = p.trim().substring(11);
			if (cur == null || !sessions.containsKey(cur))
				newSession(0);
			Object r;
			String type = "application/json; charset=utf-8";
			try {
				if (path.startsWith("images/")) {
					r = png(path.startsWith("images/banner") ? 320 : 60, path.startsWith("images/banner") ? 120 : 80, path.hashCode());
					type = "image/png";
				} else if (path.startsWith("pages/")) {
					r = page(path.substring(6).replace(".html", ""));
					r = r == null ? null : ((String) r).getBytes(UTF_8);
					type = "text/html; charset=utf-8";
				} else {
					r = route(path, map(Json.parse(body)));
					if (r instanceof byte[])
						type = "application/zip";
				}
			} catch (Exception e) {
				e.printStackTrace();
				r = err(6);
			}
			x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + cur + "; Path=/");
			byte[] b = r == null ? "not found".getBytes(UTF_8) : r instanceof byte[] ? (byte[]) r : Json.write(r).getBytes(UTF_8);
			x.getResponseHeaders().set("Content-Type", r == null ? "text/plain" : type);
			x.sendResponseHeaders(r == null ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		}
	}

	private static Object route(String p, Map<String, Object> q) throws Exception {
		Account me = byId(sessions.get(cur));
		if (me == null && q.containsKey("accountId"))
			me = byId(num(q.get("accountId")));
		switch (p) {
		case "AccountService.svc/Login": {
			Account a = find(q.get("email"), null);
			return a == null || !str(q.get("password")).equalsIgnoreCase(a.pwd) ? err(2) : login(a);
		}
		case "AccountService.svc/ThirdPartyLogin": {
			String t = q.get("source") + ":" + q.get("userId");
			Account a = null;
			for (Account b : accounts)
				if (t.equals(b.third))
					a = b;
			if (a == null) {
				a = newAccount(null, null, q.get("userName"));
				a.third = t;
			}
			login(a);
			return ok("accountId", a.id, "accountName", a.name, "sessionId", cur);
		}
		case "AccountService.svc/Register":
			if (find(q.get("email"), null) != null)
				return err(8);
			if (find(null, q.get("nickname")) != null)
				return err(7);
			newAccount(q.get("email"), q.get("password"), q.get("nickname"));
			return ok();
		case "AccountService.svc/GetQqAppID":
			return ok("QqAppID", cat.get("qqAppId"));
		case "EncryptKey/SecretKey":
			return ok("Key", key(q));
		case "Download.svc/DownloadBook": {
			Map<String, Object> b = book(num(q.get("sourceId")));
			if (b == null)
				return err(17, "该书已下架");
			long id = num(b.get("bookId"));
			boolean preview = num(q.get("type")) == 2;
			if (!preview && price(b) > 0) {
				if (me == null)
					return err(3);
				if (!me.owned.contains(id))
					return err(18, "尚未购买此书");
			} else if (!preview && me != null)
				me.owned.add(id);
			return zip(b, key(q), preview);
		}
		case "SearchService.svc/GetBookById": {
			Map<String, Object> b = book(num(q.get("bookId")));
			return b == null ? err(17, "该书已下架") : ok("book", out(b));
		}
		case "SearchService.svc/GetBannerList": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> m : list(cat.get("banners")))
				l.add(obj("bannerId", m.get("bannerId"), "title", m.get("title"), "bannerUrl", BASE + "images/banner" + m.get("bannerId") + ".png",
						"targetType", m.get("targetType"), "targetSource", m.get("targetSource")));
			return ok("bannerList", l);
		}
		case "SearchService.svc/GetRecommend": {
			List<Object> content = new ArrayList<>(), subjects = new ArrayList<>();
			for (Map<String, Object> s : list(cat.get("subjects")))
				subjects.add(obj("id", s.get("id"), "name", s.get("name"), "url", BASE + "images/subject" + s.get("id") + ".png"));
			content.add(obj("type", 1, "name", "专题", "list", subjects));
			for (Map<String, Object> s : list(cat.get("sections"))) {
				List<Object> l = books(s);
				for (Object o : l)
					map(o).put("type", 0);
				content.add(obj("type", 2, "name", s.get("name"), "id", s.get("id"), "list", l.subList(0, Math.min(3, l.size()))));
			}
			return ok("content", content);
		}
		case "SearchService.svc/SearchBook": {
			String k = str(q.get("searchKey")).trim().toLowerCase();
			long cid = num(q.get("catalogId"));
			List<Object> hits = new ArrayList<>();
			for (Map<String, Object> b : books)
				if ((num(q.get("type")) != 2 || num(b.get("discountType")) != 0) && (cid <= 0 || ((List<?>) b.get("catalogs")).contains(cid))
						&& (b.get("title") + "\n" + b.get("englishTitle") + "\n" + b.get("author")).toLowerCase().contains(k))
					hits.add(out(b));
			return page(hits, q, "bookList", "maximumSize");
		}
		case "SearchService.svc/GetSubjectBooks": {
			Map<String, Object> s = null;
			for (Map<String, Object> m : list(cat.get("subjects")))
				if (num(m.get("id")) == num(q.get("id")))
					s = m;
			for (Map<String, Object> m : list(cat.get("sections")))
				if (num(m.get("id")) == num(q.get("id")))
					s = m;
			List<Object> l = s == null ? new ArrayList<>() : books(s);
			return num(q.get("start")) > l.size() ? err(9) : page(l, q, "books", "rows");
		}
		case "SearchService.svc/GetCatalogTree":
			return ok("catalogTree", cat.get("catalogTree"));
		case "BookReview.svc/UploadBookReview": {
			if (me == null)
				return err(5);
			if (book(num(q.get("bookId"))) == null)
				return err(17, "该书已下架");
			addReview(map(q.get("bookReview")), num(q.get("bookId")), me.name, photo(me));
			return ok();
		}
		case "BookReview.svc/GetBookReviews": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> r : reviews)
				if (num(r.get("bookId")) == num(q.get("bookId")))
					l.add(0, r);
			return page(l, q, "bookReviewList", "maximumSize");
		}
		case "ExchangeCode/Exchange": {
			String code = str(q.get("excode")).trim();
			Object id = map(cat.get("exchangeCodes")).get(code);
			if (id == null)
				return err(15);
			if (usedCodes.contains(code))
				return err(13);
			if (me == null)
				return err(3);
			usedCodes.add(code);
			me.owned.add(num(id));
			return ok("bookId", id);
		}
		case "Congradient.svc/UplodadUserInfo":
			if (me == null)
				return err(3);
			for (Map<String, Object> m : list(q.get("bookList")))
				progress.put(me.id + "/" + num(m.get("bookId")), m);
			return ok();
		case "Congradient.svc/GetUserInfo": {
			if (me == null)
				return err(3);
			Set<Long> ids = new TreeSet<>(me.owned);
			for (String k : progress.keySet())
				if (k.startsWith(me.id + "/"))
					ids.add(Long.parseLong(k.substring(k.indexOf('/') + 1)));
			List<Object> l = new ArrayList<>();
			for (long id : ids) {
				Map<String, Object> st = progress.get(me.id + "/" + id), b = book(id);
				if (b == null || !me.owned.contains(id) && price(b) > 0)
					continue;
				Map<String, Object> s = obj("readSchedule", st == null ? "0" : str(st.get("readSchedule")), "isBuy", me.owned.contains(id),
						"appSupport", "android", "book", out(b));
				if (st != null)
					s.putAll(obj("chapterNo", st.get("chapterNo"), "paragraphNo", st.get("paragraphNo"), "timestamp", st.get("timestamp")));
				l.add(s);
			}
			return page(l, q, "bookStateList", "maximumSize");
		}
		case "ExperienceService.svc/SendExperienceData":
		case "ExperienceService.svc/SendExperienceList":
			if (me == null)
				return err(3);
			for (Map<String, Object> e : q.containsKey("experiences") ? list(q.get("experiences")) : List.of(q)) {
				Map<String, Object> r = new HashMap<>(e);
				r.put("accountId", me.id);
				records.add(r);
			}
			return ok();
		case "ExperienceService.svc/GetExperience":
			return me == null ? err(3) : experience(me);
		case "PayService.svc/CreateOrder": {
			if (me == null)
				return err(3);
			if (book(num(q.get("bookId"))) == null)
				return err(17, "该书已下架");
			String oid = "VR" + System.currentTimeMillis() + (++seq);
			orders.put(oid, new long[] { me.id, num(q.get("bookId")), 0 });
			return ok("payOid", oid);
		}
		case "PayService.svc/SignOrder":
			return ok("signedResult", md5(str(q.get("orderInfo")) + SECRET));
		default:
			return null;
		}
	}

	private static Map<String, Object> experience(Account me) {
		long zh = 0, en = 0, total = 0;
		int[] habit = new int[24];
		Set<String> days = new HashSet<>();
		Set<Long> read = new HashSet<>();
		Map<Long, Long> totals = new HashMap<>();
		for (Map<String, Object> r : records) {
			long s = num(r.get("readingLong"));
			totals.merge(num(r.get("accountId")), s, Long::sum);
			if (num(r.get("accountId")) != me.id)
				continue;
			total += s;
			if (num(r.get("language")) == 1)
				zh += s;
			else if (num(r.get("language")) == 2)
				en += s;
			String st = str(r.get("startTime"));
			days.add(st.substring(0, 10));
			habit[Integer.parseInt(st.substring(11, 13))] += s;
			read.add(num(r.get("bookId")));
		}
		int less = 0;
		for (Account a : accounts)
			if (a != me && totals.getOrDefault(a.id, 0L) < total)
				less++;
		List<Object> h = new ArrayList<>();
		for (int s : habit)
			h.add(String.valueOf((s + 59) / 60));
		return ok("ranking", String.valueOf(accounts.size() > 1 ? (float) less / (accounts.size() - 1) : 1f), "readingQuantity", String.valueOf(read.size()),
				"zhReadingTime", String.valueOf((zh + 59) / 60), "enReadingTime", String.valueOf((en + 59) / 60),
				"totalReadingTime", String.valueOf(Math.round(total / 360.0) / 10.0), "useDays", String.valueOf(days.size()), "readingHabit", h);
	}

	private static Map<String, Object> page(List<Object> all, Map<String, Object> q, String key, String size) {
		int start = (int) Math.max(1, num(q.get("start"))), n = (int) num(q.getOrDefault(size, 18L));
		return ok("total", all.size(), key, new ArrayList<>(all.subList(Math.min(start - 1, all.size()), Math.min(start - 1 + n, all.size()))));
	}

	private static Map<String, Object> login(Account a) {
		newSession(a.id);
		return ok("sessionId", cur, "account", obj("accountId", a.id, "accountName", a.name, "photo", photo(a), "gender", a.gender));
	}

	private static void newSession(long accountId) {
		cur = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(cur, accountId);
	}

	private static Account newAccount(Object email, Object pwd, Object name) {
		Account a = new Account();
		a.id = 1001 + accounts.size();
		a.email = (String) email;
		a.pwd = (String) pwd;
		a.name = (String) name;
		accounts.add(a);
		return a;
	}

	private static Account find(Object email, Object name) {
		for (Account a : accounts)
			if (email != null && str(email).equalsIgnoreCase(a.email) || name != null && name.equals(a.name))
				return a;
		return null;
	}

	private static Account byId(Long id) {
		for (Account a : accounts)
			if (id != null && a.id == id)
				return a;
		return null;
	}

	private static void addReview(Map<String, Object> r, long bookId, String reviewer, String photo) {
		reviews.add(obj("bookReviewId", ++seq, "bookId", bookId, "reviewer", reviewer, "title", str(r.get("title")), "comment", str(r.get("comment")),
				"commentTime", str(r.get("commentTime")), "photo", photo));
	}

	private static String photo(Account a) {
		return BASE + "images/user" + a.id + ".png";
	}

	private static Map<String, Object> book(long id) {
		for (Map<String, Object> b : books)
			if (num(b.get("bookId")) == id)
				return b;
		return null;
	}

	private static List<Object> books(Map<String, Object> group) {
		List<Object> l = new ArrayList<>();
		for (Object id : (List<?>) group.get("books"))
			l.add(out(book(num(id))));
		return l;
	}

	private static Map<String, Object> out(Map<String, Object> b) {
		Map<String, Object> o = new LinkedHashMap<>(b);
		o.remove("catalogs");
		o.put("bookThumbnailURL", BASE + "images/book" + b.get("bookId") + ".png");
		return o;
	}

	private static double price(Map<String, Object> b) {
		return Double.parseDouble(str(b.get(num(b.get("discountType")) != 0 ? "discountPriceRMB" : "priceRMB")));
	}

	private static String key(Map<String, Object> q) throws Exception {
		return md5(SECRET + q.get("deviceToken")).substring(0, 16);
	}

	private static byte[] zip(Map<String, Object> b, String key, boolean preview) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8)), "AES"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			for (String lang : new String[] { "zh", "en" }) {
				File f = new File(dir, "texts/" + b.get("bookId") + "." + lang + ".txt");
				if (!f.exists())
					continue;
				List<List<String>> ch = new ArrayList<>();
				for (String line : Files.readAllLines(f.toPath(), UTF_8))
					if (line.startsWith("#"))
						ch.add(new ArrayList<>(List.of(line.substring(1).trim())));
					else if (!line.isBlank())
						ch.get(ch.size() - 1).add(line.trim());
				String title = esc(str(b.get(lang.equals("zh") ? "title" : "englishTitle")));
				StringBuilder man = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
				int pid = 0;
				for (int i = 1; i <= (preview ? 1 : ch.size()); i++) {
					List<String> c = ch.get(i - 1);
					man.append("<item id=\"chapter" + i + "\" href=\"chapter" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
					spine.append("<itemref idref=\"chapter" + i + "\"/>");
					nav.append("<navPoint id=\"np" + i + "\" playOrder=\"" + i + "\"><navLabel><text>" + esc(c.get(0)) + "</text></navLabel><content src=\"chapter" + i + ".xhtml\"/></navPoint>\n");
					StringBuilder h = new StringBuilder(XML + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(c.get(0)) + "</title></head>\n<body id=\"" + i + "\">");
					for (int j = 0; j < c.size(); j++)
						h.append(j == 0 ? "<h2" : "<p").append(" id=\"" + (++pid) + "\">").append(esc(c.get(j))).append(j == 0 ? "</h2>" : "</p>");
					put(z, lang + "/OEBPS/chapter" + i + ".xhtml", cipher.doFinal(h.append("</body></html>").toString().getBytes(UTF_8)));
				}
				put(z, lang + "/META-INF/container.xml", XML + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
						+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
				put(z, lang + "/OEBPS/content.opf", XML + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
						+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + esc(str(b.get("author")))
						+ "</dc:creator><dc:language>" + lang + "</dc:language><dc:identifier id=\"id\">" + b.get("bookId") + "</dc:identifier></metadata>\n"
						+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + man + "</manifest>\n<spine toc=\"ncx\">" + spine + "</spine></package>");
				put(z, lang + "/OEBPS/toc.ncx", XML + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title
						+ "</text></docTitle><navMap>\n" + nav + "</navMap></ncx>");
			}
		}
		return bo.toByteArray();
	}

	private static void put(ZipOutputStream z, String name, Object data) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(data instanceof String ? ((String) data).getBytes(UTF_8) : (byte[]) data);
		z.closeEntry();
	}

	private static String page(String bannerId) {
		for (Map<String, Object> m : list(cat.get("banners")))
			if (str(m.get("bannerId")).equals(bannerId))
				return "<html><head><meta charset=\"utf-8\"><title>" + esc(str(m.get("title"))) + "</title></head><body><h1>" + esc(str(m.get("title")))
						+ "</h1><p>" + esc(str(m.get("text"))) + "</p></body></html>";
		return null;
	}

	private static byte[] png(int w, int h, int rgb) throws IOException {
		rgb |= 0x808080;
		byte[] raw = new byte[h * (w * 3 + 1)];
		for (int i = 0; i < raw.length; i++)
			raw[i] = i % (w * 3 + 1) == 0 ? 0 : (byte) (rgb >> (8 * (2 - (i % (w * 3 + 1) - 1) % 3)));
		ByteArrayOutputStream z = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		DataOutputStream out = new DataOutputStream(o);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return o.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] d) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(d);
		out.writeInt(d.length);
		out.writeBytes(type);
		out.write(d);
		out.writeInt((int) crc.getValue());
	}

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
			b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = obj("errorCode", 0);
		m.putAll(obj(kv));
		return m;
	}

	private static Map<String, Object> err(int code, String... message) {
		Map<String, Object> m = obj("errorCode", code);
		if (message.length > 0)
			m.put("errorMessage", message[0]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
	}

	private static long num(Object o) {
		return o == null ? 0 : o instanceof Number ? ((Number) o).longValue() : (long) Double.parseDouble(o.toString().trim());
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}
}
