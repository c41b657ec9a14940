// Stand-in for Forge 47 (FML): the mod loader, finding @Mod and @Mod.EventBusSubscriber classes in a mod.
package net.minecraftforge.fml;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.minecraftforge.common.MinecraftForge;
import org.objectweb.asm.*;

public class ModLoader {
    private static final Set<Path> LOADED = new HashSet<>();
    private static final Set<String> MOD_IDS = new LinkedHashSet<>();

    /** Loads a mod jar or classes directory once: constructs its @Mod classes, registers its FORGE-bus subscribers. */
    public static synchronized void load(Path modJarOrClassesDir) {
        Path path = modJarOrClassesDir.toAbsolutePath().normalize();
        if (!LOADED.add(path)) return;
        Map<String, List<String>> mods = new LinkedHashMap<>(), subscribers = new LinkedHashMap<>();
        try (FileSystem jar = Files.isDirectory(path) ? null : FileSystems.newFileSystem(path);
             Stream<Path> files = Files.walk(jar == null ? path : jar.getPath("/"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                String name = reader.getClassName().replace('/', '.');
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        Map<String, List<String>> found = desc.equals("Lnet/minecraftforge/fml/common/Mod;") ? mods
                                : desc.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;") ? subscribers : null;
                        return found == null ? null : values(found.computeIfAbsent(name, k -> new ArrayList<>()), null);
                    }
                }, ClassReader.SKIP_CODE);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (var mod : mods.entrySet()) {
                mod.getValue().forEach(id -> MOD_IDS.add(id.substring("value=".length())));
                // Mod classes are only constructed here, in the order they were found; FML also
                // gives each mod its own event bus and fires the loading lifecycle events on it.
                Class.forName(mod.getKey(), true, loader).getDeclaredConstructor().newInstance();
            }
            for (var sub : subscribers.entrySet()) {
                // Defaults: bus FORGE, both sides; the stand-in is the client.
                List<String> v = sub.getValue();
                // MOD-bus subscribers are dropped rather than registered on the mod's own bus as
                // FML does, and the modid element is ignored.
                if (v.contains("bus=MOD") || v.stream().anyMatch(s -> s.startsWith("value=")) && !v.contains("value=CLIENT")) continue;
                MinecraftForge.EVENT_BUS.register(Class.forName(sub.getKey(), true, loader));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load mod " + path, e);
        }
    }

    public static synchronized Set<String> modIds() {
        return Set.copyOf(MOD_IDS);
    }

    /** Collects an annotation's values as key=value, array elements under the array's key. */
    private static AnnotationVisitor values(List<String> out, String arrayKey) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String key, Object value) {
                out.add((arrayKey != null ? arrayKey : key) + "=" + value);
            }
            @Override
            public void visitEnum(String key, String desc, String value) {
                visit(key, value);
            }
            @Override
            public AnnotationVisitor visitArray(String key) {
                return values(out, key);
            }
        };
    }
}
