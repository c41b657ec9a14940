package io.github.brivevio.mcwifipnp.katofrp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/// KatoFRP 中心服务的客户端：公告、节点、账号与资料；隧道状态在 room() 中。
public final class KatofrpService {
	/** The central service used when the system property katofrp.api is unset. */
	static final String DEFAULT_API = "http://127.0.0.1:7400";
	/**
	 * Profile polls are at least 30 s apart.
	 */
	private static final long POLL_MILLIS = 30_000;
	private static final Gson GSON = new Gson();
	private static final KatofrpService INSTANCE = new KatofrpService();
	/**
	 * One client serves every call; a connect waits up to 5 s and each request up to 10 s.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private final KatoRoom room = new KatoRoom();
	/**
	 * These fields are replaced whole and never changed in place, so readers need no lock.
	 */
	private volatile KatofrpNotice notice = new KatofrpNotice();
	private volatile List<KatoNodes.Node> nodes = List.of();
	private volatile KatofrpProfile profile;
	private volatile String token = "", accountError = "", saveError = "";
	private volatile boolean centralConnected;
	private volatile int latency = -1;
	private volatile long lastPoll;
	private Path accountFile;

	private KatofrpService() {}

	public static KatofrpService instance() { return INSTANCE; }

	/** Read on every call, so the address can change while the game runs. */
	static String api() { return System.getProperty("katofrp.api", DEFAULT_API); }

	/** The innermost cause's message, or its class name when it has none. */
	public static String errorMessage(Throwable error) {
		while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) error = error.getCause();
		// CompletableFuture wraps failures; the loop above strips those wrappers to reach the
		// underlying cause.
		String message = error.getMessage();
		return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
	}

	/** Sends JSON with the signed-in token and notes whether any answer came; a non-2xx answer fails with an IOException holding the server's "error" text. */
	CompletableFuture<JsonObject> call(String method, String path, JsonObject body) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api() + path)).timeout(Duration.ofSeconds(10))
			.header("Content-Type", "application/json")
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
		// Without a token the request is sent unauthenticated.
		if (!token.isEmpty()) request.header("Authorization", "Bearer " + token);
		return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
			.whenComplete((response, error) -> centralConnected = response != null).thenApply(response -> {
			JsonObject json;
			try {
				// A body that is not a JSON object becomes an empty object, so the status check
				// still runs and reports "HTTP <code>".
				json = JsonParser.parseString(response.body()).getAsJsonObject();
			} catch (RuntimeException notJson) {
				json = new JsonObject();
			}
			// Any status outside 200-299 fails.
			if (response.statusCode() / 100 != 2)
				throw new CompletionException(new IOException(json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode()));
			return json;
		});
	}

	public CompletableFuture<KatofrpNotice> refreshNotice() {
		return call("GET", "/api/notice", null).thenApply(json -> notice = GSON.fromJson(json, KatofrpNotice.class));
	}

	public KatofrpNotice notice() { return notice; }

	/** Fetches the notice, the profile when due (it decides the Pro nodes) and the nodes; the new list is published once every node's latency is measured. */
	public CompletableFuture<List<KatoNodes.Node>> refreshNodes() {
		// The notice and profile refreshes run alongside this call; their failures do not fail the
		// node list.
		refreshNotice();
		pollProfile();
		return call("GET", "/api/nodes", null).thenCompose(json -> {
			List<KatoNodes.Node> list = List.of(GSON.fromJson(json.get("nodes"), KatoNodes.Node[].class));
			// measure catches its own errors, so allOf waits for every node and no single node
			// fails it.
			return CompletableFuture.allOf(list.stream().map(KatoNodes.Node::measure).toArray(CompletableFuture[]::new))
				.thenApply(measured -> nodes = list);
		});
	}

	public List<KatoNodes.Node> nodes() { return nodes; }

	/** The chosen node, or for an empty code every node the account may use (Pro nodes for Pro accounts or while the notice is free). */
	public List<KatoNodes.Node> portNodes(String code) {
		if (code != null && !code.isEmpty()) {
			KatoNodes.Node node = KatoNodes.find(nodes, code);
			// An unknown code gives an empty list.
			return node == null ? List.of() : List.of(node);
		}
		KatofrpProfile current = profile;
		// profile is read once, so a sign-out between the null check and isPro cannot break the
		// test.
		boolean pro = notice.free || current != null && current.isPro();
		return nodes.stream().filter(node -> pro || !node.pro).toList();
	}

	/** Reads the saved token of this config folder once; another folder (a new game dir) starts over. */
	public synchronized void restoreAccount(Path configDir) {
		Path file = configDir.resolve("katofrp-account.json");
		// The same file again leaves token and profile untouched.
		if (file.equals(this.accountFile)) return;
		this.accountFile = file;
		this.profile = null;
		this.accountError = this.saveError = "";
		// A lastPoll of 0 makes the next pollProfile fetch at once.
		this.lastPoll = 0;
		try {
			this.token = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("token").getAsString();
		} catch (IOException | RuntimeException missing) {
			// A missing or malformed file leaves the player signed out.
			this.token = "";
		}
	}

	private synchronized void saveToken(String value) {
		this.token = value;
		this.saveError = "";
		if (this.accountFile == null) return;
		try {
			// An empty token deletes the saved file instead of writing one.
			if (value.isEmpty()) Files.deleteIfExists(this.accountFile);
			else {
				Files.createDirectories(this.accountFile.getParent());
				JsonObject json = new JsonObject();
				json.addProperty("token", value);
				Files.writeString(this.accountFile, json.toString());
			}
		} catch (IOException e) {
			// Kept apart from accountError, which each profile answer clears.
			this.saveError = errorMessage(e);
		}
	}

	public boolean signedIn() { return !token.isEmpty(); }

	public KatofrpProfile profile() { return profile; }

	/**
	 * A save error outranks the account error until the next save attempt clears it.
	 */
	public String accountError() { return saveError.isEmpty() ? accountError : saveError; }

	/** Refreshes the profile when signed in, at most once per poll interval. */
	public void pollProfile() {
		if (signedIn() && System.currentTimeMillis() - lastPoll >= POLL_MILLIS) refreshProfile();
	}

	/** A failure becomes the account error; a result for a token since replaced is dropped. */
	CompletableFuture<KatofrpProfile> refreshProfile() {
		// Set before the call, so polls within 30 s start no further requests even if this one
		// fails.
		lastPoll = System.currentTimeMillis();
		// The token this request is sent with; a sign-in or sign-out in the meantime changes
		// token.
		String owner = token;
		return call("GET", "/api/account/profile", null).handle((json, error) -> {
			// A stale answer returns the current profile and leaves accountError alone.
			if (!owner.equals(token)) return profile;
			accountError = error == null ? "" : errorMessage(error);
			// Rethrown so callers still see the failure.
			if (error != null) throw new CompletionException(error);
			return profile = GSON.fromJson(json, KatofrpProfile.class);
		});
	}

	/** Asks the server to mail a code; it may answer with a captcha (captchaId, captcha as base64 PNG) instead. */
	CompletableFuture<JsonObject> requestCode(String email, boolean register, String captchaId, String answer) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("register", register);
		if (captchaId != null) {
			body.addProperty("captchaId", captchaId);
			body.addProperty("captcha", answer);
		}
		return call("POST", "/api/account/code", body);
	}

	/** Signs in (or registers) with a mailed code and saves the token; completes once the profile was asked for. */
	CompletableFuture<Void> signIn(String email, String code, boolean register) {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		body.addProperty("code", code);
		body.addProperty("register", register);
		return call("POST", "/api/account/login", body).thenCompose(json -> {
			saveToken(json.get("token").getAsString());
			// A failed profile fetch does not fail the sign-in, since the token is already saved.
			return refreshProfile().handle((current, error) -> null);
		});
	}

	void signOut() {
		// The token is cleared first, so a profile answer still in flight fails the owner check
		// and is dropped.
		saveToken("");
		profile = null;
		accountError = "";
	}

	public boolean centralConnected() { return centralConnected; }

	void centralConnected(boolean connected) { centralConnected = connected; }

	public int nodeLatencyMillis() { return latency; }

	void nodeLatencyMillis(int millis) { latency = millis; }

	KatoRoom room() { return room; }

	/** A new copy of the room state on every call. */
	public KatoRoom.Status status() { return room.snapshot(); }
}
