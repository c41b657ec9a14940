/*
 * Draws a small persistent panel of server and client metrics while the integrated server is
 * published. Settings are read lazily from the config folder and then cached. Each frame, metrics
 * builds text lines from the enabled flags, wrap fits them to the screen, and render positions and
 * draws the box. Player counts and traffic are sampled at most every half second. The counts are
 * read on the server thread and shared through volatile fields.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatofrpHudLayout;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpHudSettings;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpWorld;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/// KatoFRP 常驻信息面板。
public final class KatofrpHud {
	private static KatofrpHudSettings settings;
	private static String settingsError = "";
	/**
	 * Held weakly so the HUD never keeps a closed server alive. It is volatile because the
	 * server-thread task compares against it.
	 */
	private static volatile WeakReference<MinecraftServer> sampledServer = new WeakReference<>(null);
	private static long sampleAt;
	private static PacketTrafficMonitor.Snapshot traffic = PacketTrafficMonitor.Snapshot.inactive();
	private static volatile int players;
	private static volatile int maxPlayers;
	private KatofrpHud() {}

	private static Path directory() {
		return Minecraft.m_91087_().f_91069_.toPath().resolve("config");
	}

	static KatofrpHudSettings settings() {
		// If the read fails, default settings are used and the error message is kept for
		// settingsError. The read is not retried until save replaces the cache.
		if (settings == null) {
			try {
				settings = KatofrpHudSettings.read(directory());
			} catch (IOException error) {
				settings = new KatofrpHudSettings();
				settingsError = error.getMessage();
			}
		}
		return settings;
	}

	static String settingsError() { return settingsError; }

	static void save(KatofrpHudSettings value) throws IOException {
		value.save(directory());
		settings = value.copy();
		settingsError = "";
	}

	private static void sample(MinecraftServer server) {
		long now = System.nanoTime();
		// Samples at most once per 500 ms for the same server. A different server resets both
		// counts to 0, so the old server's numbers are not shown.
		if (server == sampledServer.get() && now - sampleAt < 500_000_000L) return;
		if (server != sampledServer.get()) {
			maxPlayers = 0;
			players = 0;
		}
		sampledServer = new WeakReference<>(server);
		sampleAt = now;
		traffic = PacketTrafficMonitor.snapshot();
		// The counts are read on the server thread. The task skips itself if another server was
		// sampled before it ran.
		server.execute(() -> {
			if (sampledServer.get() != server) return;
			players = server.m_7416_();
			maxPlayers = server.m_7418_();
		});
	}

	static List<String> metrics(KatofrpHudSettings value) {
		Minecraft client = Minecraft.m_91087_();
		var server = client.m_91092_();
		if (server == null || !server.m_6992_()) return List.of();
		sample(server);
		List<String> lines = new ArrayList<>();
		if (value.players) lines.add(text("katofrp.hud.players", players, maxPlayers));
		if (value.rates) lines.add("↑ " + KatofrpHudLayout.bytes(traffic.sentBytesPerSecond())
			+ "/s  ↓ " + KatofrpHudLayout.bytes(traffic.receivedBytesPerSecond()) + "/s");
		if (value.latency) {
			int latency = KatofrpClient.SERVICE.nodeLatencyMillis();
			lines.add(text("katofrp.hud.latency", latency < 0 ? "--" : latency + " ms"));
		}
		if (value.traffic) lines.add(text("katofrp.hud.traffic",
			KatofrpHudLayout.bytes(traffic.sentBytes()), KatofrpHudLayout.bytes(traffic.receivedBytes())));
		if (value.fps) lines.add(client.m_260875_() + " FPS");
		if (value.entities) lines.add(text("katofrp.hud.entities",
			client.f_91073_ == null ? 0 : client.f_91073_.m_104813_()));
		if (value.tunnel) lines.add(text("katofrp.hud.tunnel",
			text("katofrp.room.phase." + KatofrpClient.SERVICE.status().phase)));
		if (value.elapsed) lines.add(text("katofrp.hud.elapsed",
			KatofrpHudLayout.duration(KatofrpWorld.elapsedSeconds(server))));
		return lines;
	}

	static String text(String key, Object... arguments) {
		return Component.m_237110_(key, arguments).getString();
	}

	public static void render(GuiGraphics graphics) {
		Minecraft client = Minecraft.m_91087_();
		IntegratedServer server = client.m_91092_();
		if (server == null || !server.m_6992_()) {
			sampledServer = new WeakReference<>(null);
			return;
		}
		KatofrpHudSettings value = settings();
		if (!value.enabled || client.f_91066_.f_92062_) return;
		int screenWidth = client.m_91268_().m_85445_();
		int screenHeight = client.m_91268_().m_85446_();
		// The wrap width is the screen width less 24, clamped to 16..520, so a 400-wide screen
		// wraps at 376.
		List<String> lines = KatofrpHudLayout.wrap(metrics(value), Math.max(16, Math.min(520, screenWidth - 24)),
			client.f_91062_::m_92895_);
		if (lines.isEmpty()) return;
		int width = lines.stream().mapToInt(client.f_91062_::m_92895_).max().orElse(0) + 8;
		// Each line takes the font height plus 3, with 5 pixels of padding: three lines at 9
		// pixels give 41.
		int height = lines.size() * (client.f_91062_.f_92710_ + 3) + 5;
		int reserved = 60;
		if (client.f_91074_ != null) {
			// Space is reserved for the health rows, one row per 20 points of max health plus
			// absorption, at 10 pixels each. 20 points give 70 and 24 points give 80.
			int rows = (int) Math.ceil((client.f_91074_.m_21233_() + client.f_91074_.m_6103_()) / 20D);
			reserved += Math.max(1, rows) * 10;
		}
		int x = KatofrpHudLayout.left(value.position, screenWidth, width);
		int y = KatofrpHudLayout.top(value.position, screenHeight, height, reserved);
		// The panel is moved forward on z to draw over other GUI elements. The pose is popped in
		// finally so the stack stays balanced if drawing throws.
		graphics.m_280168_().m_85836_();
		try {
			graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
			// Opacity fills the alpha byte, so opacity 128 with color 0x000000 gives 0x80000000.
			// Text alpha is forced fully opaque.
			if (value.background) graphics.m_280509_(x, y, x + width, y + height, value.opacity << 24 | value.backgroundColor);
			for (int i = 0; i < lines.size(); i++) {
				graphics.m_280056_(client.f_91062_, lines.get(i), x + 4, y + 4 + i * (client.f_91062_.f_92710_ + 3),
					0xff000000 | value.color, value.shadow);
			}
		} finally { graphics.m_280168_().m_85849_(); }
	}
}
