package io.github.brivevio.mcwifipnp.katofrp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/// 世界存档里的远程端口文件 katofrp-ports.json：固定端口与上次分配的端口。
public final class KatofrpPorts {
	private final Path file;
	private final int remotePort;

	/** A fixed port and the last assigned port; 0 means none. */
	public static final class Selection {
		public int fixedPort, lastPort;
	}

	/** remotePort is the config's fixed port, used while the world has no ports file yet. */
	public KatofrpPorts(Path dir, int remotePort) {
		this.file = dir.resolve("katofrp-ports.json");
		this.remotePort = remotePort;
	}

	public synchronized Selection read() {
		Selection selection = new Selection();
		// The config's port counts only when the file cannot be read; a file without fixedPort
		// gives 0.
		selection.fixedPort = Math.max(0, remotePort);
		try {
			// Gson returns null for an empty file, and a malformed or wrongly typed value throws;
			// both cases end in the catch.
			JsonObject json = new Gson().fromJson(Files.readString(file), JsonObject.class);
			// Negative values become 0, meaning none.
			selection.fixedPort = json.has("fixedPort") ? Math.max(0, json.get("fixedPort").getAsInt()) : 0;
			selection.lastPort = json.has("lastPort") ? Math.max(0, json.get("lastPort").getAsInt()) : 0;
		} catch (IOException | RuntimeException ignored) {
			// No file yet (or a broken one): the config's port, no last port.
		}
		return selection;
	}

	/** Saves the fixed port (0 = none); forget drops the remembered last port. */
	public synchronized void save(int port, boolean forget) throws IOException {
		// The read and the write happen under one lock, so the stored lastPort survives a
		// fixed-port change.
		Selection current = read();
		write(Math.max(0, port), forget ? 0 : current.lastPort);
	}

	/** Remembers the port a room was given. */
	synchronized void remember(int port) throws IOException {
		// Keeps the stored fixed port and replaces only lastPort.
		write(read().fixedPort, port);
	}

	private void write(int fixedPort, int lastPort) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("fixedPort", fixedPort);
		json.addProperty("lastPort", lastPort);
		Files.createDirectories(file.getParent());
		// The whole file is rewritten each time.
		Files.writeString(file, json.toString());
	}

	/** 0 for blank text, -1 for text that is not a port number (1-65535). */
	public static int parse(String text) {
		if (text == null || text.isBlank()) return 0;
		try {
			int port = Integer.parseInt(text.trim());
			// 0 falls outside the range and gives -1, since 0 is kept for blank text.
			return port >= 1 && port <= 65535 ? port : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The distinct port ranges of the nodes, e.g. "20000-20999, 21000-21999". */
	public static String ranges(List<KatoNodes.Node> nodes) {
		Set<String> ranges = new LinkedHashSet<>();
		// LinkedHashSet drops repeated ranges and keeps them in first-seen order.
		for (KatoNodes.Node node : nodes) ranges.add(node.minPort + "-" + node.maxPort);
		return String.join(", ", ranges);
	}
}
