package io.github.brivevio.mcwifipnp.katofrp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

/// 账号界面的表单状态：邮箱验证码登录或注册，服务器可能先要求验证码图片。
public final class KatofrpLoginForm {
	/** Each captcha pixel is drawn as a square of this many GUI pixels. */
	private static final int CAPTCHA_SCALE = 2;
	private final KatofrpService service = KatofrpService.instance();
	private final Executor executor;
	/**
	 * Request callbacks change these fields only through the executor.
	 */
	public String email = "", code = "", captchaAnswer = "", status = "";
	/** The captcha the server asked to solve before it mails a code, null when none. */
	public BufferedImage captcha;
	public boolean busy, register;
	private String captchaId;
	private long cooldownUntil;

	/** Matches GuiGraphics fill(x1, y1, x2, y2, argb). */
	@FunctionalInterface
	public interface Fill {
		void fill(int x1, int y1, int x2, int y2, int argb);
	}

	/** Request results are handed to the executor (the client thread). */
	public KatofrpLoginForm(Executor executor) {
		this.executor = executor;
	}

	/** A new address drops the captcha and the resend cooldown, which belong to the old one. */
	public void changeEmail(String value) {
		// The same address keeps its captcha and cooldown.
		if (value.equals(this.email)) return;
		this.email = value;
		this.clearCaptcha();
		this.cooldownUntil = 0;
		this.status = "";
	}

	/** Asks for a code; the server may first demand the captcha, and a mailed code starts the resend cooldown. */
	public void send() {
		// busy stops a second request while one is open.
		if (this.busy || this.cooldownSeconds() > 0) return;
		this.busy = true;
		this.status = "";
		// True when this request carries an answer, so a captcha in the reply means that answer
		// was wrong.
		boolean answered = this.captchaId != null;
		// The trimmed address is sent; email keeps what was typed.
		this.service.requestCode(this.email.trim(), this.register, this.captchaId, this.captchaAnswer).whenComplete((json, error) -> this.executor.execute(() -> {
			this.busy = false;
			if (error != null) {
				this.status = KatofrpService.errorMessage(error);
			} else if (json.has("captcha")) {
				try {
					this.captcha = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(json.get("captcha").getAsString())));
				} catch (IOException e) {
					this.status = KatofrpService.errorMessage(e);
					// An image that cannot be read leaves the earlier captchaId and answer in
					// place.
					return;
				}
				// The id is taken only after the image has decoded.
				this.captchaId = json.get("captchaId").getAsString();
				this.captchaAnswer = "";
				this.status = text(answered ? "katofrp.account.captchaWrong" : "katofrp.account.captchaRequired");
			} else {
				this.clearCaptcha();
				// The server gives the cooldown in seconds: 60 sets cooldownUntil to now + 60000
				// ms.
				this.cooldownUntil = System.currentTimeMillis() + json.get("cooldown").getAsInt() * 1000L;
				this.status = text("katofrp.account.codeSent", this.email.trim());
			}
		}));
	}

	public void toggleMode() {
		this.register = !this.register;
		this.code = "";
		this.clearCaptcha();
		this.status = "";
	}

	public void submit(Runnable done) {
		if (this.busy) return;
		this.busy = true;
		this.status = "";
		this.service.signIn(this.email.trim(), this.code, this.register).whenComplete((result, error) -> this.executor.execute(() -> {
			this.busy = false;
			// A failed sign-in keeps the code, captcha and cooldown so they can be corrected.
			if (error != null) this.status = KatofrpService.errorMessage(error);
			else {
				this.code = "";
				this.clearCaptcha();
				this.cooldownUntil = 0;
			}
			// done runs after success and failure alike.
			done.run();
		}));
	}

	/** Fetches the notice and the profile again; a failure shows as the service's account error. */
	public void retry(Runnable done) {
		if (this.busy) return;
		this.busy = true;
		this.status = "";
		this.service.refreshNotice();
		// The service keeps a failure as its account error; status stays empty.
		this.service.refreshProfile().whenComplete((profile, error) -> this.executor.execute(() -> {
			this.busy = false;
			done.run();
		}));
	}

	public void logout(Runnable done) {
		this.service.signOut();
		this.code = "";
		this.clearCaptcha();
		this.cooldownUntil = 0;
		this.status = "";
		done.run();
	}

	public int cooldownSeconds() {
		// Rounds up to whole seconds: 1 ms or 1000 ms left gives 1, 1001 ms gives 2, and a time
		// already past gives 0.
		return (int) Math.max(0, (this.cooldownUntil - System.currentTimeMillis() + 999) / 1000);
	}

	/** Draws the captcha image as filled rectangles, one per run of equal pixels in a row. */
	public void drawCaptcha(int x, int y, Fill fill) {
		BufferedImage image = this.captcha;
		if (image == null) return;
		for (int row = 0; row < image.getHeight(); row++) {
			int start = 0;
			while (start < image.getWidth()) {
				int argb = image.getRGB(start, row), end = start + 1;
				while (end < image.getWidth() && image.getRGB(end, row) == argb) end++;
				// Each run becomes one rectangle scaled by CAPTCHA_SCALE: columns 3 to 7 (end
				// exclusive) of row 2 fill x+6 to x+14 and y+4 to y+6.
				fill.fill(x + start * CAPTCHA_SCALE, y + row * CAPTCHA_SCALE, x + end * CAPTCHA_SCALE, y + (row + 1) * CAPTCHA_SCALE, argb);
				start = end;
			}
		}
	}

	private void clearCaptcha() {
		// Id, image and answer are cleared together, so the next request carries no captcha.
		this.captcha = null;
		this.captchaId = null;
		this.captchaAnswer = "";
	}

	private static String text(String key, Object... args) {
		return Component.m_237110_(key, args).getString();
	}
}
