/*
 * Runs the AutoTagger's main in a separate JVM, the way its users run it, and checks what it
 * writes. The child gets the test class path plus the built game jar, and its working folder is a
 * temporary directory. The test then checks the exit code and the report line, and counts the
 * tagged tiles per tileset and layer in the written file. The merged process log is the failure
 * message of every assertion, so a failing run shows its own output.
 */
package gothic3.desktop.render3d.autotag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AutoTagger, run as its users run it: its main with the built game jar on the class path. */
class AutoTaggerTest {

    @Test
    void tagsEveryTileTheStandInsMapsUse(@TempDir Path tmp) throws Exception {
        // --out with a bare file name writes into the working folder.
        Path out = tmp.resolve("tiles-auto.properties");
        // The child uses the same java binary as the test JVM. Because --out is a bare name, the
        // file lands in tmp, the process's working folder. --hand points at the hand-made table so
        // that --report has something to compare against. stdout and stderr are merged into one
        // log file.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + ProgramRun.builtGame(),
                AutoTagger.class.getName(), "--out", "tiles-auto.properties", "--report",
                "--hand", ProgramRun.ROOT.resolve("game/src/main/resources/render3d/tiles.properties").toString())
                .directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("log").toFile()).start();
        // A child still running after 120 seconds fails the test here, before the log is read.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String log = Files.readString(tmp.resolve("log"));
        assertEquals(0, p.exitValue(), log);
        assertTrue(log.contains("agreement with hand tags"), log);
        // tiles per tileset and layer: every one the maps place (ts2 tile 9, the open door, only
        // appears when the door opens; ts1 tiles 6 and 7 are unused)
        Map<String, Integer> n = new TreeMap<>();
        // Only "ts" lines count. The key is the text up to the dot after "tsN.layerM", so
        // "ts2.layer1.9 = upright" counts once under "ts2.layer1".
        for (String line : Files.readAllLines(out))
            if (line.startsWith("ts")) n.merge(line.substring(0, line.indexOf('.', 4)), 1, Integer::sum);
        // The expected tile counts per tileset and layer.
        assertEquals(Map.of("ts1.layer0", 6, "ts2.layer1", 18, "ts5.layer0", 4, "ts6.layer1", 8), n, log);
    }
}
