/*
 * Tests the HUD overlay and its settings screen through Harness. boot gives each test a fresh
 * world with an optional settings file. It clears the HUD's cached settings by reflection, so the
 * test's own file is read. The tests cover when lines are drawn, saving from the screen, fallback
 * on bad files, and the colour, wrapping and placement helpers.
 */
package io.github.brivevio.mcwifipnp;

import static io.github.brivevio.mcwifipnp.katofrp.KatofrpHudLayout.*;
import static io.github.brivevio.mcwifipnp.katofrp.KatofrpHudSettings.parseColor;
import static org.junit.jupiter.api.Assertions.*;

import io.github.brivevio.mcwifipnp.katofrp.KatofrpHudSettings;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpHudSettings.Position;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class KatofrpHudTest {
	/** A fresh world with the given settings file (null: none); the HUD loads settings once per JVM, so they are forgotten. */
	static Path boot(String file) throws Exception {
		Path dir = Harness.boot();
		if (file != null) Files.writeString(dir.resolve("config/katofrp-hud.json"), file);
		Field settings = KatofrpHud.class.getDeclaredField("settings");
		settings.setAccessible(true);
		// A null static field makes the next draw load the settings again.
		settings.set(null, null);
		return dir;
	}

	private static final String[] PUBLISH = {"click Open to LAN", "click Start LAN World"};
	private static final String[] HUD_SCREEN = {"esc", "click Open to LAN", "click KatoFRP HUD"};

	private static String hud() { return Harness.run("hud").strip(); }

	@Test
	void hudDrawsChosenLinesOnlyOnVisiblePublishedWorld() throws Exception {
		boot("{\"rates\":false,\"latency\":false,\"traffic\":false,\"fps\":true,\"tunnel\":false,\"elapsed\":false,"
			+ "\"position\":\"BOTTOM_RIGHT\",\"color\":255}");
		// Before the world is published, nothing is drawn.
		assertTrue(Harness.run("hud").isBlank());
		Harness.run(PUBLISH);
		// 24 health with absorption: two rows of hearts, 60 + 20 px kept free at the bottom.
		Minecraft.m_91087_().f_91074_.absorption = 4;
		String out = hud();
		assertTrue(out.matches("fill 343,131 423,160 #80000000\ntext 347,135 #0000FF Players: 1/8\ntext 347,147 #0000FF \\d+ FPS"), out);
		Minecraft.m_91087_().f_91066_.f_92062_ = true;
		assertTrue(Harness.run("hud").isBlank());
	}

	@Test
	void screenSavesAndOverlayFollows() throws Exception {
		Path dir = boot(null);
		Harness.run(PUBLISH);
		Harness.run(HUD_SCREEN);
		// Opacity runs 0, 32, ..., 224, 255, 0 (from 128, shown as 50%).
		StringBuilder seen = new StringBuilder();
		// Each click moves opacity 128 → 160 → 192 → 224 → 255 → 0 → 32 …; ten clicks end on 160,
		// which is the saved value.
		for (int i = 0; i < 10; i++)
			seen.append(Harness.run("click opacity", "screen").replaceAll("(?s).*Background opacity: (\\d+)%.*", "$1 "));
		assertEquals("63 75 88 100 0 13 25 38 50 63 ", seen.toString());
		String out = Harness.run("click Rates", "click Latency", "click Traffic", "click Tunnel", "click Elapsed",
			"click Entities", "click Text shadow", "click Position", "click Position", "type 1 zz", "click Done");
		// "zz" is not a colour, so Done stays inactive.
		assertTrue(out.contains("no active button: Done"), out);
		out = Harness.run("type 1 #00ff00", "type 2 102030", "screen", "click Done", "screen");
		assertTrue(out.contains("button [Position: Bottom left] active") && out.contains("== KatoFRP Room =="), out);
		KatofrpHudSettings saved = KatofrpHudSettings.read(dir.resolve("config"));
		// Two Position clicks leave Bottom left; the shadow was toggled off.
		assertEquals(List.of(Position.BOTTOM_LEFT, 160, 0x00FF00, 0x102030, false),
			List.of(saved.position, saved.opacity, saved.color, saved.backgroundColor, saved.shadow));
		// The background alpha A0 is the saved opacity 160 in hex.
		assertEquals("fill 4,141 84,170 #A0102030\ntext 8,145 #00FF00 Players: 1/8\ntext 8,157 #00FF00 Entities: 1", hud());
	}

	@Test
	void unreadableSettingsFallBackAndShowTheirMessage() throws Exception {
		boot("{oops");
		Harness.run(PUBLISH);
		String out = hud();
		// Unreadable JSON gives the defaults: top-left corner, white text and the elapsed line.
		assertTrue(out.startsWith("fill 4,4 ") && out.contains("text 8,8 #FFFFFF Players: 1/8") && out.contains("Elapsed: "), out);
		Harness.run(HUD_SCREEN);
		out = Harness.run("screen");
		assertTrue(out.contains(",19 #FF7777 Cannot read config/katofrp-hud.json, using defaults") && out.contains("button [Show HUD: ON]"), out);
		// A position name that is not one of the four corners.
		boot("{\"position\":\"bottom_left\"}");
		Harness.run(PUBLISH);
		// An unknown position name also falls back to the top-left.
		assertTrue(hud().startsWith("fill 4,4 "));
	}

	@Test
	void coloursWrappingAndPlacement() {
		assertEquals(0x00FF80, parseColor("00ff80"));
		assertEquals(0xABCDEF, parseColor("#ABCDEF"));
		for (String bad : List.of("", "#", "12345", "1234567", "#12345G", "##123456", "0x1234"))
			assertEquals(-1, parseColor(bad), bad);
		// At 6 px per character, 60 px holds 10 characters. "Traffic: 12.5 KiB" breaks at its
		// space, and "abcdefghijklm" is cut after ten characters.
		assertEquals(List.of("Traffic:", "12.5 KiB", "abcdefghij", "klm", "ok"),
			wrap(List.of("Traffic: 12.5 KiB", "abcdefghijklm", "ok"), 60, s -> s.length() * 6));
		// A 100x49 panel on a 427x240 screen, 80 px kept for the hotbar and hearts.
		int[][] corners = {{4, 4}, {323, 4}, {4, 111}, {323, 111}};
		// For the corners in ordinal order: right edge 427 - 4 - 100 = 323, bottom edge 240 - 80 -
		// 49 = 111.
		for (Position p : Position.values())
			assertArrayEquals(corners[p.ordinal()], new int[]{left(p, 427, 100), top(p, 240, 49, 80)}, p.name());
	}
}
