/*
 * Shows a paged list whose entry 0 is the automatic choice, followed by each node from
 * KatofrpClient.nodes(). Every tick it rereads that list, clamps the page and relabels the rows.
 * Every 200 ticks it asks the service to refresh, recording any error for display. Picking a row
 * stores the node host, or an empty string for automatic, in config.KatofrpNode and returns to the
 * parent.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatoNodes;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class KatofrpNodeScreen extends Screen {
    private final Screen parent;
    private final MCWiFiPnPUnit.Config config;
    private final List<Button> rows = new ArrayList<>();
    private List<KatoNodes.Node> displayed = List.of();
    private Button previous;
    private Button next;
    private int page;
    private int ticks;
    private String error = "";

    KatofrpNodeScreen(Screen parent, MCWiFiPnPUnit.Config config) {
        super(Component.m_237115_("katofrp.gui.node"));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void m_7856_() {
        int width = Math.min(390, this.f_96543_ - 16);
        int left = (this.f_96543_ - width) / 2;
        // Rows per page fill the height in 23 px steps; 300 px gives 230/23=10. The minimum of 1
        // keeps the divisions by rows.size() in updateRows and select from dividing by zero.
        int visible = Math.max(1, (this.f_96544_ - 70) / 23);
        this.rows.clear();
        for (int index = 0; index < visible; index++) {
            // A per-iteration copy, because the lambda can only capture an effectively final
            // variable.
            int row = index;
            this.rows.add(this.m_142416_(Button.m_253074_(Component.m_237119_(),
                    button -> this.select(row)).m_252987_(left, 28 + index * 23, width, 20).m_253136_()));
        }
        this.previous = this.m_142416_(Button.m_253074_(Component.m_237113_("<"),
                        button -> this.changePage(-1)).m_252987_(left, this.f_96544_ - 28, 22, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("katofrp.gui.node.previous"))).m_253136_());
        this.next = this.m_142416_(Button.m_253074_(Component.m_237113_(">"),
                        button -> this.changePage(1)).m_252987_(left + width - 22, this.f_96544_ - 28, 22, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("katofrp.gui.node.next"))).m_253136_());
        this.m_142416_(Button.m_253074_(CommonComponents.f_130660_, button -> this.m_7379_())
                .m_252987_(left + 26, this.f_96544_ - 28, width - 52, 20).m_253136_());
        // Starts a refresh, then fills the rows at once from whatever list is already held.
        this.refresh();
        this.updateRows();
    }

    @Override
    public void m_86600_() {
        // At 20 ticks a second, this refreshes about every 10 seconds; the rows are relabelled
        // every tick so finished refreshes show up.
        if (++this.ticks % 200 == 0) {
            this.refresh();
        }
        this.updateRows();
    }

    private void refresh() {
        KatofrpClient.SERVICE.refreshNodes().whenComplete((nodes, failure) -> this.f_96541_.execute(() -> this.error =
                failure == null ? "" : KatofrpService.errorMessage(failure)));
    }

    private void select(int row) {
        // Entry 0 is the automatic choice, the nodes follow from entry 1
        int index = this.page * this.rows.size() + row;
        if (index > this.displayed.size()) {
            return;
        }
        this.config.KatofrpNode = index == 0 ? "" : this.displayed.get(index - 1).host;
        this.m_7379_();
    }

    private void changePage(int offset) {
        this.page += offset;
        this.updateRows();
    }

    private void updateRows() {
        this.displayed = KatofrpClient.nodes();
        // The last page is size/rows because of the extra automatic entry: 25 nodes and 10 rows
        // give 26 entries on pages 0 to 2. 20 nodes give 21 entries, with page 2 holding only the
        // last node.
        this.page = Math.max(0, Math.min(this.page, this.displayed.size() / this.rows.size()));
        this.previous.f_93623_ = this.page > 0;
        this.next.f_93623_ = this.page < this.displayed.size() / this.rows.size();
        for (int row = 0; row < this.rows.size(); row++) {
            int index = this.page * this.rows.size() + row;
            Button button = this.rows.get(row);
            // Rows past the last entry are hidden, not blanked.
            button.f_93624_ = index <= this.displayed.size();
            if (!button.f_93624_) {
                continue;
            }
            if (index == 0) {
                button.m_93666_(Component.m_237115_("katofrp.gui.node.auto"));
                // Clears any tooltip left from a node shown on an earlier page.
                button.m_257544_(null);
            } else {
                KatoNodes.Node node = this.displayed.get(index - 1);
                button.m_93666_(nodeLabel(node, button.m_5711_() - 12));
                button.m_257544_(Tooltip.m_257550_(nodeLabel(node, Integer.MAX_VALUE)));
            }
        }
    }

    static Component nodeLabel(KatoNodes.Node node, int pixels) {
        Font font = Minecraft.m_91087_().f_91062_;
        String metrics = Component.m_237110_("katofrp.gui.node.metrics",
                node.loadText(), node.latencyText()).getString();
        String tail = " | " + metrics;
        // "[Pro]" is added only for pro nodes while the service notice is not marked free.
        if (node.pro && !KatofrpClient.SERVICE.notice().free) {
            tail = " [Pro]" + tail;
        }
        String name = node.displayName();
        // Only the name is shortened; the tail always stays whole. The name is cut to the pixels
        // left after the tail and an ellipsis, and then the ellipsis is added. Integer.MAX_VALUE
        // therefore never truncates.
        if (font.m_92895_(name + tail) > pixels) {
            name = font.m_92834_(name, Math.max(0, pixels - font.m_92895_(tail) - font.m_92895_("\u2026"))) + "\u2026";
        }
        return Component.m_237113_(name + tail);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 13, 0xFFFFFF);
        if (!this.error.isEmpty()) {
            // The error is clipped to the screen width less 16 px and drawn just above the bottom
            // buttons.
            graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(this.error, this.f_96543_ - 16),
                    this.f_96543_ / 2, this.f_96544_ - 43, 0xFF7777);
        }
        super.m_88315_(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        // Goes back without saving anything itself; select has already written the config before
        // calling this.
        this.f_96541_.m_91152_(this.parent);
    }
}
