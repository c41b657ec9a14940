/*
 * Drives the Open to LAN flow end to end by booting a game directory with Harness and feeding it
 * scripted commands (click, type, screen, chat, esc, join, quit, clipboard) whose printed output
 * the tests search. Each test boots afresh and then checks four places the settings land: the
 * screen text, the integrated server, the mcwifipnp.json saved for "New World", and the stub
 * Gateway's TCP mappings. The traffic monitor's session is checked alongside, since it must be
 * active while the world is published and inactive after quitting.
 */
package io.github.brivevio.mcwifipnp;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import stubs.upnp.Gateway;

class OpenToLanTest {
	/**
	 * Goes through the client singleton to reach its integrated server, so each call sees whatever
	 * server the latest boot set up.
	 */
	private static IntegratedServer server() { return Minecraft.m_91087_().m_91092_(); }

	/**
	 * Reads the settings the mod saved beside the world; Files.readString throws if nothing has
	 * been saved yet.
	 */
	private static JsonObject saved(Path dir) throws Exception {
		return JsonParser.parseString(Files.readString(dir.resolve("saves/New World/mcwifipnp.json"))).getAsJsonObject();
	}

	/**
	 * Binding port 0 makes the OS pick a free port, and closing the socket frees it again before
	 * the test uses it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	@Test
	void startPublishesWithChosenSettingsAndQuitCleansUp() throws Exception {
		Path dir = Harness.boot();
		// The port is chosen up front so the same number can be checked in chat, on the server, in
		// the JSON file and on the gateway.
		int port = freePort();
		String out = Harness.run("click Open to LAN", "screen");
		assertTrue(out.contains("== Open to LAN =="), out);
		// Edit box 1 is the port and box 2 the motd; a single click of Game Mode moves it from the
		// seeded survival to creative.
		out = Harness.run("click More", "type 1 " + port, "type 2 Hello LAN", "click Game Mode", "click Done",
			"click Start LAN World", "screen", "chat");
		// "no screen" means starting the world closed the Open to LAN screen.
		assertTrue(out.contains("no screen") && out.contains("Local game hosted on port " + port), out);
		IntegratedServer server = server();
		assertTrue(server.m_6992_());
		assertEquals(port, server.m_7010_());
		assertEquals("Hello LAN", server.m_129916_());
		assertEquals(GameType.CREATIVE, server.m_130008_());
		JsonObject file = saved(dir);
		assertEquals(port, file.get("port").getAsInt());
		assertEquals("Hello LAN", file.get("motd").getAsString());
		assertEquals("creative", file.get("GameMode").getAsString());
		assertTrue(Gateway.isMappedTCP(port));
		assertTrue(PacketTrafficMonitor.snapshot().active());
		// Once published, the pause screen's button leads to the room screen.
		Harness.run("esc", "click Open to LAN");
		assertInstanceOf(KatofrpRoomScreen.class, Minecraft.m_91087_().f_91080_);
		Harness.run("quit");
		// Quitting must undo both the gateway mapping and the traffic session.
		assertFalse(Gateway.isMappedTCP(port));
		assertFalse(PacketTrafficMonitor.snapshot().active());
	}

	@Test
	void moreOptionsCheckPortKeepBlankMotdAndFailedStartStays() throws Exception {
		Path dir = Harness.boot();
		MCWiFiPnPUnit.Config cfg = MCWiFiPnPUnit.getConfig(server());
		// Port 80 is shown in red and Done is disabled, so an unusable port never reaches the
		// config.
		String out = Harness.run("click Open to LAN", "click More", "type 1 80", "screen", "click Done");
		assertTrue(out.contains("edit [Port] \"80\" #FF5555") && out.contains("no active button: Done"), out);
		int port;
		// While this socket holds the port, it is rejected the same way; once the socket closes,
		// it is accepted.
		try (ServerSocket taken = new ServerSocket(0)) {
			port = taken.getLocalPort();
			out = Harness.run("type 1 " + port, "screen", "click Done");
			assertTrue(out.contains("#FF5555") && out.contains("no active button: Done"), out);
		}
		// A motd of only spaces falls back to the world name, "New World".
		Harness.run("type 1 " + port, "type 2   ", "click Done");
		assertInstanceOf(ShareToLanScreenNew.class, Minecraft.m_91087_().f_91080_);
		// cfg is the cached object from before the edits, so Done updates it in place.
		assertEquals(port, cfg.port);
		assertEquals("New World", cfg.motd);
		assertEquals(port, saved(dir).get("port").getAsInt());
		// The port is taken again before Start: publishing fails and the screen stays.
		try (ServerSocket taken = new ServerSocket(port)) {
			out = Harness.run("click Start LAN World", "chat");
		}
		assertTrue(out.contains("Unable to host local game"), out);
		assertFalse(server().m_6992_());
		assertInstanceOf(ShareToLanScreenNew.class, Minecraft.m_91087_().f_91080_);
	}

	@Test
	void roomSettingsPushWhitelistAndMapping() throws Exception {
		Harness.boot();
		Harness.run("click Open to LAN", "click Start LAN World");
		IntegratedServer server = server();
		int port = server.m_7010_();
		assertTrue(Gateway.isMappedTCP(port));
		assertTrue(Harness.run("join Alex").contains("Alex joined"));
		// With no room running, the transport shows the setting.
		assertTrue(Harness.run("esc", "click Open to LAN", "screen").contains("Transport: TCP / Multiplexed"));
		Harness.run("click Room Settings", "click Whitelist", "click UPnP", "click Done");
		assertInstanceOf(KatofrpRoomScreen.class, Minecraft.m_91087_().f_91080_);
		// Turning the whitelist on leaves only the local player Dev and drops Alex, who had joined
		// before it.
		assertEquals(1, server.m_6846_().m_11314_().size());
		assertEquals("Dev", server.m_6846_().m_11314_().get(0).m_36316_().getName());
		// Turning UPnP off removes the mapping at once; turning it back on restores the same port.
		assertFalse(Gateway.isMappedTCP(port));
		Harness.run("join Bob");
		assertEquals(1, server.m_6846_().m_11314_().size());
		Harness.run("click Room Settings", "click UPnP", "click Done");
		assertTrue(Gateway.isMappedTCP(port));
	}

	@Test
	void copiesIpv4() throws Exception {
		Harness.boot();
		int port = MCWiFiPnPUnit.getConfig(server()).port;
		// The stub gateway reports this address as external; the finally block clears it so later
		// tests see the default.
		System.setProperty("upnp.externalIp", "127.0.0.5");
		try {
			String out = Harness.run("click Open to LAN", "click More", "click Copy IPv4", "chat");
			assertTrue(out.contains("Copied 127.0.0.5:" + port + " to the clipboard"), out);
			assertEquals("127.0.0.5:" + port, Harness.run("clipboard").strip());
		} finally {
			System.clearProperty("upnp.externalIp");
		}
		// The port typed on the screen, before Done keeps it.
		int typed;
		try (ServerSocket socket = new ServerSocket(0)) { typed = socket.getLocalPort(); }
		// With UPnP switched off, Copy IPv4 falls back to a local address, and it uses the typed
		// port even though Done was never clicked.
		Harness.run("click UPnP", "type 1 " + typed, "click Copy IPv4");
		String copied = Harness.run("clipboard").strip();
		assertTrue(copied.endsWith(":" + typed), copied);
		String ip = copied.substring(0, copied.lastIndexOf(':'));
		assertTrue(ip.equals("127.0.0.1") || InetAddress.getByName(ip).isSiteLocalAddress(), ip);
	}

	@Test
	void configSeededFromWorldAndReloaded() throws Exception {
		Path dir = Harness.boot();
		MCWiFiPnPUnit.Config cfg = MCWiFiPnPUnit.getConfig(server());
		// getConfig caches one object per server and seeds it from the world: survival, no cheats,
		// 8 players, the world name as motd.
		assertSame(cfg, MCWiFiPnPUnit.getConfig(server()));
		assertEquals("survival", cfg.GameMode);
		assertFalse(cfg.AllPlayersCheats);
		assertEquals(8, cfg.maxPlayers);
		assertEquals("New World", cfg.motd);
		assertTrue(HttpUtil.m_257796_(cfg.port));
		cfg.motd = "Kept";
		cfg.KatofrpAuto = true;
		MCWiFiPnPUnit.saveConfig(cfg);
		// Booting again on the same directory drops the cache, so the new object is read back from
		// the saved file.
		Main.boot(dir, Path.of("target/classes"));
		MCWiFiPnPUnit.Config again = MCWiFiPnPUnit.getConfig(server());
		assertNotSame(cfg, again);
		assertEquals("Kept", again.motd);
		assertEquals(cfg.port, again.port);
		assertTrue(again.KatofrpAuto);
		assertEquals(cfg.location, again.location);
	}
}
