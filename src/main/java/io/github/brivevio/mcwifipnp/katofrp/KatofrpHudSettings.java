package io.github.brivevio.mcwifipnp.katofrp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

/// KatoFRP HUD 的显示设置，保存在 config/katofrp-hud.json。
public final class KatofrpHudSettings {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE = "katofrp-hud.json";

	/** Screen corner the panel sits in. */
	public enum Position {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

		boolean right() { return this == TOP_RIGHT || this == BOTTOM_RIGHT; }
		boolean bottom() { return this == BOTTOM_LEFT || this == BOTTOM_RIGHT; }
	}

	/**
	 * Gson builds through the no-arg constructor, so keys a saved file lacks keep these defaults.
	 */
	public boolean enabled = true, players = true, rates = true, latency = true, traffic = true, fps = false,
		entities = false, tunnel = true, elapsed = true, background = true, shadow = true;
	public Position position = Position.TOP_LEFT;
	/** Background alpha, 0 to 255. */
	public int opacity = 128;
	/** RGB without alpha. */
	public int color = 0xFFFFFF, backgroundColor = 0x000000;

	/** Reads the settings in the config directory; a missing file gives the defaults. */
	public static KatofrpHudSettings read(Path dir) throws IOException {
		Path file = dir.resolve(FILE);
		// Only a missing file gives silent defaults; a broken file throws.
		if (!Files.exists(file)) return new KatofrpHudSettings();
		KatofrpHudSettings value;
		try (Reader reader = Files.newBufferedReader(file)) {
			value = GSON.fromJson(reader, KatofrpHudSettings.class);
			// Gson reads a position name it does not know as null.
			if (value != null && value.position == null) throw new JsonParseException("Unknown position");
		} catch (IOException | JsonParseException error) {
			// Short enough to show on one line of the settings screen; the details stay in the cause.
			throw new IOException("Cannot read config/" + FILE + ", using defaults", error);
		}
		// Gson reads an empty file as null, which also gives the defaults.
		return value == null ? new KatofrpHudSettings() : value;
	}

	public void save(Path dir) throws IOException {
		Files.createDirectories(dir);
		// Overwrites the whole file.
		Files.writeString(dir.resolve(FILE), GSON.toJson(this));
	}

	/**
	 * Deep copy by a JSON round trip; any field Gson does not write is lost in the copy.
	 */
	public KatofrpHudSettings copy() { return GSON.fromJson(GSON.toJson(this), KatofrpHudSettings.class); }

	/** Parses RRGGBB or #RRGGBB; anything else gives -1. */
	public static int parseColor(String text) {
		String hex = text.startsWith("#") ? text.substring(1) : text;
		// "#FF8800" gives 0xFF8800; "FFF" or "#FF88001" give -1. text must not be null.
		return hex.matches("[0-9A-Fa-f]{6}") ? Integer.parseInt(hex, 16) : -1;
	}
}
