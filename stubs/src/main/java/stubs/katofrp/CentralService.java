// Stand-in for the KatoFRP central service (sign-in service and commander of the frp nodes): not rebuilt, a plain in-memory stand-in.
package stubs.katofrp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Serves a JSON HTTP API from one handler. handle decodes the body and bearer token. route drops
 * rooms whose last heartbeat is older than two minutes, then dispatches by method and path. A
 * Refused becomes its own status with an error body, and any other runtime error becomes 400.
 * route and every public method lock the class, so the static maps are read and changed under one
 * lock. Accounts, tokens, codes, captchas and rooms live only in memory and are lost on exit.
 * Sign-in codes and captcha answers are printed to standard output rather than mailed, and
 * lastCode and lastCaptchaAnswer hand them to callers.
 */
public final class CentralService {
	private static final long COOLDOWN_MS = 60_000, CODE_MS = 600_000, ROOM_MS = 120_000, PRO_MS = 30L * 86_400_000;
	/** 3x5 digits, one octal digit per row. */
	private static final int[] FONT = {075557, 026227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};
	private static final Gson GSON = new Gson();
	private static final SecureRandom RANDOM = new SecureRandom();
	/** All three on 127.0.0.1, each host in another of Java's IPv4 literal forms so that hosts (the nodes' codes) stay unique. */
	private static final List<Node> NODES = List.of(new Node("127.0.0.1", "Loopback A", false, 20000, 20999),
		new Node("127.0.1", "Loopback B", true, 21000, 21999), new Node("127.1", "Loopback C", false, 22000, 22999));
	private static final Map<String, Account> accounts = new HashMap<>(), tokens = new HashMap<>();
	private static final Map<String, Mail> mail = new HashMap<>();
	private static final Map<String, String> captchas = new HashMap<>();
	private static final Map<Long, Room> rooms = new HashMap<>();
	private static final JsonObject notice = new JsonObject();
	private static String lastCaptcha;
	private static int serverPort;
	private static long lastRoom;

	static {
		setNotice(true, false, "123456789", "10001", "https://katofrp.example");
	}

	private record Node(String host, String name, boolean pro, int minPort, int maxPort) {}
	private record Mail(String code, long sent) {}
	private static final class Room {
		final long id = ++lastRoom;
		final Account owner;
		final Node node;
		final int port;
		final String token = Long.toHexString(RANDOM.nextLong());
		long beat;
		Room(Account owner, Node node, int port, long beat) { this.owner = owner; this.node = node; this.port = port; this.beat = beat; }
	}
	private static final class Account {
		final String email, uid;
		long proUntil, traffic;
		Account(String email, String uid) { this.email = email; this.uid = uid; }
	}
	private static final class Refused extends RuntimeException {
		final int status;
		Refused(int status, String message) { super(message); this.status = status; }
	}

	private CentralService() {}

	/** Starts the service on 127.0.0.1 (port 0: any free one) and returns its base URL. */
	public static synchronized String start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CentralService::handle);
		server.start();
		serverPort = server.getAddress().getPort();
		return "http://127.0.0.1:" + serverPort;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("KatoFRP central service at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 7400));
	}

	/** The last code mailed to this address (null after it was used). */
	public static synchronized String lastCode(String email) {
		Mail sent = mail.get(email.trim().toLowerCase(Locale.ROOT));
		return sent == null ? null : sent.code;
	}

	public static synchronized String lastCaptchaAnswer() { return lastCaptcha; }

	/** Gives a registered account a 30-day membership, or ends it. */
	public static synchronized void setPro(String email, boolean pro) {
		accounts.get(email.trim().toLowerCase(Locale.ROOT)).proUntil = pro ? System.currentTimeMillis() + PRO_MS : 0;
	}

	/** What GET /api/notice answers from now on (set by tests). */
	public static synchronized void setNotice(boolean enabled, boolean free, String qqGroup, String qq, String website) {
		notice.addProperty("enabled", enabled);
		notice.addProperty("free", free);
		notice.addProperty("qqGroup", qqGroup);
		notice.addProperty("qq", qq);
		notice.addProperty("website", website);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObject out;
		try {
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			out = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject(), auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
		} catch (Refused refused) {
			status = refused.status;
			out = json("error", refused.getMessage());
		} catch (RuntimeException bad) {
			status = 400;
			out = json("error", "bad request: " + bad);
		}
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static synchronized JsonObject route(String method, String path, JsonObject in, String token) throws IOException {
		Account account = tokens.get(token);
		long now = System.currentTimeMillis();
		rooms.values().removeIf(room -> now - room.beat > ROOM_MS);
		switch (method + " " + path) {
			case "GET /api/notice": return notice.deepCopy();
			case "GET /api/nodes": return nodes();
			case "POST /api/account/code": return code(in, now);
			case "POST /api/account/login": return login(in, now);
			case "GET /api/account/profile": return profile(signed(account));
			case "POST /api/rooms": return openRoom(signed(account), in.get("node").getAsString(), in.has("port") ? in.get("port").getAsInt() : 0, now);
			default:
		}
		String[] parts = path.split("/");
		if (parts.length >= 4 && parts[2].equals("rooms")) {
			Room room = rooms.get(Long.parseLong(parts[3]));
			if (room == null || room.owner != signed(account)) throw new Refused(404, "room not found");
			if (method.equals("DELETE") && parts.length == 4) rooms.remove(room.id);
			else if (method.equals("POST") && parts.length == 5 && parts[4].equals("heartbeat")) room.beat = now;
			else throw new Refused(404, "not found");
			return new JsonObject();
		}
		throw new Refused(404, "not found");
	}

	private static Account signed(Account account) {
		if (account == null) throw new Refused(401, "sign in required");
		return account;
	}

	private static JsonObject nodes() {
		JsonArray list = new JsonArray();
		for (Node node : NODES) {
			long used = rooms.values().stream().filter(room -> room.node == node).count();
			// The nodes' frps control port is the service itself, which commands them.
			list.add(json("host", node.host, "name", node.name, "pro", node.pro, "load", (int) Math.ceil(used * 100.0 / (node.maxPort - node.minPort + 1)),
				"minPort", node.minPort, "maxPort", node.maxPort, "serverPort", serverPort));
		}
		return json("nodes", list);
	}

	/** An unknown address may only register, a known one only sign in. */
	private static String email(JsonObject in, boolean register) {
		String email = in.get("email").getAsString().trim().toLowerCase(Locale.ROOT);
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refused(400, "invalid email address");
		if (register == accounts.containsKey(email))
			throw new Refused(400, register ? "email already registered, sign in instead" : "no account for this email, register first");
		return email;
	}

	/** Registration needs a solved captcha first; a code is mailed at most once a minute while unused. */
	private static JsonObject code(JsonObject in, long now) throws IOException {
		boolean register = in.get("register").getAsBoolean();
		String email = email(in, register);
		Mail last = mail.get(email);
		if (last != null && last.code != null && now < last.sent + COOLDOWN_MS)
			throw new Refused(429, "wait " + (last.sent + COOLDOWN_MS - now + 999) / 1000 + " s before asking for another code");
		if (register) {
			String answer = in.has("captchaId") ? captchas.remove(in.get("captchaId").getAsString()) : null;
			if (answer == null || !answer.equals(in.get("captcha").getAsString().trim())) return captcha();
		}
		String code = String.format("%06d", RANDOM.nextInt(1_000_000));
		mail.put(email, new Mail(code, now));
		System.out.println("[KatoFRP mail] to " + email + ": your code is " + code);
		return json("cooldown", COOLDOWN_MS / 1000);
	}

	private static JsonObject captcha() throws IOException {
		String answer = String.format("%04d", RANDOM.nextInt(10_000));
		BufferedImage image = new BufferedImage(40, 14, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 40 * 14; i++) image.setRGB(i % 40, i / 40, RANDOM.nextInt(16) == 0 ? 0xFFA0A0A0 : 0xFFE8E8E8);
		for (int digit = 0; digit < 4; digit++) {
			int glyph = FONT[answer.charAt(digit) - '0'], color = 0xFF000000 | RANDOM.nextInt() & 0x707070, top = 1 + RANDOM.nextInt(3);
			for (int bit = 0; bit < 15; bit++)
				if ((glyph >> (14 - bit) & 1) != 0)
					for (int p = 0; p < 4; p++) image.setRGB(3 + digit * 9 + bit % 3 * 2 + p % 2, top + bit / 3 * 2 + p / 2, color);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String id = Long.toHexString(RANDOM.nextLong());
		captchas.put(id, lastCaptcha = answer);
		System.out.println("[KatoFRP captcha] " + id + " answer: " + answer);
		return json("captchaId", id, "captcha", Base64.getEncoder().encodeToString(png.toByteArray()));
	}

	/** A right, unused, unexpired code signs in, or for a new address creates its (verified, free) account. */
	private static JsonObject login(JsonObject in, long now) {
		boolean register = in.get("register").getAsBoolean();
		String email = email(in, register);
		Mail sent = mail.get(email);
		if (sent == null || sent.code == null || !sent.code.equals(in.get("code").getAsString()) || now > sent.sent + CODE_MS)
			throw new Refused(400, "wrong or expired code");
		mail.put(email, new Mail(null, sent.sent));
		Account account = register ? new Account(email, String.valueOf(10_000_001 + accounts.size())) : accounts.get(email);
		accounts.put(email, account);
		String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		tokens.put(token, account);
		return json("token", token);
	}

	private static JsonObject profile(Account account) {
		return json("email", account.email, "verified", true, "socialUid", account.uid, "proUntil", account.proUntil, "traffic", account.traffic);
	}

	/** Port 0 takes the first free port of the node's range. */
	private static JsonObject openRoom(Account account, String host, int port, long now) {
		Node node = NODES.stream().filter(candidate -> candidate.host.equals(host)).findFirst()
			.orElseThrow(() -> new Refused(404, "unknown node " + host));
		if (node.pro && !notice.get("free").getAsBoolean() && account.proUntil <= now)
			throw new Refused(403, node.name + " needs Pro membership");
		if (port == 0) {
			for (int candidate = node.minPort; candidate <= node.maxPort && port == 0; candidate++)
				if (free(candidate)) port = candidate;
			if (port == 0) throw new Refused(503, "no free port on " + node.name);
		} else if (port < node.minPort || port > node.maxPort) {
			throw new Refused(400, "port " + port + " is outside " + node.minPort + "-" + node.maxPort);
		} else if (taken(port)) {
			throw new Refused(409, "port " + port + " in use");
		}
		Room room = new Room(account, node, port, now);
		rooms.put(room.id, room);
		return json("id", room.id, "node", node.host, "port", port, "serverPort", serverPort, "token", room.token);
	}

	private static boolean taken(int port) {
		return rooms.values().stream().anyMatch(room -> room.port == port);
	}

	/** Not given to another room, and nothing else on the node's machine listens there. */
	private static boolean free(int port) {
		if (taken(port)) return false;
		try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException used) {
			return false;
		}
	}

	/** An object from name, value pairs. */
	private static JsonObject json(Object... pairs) {
		JsonObject out = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) out.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
		return out;
	}
}
