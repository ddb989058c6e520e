/*
 * Reads every .map file in the directory and writes one Tiny v2 text with the namespaces official
 * and named. Each non-blank line, after anything from '#' on is cut off, must be a three-token
 * class line or a five-token field or method line; any other line stops the build. Field and
 * method entries are grouped by their obf class name. Before anything is written, every class
 * named by any entry must be in allClasses. Output lists classes in allClasses order, each one
 * followed by its fields and then its methods.
 */
package gothic3.buildtools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Builds the single Tiny v2 file for the decompile pipeline from the
 * plain-text mapping files ({@code *.map}) in a directory.
 */
final class TinyMapping {

    private TinyMapping() {}

    static void build(Path mappingDir, Path out, List<String> allClasses) throws IOException {
        Map<String, String> classes = new HashMap<>();                  // obf -> named
        Map<String, List<String[]>> fields = new HashMap<>();  // obf class -> {obfName,desc,named}
        Map<String, List<String[]>> methods = new HashMap<>(); // obf class -> {obfName,desc,named}

        List<Path> files;
        try (var s = Files.list(mappingDir)) {
            // Files are read in sorted path order, so when two files rename the same class, the
            // later file's name wins.
            files = s.filter(f -> f.toString().endsWith(".map")).sorted().collect(Collectors.toList());
        }
        for (Path p : files) {
            int no = 0;
            for (String raw : Files.readAllLines(p)) {
                no++;
                int h = raw.indexOf('#');
                // For example, "class a Foo  # note" becomes "class a Foo", which splits into
                // three tokens.
                String line = (h >= 0 ? raw.substring(0, h) : raw).strip();
                if (line.isEmpty()) continue;
                String[] t = line.split("\\s+");
                String where = p.getFileName() + ":" + no;
                if (t[0].equals("class") && t.length == 3) {
                    classes.put(t[1], t[2]);
                } else if (t[0].equals("field") && t.length == 5) {
                    fields.computeIfAbsent(t[1], k -> new ArrayList<>())
                            .add(new String[]{t[2], t[3], t[4]});
                } else if (t[0].equals("method") && t.length == 5) {
                    methods.computeIfAbsent(t[1], k -> new ArrayList<>())
                            .add(new String[]{t[2], t[3], t[4]});
                } else {
                    // The message gives the file name and its 1-based line number, counting blank
                    // and comment lines too.
                    throw new IOException(where + ": cannot parse: " + raw);
                }
            }
        }

        // Every mapped class must be one of the known classes.
        Set<String> unknown = new TreeSet<>();
        unknown.addAll(classes.keySet());
        unknown.addAll(fields.keySet());
        unknown.addAll(methods.keySet());
        // The TreeSet keeps the reported unknown names sorted, so the error message is stable from
        // run to run.
        unknown.removeAll(allClasses);
        if (!unknown.isEmpty()) {
            throw new IOException("mapping refers to unknown classes: " + unknown);
        }

        var sb = new StringBuilder();
        sb.append("tiny\t2\t0\tofficial\tnamed\n");
        // Every class; unmapped ones keep their obfuscated name.
        for (String obf : allClasses) {
            // For example, obf "a" mapped to "Foo" gives "c\ta\tg3/Foo", while an unmapped "b"
            // gives "c\tb\tg3/b".
            sb.append("c\t").append(obf).append("\tg3/")
                    .append(classes.getOrDefault(obf, obf)).append('\n');
            // Members directly after their class (Tiny convention).
            for (String[] f : fields.getOrDefault(obf, List.of())) {
                // Tiny field line: \tf <desc> <obf> <named>
                sb.append("\tf\t").append(f[1]).append('\t').append(f[0]).append('\t').append(f[2]).append('\n');
            }
            for (String[] m : methods.getOrDefault(obf, List.of())) {
                sb.append("\tm\t").append(m[1]).append('\t').append(m[0]).append('\t').append(m[2]).append('\n');
            }
        }
        // Nothing is written unless every file parsed and every class was known, so a failed build
        // leaves any earlier output as it was.
        Files.writeString(out, sb.toString());
    }
}
