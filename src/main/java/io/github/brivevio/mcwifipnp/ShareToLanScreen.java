/*
 * Builds a two-level settings screen for sharing the running world. It loads the config tied to
 * the current server, fills a few fields from that server on first use, and binds every option to
 * the config through getter and setter lambdas, so edits write straight into the shared config
 * object. The Advanced screen holds port, MOTD, game mode and two toggles. The Launcher holds the
 * other toggles, the player limit and the start action.
 */
package io.github.brivevio.mcwifipnp;

import io.github.brivevio.mcwifipnp.katofrp.VersionKatofrpScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.server.MinecraftServer;

public final class ShareToLanScreen {
    private ShareToLanScreen() {
    }

    public static class_437 create(class_437 parent) {
        class_310 client = class_310.method_1551();
        MinecraftServer server = client.method_1576();
        MCWiFiPnP.Config cfg = MCWiFiPnP.getConfig(server);
        // Server values are copied in only once. Clearing the flag keeps later openings from
        // overwriting the user's edits.
        if (cfg.needsDefaults) {
            cfg.AllowCommands = client.method_1576().method_27728().method_194();
            cfg.GameMode = client.method_1576().method_27728().method_210().method_8381();
            cfg.OnlineMode = client.method_1576().method_3828();
            cfg.needsDefaults = false;
        }

        VersionKatofrpScreen.Advanced advanced = new VersionKatofrpScreen.Advanced(
            cfg.port,
            cfg.motd,
            value -> cfg.port = value,
            value -> cfg.motd = value,
            new VersionKatofrpScreen.Choice(
                "selectWorld.gameMode",
                () -> VersionKatofrpScreen.translate("selectWorld.gameMode." + cfg.GameMode),
                () -> cfg.GameMode = nextGameMode(cfg.GameMode)
            ),
            VersionKatofrpScreen.Choice.toggle("mcwifipnp.gui.UseUPnP", () -> cfg.UseUPnP, value -> cfg.UseUPnP = value),
            VersionKatofrpScreen.Choice.toggle("mcwifipnp.gui.CopyIP", () -> cfg.CopyToClipboard, value -> cfg.CopyToClipboard = value)
        );

        class_437 launcher = new VersionKatofrpScreen.Launcher(
            parent,
            advanced,
            server,
            VersionKatofrpScreen.Choice.toggle("mcwifipnp.gui.OnlineMode", () -> cfg.OnlineMode, value -> cfg.OnlineMode = value),
            VersionKatofrpScreen.Choice.toggle("mcwifipnp.gui.EnablePvP", () -> cfg.EnablePvP, value -> cfg.EnablePvP = value),
            VersionKatofrpScreen.Choice.toggle("selectWorld.allowCommands", () -> cfg.AllowCommands, value -> cfg.AllowCommands = value),
            () -> cfg.maxPlayers,
            value -> cfg.maxPlayers = value,
            () -> {
                // If the server check that follows returns false, the method returns early and the
                // launcher stays open. Otherwise the screen is closed.
                MCWiFiPnP.openToLan();
                if (!client.method_1576().method_3860()) {
                    return;
                }

                client.method_24288();
                client.method_1507(null);
            }
        );
        // The launcher is built from the Advanced screen, so the back link can only be set once
        // the launcher exists.
        advanced.backTo(launcher);
        return launcher;
    }

    /**
     * Cycles survival, spectator, creative, adventure. Any other string, adventure included, wraps
     * back to survival.
     */
    private static String nextGameMode(String mode) {
        return switch (mode) {
            case "survival" -> "spectator";
            case "spectator" -> "creative";
            case "creative" -> "adventure";
            default -> "survival";
        };
    }
}
