// A small stand-in for the pinned remapping tool used by the game build, which is not served by any
// registry here. This file reads the Tiny v2 mapping file and answers name look-ups for ASM.
package remapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.commons.SimpleRemapper;

/** Class, field and method names of one Tiny v2 file, between two of its namespaces. */
final class Mappings {

    /** A member of a class, in the source namespace. */
    record Member(String owner, String name, String desc) {}

    /** A malformed mapping file or an unknown namespace. */
    static final class BadMappings extends Exception {
        BadMappings(String msg) { super(msg); }
    }

    private static final String FIELD = "\\[*(?:[BCDFIJSZ]|L[^;.\\[]+;)";
    private static final Pattern FIELD_DESC = Pattern.compile(FIELD);
    private static final Pattern METHOD_DESC = Pattern.compile("\\((?:" + FIELD + ")*\\)(?:V|" + FIELD + ")");

    final Map<String, String> classes = new HashMap<>();
    final Map<Member, String> fields = new HashMap<>();
    final Map<Member, String> methods = new HashMap<>();

    /**
     * Reads {@code file}, keeping the names of namespaces {@code from} -> {@code to}. Member lines
     * are kept with their descriptor in the {@code from} namespace (Tiny v2 writes it in the first).
     * Parameter, variable and comment lines are skipped; an empty target name means "unmapped".
     */
    static Mappings read(Path file, String from, String to) throws IOException, BadMappings {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        if (lines.isEmpty()) throw new BadMappings(file + ": empty mapping file");
        String[] head = lines.get(0).split("\t", -1);
        if (head.length < 5 || !head[0].equals("tiny") || !head[1].equals("2") || !head[2].matches("\\d+")) {
            throw new BadMappings(file + ":1: not a Tiny v2 header (tiny\\t2\\t<minor>\\t<namespaces...>)");
        }
        List<String> ns = Arrays.asList(head).subList(3, head.length);
        int fi = ns.indexOf(from), ti = ns.indexOf(to), n = ns.size();
        if (fi < 0) throw new BadMappings(file + ": namespace '" + from + "' not in header " + ns);
        if (ti < 0) throw new BadMappings(file + ": namespace '" + to + "' not in header " + ns);

        Mappings m = new Mappings();
        Map<String, String> firstToFrom = new HashMap<>();  // class names, namespace 0 -> from
        record Raw(boolean field, String owner, String desc, String name, String target) {}
        List<Raw> members = new java.util.ArrayList<>();
        String owner = null;    // current class, in namespace 0 and from
        String ownerFrom = null;

        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            String where = file + ":" + (i + 1) + ": ";
            if (line.isEmpty()) continue;
            int depth = 0;
            while (depth < line.length() && line.charAt(depth) == '\t') depth++;
            String[] t = line.substring(depth).split("\t", -1);
            if (depth == 0) {
                if (!t[0].equals("c")) throw new BadMappings(where + "expected a class line 'c': " + line);
                if (t.length != 1 + n) throw new BadMappings(where + "class line needs " + n + " names: " + line);
                if (t[1].isEmpty() || t[1 + fi].isEmpty()) throw new BadMappings(where + "class line without a name: " + line);
                owner = t[1];
                ownerFrom = t[1 + fi];
                firstToFrom.put(owner, ownerFrom);
                String target = t[1 + ti];
                if (!target.isEmpty() && !target.equals(ownerFrom)) {
                    String old = m.classes.put(ownerFrom, target);
                    if (old != null && !old.equals(target)) {
                        throw new BadMappings(where + "class " + ownerFrom + " mapped twice (" + old + ", " + target + ")");
                    }
                }
            } else if (depth == 1 && owner == null) {
                if (t[0].equals("f") || t[0].equals("m")) throw new BadMappings(where + "member line before any class: " + line);
                // Header properties are skipped here, including escaped-names, so no name on a
                // later line is ever unescaped; in the Tiny v2 format that property marks names as
                // written with backslash escapes.
                continue;   // header property
            } else if (depth == 1) {
                if (t[0].equals("c")) continue;   // class comment
                boolean field = t[0].equals("f");
                if (!field && !t[0].equals("m")) throw new BadMappings(where + "expected 'f', 'm' or 'c': " + line);
                if (t.length != 2 + n) throw new BadMappings(where + "member line needs a descriptor and " + n + " names: " + line);
                if (!(field ? FIELD_DESC : METHOD_DESC).matcher(t[1]).matches()) {
                    throw new BadMappings(where + "bad " + (field ? "field" : "method") + " descriptor: " + t[1]);
                }
                if (t[2 + fi].isEmpty()) throw new BadMappings(where + "member line without a source name: " + line);
                String target = t[2 + ti];
                if (!target.isEmpty() && !target.equals(t[2 + fi])) {
                    members.add(new Raw(field, ownerFrom, t[1], t[2 + fi], target));
                }
            }
            // depth >= 2: parameters, variables, comments: not needed.
        }

        // Descriptors are written in namespace 0; bring them into the from namespace.
        Remapper toFrom = fi == 0 ? null : new SimpleRemapper(firstToFrom);
        for (Raw r : members) {
            String desc = toFrom == null ? r.desc() : r.field() ? toFrom.mapDesc(r.desc()) : toFrom.mapMethodDesc(r.desc());
            Member key = new Member(r.owner(), r.name(), desc);
            String old = (r.field() ? m.fields : m.methods).put(key, r.target());
            if (old != null && !old.equals(r.target())) {
                throw new BadMappings(file + ": " + key + " mapped twice (" + old + ", " + r.target() + ")");
            }
        }
        return m;
    }
}
