package io.github.brivevio.mcwifipnp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import stubs.katofrp.CentralService;

class KatofrpServiceTest {
	/** Runs the commands, then ticks the screen until it satisfies the check (at most 5 s); returns the last screen. */
	private static String until(Predicate<String> check, String... commands) {
		String screen = Harness.run(commands);
		// At most 50 rounds of 100 ms each.
		for (int i = 0; i < 50 && !check.test(screen); i++) screen = Harness.run("wait 100", "tick", "screen");
		return screen;
	}

	private static String shows(String text, String... commands) {
		String screen = until(s -> s.contains(text), commands);
		assertTrue(screen.contains(text), screen);
		return screen;
	}

	/** Opens the account screen once the notice (default contacts) has arrived. */
	private static String account() {
		// The contacts arrive asynchronously, so the Website button marks the notice as loaded.
		return shows("button [Website: ", "click Open to LAN", "click KatoFRP Account", "tick", "screen");
	}

	private static void defaultNotice() {
		// The contacts the other tests expect; tests that change the notice restore this in
		// finally.
		CentralService.setNotice(true, false, "123456789", "10001", "https://katofrp.example");
	}

	/** Registers on the account screen: the captcha comes first, then the mailed code. */
	private static String register(String email) {
		account();
		shows("Enter the captcha", "type 1 " + email, "click Switch to Registration", "click Send Code");
		shows("Code sent to " + email, "type 3 " + CentralService.lastCaptchaAnswer(), "click Send Code");
		return shows("Email: " + email, "type 2 " + CentralService.lastCode(email), "tick", "click Register");
	}

	@Test
	void registerThenSignInWithTheMailedCode() throws Exception {
		Path dir = Harness.boot();
		String email = "h2-new@test.dev";
		account();
		String captcha = shows("Enter the captcha", "type 1 " + email, "click Switch to Registration", "click Send Code");
		assertTrue(captcha.contains("edit [Captcha]"), captcha);
		shows("Wrong captcha", "type 3 x", "click Send Code");
		String sent = shows("Code sent to " + email, "type 3 " + CentralService.lastCaptchaAnswer(), "click Send Code");
		// The countdown may already have ticked once.
		assertTrue(sent.matches("(?s).*button \\[Resend \\((60|59)s\\)] inactive.*"), sent);
		String code = CentralService.lastCode(email);
		// Always differs from the real code.
		shows("wrong or expired code", "type 2 " + (code.equals("000000") ? "000001" : "000000"), "tick", "click Register");
		String profile = shows("Email: " + email, "type 2 " + code, "tick", "click Register");
		assertTrue(profile.contains("Account: Free") && profile.contains("Traffic used: 0 B / 20.0 GiB") && profile.contains("UID: "), profile);
		// A known address can only sign in.
		shows("email already registered", "click Sign Out", "tick", "click Send Code");
		shows("Code sent to " + email, "click Switch to Sign-In", "click Send Code");
		// A token that can't be saved stays an error once the profile has come.
		Files.createDirectories(dir.resolve("config/katofrp-account.json/locked"));
		String in = shows("Email: " + email, "type 2 " + CentralService.lastCode(email), "tick", "click Sign In");
		// The error names the path, shortened on screen.
		assertTrue(in.contains("config/katofrp-acc"), in);
	}

	@Test
	void savedTokenIsRestoredAfterRestartAndAFailedRequestIsTheAccountError() throws Exception {
		Path first = Harness.boot();
		register("h2-saved@test.dev");
		Harness.boot();
		assertTrue(account().contains("button [Send Code]"), "a new game dir starts signed out");
		Path restarted = Harness.boot();
		// The token file is copied in before the restarted game uses its account.
		Files.copy(first.resolve("config/katofrp-account.json"), restarted.resolve("config/katofrp-account.json"));
		// A Pro account restored from its token gets the Pro node's ports before any visit to the account screen.
		CentralService.setPro("h2-saved@test.dev", true);
		shows("21000-21999", "click Open to LAN", "click More", "screen");
		Harness.run("esc", "esc");
		account();
		shows("Email: h2-saved@test.dev", "screen");
		String api = System.getProperty("katofrp.api");
		// Nothing listens on port 1 here, so requests fail with ConnectException; restored in
		// finally for later tests.
		System.setProperty("katofrp.api", "http://127.0.0.1:1");
		try {
			shows("ConnectException", "click Refresh");
		} finally {
			System.setProperty("katofrp.api", api);
		}
		// A saved token that can't be deleted keeps the sign-out from passing as done.
		Path saved = restarted.resolve("config/katofrp-account.json");
		Files.delete(saved);
		// A non-empty directory in its place can't be deleted.
		Files.createDirectories(saved.resolve("locked"));
		shows("config/katofrp-acc", "click Sign Out", "tick", "screen");
	}

	@Test
	void nodeChosenInTheNodeScreenShowsOnTheNodeButton() throws Exception {
		Harness.boot();
		String picker = shows("button [Loopback C", "click Open to LAN", "click Node:", "tick", "screen");
		// With the default notice, Loopback B carries the [Pro] tag.
		assertTrue(picker.contains("button [Automatic] active") && picker.contains("button [Loopback B [Pro] | load 0%"), picker);
		// The automatic entry and three nodes fit one page, so paging stays off.
		assertTrue(picker.contains("button [<] inactive") && picker.contains("button [>] inactive"), picker);
		// A 140 px high window has three rows: the last node moves to a second page, the last one.
		Minecraft.m_91087_().m_91268_().height = 140;
		try {
			picker = shows("button [>] active", "esc", "click Node:", "tick", "screen");
			assertFalse(picker.contains("Loopback C"), picker);
			picker = shows("button [Loopback C", "click >", "screen");
			assertTrue(picker.contains("button [<] active") && picker.contains("button [>] inactive"), picker);
			shows("button [Node: Loopback C | load 0%", "click Loopback C", "screen");
		} finally {
			// Restores the 240 px height that the other tests' layouts assume.
			Minecraft.m_91087_().m_91268_().height = 240;
		}
		Harness.run("esc", "click Open to LAN");
		// Waits out the node button's own refresh before the notice changes.
		shows("button [Node: Automatic]", "click Node:", "tick", "click Automatic", "wait 300", "screen");
		// With this notice, Loopback B is listed without the [Pro] tag.
		CentralService.setNotice(true, true, "123456789", "10001", "https://katofrp.example");
		try {
			shows("button [Loopback B | load", "click Node:", "tick", "screen");
		} finally {
			defaultNotice();
		}
	}

	@Test
	void noticeContactsAreShownOrHidden() throws Exception {
		Harness.boot();
		String shown = account();
		// The nine-digit group number is cut to five digits and an ellipsis.
		assertTrue(shown.contains("button [QQ group: 12345…]") && shown.contains("button [QQ: 10001]") && shown.contains("button [Website: "), shown);
		CentralService.setNotice(true, false, "", "", "");
		try {
			// Empty contacts hide their buttons.
			String hidden = until(s -> !s.contains("QQ"), "esc", "click KatoFRP Account", "tick", "screen");
			assertFalse(hidden.contains("QQ") || hidden.contains("Website"), hidden);
		} finally {
			defaultNotice();
		}
	}
}
