/*
 * A button that shows which relay node is chosen in the config and opens the node picker when
 * clicked. When it is built, it asks the service to refresh the node list. Once that finishes, it
 * stores any error message and rebuilds its label on the client thread. The label matches
 * config.KatofrpNode against the current node list, falling back to an "auto" text or the raw
 * stored host.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatoNodes;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class KatofrpNodeButton extends Button {
    private final MCWiFiPnPUnit.Config config;
    private final Screen parent;
    private String label = "";
    private String error = "";

    KatofrpNodeButton(Screen parent, int x, int y, int width, MCWiFiPnPUnit.Config config) {
        // The press action passed here does nothing; the override below opens the node screen
        // instead.
        super(x, y, width, 20, Component.m_237119_(), button -> {}, Button.f_252438_);
        this.parent = parent;
        this.config = config;
        this.updateLabel();
        Minecraft client = Minecraft.m_91087_();
        // The refresh may finish on another thread, so the field writes and the relabel go through
        // client.execute.
        KatofrpClient.SERVICE.refreshNodes().whenComplete((nodes, failure) -> client.execute(() -> {
            this.error = failure == null ? "" : KatofrpService.errorMessage(failure);
            this.updateLabel();
        }));
    }

    @Override
    public void m_5691_() {
        Minecraft.m_91087_().m_91152_(new KatofrpNodeScreen(this.parent, this.config));
    }

    String error() {
        return this.error;
    }

    void updateLabel() {
        // With no matching node, it shows the translated auto text when the setting is null or
        // empty, and the stored string otherwise. A matching node is fitted to the button width
        // less 55 px.
        KatoNodes.Node node = KatoNodes.find(KatofrpClient.nodes(), this.config.KatofrpNode);
        Component selected = node == null
                ? Component.m_237113_(this.config.KatofrpNode == null || this.config.KatofrpNode.isEmpty()
                ? Component.m_237115_("katofrp.gui.node.auto").getString()
                : this.config.KatofrpNode)
                : KatofrpNodeScreen.nodeLabel(node, this.m_5711_() - 55);
        Component message = Component.m_237110_("katofrp.gui.node.selected", selected);
        // Returns early when the text is unchanged, so repeated calls do not rebuild the message
        // and tooltip.
        if (message.getString().equals(this.label)) {
            return;
        }
        this.label = message.getString();
        this.m_93666_(message);
        // The tooltip uses the untruncated node label.
        this.m_257544_(Tooltip.m_257550_(node == null ? message : KatofrpNodeScreen.nodeLabel(node, Integer.MAX_VALUE)));
    }
}
