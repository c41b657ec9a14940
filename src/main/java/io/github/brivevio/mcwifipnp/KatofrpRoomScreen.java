/*
 * Shows a scrollable status page for a hosted room: the local server's address and players, the
 * tunnel's mapping state, byte counters and rates, per-packet traffic statistics and an outside
 * reachability test. Status is pulled from KatofrpClient.SERVICE by refresh, which runs during
 * setup and on every 20th call of m_86600_. It compares each new snapshot with the previous one to
 * derive transfer rates and decide whether to start a probe. The member list is built on the
 * server thread and published through a volatile field that drawing reads. Drawing records the
 * content height, which scrolling and the scroll bar then use as their bound.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.KatoRoom;
import io.github.brivevio.mcwifipnp.katofrp.KatofrpWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class KatofrpRoomScreen extends Screen {
    /**
     * local is true for the entry whose UUID matches the client's own player; a negative latency
     * is drawn as "--" in grey.
     */
    private record MemberInfo(String name, int latency, boolean local) {}

    private final Screen lastScreen;
    private final MCWiFiPnPUnit.Config cfg;
    /**
     * Seeded from the service so the first refresh already has a previous snapshot to compare
     * counters and connection id against.
     */
    private KatoRoom.Status room = KatofrpClient.SERVICE.status();
    /**
     * Null means no probe result for the current connection yet; testedConnection holds the
     * connection id the last probe was started for, with 0 meaning none.
     */
    private MinecraftProbe.Result externalTest;
    private boolean probing;
    private long testedConnection;
    private Button retryButton, stopButton, copyButton;
    /**
     * lastSample is the System.nanoTime of the previous refresh and stays 0 until the first one;
     * rateUp and rateDown are bytes per second between the last two refreshes.
     */
    private long lastSample, rateUp, rateDown;
    private int ticks;
    /**
     * Volatile because refreshMembers replaces it from a task run on the server thread while
     * drawing reads it here.
     */
    private volatile List<MemberInfo> members = List.of();
    private PacketTrafficMonitor.Snapshot packetTraffic = PacketTrafficMonitor.Snapshot.inactive();
    /**
     * scrollOffset is how many pixels the content is shifted up; contentHeight is the full content
     * height measured during the last draw.
     */
    private int scrollOffset, contentHeight;

    public KatofrpRoomScreen(Screen lastScreen) {
        super(Component.m_237115_("katofrp.gui.room"));
        this.lastScreen = lastScreen;
        MinecraftServer server = Minecraft.m_91087_().m_91092_();
        // Without an integrated server a default Config is used; otherwise the server's own config
        // object, which retryKatofrp changes and saves.
        cfg = server == null ? new MCWiFiPnPUnit.Config() : MCWiFiPnPUnit.getConfig(server);
    }

    @Override
    protected void m_7856_() {
        KatofrpClient.restore(f_96541_);
        m_142416_(Button.m_253074_(Component.m_237115_("katofrp.hud.title"),
                b -> f_96541_.m_91152_(new KatofrpHudScreen(this))).m_252987_(f_96543_/2+72, 9, 92, 18).m_253136_());
        // The buttons are created anew each time this method runs, so these fields point at the
        // current instances; the refresh call at the end sets their active flags.
        retryButton = m_142416_(Button.m_253074_(Component.m_237115_("katofrp.gui.retry"),
                b -> retryKatofrp()).m_252987_(f_96543_/2-155, f_96544_-56, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("katofrp.gui.refresh"),
                b -> probe()).m_252987_(f_96543_/2-50, f_96544_-56, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("katofrp.gui.settings"),
                b -> f_96541_.m_91152_(new KatofrpSettingsScreen(this, cfg))).m_252987_(f_96543_/2+55, f_96544_-56, 100, 20).m_253136_());

        // Refreshing right after closing updates the button states at once instead of waiting for
        // the next 20th call.
        stopButton = m_142416_(Button.m_253074_(Component.m_237115_("katofrp.room.stop"),
                b -> { KatofrpWorld.close(f_96541_.m_91092_()); refresh(); }).m_252987_(f_96543_/2-155, f_96544_-32, 100, 20).m_253136_());
        // Status is read again at click time, so the address is copied only if the room is
        // connected at that moment.
        copyButton = m_142416_(Button.m_253074_(Component.m_237115_("katofrp.room.copy"),
                b -> { var s = KatofrpClient.SERVICE.status(); if ("connected".equals(s.phase)) f_96541_.f_91068_.m_90911_(s.address); })
                .m_252987_(f_96543_/2-50, f_96544_-32, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(f_96543_/2+55, f_96544_-32, 100, 20).m_253136_());
        // Taking a snapshot here avoids showing an inactive packet section until the fifth call of
        // m_86600_.
        packetTraffic = PacketTrafficMonitor.snapshot();
        refresh();
    }

    @Override public void m_86600_() {
        super.m_86600_();
        // Packet statistics update on every 5th call and room status on every 20th.
        if (++ticks % 5 == 0) packetTraffic = PacketTrafficMonitor.snapshot();
        if (ticks % 20 == 0) refresh();
    }

    private void refresh() {
        refreshMembers();
        KatoRoom.Status next = KatofrpClient.SERVICE.status();
        long now = System.nanoTime();
        // Skipped on the first refresh because lastSample is still 0. Example: toRemote goes from
        // 10000 to 30000 over 2 s, so rateUp = 20000 / 2 = 10000 B/s. Counters that go down give a
        // rate of 0, not a negative one.
        if (lastSample != 0) { double sec = (now-lastSample)/(double)TimeUnit.SECONDS.toNanos(1); rateUp = (long)(Math.max(0,next.toRemote-room.toRemote)/sec); rateDown = (long)(Math.max(0,next.toLocal-room.toLocal)/sec); }
        // A new connection id, or any phase other than connected, drops the old probe result and
        // clears testedConnection so the next connected refresh probes again; this also clears a
        // probing flag left by a discarded result.
        if (next.connectionId != room.connectionId || !"connected".equals(next.phase)) { externalTest = null; probing = false; testedConnection = 0; }
        room = next; lastSample = now;
        // connecting and reconnecting also count as running: Stop stays usable and Retry stays
        // disabled while the tunnel is still coming up.
        boolean running = "connected".equals(room.phase) || "connecting".equals(room.phase) || "reconnecting".equals(room.phase);
        retryButton.f_93623_ = !running && KatofrpClient.SERVICE.notice().enabled;
        stopButton.f_93623_ = running;
        copyButton.f_93623_ = "connected".equals(room.phase);
        // Starts the automatic probe once per connection id; probe sets testedConnection, so later
        // refreshes on the same connection do not probe again.
        if (copyButton.f_93623_ && room.connectionId != testedConnection) probe();
    }

    private void probe() {
        // Only one probe runs at a time, and only while connected; the Refresh button goes through
        // this same guard.
        if (probing || !"connected".equals(room.phase)) return;
        probing = true; long id = testedConnection = room.connectionId; externalTest = null;
        // The completion can fire on another thread, so the result is applied through the client's
        // execute to keep field writes on the client thread.
        MinecraftProbe.test(room.address).whenComplete((result, error) -> f_96541_.execute(() -> {
            // A result for a connection that is no longer current is dropped.
            if (testedConnection != id || KatofrpClient.SERVICE.status().connectionId != id) return;
            probing = false; externalTest = result;
        }));
    }

    private void refreshMembers() {
        var server = f_96541_.m_91092_();
        if (server == null) { members = List.of(); return; }
        // The local UUID is read on the client thread before the task is handed to the server
        // thread; it is null when there is no local player, so no entry is marked local.
        var localPlayer = f_96541_.f_91074_; UUID localUuid = localPlayer == null ? null : localPlayer.m_20148_();
        // The list is rebuilt on the server thread and published as an immutable copy, so drawing
        // keeps showing the previous list until this task has run.
        server.execute(() -> {
            List<MemberInfo> next = new ArrayList<>();
            for (var player : server.m_6846_().m_11314_()) {
                String name = player.m_36316_().getName();
                // Blank or null profile names are shown as "?".
                next.add(new MemberInfo(name == null || name.isBlank() ? "?" : name, player.f_8943_, player.m_20148_().equals(localUuid)));
            }
            members = List.copyOf(next);
        });
    }

    private void retryKatofrp() {
        // Does nothing while the notice is disabled; without sign-in it opens the account screen
        // instead. Otherwise it turns on KatofrpAuto, saves the config, then starts the client.
        if (!KatofrpClient.SERVICE.notice().enabled) return;
        if (!KatofrpClient.SERVICE.signedIn()) { f_96541_.m_91152_(new KatofrpAccountScreen(this)); return; }
        cfg.KatofrpAuto = true; MCWiFiPnPUnit.saveConfig(cfg); KatofrpClient.start(f_96541_, cfg); refresh();
    }

    @Override public void m_7379_() { f_96541_.m_91152_(lastScreen); }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        // The panel is 340 px wide and centred, with a 24 px header. The scroll view runs from 27
        // px below the top to 5 px above the bottom and is at least 1 px tall.
        int left = f_96543_/2-170, right = f_96543_/2+170, top = 7, bottom = f_96544_-62, viewTop = top + 27, viewBottom = Math.max(viewTop+1, bottom-5);
        graphics.m_280509_(left, top, right, bottom, 0xda101a29);
        graphics.m_280509_(left, top, right, top + 24, 0xe02b425d);
        graphics.m_280509_(left, top + 23, right, top + 24, 0xff5ca9e6);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_/2, top + 8, 0xffffff);

        graphics.m_280588_(left + 5, viewTop, right - 5, viewBottom);
        // Content is laid out from a y shifted up by scrollOffset; each drawSection returns the y
        // where that section's lines begin.
        int y = viewTop + 3 - scrollOffset;
        y = drawSection(graphics, "katofrp.room.section.local", y);
        drawLine(graphics, "katofrp.room.local", "127.0.0.1:" + cfg.port, y);

        drawLine(graphics, "katofrp.room.players", this.members.size() + "/" + cfg.maxPlayers, y + 11);
        drawLine(graphics, "katofrp.room.motd", cfg.motd, y + 22);
        y = drawMemberList(graphics, this.members, y + 36);

        y = drawSection(graphics, "katofrp.room.section.mapping", y + 8);
        boolean connected = "connected".equals(room.phase);
        String address = room.address.isEmpty() ? Component.m_237115_("katofrp.room.notMapped").getString() : room.address;
        drawLine(graphics, "katofrp.room.address", address, y);
        String selectedNode = cfg.KatofrpNode == null || cfg.KatofrpNode.isEmpty()
                ? Component.m_237115_("katofrp.gui.node.auto").getString() : KatofrpClient.nodeLabel(cfg.KatofrpNode);
        // While a room reports a node its value is shown; otherwise the configured node, or the
        // auto label when none is set.
        String node = room.node.isEmpty() ? selectedNode : room.node;
        drawLine(graphics, "katofrp.room.node", node, y + 11);
        // Like the node, the setting shows while no room is running.
        boolean tcpMux = room.node.isEmpty() ? cfg.KatofrpTcpMux : room.tcpMux;
        String transport = "TCP / " + Component.m_237115_(tcpMux ? "katofrp.gui.tcpMux.on" : "katofrp.gui.tcpMux.off").getString();
        drawLine(graphics, "katofrp.room.transport", transport, y + 22);
        String central = Component.m_237115_(!KatofrpClient.SERVICE.signedIn() ? "katofrp.account.required"
                : KatofrpClient.SERVICE.centralConnected() ? "katofrp.room.central.online" : "katofrp.room.central.recovering").getString();
        drawLine(graphics, "katofrp.room.central", central, y + 33);
        // The compression and encryption labels come from the config flags, not from the running
        // room.
        String protection = (cfg.KatofrpCompression ? "压缩开" : "压缩关") + " / " + (cfg.KatofrpEncryption ? "加密开" : "加密关");
        drawLine(graphics, "katofrp.room.settings", protection, y + 44);
        String frpc = Component.m_237115_("katofrp.room.phase." + room.phase).getString();
        // The phase label's key is built from the phase string; it is drawn green only when
        // connected.
        drawLine(graphics, "katofrp.room.frpc", frpc, y + 55, connected ? 0x86efac : 0xfca5a5);
        y += 66;
        if (!KatofrpClient.SERVICE.notice().enabled) {
            drawLine(graphics, "katofrp.room.failure", Component.m_237115_("katofrp.notice.disabled").getString(), y, 0xffe0a0);
            y += 11;
        }

        // Totals come from the room's counters and rates from the values derived in refresh; the
        // section is shown only once an address exists.
        if (!room.address.isEmpty()) {
            y = drawSection(graphics, "katofrp.room.section.traffic", y + 8);
            drawLine(graphics, "katofrp.room.traffic", "↑ " + formatBytes(room.toRemote) + "  ↓ " + formatBytes(room.toLocal), y);
            drawLine(graphics, "katofrp.room.rate", "↑ " + formatRate(rateUp) + "  ↓ " + formatRate(rateDown), y + 11);
            drawLine(graphics, "katofrp.room.connections", room.connections + "/" + room.totalConnections, y + 22);
            y += 33;
        }

        if (packetTraffic.active()) {
            y = drawSection(graphics, "katofrp.room.section.packetTraffic", y + 8);
            drawLine(graphics, "katofrp.room.packet.total", formatBytes(packetTraffic.sentBytes()) + " / " + formatBytes(packetTraffic.receivedBytes()), y);
            drawLine(graphics, "katofrp.room.packet.rate", formatRate(packetTraffic.sentBytesPerSecond()) + " / " + formatRate(packetTraffic.receivedBytesPerSecond()), y + 11);
            drawLine(graphics, "katofrp.room.packet.session", formatDuration(packetTraffic.elapsedSeconds()), y + 22);
            PacketTrafficMonitor.ChunkStats chunks = packetTraffic.chunks();
            drawLine(graphics, "katofrp.room.packet.map", chunks.chunks() + " 个包，累计 " + formatBytes(chunks.bytes()) + "，最大单包 " + formatBytes(chunks.largestPacketBytes()), y + 33);
            drawLine(graphics, "katofrp.room.packet.mapRate", String.format(Locale.ROOT, "%.1f 包/s，%s/s", chunks.chunksPerSecond(), formatBytes(chunks.bytesPerSecond())), y + 44);
            y += 55;
            // Categories with no traffic in either direction are hidden; the rest are sorted by
            // sent plus received bytes, largest first.
            List<PacketTrafficMonitor.CategoryStats> categories = packetTraffic.categories().stream().filter(c -> c.sentBytes() > 0 || c.receivedBytes() > 0).sorted(Comparator.comparingLong(this::categoryTotalBytes).reversed()).toList();
            if (!categories.isEmpty()) {
                y = drawSection(graphics, "katofrp.room.section.packetCategories", y + 8);
                for (PacketTrafficMonitor.CategoryStats category : categories) {
                    String label = Component.m_237115_(category.category().translationKey()).getString();
                    drawLine(graphics, "katofrp.room.packet.categoryUp", label + " ↑ " + formatRate(category.sentBytesPerSecond()) + " / " + formatBytes(category.sentBytes()), y);
                    y += 11;
                    drawLine(graphics, "katofrp.room.packet.categoryDown", label + " ↓ " + formatRate(category.receivedBytesPerSecond()) + " / " + formatBytes(category.receivedBytes()), y);
                    y += 11;
                }
            }
            // Keeps at most the first 8 packet types with nonzero bytes, in the order the snapshot
            // supplies them.
            List<PacketTrafficMonitor.TypeStats> packetTypes = packetTraffic.packetTypes().stream().filter(t -> t.bytes() > 0).limit(8).toList();
            if (!packetTypes.isEmpty()) {
                y = drawSection(graphics, "katofrp.room.section.packetTypes", y + 8);
                for (PacketTrafficMonitor.TypeStats type : packetTypes) {
                    // TO_PLAYERS traffic is marked ↑ and every other direction ↓.
                    String direction = type.direction() == PacketTrafficMonitor.Direction.TO_PLAYERS ? "↑" : "↓";
                    String value = direction + " " + compactPacketName(type.packetName()) + " " + formatRate(type.bytesPerSecond()) + " / " + formatBytes(type.bytes()) + " / " + type.packets() + " 包";
                    drawLine(graphics, "katofrp.room.packet.type", value, y);
                    y += 11;
                }
            }
        }

        y = drawSection(graphics, "katofrp.room.section.diagnostics", y + 8);
        // No result shows "not mapped" when disconnected or "testing" when connected. A success
        // shows the motd with online/max players, then version and delay when not blank. A failure
        // shows the error text.
        String external = externalTest == null
                ? (!connected ? Component.m_237115_("katofrp.room.externalNotMapped").getString() : Component.m_237115_("katofrp.room.testing").getString())
                : (externalTest.ok()
                ? externalTest.motd() + " (" + externalTest.onlinePlayers() + "/" + externalTest.maxPlayers()
                + (externalTest.version().isBlank() ? "" : ", " + externalTest.version())
                + (externalTest.delay().isBlank() ? "" : ", " + externalTest.delay()) + ")"
                : externalTest.error());
        // Green for a successful probe, grey while disconnected, red for a failure or a pending
        // test on a live connection.
        drawLine(graphics, "katofrp.room.externalTest", external, y, externalTest != null && externalTest.ok() ? 0x86efac : (!connected ? 0x9ca3af : 0xfca5a5));
        if (!room.error.isEmpty()) {
            y += 11;
            drawLine(graphics, "katofrp.room.failure", room.error, y, ChatFormatting.RED.m_126665_());
        }
        graphics.m_280430_(f_96547_, Component.m_237115_("katofrp.room.diagnostics"), f_96543_/2-155, y + 15, ChatFormatting.GRAY.m_126665_());
        // Measured from the unscrolled start. Example: viewTop 34, scrollOffset 20, final y 300
        // gives 300 + 30 - 14 = 316. The clamp below pulls the offset back when the content
        // shrinks, so no blank space is left after a section disappears.
        contentHeight = y + 30 - (viewTop - scrollOffset);
        scrollOffset = Math.min(scrollOffset, Math.max(0, contentHeight - (viewBottom - viewTop)));
        graphics.m_280618_();
        drawScrollBar(graphics, right - 6, viewTop, viewBottom);
        super.m_88315_(graphics, mouseX, mouseY, delta);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // These bounds repeat the draw layout: viewTop = 7 + 27 = 34 and viewBottom = height - 62
        // - 5.
        int top = 34, bottom = f_96544_-67;
        if (mouseX >= f_96543_/2-170 && mouseX <= f_96543_/2+170 && mouseY >= top && mouseY < bottom) {
            int maxScroll = Math.max(0, contentHeight - Math.max(1, bottom - top));
            // Each wheel unit moves 20 px, and a positive amount scrolls toward the top; the
            // result is clamped to 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)Math.round(amount * 20)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    /**
     * Draws a tinted band with the section title and returns y + 15 as the first line position
     * under it.
     */
    private int drawSection(GuiGraphics graphics, String key, int y) {
        graphics.m_280509_(f_96543_/2-155, y-2, f_96543_/2+155, y+10, 0x48334b67);
        graphics.m_280430_(f_96547_, Component.m_237115_(key), f_96543_/2-150, y, 0x9cc7ff);
        return y + 15;
    }

    private void drawScrollBar(GuiGraphics graphics, int x, int top, int bottom) {
        int height = bottom - top;
        if (contentHeight <= height) return;
        // Bar height is proportional to the visible fraction, at least 12 px. Example: view 150,
        // content 300 gives a 75 px bar; scrollOffset 75 of max 150 puts it at top + 75 * 75 / 150
        // = top + 37.
        int barHeight = Math.max(12, height * height / contentHeight);
        int maxScroll = Math.max(1, contentHeight - height);
        int barY = top + (height - barHeight) * scrollOffset / maxScroll;
        graphics.m_280509_(x, top, x+2, bottom, 0x60475b70);
        graphics.m_280509_(x, barY, x+2, barY+barHeight, 0xff84b9eb);
    }

    private long categoryTotalBytes(PacketTrafficMonitor.CategoryStats category) {
        return category.sentBytes() + category.receivedBytes();
    }

    /**
     * Example: 125 gives "2m 5s"; minutes are not rolled over into hours.
     */
    private static String formatDuration(long seconds) {
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        long remaining = seconds % 60;
        return minutes + "m " + remaining + "s";
    }

    private static String compactPacketName(String name) {
        if (name == null || name.isBlank()) return "?";
        // Example: "ClientboundLevelChunkPacket" becomes "↑LevelChunk".
        String compact = name.replace("Clientbound", "↑").replace("Serverbound", "↓");
        return compact.endsWith("Packet") ? compact.substring(0, compact.length() - "Packet".length()) : compact;
    }

    private void drawLine(GuiGraphics g, String key, String value, int y) { drawLine(g, key, value, y, 0xE0E0E0); }
    private void drawLine(GuiGraphics g, String key, String value, int y, int color) {
        String text = Component.m_237110_(key, value).getString();
        // Lines wider than 305 px are cut to 299 px and given an ellipsis, so they stay inside the
        // 310 px band.
        if (f_96547_.m_92895_(text) > 305) text = f_96547_.m_92834_(text, 299) + "…";
        g.m_280430_(f_96547_, Component.m_237113_(text), f_96543_/2-155, y, color);
    }

    private int drawMemberList(GuiGraphics g, List<MemberInfo> list, int y) {
        g.m_280430_(f_96547_, Component.m_237115_("katofrp.room.memberHeader"), f_96543_/2-155, y, 0x9cc7ff);
        y += 10;
        for (MemberInfo member : list) {
            String name = member.name();
            // Names wider than 175 px are cut to 169 px, leaving room for the right-aligned ping.
            if (f_96547_.m_92895_(name) > 175) name = f_96547_.m_92834_(name, 169) + "…";
            String ping = member.local() ? Component.m_237115_("katofrp.room.localMember").getString()
                    : member.latency() < 0 ? "--" : member.latency() + " ms";
            // The stripe shade depends on the absolute y, not the row index. Example: y 100 gives
            // 100 / 11 = 9 (odd, lighter shade), and y 112 gives 10 (even, darker shade).
            g.m_280509_(f_96543_/2-155, y-1, f_96543_/2+155, y+10, (y / 11 & 1) == 0 ? 0x303c536a : 0x20293b50);
            g.m_280430_(f_96547_, Component.m_237113_("• " + name), f_96543_/2-150, y, 0xe5e7eb);
            // Ping text is right-aligned to centre + 150. Its colour comes from the latency value
            // even for the local member.
            g.m_280430_(f_96547_, Component.m_237113_(ping), f_96543_/2+150-f_96547_.m_92895_(ping), y, latencyColor(member.latency()));
            y += 12;
        }
        if (list.isEmpty()) {
            g.m_280430_(f_96547_, Component.m_237115_("katofrp.room.noMembers"), f_96543_/2-150, y, 0x9ca3af);
            y += 12;
        }
        return y;
    }

    private static int latencyColor(int latency) {
        if (latency < 0) return 0x9ca3af;
        // Below 80 ms is shown green, below 180 ms amber, and higher values red.
        if (latency < 80) return 0x6ee7b7;
        if (latency < 180) return 0xfcd34d;
        return 0xfca5a5;
    }

    /**
     * Binary units with one decimal and Locale.ROOT, so the separator is always '.'; example: 1536
     * gives "1.5 KiB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MiB", bytes / 1024.0 / 1024.0);
        return String.format(Locale.ROOT, "%.1f GiB", bytes / 1024.0 / 1024.0 / 1024.0);
    }
    /**
     * Reuses formatBytes, so a rate of 2048 shows as "2.0 KiB/s".
     */
    private static String formatRate(long bytesPerSecond) { return formatBytes(bytesPerSecond) + "/s"; }
}
