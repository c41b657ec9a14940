package io.github.brivevio.mcwifipnp.katofrp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;

/// frp 节点列表；节点以 host 为代码。
public final class KatoNodes {
	private KatoNodes() {}

	public static final class Node {
		/**
		 * host is the code that find and the saved selection match on; an empty name shows the
		 * host instead.
		 */
		public String host = "", name = "";
		public boolean pro;
		/** Load in percent; the node's remote port range; the frps port the client connects to. */
		public int load, minPort, maxPort, serverPort;
		/** TCP connect time in ms, -1 unknown. */
		public volatile int latency = -1;

		public String displayName() { return name.isEmpty() ? host : name; }
		public String label() { return displayName() + " (" + loadText() + ", " + latencyText() + ")"; }
		public String loadText() { return load + "%"; }
		public String latencyText() { return latency < 0 ? "--" : latency + " ms"; }
		/**
		 * Both ends are inclusive: minPort 20000 and maxPort 20999 allow 20000 and 20999.
		 */
		public boolean allowsPort(int port) { return port >= minPort && port <= maxPort; }

		/** Measures the latency off the calling thread as the time a TCP connect to the frps port takes. */
		CompletableFuture<Void> measure() {
			return CompletableFuture.runAsync(() -> {
				try (Socket socket = new Socket()) {
					// The host is looked up before the clock starts, so the time is the connect alone.
					InetSocketAddress target = new InetSocketAddress(host, serverPort);
					long start = System.nanoTime();
					// The 2000 ms timeout bounds the wait. Any failure, including an unresolved
					// host or an out-of-range port, leaves -1.
					socket.connect(target, 2000);
					// Nanoseconds become whole milliseconds, rounded down: 12,345,678 ns gives 12.
					latency = (int) ((System.nanoTime() - start) / 1_000_000);
				} catch (IOException | IllegalArgumentException e) {
					latency = -1;
				}
			});
		}
	}

	public static Node find(List<Node> nodes, String host) {
		// Returns the first node with that host, or null when there is none; callers must handle
		// null.
		for (Node node : nodes) if (node.host.equals(host)) return node;
		return null;
	}

	/** The automatic choice for an empty code, else the node's label; an unknown code shows the fallback, or the code itself without one. */
	public static String selectionLabel(List<Node> nodes, String code, String fallback) {
		if (code == null || code.isEmpty()) return Component.m_237115_("katofrp.gui.node.auto").getString();
		Node node = find(nodes, code);
		// fallback must not be null; an empty fallback shows the raw code.
		return node != null ? node.label() : fallback.isEmpty() ? code : fallback;
	}
}
