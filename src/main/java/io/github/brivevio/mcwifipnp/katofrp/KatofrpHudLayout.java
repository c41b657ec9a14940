package io.github.brivevio.mcwifipnp.katofrp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/// KatoFRP HUD 的文字格式与摆放。
public final class KatofrpHudLayout {
	/** Gap between the panel and the screen edges it sits against. */
	private static final int MARGIN = 4;
	private KatofrpHudLayout() {}

	/** Binary units with one decimal, e.g. 1536 gives "1.5 KiB". */
	public static String bytes(long bytes) {
		return KatofrpProfile.formatBytes(bytes);
	}

	/** E.g. 45 gives "45s", 125 gives "2m 5s", 3725 gives "1h 2m 5s". */
	public static String duration(long seconds) {
		if (seconds < 60) return seconds + "s";
		if (seconds < 3600) return seconds / 60 + "m " + seconds % 60 + "s";
		// For 3725 s: 3725 / 3600 = 1 h, 3725 / 60 % 60 = 2 m, 3725 % 60 = 5 s.
		return seconds / 3600 + "h " + seconds / 60 % 60 + "m " + seconds % 60 + "s";
	}

	/**
	 * Breaks each line wider than width, at the last space that fits or else between characters;
	 * every piece keeps at least one character.
	 */
	public static List<String> wrap(List<String> lines, int width, ToIntFunction<String> measure) {
		List<String> wrapped = new ArrayList<>();
		for (String line : lines) {
			while (measure.applyAsInt(line) > width) {
				// end starts at 1, so each piece takes at least one character, even one wider than
				// width; this keeps the loop moving.
				int end = 1;
				while (end < line.length() && measure.applyAsInt(line.substring(0, end + 1)) <= width) end++;
				// The search includes index end, so a space just past the fitting prefix counts. A
				// space at index 0 is ignored, since it would give an empty piece.
				int space = line.lastIndexOf(' ', end);
				if (space > 0) end = space;
				wrapped.add(line.substring(0, end).stripTrailing());
				// Spaces at the break are dropped from both pieces.
				line = line.substring(end).stripLeading();
			}
			wrapped.add(line);
		}
		return wrapped;
	}

	public static int left(KatofrpHudSettings.Position position, int screenWidth, int width) {
		return position.right() ? screenWidth - width - MARGIN : MARGIN;
	}

	/** Bottom positions keep reserved pixels free above the bottom edge (hotbar, hearts). */
	public static int top(KatofrpHudSettings.Position position, int screenHeight, int height, int reserved) {
		// Only bottom positions subtract reserved, and they add no MARGIN; top positions use
		// MARGIN alone.
		return position.bottom() ? screenHeight - height - reserved : MARGIN;
	}
}
