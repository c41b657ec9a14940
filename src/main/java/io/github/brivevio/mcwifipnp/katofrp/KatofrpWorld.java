/*
 * Runs at most one tunnel at a time, for the server that opened it. open closes any earlier
 * Tunnel. The new one claims the shared room status with its own room id, refreshes the nodes,
 * picks one and asks the central service for a room. A granted room starts a loopback relay,
 * writes a TOML config to a temp file, schedules a heartbeat and launches frpc. A watcher thread
 * then reads frpc's output to report the proxy up, to fail, or to relaunch frpc after an exit.
 * Status writes go through update, so callbacks arriving after another room took over change
 * nothing.
 */
package io.github.brivevio.mcwifipnp.katofrp;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/// 一个世界的 KatoFRP 隧道：中心服务的房间、本地计数中继和 frpc 进程。
public final class KatofrpWorld {
	/**
	 * One daemon thread, shared by every tunnel, runs the heartbeats and the delayed frpc
	 * relaunches; being a daemon, it does not keep the JVM alive.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "KatoFRP heartbeat"));
	/**
	 * ROOMS gives each Tunnel a distinct increasing room id that marks its status writes;
	 * CONNECTIONS numbers each proxy-up, so a reconnect after an frpc restart gets a new
	 * connectionId.
	 */
	private static final AtomicLong ROOMS = new AtomicLong(), CONNECTIONS = new AtomicLong();
	/**
	 * Read and replaced only inside the synchronized static methods.
	 */
	private static Tunnel tunnel;
	private KatofrpWorld() {}

	/**
	 * Opens a room for the server's LAN port; any earlier tunnel is closed first. The new room id is
	 * in the status before this returns. Completes once frpc's proxy is up.
	 */
	public static synchronized CompletableFuture<KatoRoom.Status> open(MinecraftServer server, int port, String node,
			KatofrpPorts ports, boolean encryption, boolean compression, boolean tcpMux) {
		// The old tunnel's idle write still matches the old room id here; after start sets the new
		// id, the old tunnel's late writes are dropped.
		if (tunnel != null) tunnel.close();
		tunnel = new Tunnel(server, port, ports, encryption, compression, tcpMux);
		tunnel.start(node == null ? "" : node);
		return tunnel.future;
	}

	/**
	 * Identity check: only the server instance that opened the tunnel owns it.
	 */
	public static synchronized boolean owns(MinecraftServer server) { return server != null && tunnel != null && tunnel.server == server; }

	/** Stops frpc and the relay and gives the room back; the phase goes back to idle. */
	public static synchronized void close(MinecraftServer server) {
		if (!owns(server)) return;
		tunnel.close();
		tunnel = null;
	}

	/** Seconds since the server's room first connected, else 0. */
	public static synchronized long elapsedSeconds(MinecraftServer server) {
		// connectedAt is set at the first proxy-up and kept across frpc restarts, so a room first
		// connected 90 500 ms ago reports 90.
		return owns(server) && tunnel.connectedAt > 0 ? (System.currentTimeMillis() - tunnel.connectedAt) / 1000 : 0;
	}

	private static Thread daemon(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		return thread;
	}

	private static final class Tunnel {
		final KatofrpService service = KatofrpService.instance();
		final CompletableFuture<KatoRoom.Status> future = new CompletableFuture<>();
		final MinecraftServer server;
		final int lanPort;
		final KatofrpPorts ports;
		final boolean encryption, compression, tcpMux;
		final long roomId = ROOMS.incrementAndGet();
		/**
		 * Volatile because elapsedSeconds and callback threads read these without the tunnel's
		 * lock.
		 */
		volatile long connectedAt;
		volatile boolean stopped;
		/**
		 * Decides whether an frpc exit is a failure (never connected) or a restart.
		 */
		boolean connected;
		long centralId;
		KatoNodes.Node node;
		int remotePort, serverPort;
		String host, token, address;
		ServerSocket relay;
		Process frpc;
		Path config;
		ScheduledFuture<?> heartbeat;

		Tunnel(MinecraftServer server, int lanPort, KatofrpPorts ports, boolean encryption, boolean compression, boolean tcpMux) {
			this.server = server; this.lanPort = lanPort; this.ports = ports;
			this.encryption = encryption; this.compression = compression; this.tcpMux = tcpMux;
		}

		/** Changes the live status only while it is still this tunnel's room. */
		void update(Consumer<KatoRoom.Status> change) {
			// Status writes from this tunnel are dropped once the status carries another room id.
			service.room().update(s -> { if (s.roomId == roomId) change.accept(s); });
		}

		void start(String code) {
			// Unconditional write: claims the status for this room id and zeroes the traffic and
			// connection counters.
			service.room().update(s -> {
				s.roomId = roomId; s.phase = "connecting"; s.address = ""; s.node = ""; s.error = ""; s.tcpMux = tcpMux;
				s.toRemote = s.toLocal = 0; s.connections = s.totalConnections = 0;
			});
			// Checked after the status is claimed, so the failure is recorded under this room id.
			if (!service.signedIn()) { fail(new IOException("未登录 KatoFRP 账号")); return; }
			// Fresh loads and latencies for the choice; on a refresh failure the known list is used.
			service.refreshNodes().whenComplete((list, error) -> request(code));
		}

		void request(String code) {
			// The node refresh can finish after close.
			if (stopped) return;
			KatofrpPorts.Selection saved = ports.read();
			// A fixed port wins over the last port; 0 means no preference, and then no node is put
			// behind the others.
			int wanted = saved.fixedPort > 0 ? saved.fixedPort : saved.lastPort;
			// Automatic: a node that has the wanted port, then the least loaded, then the lowest latency.
			node = service.portNodes(code).stream().min(Comparator.<KatoNodes.Node, Boolean>comparing(n -> wanted > 0 && !n.allowsPort(wanted))
				.thenComparingInt(n -> n.load).thenComparingInt(n -> n.latency < 0 ? Integer.MAX_VALUE : n.latency)).orElse(null);
			if (node == null) { fail(new IOException("没有可用的 KatoFRP 节点")); return; }
			update(s -> s.node = node.label());
			// For example, with fixedPort 0 and lastPort 20123 on a node allowing it, ask(20123,
			// false) runs, and a refusal retries with 0. A fixed port that is refused fails the
			// tunnel.
			ask(saved.fixedPort > 0 ? saved.fixedPort : node.allowsPort(saved.lastPort) ? saved.lastPort : 0, saved.fixedPort > 0);
		}

		/** Asks for a room on the node; a refused last port falls back to any port. */
		void ask(int port, boolean fixed) {
			JsonObject body = new JsonObject();
			body.addProperty("node", node.host);
			body.addProperty("port", port);
			// Retries only once, with port 0; a failure with port 0 or with a fixed port fails the
			// tunnel.
			service.call("POST", "/api/rooms", body).whenComplete((room, error) -> {
				if (error == null) granted(room);
				else if (port != 0 && !fixed && !stopped) ask(0, false);
				else fail(error);
			});
		}

		/**
		 * Synchronized with stop, so stop cannot run between the stopped check and the setting of
		 * heartbeat and frpc.
		 */
		synchronized void granted(JsonObject room) {
			// Set before the stopped check, so a room granted after close is still given back.
			centralId = room.get("id").getAsLong();
			if (stopped) { release(); return; }
			host = room.get("node").getAsString();
			remotePort = room.get("port").getAsInt();
			serverPort = room.get("serverPort").getAsInt();
			token = room.get("token").getAsString();
			address = host + ":" + remotePort;
			try {
				// Must come before the config, which needs the relay's local port.
				startRelay();
				config = Files.createTempFile("katofrp-", ".toml");
				// frpc logs into host:serverPort with the room token and exposes the relay on
				// remotePort; the proxy name carries the central id.
				Files.writeString(config, "serverAddr = \"" + host + "\"\nserverPort = " + serverPort
					+ "\nauth.method = \"token\"\nauth.token = \"" + token + "\"\ntransport.tcpMux = " + tcpMux
					+ "\n\n[[proxies]]\nname = \"mcwifipnp-" + centralId + "\"\ntype = \"tcp\"\nlocalIP = \"127.0.0.1\"\nlocalPort = "
					+ relay.getLocalPort() + "\nremotePort = " + remotePort + "\ntransport.useEncryption = " + encryption
					+ "\ntransport.useCompression = " + compression + "\n");
				// First beat at once, then 10 s after each one finishes.
				heartbeat = TIMER.scheduleWithFixedDelay(this::beat, 0, 10, TimeUnit.SECONDS);
				launch();
			} catch (IOException e) {
				// fail re-enters this monitor, and its stop gives the room back.
				fail(e);
			}
		}

		/** The relay: frpc's local target, forwarding to the LAN port and counting bytes and connections. */
		void startRelay() throws IOException {
			// Ephemeral loopback port; the local copy keeps the loop bound to this listener.
			ServerSocket listener = relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(() -> {
				// stop closes the listener; accept then throws, the exception is swallowed and the
				// loop ends.
				while (!listener.isClosed()) {
					try {
						Socket remote = listener.accept();
						try {
							// If the LAN port refuses, the remote socket is closed and the
							// connection is not counted.
							Socket local = new Socket(InetAddress.getLoopbackAddress(), lanPort);
							update(s -> { s.connections++; s.totalConnections++; });
							// One thread per direction; bytes toward frpc count as toRemote.
							pump(local, remote, true);
							pump(remote, local, false);
						} catch (IOException e) {
							remote.close();
						}
					} catch (IOException ignored) {
					}
				}
			}, "KatoFRP relay").start();
		}

		void pump(Socket from, Socket to, boolean toRemote) {
			daemon(() -> {
				byte[] buffer = new byte[16384];
				try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
					// Ends at end of stream or when either socket is closed.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						// Copied to an effectively final local for the lambda.
						long count = n;
						update(s -> { if (toRemote) s.toRemote += count; else s.toLocal += count; });
					}
				} catch (IOException ignored) {
				} finally {
					// Closing both sockets also ends the opposite pump's blocked read.
					try { from.close(); to.close(); } catch (IOException ignored) {}
					// Each connection has one remote-to-LAN pump, which ends it.
					if (!toRemote) update(s -> s.connections = Math.max(0, s.connections - 1));
				}
			}, "KatoFRP relay pump").start();
		}

		void launch() throws IOException {
			// The executable comes from the katofrp.frpc property, else frpc on the PATH; stderr
			// is merged so the watcher sees every log line.
			Process process = new ProcessBuilder(System.getProperty("katofrp.frpc", "frpc"), "-c", config.toString())
				.redirectErrorStream(true).start();
			// The process is started outside the lock; this check keeps a launch racing stop from
			// leaving frpc running.
			synchronized (this) {
				if (stopped) { process.destroy(); return; }
				frpc = process;
			}
			daemon(() -> watch(process), "KatoFRP frpc").start();
		}

		/** Follows frpc's log: proxy up, start error, or exit (restarted once the room had connected). */
		void watch(Process process) {
			// Holds the latest non-blank log message without its bracketed prefix: "[I] [proxy]
			// start error: port already used" becomes "start error: port already used".
			String last = "";
			try (BufferedReader reader = process.inputReader()) {
				for (String line; (line = reader.readLine()) != null; ) {
					if (!line.isBlank()) last = line.substring(line.lastIndexOf("] ") + 1).strip();
					// After each relaunch, up runs again.
					if (line.contains("start proxy success")) up();
					else if (line.contains("start error") || line.contains("login to the server failed")) {
						fail(new IOException(last));
						return;
					}
				}
				// Makes exitValue valid below.
				process.waitFor();
			} catch (IOException | InterruptedException ignored) {
			}
			synchronized (this) {
				// The watcher of a stopped or replaced frpc exits silently.
				if (stopped || process != frpc) return;
				if (connected) update(s -> s.phase = "reconnecting");
			}
			// Before the first connect, an exit fails with the last log line, or with the exit
			// code if nothing was logged.
			if (!connected) { fail(new IOException(last.isEmpty() ? "frpc 已退出，代码 " + process.exitValue() : last)); return; }
			// Relaunch after 2 s; launch itself discards the new process if the tunnel stopped
			// meanwhile.
			TIMER.schedule(() -> {
				try {
					launch();
				} catch (IOException e) {
					fail(e);
				}
			}, 2, TimeUnit.SECONDS);
		}

		void up() {
			long connection = CONNECTIONS.incrementAndGet();
			synchronized (this) {
				if (stopped) return;
				connected = true;
				if (connectedAt == 0) connectedAt = System.currentTimeMillis();
			}
			update(s -> { s.phase = "connected"; s.connectionId = connection; s.address = address; s.error = ""; });
			try {
				// Recorded as the last port for the next room's choice.
				ports.remember(remotePort);
			} catch (IOException ignored) {
				// Only the next room's port choice depends on it.
			}
			// Only the first call completes the future; reconnects change just the status.
			future.complete(service.status());
		}

		void beat() {
			// Each answer sets the central-online flag, until the tunnel stops.
			service.call("POST", "/api/rooms/" + centralId + "/heartbeat", new JsonObject())
				.whenComplete((ok, error) -> { if (!stopped) service.centralConnected(error == null); });
			node.measure().thenRun(() -> { if (!stopped) service.nodeLatencyMillis(node.latency); });
		}

		void fail(Throwable error) {
			// After stop, errors from late callbacks leave the status alone.
			synchronized (this) { if (stopped) return; }
			String message = KatofrpService.errorMessage(error);
			update(s -> { s.phase = "failed"; s.error = message; });
			stop();
			future.completeExceptionally(error);
		}

		void close() {
			stop();
			update(s -> { s.phase = "idle"; s.address = ""; s.node = ""; s.error = ""; s.connections = 0; });
			// Has no effect if the future already completed.
			future.completeExceptionally(new IOException("closed"));
		}

		synchronized void stop() {
			if (stopped) return;
			stopped = true;
			if (heartbeat != null) heartbeat.cancel(false);
			// -1 clears the shown latency.
			service.nodeLatencyMillis(-1);
			if (frpc != null) {
				// Child processes are destroyed before frpc itself.
				frpc.descendants().forEach(ProcessHandle::destroy); frpc.destroy();
				// frpc lets go of the remote port before the room is given back, so the next room can have it.
				try { frpc.waitFor(2, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			}
			try {
				if (relay != null) relay.close();
				if (config != null) Files.deleteIfExists(config);
			} catch (IOException ignored) {
			}
			release();
		}

		void release() {
			// 0 means no room was granted. The DELETE is not awaited.
			if (centralId != 0) service.call("DELETE", "/api/rooms/" + centralId, null);
		}
	}
}
