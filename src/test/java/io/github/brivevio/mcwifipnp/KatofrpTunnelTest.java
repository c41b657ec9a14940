package io.github.brivevio.mcwifipnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.brivevio.mcwifipnp.katofrp.KatoRoom;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpPorts;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.katofrp.CentralService;

/// The KatoFRP tunnel from the room screen: connect, traffic, stop, and the port and result rules.
class KatofrpTunnelTest {
	private static final String EMAIL = "tunnel@example.com";
	/**
	 * The central service lives for the whole JVM, so the account is registered once and later
	 * tests only sign in.
	 */
	private static boolean registered;
	private Path world;

	/** A fresh world opened to LAN, with the room screen shown. */
	private void openRoomScreen() throws Exception {
		// KatofrpHudTest.boot also resets the HUD settings.
		world = KatofrpHudTest.boot(null).resolve("saves/New World");
		Harness.run("click Open to LAN", "click Start LAN World", "esc", "click Open to LAN");
	}

	@AfterEach
	void quit() { if (world != null) Harness.run("quit"); }

	/** Retry without an account: signs in on the screen it opens (registering once), then back. */
	private static String signIn() {
		String account = Harness.run("click Start / Retry", "screen");
		// The central stand-in demands a captcha before it mails a registration code.
		if (!registered) {
			Harness.run("click Switch to Registration", "type 1 " + EMAIL, "click Send Code");
			until("Enter the captcha", "wait 50", "tick", "screen");
			Harness.run("type 3 " + CentralService.lastCaptchaAnswer(), "click Send Code");
		} else Harness.run("type 1 " + EMAIL, "click Send Code");
		until("Code sent", "wait 50", "tick", "screen");
		Harness.run("type 2 " + CentralService.lastCode(EMAIL), "tick", "click " + (registered ? "Sign In" : "Register"));
		until("Sign Out", "wait 50", "tick", "screen");
		Harness.run("esc");
		registered = true;
		return account;
	}

	/** Repeats the commands (10 s at most) until their output shows the text. */
	private static String until(String text, String... commands) {
		String out = "";
		// 200 rounds; with the callers' "wait 50", about 10 s.
		for (int i = 0; i < 200 && !out.contains(text); i++) out = Harness.run(commands);
		assertTrue(out.contains(text), out);
		return out;
	}

	/** Waits until the chat or the room screen, scrolled through from the top, shows the text. */
	private static String await(String text) {
		// "scroll 50" goes to the top, then each "scroll -3" shows the next part, so text anywhere
		// in a long screen is found.
		return until(text, "wait 50", "tick 20", "chat", "scroll 50", "screen", "scroll -3", "screen", "scroll -3", "screen",
			"scroll -3", "screen", "scroll -3", "screen", "scroll -3", "screen");
	}

	private static String connect() {
		signIn();
		Harness.run("click Start / Retry");
		await("frpc: Connected");
		return KatofrpClient.SERVICE.status().address;
	}

	@Test
	void retryConnectsAndTheChatShowsTheAddressAndTheExternalTest() throws Exception {
		openRoomScreen();
		assertTrue(signIn().contains("== KatoFRP Account =="), "not signed in: Retry opens the account screen");
		Harness.run("click Start / Retry");
		String out = await("External test passed: New World (1/8");
		String address = KatofrpClient.SERVICE.status().address;
		assertTrue(out.contains("KatoFRP connected, public address: " + address) && out.contains("[copies " + address + "]"), out);
		assertTrue(out.contains("frpc: Connected") && out.contains("Public address: " + address), out);
		// The port after the last ':' must equal the remembered lastPort.
		String port = address.substring(address.lastIndexOf(':') + 1);
		assertEquals(Integer.parseInt(port), new KatofrpPorts(world, 0).read().lastPort, "the port is remembered");
	}

	@Test
	void bytesThroughTheTunnelAreCountedInTheRoomScreen() throws Exception {
		openRoomScreen();
		String address = connect();
		// Both external tests (the chat's and the room screen's) are done before counting.
		await("External test passed");
		await("External test: New World");
		long before = KatofrpClient.SERVICE.status().toRemote;
		assertTrue(MinecraftProbe.test(address).get().ok());
		// Gives the pump threads time to add the probe's bytes.
		Thread.sleep(300);
		KatoRoom.Status status = KatofrpClient.SERVICE.status();
		String out = await("Traffic: ↑ " + status.toRemote + " B  ↓ " + status.toLocal + " B");
		assertTrue(status.toRemote > before && status.toLocal > 0, "the status ping went both ways");
		// After the probe, the open count is back to 0.
		assertTrue(out.contains("Connections (open/total): 0/" + status.totalConnections), out);
	}

	@Test
	void centralServiceShowsOnlineWhileItAnswers() throws Exception {
		openRoomScreen();
		signIn();
		await("Central service: online");
		String api = System.getProperty("katofrp.api");
		System.setProperty("katofrp.api", "http://127.0.0.1:1");
		try {
			// The room settings screen asks for the nodes on open.
			Harness.run("click Room Settings", "esc");
			await("Central service: reconnecting");
		} finally {
			System.setProperty("katofrp.api", api);
		}
	}

	@Test
	void stopClosesTheTunnel() throws Exception {
		openRoomScreen();
		String address = connect();
		String out = Harness.run("click Stop") + await("Public address: not mapped");
		assertTrue(out.contains("frpc: Not running") && out.contains("Public address: not mapped"), out);
		assertFalse(MinecraftProbe.test(address).get().ok(), "nothing answers at the public address");
		// Started again right after a stop, the tunnel gets its port back from the old frpc.
		for (int i = 0; i < 4; i++) {
			Harness.run("click Start / Retry");
			await("frpc: Connected");
			assertEquals(address, KatofrpClient.SERVICE.status().address);
			Harness.run("click Stop");
		}
		// The HUD shows no latency for a node no longer in use.
		assertTrue(Harness.run("esc", "hud").contains("Latency: --"));
	}

	@Test
	void signingOutGivesTheRoomBack() throws Exception {
		openRoomScreen();
		String address = connect();
		// Signing out while connected gives the room back.
		Harness.run("click Room Settings", "click KatoFRP Account", "click Sign Out", "esc", "click Done");
		// Signed in again, the next room gets the same port.
		assertEquals(address, connect());
	}

	@Test
	void fixedPortOutsideTheNodeRangesIsRefused() throws Exception {
		openRoomScreen();
		Harness.run("click Room Settings");
		until("Node ports: 20000-20999, 22000-22999", "wait 50", "tick 10", "screen");
		// 30000 is outside both ranges listed above.
		String out = Harness.run("type 1 30000", "screen", "click Done");
		assertTrue(out.contains("Outside the node's port range") && out.contains("no active button: Done"), out);
		Harness.run("type 1 22005", "click Done");
		assertEquals(22005, new KatofrpPorts(world, 0).read().fixedPort);
	}

	@Test
	void forgetLastPort() throws Exception {
		openRoomScreen();
		// Written directly to stand for a port remembered by an earlier room.
		Files.writeString(world.resolve("katofrp-ports.json"), "{\"fixedPort\":0,\"lastPort\":20123}");
		assertTrue(Harness.run("click Room Settings", "screen").contains("Last port: 20123"));
		String out = Harness.run("click Forget last port", "click Done", "click Room Settings", "screen");
		assertFalse(out.contains("Last port") || out.contains("[Forget last port] active"), out);
		assertEquals(0, new KatofrpPorts(world, 0).read().lastPort);
	}

	@Test
	void aStaleResultForAnOlderRoomIsDropped() throws Exception {
		openRoomScreen();
		signIn();
		Minecraft client = Minecraft.m_91087_();
		MCWiFiPnPUnit.Config cfg = MCWiFiPnPUnit.getConfig(client.m_91092_());
		// The second start closes the first room, whose result must not reach the chat.
		KatofrpClient.start(client, cfg);
		KatofrpClient.start(client, cfg);
		String chat = await("External test passed") + Harness.run("chat");
		assertFalse(chat.contains("KatoFRP failed"), chat);
		// Exactly one connect message, from the second room.
		assertEquals(1, Harness.run("chat").split("KatoFRP connected", -1).length - 1);
	}

	@Test
	void frpcStartErrorIsShownAsTheFailure() throws Exception {
		openRoomScreen();
		// A socket holding the fixed port makes frpc fail to start; it is freed when the block
		// ends.
		try (ServerSocket taken = inRange()) {
			signIn();
			Harness.run("click Room Settings");
			until("Node ports", "wait 50", "tick 10", "screen");
			Harness.run("type 1 " + taken.getLocalPort(), "click Done", "click Start / Retry");
			String out = await("KatoFRP failed: start error: port already used");
			assertTrue(out.contains("frpc: Failed") && out.contains("Failure: start error: port already used"), out);
		}
	}

	/** Something else listening on a port of the free nodes' range. */
	private static ServerSocket inRange() throws IOException {
		// Searches 22999 down to 22000, one of the listed node ranges, and throws only if every
		// port is taken.
		for (int port = 22999; ; port--) {
			try {
				return new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
			} catch (IOException used) {
				if (port == 22000) throw used;
			}
		}
	}

	@Test
	void remotePortTextParses() {
		assertEquals(0, KatofrpPorts.parse("  "));
		assertEquals(20005, KatofrpPorts.parse(" 20005 "));
		// A letter O among the digits, or a value above 65535, gives -1; blank gives 0.
		assertEquals(-1, KatofrpPorts.parse("20O05"));
		assertEquals(-1, KatofrpPorts.parse("70000"));
	}
}
