/*
 * Provides the settings screen for the Katofrp tunnel and LAN sharing, in two layouts chosen by
 * whether it was opened from the share-to-LAN screen (before publishing) or from elsewhere. The
 * typed local port, MOTD and public port are kept as drafts. The tunnel and share toggles write
 * into cfg as soon as they are clicked. validateLocalPort and updateRemotePort recompute the
 * colours, tooltips, status line and the enabled state of Done and Reset after every edit and
 * every tenth tick. Done and closing both go through saveOptions, which writes the public port and
 * copies the drafts into cfg. returnToParent then persists cfg and, when already published,
 * applies the whitelist and port mapping to the running server.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatoNodes;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpPorts;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;

public final class KatofrpSettingsScreen extends Screen {
  private final Screen lastScreen;
  private final MCWiFiPnPUnit.Config cfg;
  private final boolean beforePublish;
  private EditBox localPort;
  private EditBox publicPort;
  private EditBox motd;
  private Button resetPort;
  private Button done;
  private String localPortDraft;
  private String publicPortDraft;
  private String motdDraft;
  private final KatofrpPorts ports;
  private final KatofrpPorts.Selection savedPorts;
  private boolean forgetLastPort;
  private Component portRange = Component.m_237119_();
  private Component portStatus = Component.m_237119_();
  private boolean localValid = true;
  private boolean saveFailed;
  private int portStatusColor;
  private int left, right, top, ticks;

  public KatofrpSettingsScreen(Screen lastScreen, MCWiFiPnPUnit.Config cfg) {
    super(Component.m_237115_(lastScreen instanceof ShareToLanScreenNew ? "katofrp.gui.more" : "katofrp.gui.settings"));
    this.lastScreen = lastScreen;
    this.cfg = cfg;
    // Decides which widgets exist: the local port, MOTD, game mode and cheats controls appear only
    // when this is true, and only when it is false are server-side changes applied on return.
    this.beforePublish = lastScreen instanceof ShareToLanScreenNew;
    this.localPortDraft = Integer.toString(cfg.port);
    this.motdDraft = cfg.motd;
    this.ports = KatofrpClient.ports(cfg);
    this.savedPorts = ports.read();
    // A saved fixed port of 0 or less leaves the field blank rather than showing "0".
    this.publicPortDraft = savedPorts.fixedPort > 0 ? Integer.toString(savedPorts.fixedPort) : "";
  }

  @Override
  protected void m_7856_() {
    // Two columns with an 8-pixel gap, capped at 340 wide. For example, a 300-pixel-wide screen
    // gives w = 284, cw = 138, left = 8 and right = 154.
    int w = Math.min(340, f_96543_ - 16), cw = (w - 8) / 2;
    left = (f_96543_ - w) / 2;
    right = left + cw + 8;
    // Centres a layout about 244 pixels tall, but never starts above y = 4 on short windows.
    top = Math.max(4, (f_96544_ - 244) / 2);
    if (beforePublish) {
      localPort = input("mcwifipnp.gui.port", left, top + 28, cw, 5, localPortDraft);
      // Done depends on localValid, so a local port edit re-runs both checks, not just the local
      // one.
      localPort.m_94151_(value -> {
        localPortDraft = value;
        validateLocalPort();
        updateRemotePort();
      });
      motd = input("mcwifipnp.gui.motd", right, top + 28, cw, 59, motdDraft);
      motd.m_94151_(value -> motdDraft = value);
      motd.m_257544_(Tooltip.m_257550_(Component.m_237115_("mcwifipnp.gui.motd.info")));
      m_142416_(CycleButton.m_168894_(GameType::m_151500_)
          .m_168961_(GameType.values()).m_168948_(GameType.m_46400_(cfg.GameMode))
          .m_168936_(left, top + 52, cw, 20, Component.m_237115_("selectWorld.gameMode"),
              (button, value) -> cfg.GameMode = value.m_46405_()));
      m_142416_(CycleButton.m_168916_(cfg.AllPlayersCheats)
          .m_168936_(right, top + 52, cw, 20, Component.m_237115_("mcwifipnp.gui.AllPlayersCheats"), (button, value) -> cfg.AllPlayersCheats = value));
    } else {
      m_142416_(CycleButton.m_168916_(cfg.KatofrpAuto)
          .m_168936_(left, top + 22, cw, 20, Component.m_237115_("katofrp.gui.enabled"), (button, value) -> cfg.KatofrpAuto = value));
      m_142416_(Button.m_253074_(Component.m_237115_("katofrp.account.title"), button -> f_96541_.m_91152_(new KatofrpAccountScreen(this)))
          .m_252987_(right, top + 22, cw, 20).m_253136_());
      m_142416_(new KatofrpNodeButton(this, left, top + 48, w, cfg));
    }
    m_142416_(CycleButton.m_168916_(cfg.Whitelist)
        .m_168936_(left, top + 76, cw, 20, Component.m_237115_("mcwifipnp.gui.Whitelist"), (button, value) -> cfg.Whitelist = value));
    m_142416_(CycleButton.m_168916_(cfg.UseUPnP)
        .m_168936_(right, top + 76, cw, 20, Component.m_237115_("mcwifipnp.gui.UseUPnP"), (button, value) -> cfg.UseUPnP = value));
    m_142416_(CycleButton.m_168916_(cfg.KatofrpCompression)
        .m_168936_(left, top + 100, cw, 20, Component.m_237115_("katofrp.gui.compression"), (button, value) -> cfg.KatofrpCompression = value));
    m_142416_(CycleButton.m_168916_(cfg.KatofrpEncryption)
        .m_168936_(right, top + 100, cw, 20, Component.m_237115_("katofrp.gui.encryption"), (button, value) -> cfg.KatofrpEncryption = value));
    m_142416_(CycleButton.m_168916_(cfg.KatofrpTcpMux)
        .m_232498_(value -> Tooltip.m_257550_(Component.m_237115_("katofrp.gui.tcpMux.tip")))
        .m_168936_(left, top + 124, w, 20, Component.m_237115_("katofrp.gui.tcpMux"), (button, value) -> cfg.KatofrpTcpMux = value));
    // The public port field, Reset and Done are created after the other widgets because
    // updateRemotePort writes to all three.
    publicPort = input("katofrp.gui.remotePort", left, top + 158, cw, 5, publicPortDraft);
    publicPort.m_257771_(Component.m_237115_("katofrp.gui.remotePort.hint"));
    publicPort.m_94151_(value -> {
      publicPortDraft = value;
      saveFailed = false;
      updateRemotePort();
    });
    publicPort.m_257544_(Tooltip.m_257550_(Component.m_237115_("katofrp.gui.remotePort.info")));
    resetPort = m_142416_(Button.m_253074_(Component.m_237115_("katofrp.gui.remotePort.reset"), button -> {
      forgetLastPort = true;
      saveFailed = false;
      updateRemotePort();
    }).m_252987_(right, top + 158, cw, 20).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237115_("katofrp.gui.getIpv4"), button -> {
      // The address carries the port typed here, which is kept in cfg only when the screen closes.
      int kept = cfg.port;
      if (localValid) cfg.port = parsePort(localPortDraft, cfg.port);
      MCWiFiPnPUnit.CopyToClipboardNow(cfg, f_96541_);
      cfg.port = kept;
    })
        .m_252987_(left, f_96544_ - 28, cw, 20).m_257505_(Tooltip.m_257550_(Component.m_237115_("mcwifipnp.gui.CopyIP.info"))).m_253136_());
    done = m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> finish())
        .m_252987_(right, f_96544_ - 28, cw, 20).m_253136_());
    // Runs once every widget exists, so the initial colours, tooltips and button states match the
    // drafts.
    validateLocalPort();
    updateRemotePort();
    // The port ranges come from the node list, which is refreshed here. The periodic tick refresh
    // picks up the result once it is available.
    KatofrpClient.SERVICE.refreshNodes();
  }

  private EditBox input(String label, int x, int y, int width, int length, String value) {
    EditBox input = new EditBox(f_96547_, x, y, width, 20, Component.m_237115_(label));
    input.m_94199_(length);
    input.m_94144_(value);
    return m_142416_(input);
  }

  /**
   * Returns current for a blank field, and -1 for text that is not a number or lies outside 1024
   * to 65535. For example, "80" gives -1, "25565" gives 25565, and "  " keeps the current port.
   */
  private static int parsePort(String value, int current) {
    if (value.isBlank()) return current;
    try {
      int port = Integer.parseInt(value.trim());
      return port >= 1024 && port <= 65535 ? port : -1;
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }

  /**
   * A port is marked invalid when it fails to parse, or unavailable when the HttpUtil check
   * rejects it. In both cases the field turns red and localValid is false.
   */
  private void validateLocalPort() {
    int port = parsePort(localPortDraft, cfg.port);
    localValid = true;
    // The local port is only checked while the field exists, i.e. before publishing.
    if (localPort != null) {
      String tip = "mcwifipnp.gui.port.info";
      if (port < 0) {
        tip = "mcwifipnp.gui.port.invalid";
        localValid = false;
      } else if (!HttpUtil.m_257796_(port)) {
        tip = "mcwifipnp.gui.port.unavailable";
        localValid = false;
      }
      localPort.m_94202_(localValid ? 0xE0E0E0 : 0xFF5555);
      localPort.m_257544_(Tooltip.m_257550_(Component.m_237115_(tip)));
    }
  }

  /**
   * A parsed port of 0 always counts as matching. Any other port must be allowed by at least one
   * node of the selected node. Done stays usable for an out-of-range port only if it equals the
   * saved fixed port and that port is not being forgotten. The status line shows the first that
   * applies: a save failure, an invalid port, a port outside a known range, the previously used
   * port, or nothing.
   */
  private void updateRemotePort() {
    int port = KatofrpPorts.parse(publicPortDraft);
    List<KatoNodes.Node> nodes = KatofrpClient.SERVICE.portNodes(cfg.KatofrpNode);
    String range = KatofrpPorts.ranges(nodes);
    portRange = range.isEmpty() ? Component.m_237115_("katofrp.gui.remotePort.noRange")
        : Component.m_237110_("katofrp.gui.remotePort.range", range);
    boolean matches = port == 0 || nodes.stream().anyMatch(node -> node.allowsPort(port));
    publicPort.m_94202_(matches ? 0xE0E0E0 : 0xFF5555);
    resetPort.f_93623_ = savedPorts.lastPort != 0 && !forgetLastPort;
    done.f_93623_ = localValid && (matches || (port == savedPorts.fixedPort && !forgetLastPort));
    portStatusColor = matches && !saveFailed ? 0xAAAAAA : 0xFF7777;
    if (saveFailed) portStatus = Component.m_237115_("katofrp.gui.remotePort.saveFailed");
    else if (port < 0) portStatus = Component.m_237115_("katofrp.gui.remotePort.invalid");
    else if (!matches && !range.isEmpty()) portStatus = Component.m_237115_("katofrp.gui.remotePort.outsideRange");
    else if (!forgetLastPort && savedPorts.lastPort != 0) portStatus =
        Component.m_237110_("katofrp.gui.remotePort.previous", savedPorts.lastPort);
    else portStatus = Component.m_237119_();
  }

  @Override
  public void m_86600_() {
    // Re-evaluates every 10 ticks so node ranges that arrive after the screen opens are reflected
    // without any user edit.
    if (++ticks % 10 == 0) updateRemotePort();
  }

  /**
   * Rechecks both ports first, because the drafts may have changed since Done was last enabled.
   */
  private void finish() {
    validateLocalPort();
    updateRemotePort();
    if (done.f_93623_ && saveOptions()) returnToParent();
  }

  private boolean saveOptions() {
    int port = KatofrpPorts.parse(publicPortDraft);
    // The port store is written only when the value changed or the last port is being forgotten. A
    // failed write sets saveFailed and keeps the screen open, so nothing is lost.
    if (port != savedPorts.fixedPort || forgetLastPort) {
      try {
        ports.save(port, forgetLastPort);
      } catch (IOException error) {
        saveFailed = true;
        updateRemotePort();
        return false;
      }
    }
    if (beforePublish) {
      cfg.port = parsePort(localPortDraft, cfg.port);
      // A blank MOTD keeps the old one; otherwise the trimmed text is stored.
      if (!motdDraft.isBlank()) cfg.motd = motdDraft.trim();
    }
    return true;
  }

  @Override
  public void m_7379_() {
    validateLocalPort();
    updateRemotePort();
    // Unlike finish, this leaves the screen even when Done is disabled, without saving the ports
    // or drafts. It stays only if a save was attempted and failed.
    if (done.f_93623_ && !saveOptions()) return;
    returnToParent();
  }

  private void returnToParent() {
    MCWiFiPnPUnit.saveConfig(cfg);
    IntegratedServer server = f_96541_.m_91092_();
    if (!beforePublish && server != null && server.m_6992_()) {
      final boolean enable = cfg.Whitelist;
      // The whitelist change runs on the server thread via execute, with the flag captured first.
      server.execute(() -> {
        server.m_130004_(enable);
        server.m_6846_().m_6628_(enable);
        if (enable) {
          // Kick remote players that are not on the whitelist.
          PlayerList players = server.m_6846_();
          // Iterates a copy because disconnecting players can modify the live list. Only players
          // whose connection address is an InetSocketAddress are checked against the whitelist.
          for (ServerPlayer player : List.copyOf(players.m_11314_()))
            if (player.f_8906_.m_264262_() instanceof InetSocketAddress
                && !players.m_5764_(player.m_36316_()))
              player.f_8906_.m_9942_(Component.m_237115_("multiplayer.disconnect.not_whitelisted"));
        }
      });
      MCWiFiPnPUnit.updateMapping(server, cfg.UseUPnP);
    }
    f_96541_.m_91152_(lastScreen);
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    m_280273_(graphics);
    graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top, 0xFFFFFF);
    if (beforePublish) {
      graphics.m_280430_(f_96547_, Component.m_237115_("mcwifipnp.gui.port"), left + 2, top + 17, 0xFFFFFF);
      graphics.m_280430_(f_96547_, Component.m_237115_("mcwifipnp.gui.motd"), right + 2, top + 17, 0xFFFFFF);
    }
    graphics.m_280430_(f_96547_, Component.m_237115_("katofrp.gui.remotePort"), left + 2, top + 147, 0xFFFFFF);
    // The range text is cut to the width available from the left edge, so a long list of ranges
    // cannot overflow the screen.
    graphics.m_280488_(f_96547_, f_96547_.m_92834_(portRange.getString(), f_96543_ - left - 8), left + 2, top + 182, 0xDDDDDD);
    graphics.m_280430_(f_96547_, portStatus, left + 2, top + 195, portStatusColor);
    super.m_88315_(graphics, mouseX, mouseY, delta);
  }
}
