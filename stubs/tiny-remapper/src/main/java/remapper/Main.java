// A small stand-in for the pinned remapping tool used by the game build, which is not served by any
// registry here. Usage: java -jar tiny-remapper.jar <in.jar> <out.jar> <mappings.tiny> <from> <to>
package remapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Renames the classes, fields and methods of a jar by a Tiny v2 file. Class files are rewritten
 * under their new names; other entries are copied unchanged. Output entries are sorted by name with
 * time 0. A member with no mapping of its own takes the one of the member it resolves to (fields)
 * or overrides (methods) among the jar's classes.
 */
public final class Main {

    /** What the input jar says about one class: its supertypes and members ("name;desc" -> access). */
    record Info(String superName, String[] interfaces, Map<String, Integer> fields, Map<String, Integer> methods) {}

    public static void main(String[] args) {
        // Exactly five arguments are required here, while the real tiny-remapper also takes
        // classpath entries and options after <to>.
        if (args.length != 5) {
            System.err.println("usage: java -jar tiny-remapper.jar <in.jar> <out.jar> <mappings.tiny> <from> <to>");
            System.exit(2);
        }
        Path in = Paths.get(args[0]), out = Paths.get(args[1]), tiny = Paths.get(args[2]);
        try {
            if (!Files.isRegularFile(in)) throw new Mappings.BadMappings("input jar not found: " + in);
            if (!Files.isRegularFile(tiny)) throw new Mappings.BadMappings("mapping file not found: " + tiny);
            remap(in, out, Mappings.read(tiny, args[3], args[4]));
        } catch (Mappings.BadMappings e) {
            System.err.println("tiny-remapper: " + e.getMessage());
            System.exit(2);
        } catch (Exception e) {
            System.err.println("tiny-remapper: failed: " + e);
            try { Files.deleteIfExists(out); } catch (IOException ignored) { }
            System.exit(1);
        }
    }

    static void remap(Path in, Path out, Mappings m) throws IOException, Mappings.BadMappings {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipFile zf = new ZipFile(in.toFile())) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                try (var s = zf.getInputStream(e)) { entries.put(e.getName(), s.readAllBytes()); }
            }
        }
        Map<String, Info> infos = new HashMap<>();
        for (var e : entries.entrySet()) {
            if (isClass(e.getKey())) collect(new ClassReader(e.getValue()), infos);
        }
        Remapper r = new JarRemapper(m, infos);

        Map<String, byte[]> result = new TreeMap<>();
        for (var e : entries.entrySet()) {
            String name = e.getKey();
            byte[] data = e.getValue();
            if (isClass(name)) {
                ClassReader cr = new ClassReader(data);
                ClassWriter cw = new ClassWriter(0);
                cr.accept(new ClassRemapper(cw, r), 0);
                name = r.map(cr.getClassName()) + ".class";
                data = cw.toByteArray();
            }
            if (result.put(name, data) != null) throw new Mappings.BadMappings("two entries map to " + name);
        }
        try (OutputStream os = Files.newOutputStream(out); ZipOutputStream zos = new ZipOutputStream(os)) {
            for (var e : result.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(0L);
                zos.putNextEntry(ze);
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
    }

    private static boolean isClass(String name) {
        return name.endsWith(".class") && !name.endsWith("/");
    }

    private static void collect(ClassReader cr, Map<String, Info> infos) {
        Info info = new Info(cr.getSuperName(), cr.getInterfaces(), new HashMap<>(), new HashMap<>());
        infos.put(cr.getClassName(), info);
        cr.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public FieldVisitor visitField(int acc, String n, String d, String s, Object v) {
                info.fields().put(n + ";" + d, acc);
                return null;
            }
            @Override public MethodVisitor visitMethod(int acc, String n, String d, String s, String[] x) {
                info.methods().put(n + ";" + d, acc);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** Looks names up in the mappings, following the jar's class hierarchy for members. */
    static final class JarRemapper extends Remapper {
        private final Mappings m;
        private final Map<String, Info> infos;
        private final Map<Mappings.Member, String> methodCache = new HashMap<>();

        JarRemapper(Mappings m, Map<String, Info> infos) { this.m = m; this.infos = infos; }

        @Override public String map(String internalName) {
            return m.classes.getOrDefault(internalName, internalName);
        }

        @Override public String mapFieldName(String owner, String name, String desc) {
            String decl = declaringField(owner, name + ";" + desc, new HashSet<>());
            return m.fields.getOrDefault(new Mappings.Member(decl != null ? decl : owner, name, desc), name);
        }

        /** The jar class a field reference resolves to (JVMS 5.4.3.2 order), or null. */
        private String declaringField(String c, String nd, Set<String> seen) {
            Info i = c == null || !seen.add(c) ? null : infos.get(c);
            if (i == null) return null;
            if (i.fields().containsKey(nd)) return c;
            for (String itf : i.interfaces()) {
                String d = declaringField(itf, nd, seen);
                if (d != null) return d;
            }
            return declaringField(i.superName(), nd, seen);
        }

        @Override public String mapMethodName(String owner, String name, String desc) {
            if (name.startsWith("<")) return name;   // <init>, <clinit>
            Mappings.Member key = new Mappings.Member(owner, name, desc);
            String own = m.methods.get(key);
            if (own != null) return own;
            return methodCache.computeIfAbsent(key, k -> inherited(owner, name + ";" + desc, name, desc));
        }

        /** The mapping of a non-private method with this name and descriptor in a supertype, else name. */
        private String inherited(String owner, String nd, String name, String desc) {
            // Supertypes are looked up only among the input jar's own classes, so a method that
            // overrides one declared outside the jar keeps its name. The real tiny-remapper also
            // reads the classpath jars given after <to> to resolve the class hierarchy.
            Info self = infos.get(owner);
            if (self == null) return name;
            Integer acc = self.methods().get(nd);
            // A private or static method does not override anything.
            if (acc != null && (acc & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) != 0) return name;
            Deque<String> todo = new ArrayDeque<>();
            Set<String> seen = new HashSet<>();
            supers(self, todo);
            while (!todo.isEmpty()) {
                String c = todo.removeFirst();
                if (!seen.add(c)) continue;
                Info i = infos.get(c);
                Integer a = i == null ? null : i.methods().get(nd);
                String mapped = m.methods.get(new Mappings.Member(c, name, desc));
                if (mapped != null && (a == null || (a & Opcodes.ACC_PRIVATE) == 0)) return mapped;
                if (i != null) supers(i, todo);
            }
            return name;
        }

        private static void supers(Info i, Deque<String> todo) {
            if (i.superName() != null) todo.addLast(i.superName());
            Collections.addAll(todo, i.interfaces());
        }
    }
}
