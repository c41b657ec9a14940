/*
 * Starts the central service once per JVM and sets katofrp.api to its address. Each boot gets a
 * new temp game dir. run feeds commands to Main and joins their outputs one per line.
 */
package io.github.brivevio.mcwifipnp;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import stubs.katofrp.CentralService;

/// Boots the stand-in client with the mod, as the README's start command does.
final class Harness {
	private static String central;
	private Harness() {}

	static Path boot() throws Exception {
		if (central == null) System.setProperty("katofrp.api", central = CentralService.start(0));
		Path dir = Files.createTempDirectory("mcwifipnp");
		Main.boot(dir, Path.of("target/classes"));
		return dir;
	}

	static String run(String... commands) {
		StringBuilder out = new StringBuilder();
		for (String command : commands) out.append(Main.run(command)).append('\n');
		return out.toString();
	}
}
