// Stand-in for the Mixin runtime: a Java agent applying the @Accessor mixins of the mixin configs.
package org.spongepowered.asm.launch;

import static org.objectweb.asm.Opcodes.*;

import com.google.gson.*;
import java.io.*;
import java.lang.instrument.*;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.jar.Manifest;
import org.objectweb.asm.*;

/** Agent argument: comma-separated config resources; none reads {@code MixinConfigs} from every jar manifest. */
public class MixinAgent implements ClassFileTransformer {
    // Never transformed: the JDK and what the agent itself loads while reading configs.
    private static final String[] SKIP = {"java/", "jdk/", "sun/", "com/google/gson/", "org/objectweb/asm/", "org/spongepowered/"};

    private record Accessor(String mixin, String method, String desc, String field, boolean mutable) {}

    private final String args;
    /** Per class loader: target class -> accessors to add; read when the loader first loads a class. */
    private final Map<ClassLoader, Map<String, List<Accessor>>> targets = new WeakHashMap<>();
    private final ThreadLocal<Boolean> busy = new ThreadLocal<>();

    private MixinAgent(String args) {
        this.args = args;
    }

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new MixinAgent(args));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || busy.get() != null) return null;
        for (String prefix : SKIP) if (name.startsWith(prefix)) return null;
        busy.set(true);
        try {
            List<Accessor> accessors = targets(loader).get(name);
            return accessors == null ? null : apply(bytes, name, accessors);
        } catch (Throwable t) {
            t.printStackTrace(); // the JVM would drop it silently
            return null;
        } finally {
            busy.remove();
        }
    }

    private synchronized Map<String, List<Accessor>> targets(ClassLoader loader) throws IOException {
        Map<String, List<Accessor>> map = targets.get(loader);
        if (map != null) return map;
        targets.put(loader, map = new HashMap<>());
        List<String> configs = new ArrayList<>();
        if (args != null && !args.isBlank()) configs.add(args);
        else for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF")))
            try (InputStream in = url.openStream()) {
                configs.add(Objects.toString(new Manifest(in).getMainAttributes().getValue("MixinConfigs"), ""));
            }
        for (String config : String.join(",", configs).split(","))
            try (InputStream in = config.isBlank() ? null : loader.getResourceAsStream(config.trim())) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
                // Only the mixins and client lists are read; Mixin also reads the server list,
                // applied on a dedicated server, and uses the refmap to remap names, which this
                // agent does not.
                for (String side : List.of("mixins", "client"))
                    for (JsonElement mixin : json.has(side) ? json.getAsJsonArray(side) : List.<JsonElement>of())
                        read(loader, (json.get("package").getAsString() + "." + mixin.getAsString()).replace('.', '/'), map);
            }
        return map;
    }

    /** Collects every value of an annotation, array elements included. */
    private static AnnotationVisitor values(List<Object> out) {
        return new AnnotationVisitor(ASM9) {
            @Override
            public void visit(String key, Object value) {
                out.add(value);
            }
            @Override
            public AnnotationVisitor visitArray(String key) {
                return this;
            }
        };
    }

    /** Reads an @Accessor interface's targets (from @Mixin) and accessor methods from its class bytes. */
    private static void read(ClassLoader loader, String mixin, Map<String, List<Accessor>> map) throws IOException {
        ClassReader reader;
        try (InputStream in = loader.getResourceAsStream(mixin + ".class")) {
            if (in == null) throw new IOException("mixin " + mixin + " not found");
            reader = new ClassReader(in);
        }
        if ((reader.getAccess() & ACC_INTERFACE) == 0) return; // @Inject mixins are not applied
        List<Object> classes = new ArrayList<>();
        List<Accessor> accessors = new ArrayList<>();
        reader.accept(new ClassVisitor(ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                return desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? values(classes) : null;
            }
            @Override
            public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] exceptions) {
                List<Object> value = new ArrayList<>(), annotations = new ArrayList<>();
                return new MethodVisitor(ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        annotations.add(annotation);
                        return annotation.endsWith("/gen/Accessor;") ? values(value) : null;
                    }
                    @Override
                    public void visitEnd() {
                        // Methods with @Invoker are skipped as well, while Mixin generates invoker
                        // proxies for them too.
                        if (!annotations.contains("Lorg/spongepowered/asm/mixin/gen/Accessor;")) return;
                        // No value: getFoo/setFoo/isFoo -> foo.
                        String name = method.replaceFirst("^(get|set|is)", "");
                        String field = value.isEmpty() || value.get(0).equals("") ? Character.toLowerCase(name.charAt(0))
                                + name.substring(1) : (String) value.get(0);
                        boolean mutable = annotations.contains("Lorg/spongepowered/asm/mixin/Mutable;");
                        accessors.add(new Accessor(mixin, method, desc, field, mutable));
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        // Every collected @Mixin value is taken as a class Type, while Mixin also accepts targets
        // given as strings and other elements such as priority.
        for (Object target : classes) map.computeIfAbsent(((Type) target).getInternalName(), k -> new ArrayList<>()).addAll(accessors);
    }

    /** Adds the mixin interfaces to the target and generates their getters and setters. */
    private static byte[] apply(byte[] bytes, String owner, List<Accessor> accessors) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(ASM9, writer) {
            final Map<String, Object[]> fields = new HashMap<>(); // name -> {access, desc}
            @Override
            public void visit(int version, int access, String name, String sig, String superName, String[] ifaces) {
                Set<String> all = new LinkedHashSet<>(List.of(ifaces));
                accessors.forEach(a -> all.add(a.mixin));
                super.visit(version, access, name, sig, superName, all.toArray(String[]::new));
            }
            @Override
            public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                if (accessors.stream().anyMatch(a -> a.mutable && a.field.equals(name))) access &= ~ACC_FINAL;
                fields.put(name, new Object[] {access, desc});
                return super.visitField(access, name, desc, sig, value);
            }
            @Override
            public void visitEnd() {
                for (Accessor a : accessors) {
                    Object[] field = fields.get(a.field);
                    if (field == null) throw new IllegalStateException(a.mixin + ": no field " + a.field + " in " + owner);
                    boolean isStatic = ((int) field[0] & ACC_STATIC) != 0;
                    Type type = Type.getMethodType(a.desc);
                    Type[] params = type.getArgumentTypes();
                    // The generated accessor is always a public instance method, even for a static
                    // field; Mixin handles static accessors as static interface methods.
                    MethodVisitor mv = super.visitMethod(ACC_PUBLIC, a.method, a.desc, null, null);
                    mv.visitCode();
                    if (!isStatic) mv.visitVarInsn(ALOAD, 0);
                    if (params.length > 0) mv.visitVarInsn(params[0].getOpcode(ILOAD), 1);
                    int op = params.length == 0 ? (isStatic ? GETSTATIC : GETFIELD) : isStatic ? PUTSTATIC : PUTFIELD;
                    mv.visitFieldInsn(op, owner, a.field, (String) field[1]);
                    mv.visitInsn(type.getReturnType().getOpcode(IRETURN)); // RETURN for a setter's void
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
