// Stand-in for frpc (frp client 0.5x), an outside program that can't be had here: plays frpc and the node's frps in one, listening on 127.0.0.1 at the proxy's remotePort and forwarding to its local target.
package stubs.frpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Frpc {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !args[0].equals("-c")) { System.err.println("usage: frpc -c <config.toml>"); System.exit(2); }
		// Keys of the top level and of the first [[proxies]] table, as "proxy.<key>".
		Map<String, String> cfg = new HashMap<>();
		String prefix = "";
		for (String raw : Files.readAllLines(Path.of(args[1]))) {
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			// Only the first [[proxies]] table is read; frpc starts every proxy listed.
			if (line.startsWith("[")) { prefix = line.equals("[[proxies]]") && !cfg.containsKey("proxy.name") ? "proxy." : "skip."; continue; }
			int eq = line.indexOf('=');
			// A repeated key keeps its first value, and quotes are trimmed, not unescaped; TOML
			// itself rejects duplicate keys.
			if (eq > 0) cfg.putIfAbsent(prefix + line.substring(0, eq).strip(), line.substring(eq + 1).strip().replaceAll("^\"|\"$", ""));
		}
		log("I", "sub/root.go:142", "start frpc service for config file [" + args[1] + "]");
		String runId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		log("I", "client/service.go:287", "[" + runId + "] login to server success, get run id [" + runId + "]");
		String name = cfg.getOrDefault("proxy.name", "tcp");
		log("I", "proxy/proxy_manager.go:173", "[" + runId + "] proxy added: [" + name + "]");
		ServerSocket listener;
		try {
			listener = new ServerSocket(Integer.parseInt(cfg.get("proxy.remotePort")), 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException | RuntimeException e) {
			log("W", "client/control.go:170", "[" + runId + "] [" + name + "] start error: port already used");
			System.exit(1);
			return;
		}
		log("I", "client/control.go:168", "[" + runId + "] [" + name + "] start proxy success");
		String localIp = cfg.getOrDefault("proxy.localIP", "127.0.0.1");
		int localPort = Integer.parseInt(cfg.get("proxy.localPort"));
		while (true) {
			Socket remote = listener.accept();
			try {
				Socket local = new Socket(localIp, localPort);
				pump(remote, local);
				pump(local, remote);
			} catch (IOException e) {
				log("W", "proxy/proxy.go:204", "[" + runId + "] [" + name + "] connect to local service [" + localIp + ":" + localPort + "] error: " + e.getMessage());
				remote.close();
			}
		}
	}

	private static void pump(Socket from, Socket to) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			} catch (IOException ignored) {
			} finally {
				try { from.close(); to.close(); } catch (IOException ignored) {}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void log(String level, String source, String text) {
		System.out.println(LocalDateTime.now().format(TIME) + " [" + level + "] [" + source + "] " + text);
		System.out.flush();
	}
}
