/*
 * Lets the player edit the HUD settings on a draft object and save them. Ten on/off buttons flip
 * boolean fields on the draft. Two buttons cycle the position and the opacity. Two text fields
 * hold the text and background colours as hex text; they are checked on every edit and turn the
 * Done button on or off. Saving, from Done or from closing the screen, parses both colours into
 * the draft and passes it to KatofrpHud.save. The screen goes back to the parent only if that call
 * does not throw. The left-hand bottom button returns to the parent without saving.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatofrpHudSettings;

import java.io.IOException;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class KatofrpHudScreen extends Screen {
    private final Screen parent;
    /**
     * All widget edits land here, and only save hands it on to KatofrpHud.save.
     */
    private final KatofrpHudSettings draft = KatofrpHud.settings().copy();
    /**
     * The colour is kept as six uppercase hex digits, so 0xFF8800 becomes "FF8800". The text stays
     * apart from draft.color so that half-typed input never reaches the draft before save.
     */
    private String color = String.format(Locale.ROOT, "%06X", draft.color);
    private String backgroundColor = String.format(Locale.ROOT, "%06X", draft.backgroundColor);
    /**
     * Starts with any error from loading the settings and is replaced by a translated message if
     * saving fails; it is drawn only while non-empty.
     */
    private String error = KatofrpHud.settingsError();
    private int left;
    private int right;
    private int top;
    private int half;
    private Button done;

    public KatofrpHudScreen(Screen parent) {
        super(Component.m_237115_("katofrp.hud.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 360 px wide, with 8 px margins on each side. For a 400 px screen,
        // width is 360, half is (360-6)/2=177, left is 20 and right is 20+177+6=203. Top centres a
        // 240 px block but never goes above y=4.
        int width = Math.min(360, this.f_96543_ - 16);
        this.half = (width - 6) / 2;
        this.left = (this.f_96543_ - width) / 2;
        this.right = this.left + this.half + 6;
        this.top = Math.max(4, (this.f_96544_ - 240) / 2);
        // Index parity picks the column and index/2 picks the row, 22 px apart. Index 9 goes to
        // the right column at top+24+4*22=top+112, so the last row ends at top+132, just above the
        // position button.
        this.toggle("enabled", 0, () -> this.draft.enabled, value -> this.draft.enabled = value);
        this.toggle("players", 1, () -> this.draft.players, value -> this.draft.players = value);
        this.toggle("rates", 2, () -> this.draft.rates, value -> this.draft.rates = value);
        this.toggle("latency", 3, () -> this.draft.latency, value -> this.draft.latency = value);
        this.toggle("traffic", 4, () -> this.draft.traffic, value -> this.draft.traffic = value);
        this.toggle("fps", 5, () -> this.draft.fps, value -> this.draft.fps = value);
        this.toggle("entities", 6, () -> this.draft.entities, value -> this.draft.entities = value);
        this.toggle("tunnel", 7, () -> this.draft.tunnel, value -> this.draft.tunnel = value);
        this.toggle("elapsed", 8, () -> this.draft.elapsed, value -> this.draft.elapsed = value);
        this.toggle("background", 9, () -> this.draft.background, value -> this.draft.background = value);

        this.m_142416_(Button.m_253074_(this.position(), button -> {
            KatofrpHudSettings.Position[] values = KatofrpHudSettings.Position.values();
            // Steps to the next enum constant and wraps from the last back to the first.
            this.draft.position = values[(this.draft.position.ordinal() + 1) % values.length];
            button.m_93666_(this.position());
        }).m_252987_(this.left, this.top + 138, width, 20).m_253136_());
        this.m_142416_(Button.m_253074_(label("shadow", this.draft.shadow), button -> {
            this.draft.shadow = !this.draft.shadow;
            button.m_93666_(label("shadow", this.draft.shadow));
        }).m_252987_(this.left, this.top + 160, this.half, 20).m_253136_());
        this.m_142416_(Button.m_253074_(this.opacity(), button -> {
            // Steps by 32, clamps at 255, then wraps from 255 to 0: 224 goes to 255, then to 0,
            // then to 32.
            this.draft.opacity = this.draft.opacity >= 255 ? 0 : Math.min(255, this.draft.opacity + 32);
            button.m_93666_(this.opacity());
        }).m_252987_(this.right, this.top + 160, this.half, 20).m_253136_());
        // The callbacks write each keystroke back into the text fields, which save, updateColors
        // and render read.
        this.colorField(this.left, "katofrp.hud.color", this.color, value -> this.color = value);
        this.colorField(this.right, "katofrp.hud.backgroundColor", this.backgroundColor, value -> this.backgroundColor = value);
        this.m_142416_(Button.m_253074_(CommonComponents.f_130656_,
                button -> this.f_96541_.m_91152_(this.parent)).m_252987_(this.left, this.f_96544_ - 24, this.half, 20).m_253136_());
        // Kept so that updateColors can enable or disable it.
        this.done = this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> this.save())
                .m_252987_(this.right, this.f_96544_ - 24, this.half, 20).m_253136_());
        // Runs last because done is null until the line above, and updateColors skips its check
        // while it is null.
        this.updateColors();
    }

    private void colorField(int x, String key, String initial, Consumer<String> changed) {
        EditBox input = new EditBox(this.f_96547_, x, this.top + 192, this.half, 20, Component.m_237115_(key));
        // Limits input to seven characters.
        input.m_94199_(7);
        input.m_94144_(initial);
        input.m_257544_(Tooltip.m_257550_(Component.m_237115_(key + ".tip")));
        input.m_94151_(value -> {
            changed.accept(value);
            // A negative result from parseColor marks the text as invalid: the text turns red and
            // Done is rechecked.
            input.m_94202_(KatofrpHudSettings.parseColor(value) >= 0 ? 0xE0E0E0 : 0xFF5555);
            this.updateColors();
        });
        // Sets the first colour by hand, because the responder runs only on later changes.
        input.m_94202_(KatofrpHudSettings.parseColor(initial) >= 0 ? 0xE0E0E0 : 0xFF5555);
        this.m_142416_(input);
    }

    private void updateColors() {
        if (this.done != null) {
            // Done is clickable only while both colour texts parse to a non-negative value.
            this.done.f_93623_ = KatofrpHudSettings.parseColor(this.color) >= 0
                    && KatofrpHudSettings.parseColor(this.backgroundColor) >= 0;
        }
    }

    private void toggle(String key, int index, BooleanSupplier get, Consumer<Boolean> set) {
        this.m_142416_(Button.m_253074_(label(key, get.getAsBoolean()), button -> {
            // Reads the value back through get after setting it, so the label shows what was
            // actually stored.
            set.accept(!get.getAsBoolean());
            button.m_93666_(label(key, get.getAsBoolean()));
        }).m_252987_(index % 2 == 0 ? this.left : this.right, this.top + 24 + index / 2 * 22, this.half, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("katofrp.hud." + key + ".tip"))).m_253136_());
    }

    /**
     * Builds a translated "name: on" or "name: off" line from the option key.
     */
    private static Component label(String key, boolean value) {
        return Component.m_237115_("katofrp.hud.option." + key).m_130946_(": ")
                .m_7220_(Component.m_237115_(value ? "options.on" : "options.off"));
    }

    private Component position() {
        return Component.m_237115_("katofrp.hud.position").m_130946_(": ")
                .m_7220_(Component.m_237115_("katofrp.hud.position." + this.draft.position.name()));
    }

    private Component opacity() {
        // Shows opacity as a rounded percentage, so 224 gives 224*100/255=87.8, shown as 88.
        return Component.m_237110_("katofrp.hud.opacity", Math.round(this.draft.opacity * 100f / 255f));
    }

    private void save() {
        int parsed = KatofrpHudSettings.parseColor(this.color);
        int parsedBackground = KatofrpHudSettings.parseColor(this.backgroundColor);
        // With an invalid colour it returns without a message, and the screen stays open.
        if (parsed < 0 || parsedBackground < 0) {
            return;
        }
        this.draft.color = parsed;
        this.draft.backgroundColor = parsedBackground;
        try {
            KatofrpHud.save(this.draft);
            // Runs only if save did not throw, so a failed write keeps the screen and the draft in
            // place.
            this.f_96541_.m_91152_(this.parent);
        } catch (IOException failure) {
            this.error = Component.m_237115_("katofrp.hud.saveFailed").getString();
        }
    }

    @Override
    public void m_7379_() {
        // Closing saves too, so with an invalid colour the close does nothing.
        this.save();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.top + 6, 0xFFFFFF);
        graphics.m_280430_(this.f_96547_, Component.m_237115_("katofrp.hud.color"), this.left, this.top + 182, 0xE0E0E0);
        graphics.m_280430_(this.f_96547_, Component.m_237115_("katofrp.hud.backgroundColor"), this.right, this.top + 182, 0xE0E0E0);
        // Previews the text colour with the current shadow setting. Math.max turns a negative
        // parse result into 0, and OR-ing in 0xFF000000 makes the colour opaque, so invalid text
        // shows as black.
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Aa"), this.left + this.half - 14, this.top + 182,
                0xFF000000 | Math.max(0, KatofrpHudSettings.parseColor(this.color)), this.draft.shadow);
        // A grey 11x10 frame, then an inner 9x8 swatch in the background colour.
        graphics.m_280509_(this.right + this.half - 12, this.top + 181,
                this.right + this.half - 1, this.top + 191, 0xFF999999);
        graphics.m_280509_(this.right + this.half - 11, this.top + 182,
                this.right + this.half - 2, this.top + 190,
                0xFF000000 | Math.max(0, KatofrpHudSettings.parseColor(this.backgroundColor)));
        if (!this.error.isEmpty()) {
            // Between the title and the first row of toggles, so no widget covers it at any height.
            graphics.m_280137_(this.f_96547_, this.error, this.f_96543_ / 2, this.top + 15, 0xFF7777);
        }
        // Widgets are drawn after the labels, so they sit on top.
        super.m_88315_(graphics, mouseX, mouseY, delta);
    }
}
