package io.github.brivevio.mcwifipnp.katofrp;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/// 已登录账号的资料。
public final class KatofrpProfile {
	public String email = "", socialUid = "";
	public boolean verified;
	/** Membership expiry in epoch milliseconds (0: never a member) and traffic used in bytes. */
	public long proUntil, traffic;

	/**
	 * Compared with the local clock.
	 */
	public boolean isPro() { return proUntil > System.currentTimeMillis(); }

	public String membershipDate() {
		// Shown as a date in the system time zone.
		return proUntil == 0 ? "-" : DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(proUntil).atZone(ZoneId.systemDefault()));
	}

	public String usedTraffic() { return formatBytes(traffic); }

	/** Binary units with one decimal, e.g. 21474836480 gives "20.0 GiB". */
	public static String formatBytes(long bytes) {
		// Negative values also print as plain bytes.
		if (bytes < 1024) return bytes + " B";
		// unit is the highest set bit divided by 10. 1536 has bit 10 as highest, giving 1 (K);
		// 21474836480 has bit 34, giving 3 (G); Long.MAX_VALUE gives 6 (E).
		int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
		return String.format(Locale.ROOT, "%.1f %siB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}
}
