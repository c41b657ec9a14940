/*
 * Account screen for the tunnel service. Signed-out users enter an email, request a six-digit
 * code, optionally answer a captcha, and then log in or register. Signed-in users see their
 * profile and can refresh it, copy their uid or log out. Each widget writes its text straight into
 * the shared login form. On every tick, updateControls reads the form's state and the service's
 * sign-in state and decides which widgets are visible, editable and active. Init recomputes the
 * layout from the screen size and refills the fields from the form, so typed values survive a
 * resize.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatofrpLoginForm;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpNotice;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpProfile;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpService;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpWorld;

import java.net.URI;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class KatofrpAccountScreen extends Screen {
	private final Screen parent;
	private final KatofrpService service = KatofrpService.instance();
	private final KatofrpLoginForm form = new KatofrpLoginForm(Minecraft.m_91087_()::execute);
	private EditBox email, code, captcha;
	private Button mode, send, submit, retry, logout, copyUid, groupContact, qqContact, websiteContact;
	private int left, top, size, ticks;

	public KatofrpAccountScreen(Screen parent) {
		super(Component.m_237115_("katofrp.account.title"));
		this.parent = parent;
	}

	@Override
	protected void m_7856_() {
		// Restores the saved account from the game's config folder and asks for a fresh notice
		// before any widget is built.
		KatofrpClient.restore(this.f_96541_);
		this.service.refreshNotice();
		// The column is the screen width less 24, capped at 336. For a 400-wide screen, size is
		// 336, left is 32 and half is (336 - 4) / 2 = 166, which leaves a 4-pixel gap between
		// paired buttons.
		this.size = Math.min(this.f_96543_ - 24, 336);
		this.left = (this.f_96543_ - this.size) / 2;
		this.top = Math.max(12, (this.f_96544_ - 258) / 2);
		int half = (this.size - 4) / 2;
		this.email = this.field("katofrp.account.email", this.left, this.top + 10, this.size, 254, this.form.email);
		this.email.m_94151_(this.form::changeEmail);
		this.code = this.field("katofrp.account.code", this.left, this.top + 35, half, 6, this.form.code);
		// The code box accepts at most 6 characters, digits only. Its responder copies each change
		// into the form, and submit is enabled only at exactly six digits.
		this.code.m_94153_(value -> value.matches("[0-9]*"));
		this.code.m_94151_(value -> this.form.code = value);
		this.send = this.button("katofrp.account.send", this.left + half + 4, this.top + 35, this.size - half - 4, this.form::send);
		// The captcha box sits to the right of the captcha drawn at left. With size 336 it starts
		// 198 pixels in and is 138 wide; with size 176 it starts 116 in and is 60 wide.
		int captchaWidth = Math.min(198, this.size - 60);
		this.captcha = this.field("katofrp.account.captcha", this.left + captchaWidth, this.top + 77, this.size - captchaWidth, 8, this.form.captchaAnswer);
		this.captcha.m_94151_(value -> this.form.captchaAnswer = value);
		// Switching between login and register empties both boxes. Setting a box's value runs its
		// responder, so the form's code and captcha answer are emptied too.
		this.mode = this.button("katofrp.account.register", this.left, this.top + 126, half, () -> {
			this.form.toggleMode();
			this.code.m_94144_("");
			this.captcha.m_94144_("");
		});
		// updateControls is handed over as the completion callback, so the controls are refreshed
		// once the form reports back.
		this.submit = this.button("katofrp.account.login", this.left + half + 4, this.top + 126, this.size - half - 4, () -> this.form.submit(this::updateControls));
		this.retry = this.button("katofrp.account.refreshProfile", this.left, this.top + 88, half, () -> this.form.retry(this::updateControls));
		this.logout = this.button("katofrp.account.logout", this.left + half + 4, this.top + 88, this.size - half - 4, () -> {
			// A running room is given back while its token still signs the request.
			KatofrpWorld.close(this.f_96541_.m_91092_());
			this.form.logout(() -> {
				this.code.m_94144_("");
				this.captcha.m_94144_("");
			});
		});
		this.copyUid = this.button("katofrp.account.copyUid", this.left, this.top + 111, this.size, () -> {
			var profile = this.service.profile();
			if (profile != null) this.f_96541_.f_91068_.m_90911_(profile.socialUid);
		});
		// Three contact buttons share the width with two 4-pixel gaps: size 336 gives (336 - 8) /
		// 3 = 109 each.
		int contactWidth = (this.size - 8) / 3;
		this.groupContact = this.button("katofrp.account.contact.group", this.left, this.f_96544_ - 51, contactWidth, () -> this.f_96541_.f_91068_.m_90911_(this.service.notice().qqGroup));
		this.qqContact = this.button("katofrp.account.contact.qq", this.left + contactWidth + 4, this.f_96544_ - 51, contactWidth, () -> this.f_96541_.f_91068_.m_90911_(this.service.notice().qq));
		this.websiteContact = this.button("katofrp.account.contact.website", this.left + contactWidth * 2 + 8, this.f_96544_ - 51, contactWidth, () -> {
			String website = this.service.notice().website;
			if (!website.isEmpty()) Util.m_137581_().m_137648_(URI.create(website));
		});
		this.m_142416_(Button.m_253074_(CommonComponents.f_130660_, button -> this.m_7379_()).m_252987_(this.left, this.f_96544_ - 28, this.size, 20).m_253136_());
		if (!this.service.signedIn()) this.m_264313_(this.email);
		// Polling once here means the first refresh does not wait for the twentieth tick.
		// updateControls then sets visibility before the first frame is drawn.
		this.service.pollProfile();
		this.updateControls();
	}

	private EditBox field(String key, int x, int y, int width, int maxLength, String value) {
		Component message = Component.m_237115_(key);
		EditBox box = new EditBox(this.f_96547_, x, y, Math.max(20, width), 20, message);
		box.m_257771_(message);
		box.m_94199_(maxLength);
		box.m_94144_(value);
		return this.m_142416_(box);
	}

	private Button button(String key, int x, int y, int width, Runnable action) {
		return this.m_142416_(Button.m_253074_(Component.m_237115_(key), button -> action.run()).m_252987_(x, y, width, 20).m_253136_());
	}

	/**
	 * Rebuilds every widget's state from the service and the form. Sign-in chooses which group is
	 * visible, and busy disables editing and the action buttons. The later checks use
	 * and-assignment, so they can only narrow that result.
	 */
	private void updateControls() {
		boolean signedIn = this.service.signedIn();
		this.email.f_93624_ = this.code.f_93624_ = this.send.f_93624_ = this.mode.f_93624_ = this.submit.f_93624_ = !signedIn;
		// The captcha box appears only while signed out and while the form holds a captcha.
		this.captcha.f_93624_ = !signedIn && this.form.captcha != null;
		this.retry.f_93624_ = this.logout.f_93624_ = this.copyUid.f_93624_ = signedIn;
		this.email.m_94186_(!this.form.busy);
		this.code.m_94186_(!this.form.busy);
		this.captcha.m_94186_(!this.form.busy);
		for (Button button : new Button[]{this.mode, this.send, this.submit, this.retry, this.logout})
			button.f_93623_ = !this.form.busy;
		int cooldown = this.form.cooldownSeconds();
		// The and-assignment keeps a busy-disabled send button disabled. When not busy but 30
		// seconds remain, send stays disabled and its label shows the 30.
		this.send.f_93623_ &= cooldown == 0;
		this.send.m_93666_(cooldown > 0 ? Component.m_237110_("katofrp.account.cooldown", cooldown) : Component.m_237115_("katofrp.account.send"));
		this.mode.m_93666_(Component.m_237115_(this.form.register ? "katofrp.account.useLogin" : "katofrp.account.useRegister"));
		this.submit.m_93666_(Component.m_237115_(this.form.register ? "katofrp.account.register" : "katofrp.account.login"));
		this.submit.f_93623_ &= this.form.code.length() == 6;
		// The form's answer is written back only when it differs, so a box that already agrees is
		// not reset every tick.
		if (!this.captcha.m_94155_().equals(this.form.captchaAnswer)) this.captcha.m_94144_(this.form.captchaAnswer);
		KatofrpNotice notice = this.service.notice();
		this.contact(this.groupContact, "katofrp.account.contact.group", notice.qqGroup);
		this.contact(this.qqContact, "katofrp.account.contact.qq", notice.qq);
		this.contact(this.websiteContact, "katofrp.account.contact.website", notice.website);
	}

	/**
	 * An empty value hides the button. Otherwise, if the label is wider than the button less 10,
	 * it is cut to the button width less 16 and an ellipsis is added. For example, a 120-pixel
	 * label on a 109-wide button exceeds 99 and is cut to 93. The tooltip holds the full text
	 * either way.
	 */
	private void contact(Button button, String key, String value) {
		button.f_93624_ = !value.isEmpty();
		if (!button.f_93624_) return;
		Component message = Component.m_237110_(key, value);
		if (this.f_96547_.m_92852_(message) > button.m_5711_() - 10)
			button.m_93666_(Component.m_237113_(this.f_96547_.m_92834_(message.getString(), button.m_5711_() - 16) + "…"));
		else button.m_93666_(message);
		button.m_257544_(Tooltip.m_257550_(message));
	}

	@Override
	public void m_86600_() {
		// At 20 ticks per second the profile is polled about once a second, while the controls
		// update every tick.
		if (++this.ticks % 20 == 0) this.service.pollProfile();
		this.updateControls();
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.m_280273_(graphics);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.top - 8, 0xffffff);
		KatofrpProfile profile = this.service.profile();
		if (profile != null) {
			// An unverified account shows the pending tier whatever its membership. A pro
			// account's tier line is drawn in warm yellow.
			Component tier = Component.m_237115_(!profile.verified ? "katofrp.account.profile.pending" : profile.isPro() ? "katofrp.account.profile.pro" : "katofrp.account.profile.free");
			this.drawProfile(graphics, "katofrp.account.profile.email", profile.email, this.top + 12, 0xffffff);
			this.drawProfile(graphics, "katofrp.account.profile.type", tier, this.top + 26, profile.isPro() ? 0xffe0a0 : 0xffffff);
			this.drawProfile(graphics, "katofrp.account.profile.expires", profile.membershipDate(), this.top + 40, 0xffffff);
			String traffic = profile.usedTraffic();
			// 20 GiB
			if (profile.verified && !profile.isPro() && !this.service.notice().free) traffic += " / " + KatofrpProfile.formatBytes(21474836480L);
			this.drawProfile(graphics, "katofrp.account.profile.traffic", traffic, this.top + 54, 0xffffff);
			this.drawProfile(graphics, "katofrp.account.profile.uid", profile.socialUid, this.top + 68, 0xffffff);
		} else if (this.form.captcha != null) {
			this.form.drawCaptcha(this.left, this.top + 60, graphics::m_280509_);
		}
		// The form's own status takes priority over the service's account error. A busy form
		// replaces either one with the checking text.
		String message = this.form.status.isEmpty() ? this.service.accountError() : this.form.status;
		if (this.form.busy || !message.isEmpty()) {
			Component status = this.form.busy ? Component.m_237115_("katofrp.gui.status.checking") : Component.m_237113_(message);
			// The status line sits at top + 151 when there is no profile and at top + 137 with
			// one. It is capped at height - 64, keeping it above the contact row at height - 51,
			// and clipped to the column width.
			graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(status.getString(), this.size), this.f_96543_ / 2, Math.min(this.f_96544_ - 64, this.top + (profile == null ? 151 : 137)), 0xffe0a0);
		}
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	private void drawProfile(GuiGraphics graphics, String key, Object value, int y, int color) {
		String text = Component.m_237110_(key, value).getString();
		graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(text, this.size), this.left + 2, y, color);
	}

	@Override
	public void m_7379_() {
		this.f_96541_.m_91152_(this.parent);
	}
}
