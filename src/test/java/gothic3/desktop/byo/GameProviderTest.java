/*
 * Tests the GameProvider that finds, checks, builds, caches and launches a user-supplied game jar,
 * both through full program runs and by starting a provider directly. Each test points user.home
 * at a fresh temp folder, clears the launch property and empties the build cache. start passes a
 * latch as the launch callback; assertLaunchedWith waits on that latch and then reads the
 * classpath property the launch set. seedCache plants a text file where a cached build would sit,
 * so a launch that leaves its text unchanged shows no build ran.
 */
package gothic3.desktop.byo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import gothic3.ProgramRun;
import gothic3.buildtools.GamePipeline;
import gothic3.desktop.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bring your own game: the provider the setup screen shows, with the stand-in jar as the user's jar. Settings and
 * built games go under target/test-home (surefire's XDG dirs); the scanned home folder is a temp folder.
 */
class GameProviderTest {

    @TempDir Path home;
    /**
     * Counted down by the launch callback that start hands to the provider; one per test instance.
     */
    private final CountDownLatch launched = new CountDownLatch(1);

    @BeforeEach
    void freshHome() throws Exception {
        // Home-relative scan folders such as Downloads and Desktop resolve inside the temp folder.
        // The classpath property is cleared because assertLaunchedWith reads it after a launch.
        System.setProperty("user.home", home.toString());
        System.clearProperty("g3.game.classpath");
        // Every test starts without a cached build.
        GamePipeline.deleteTree(GameProvider.cacheRoot());
    }

    @BeforeAll
    static void underTarget() {
        // Settings and built games of the tests stay under target/ (surefire's XDG dirs), never the user's own.
        assertTrue(Config.configDir().toPath().startsWith(ProgramRun.ROOT.resolve("target"))
                && Config.dataDir().toPath().startsWith(ProgramRun.ROOT.resolve("target")), "XDG dirs not under target/");
    }

    @AfterAll
    static void clean() throws Exception {
        GamePipeline.deleteTree(Config.dataDir().toPath());
        GamePipeline.deleteTree(Config.configDir().toPath());
    }

    /** Where the provider caches the stand-in's build: game/<jar sha>-<bundle hash>/game.jar under the data dir. */
    private static Path cached() throws Exception {
        // The folder name joins the first 12 hex characters of the jar's SHA-256 and of the bundle
        // hash, so a changed jar or bundle maps to a different folder.
        return GameProvider.cacheRoot().resolve(GamePipeline.sha256(ProgramRun.STANDIN).substring(0, 12) + "-"
                + new ByoBundle().hash().substring(0, 12)).resolve("game.jar");
    }

    private static Path seedCache() throws Exception {
        Path jar = cached();
        Files.createDirectories(jar.getParent());
        // The content is plain text, not a jar; a test that launches from it and reads the same
        // text back shows the cache was used as found.
        return Files.writeString(jar, "a build from before");
    }

    private static Config config(String rememberedJar) {
        Config c = Config.load();
        c.setAlways("game.jar", rememberedJar);
        return c;
    }

    private GameProvider start(Config c, String argJar, boolean rebuild) {
        GameProvider gp = new GameProvider(c, argJar, rebuild);
        gp.start(launched::countDown);
        return gp;
    }

    private static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // Polls every 20 ms and fails after 60 seconds.
        for (long end = System.currentTimeMillis() + 60_000; !cond.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
    }

    private void assertLaunchedWith(Path jar) throws Exception {
        // Allows up to 300 seconds, since a launch may follow a full build.
        assertTrue(launched.await(300, TimeUnit.SECONDS), "launch never ran");
        assertEquals(jar.toString(), System.getProperty("g3.game.classpath"));
    }

    private Path changedCopy(String name) throws Exception {
        Path p = Files.createDirectories(home.resolve("elsewhere")).resolve(name);
        Files.write(p, Files.readAllBytes(ProgramRun.STANDIN));
        // One appended byte changes the jar's hash, so the copy fails the jar check.
        Files.writeString(p, "x", java.nio.file.StandardOpenOption.APPEND);
        return p;
    }

    @Test
    void theProgramBuildsTheJarGivenWithJarAndTheNextStartUsesTheCache() throws Exception {
        List<String> jvm = List.of("-Duser.home=" + home);
        // --exit-after-ticks 5 ends each run on its own, so its exit code and output can be read.
        ProgramRun first = ProgramRun.run(home, jvm, "--jar", ProgramRun.STANDIN.toString(), "--no-audio",
                "--exit-after-ticks", "5");
        assertEquals(0, first.exit, first.out);
        assertTrue(first.out.contains("[setup] built " + home.resolve("data/gothic3-pc/game")), first.out);
        assertTrue(first.out.contains("[game] destroyApp"), first.out);
        ProgramRun next = ProgramRun.run(home, jvm, "--no-audio", "--exit-after-ticks", "5");
        assertEquals(0, next.exit, next.out);
        assertTrue(next.out.contains("[setup] using cached game " + home.resolve("data/gothic3-pc/game")), next.out);
        assertTrue(next.out.contains("[game] destroyApp"), next.out);
    }

    @Test
    void rebuildOverAStaleCacheBuildsPrunesRemembersAndLaunches() throws Exception {
        seedCache();
        // Another cache folder that the rebuild must prune.
        Path older = Files.createDirectories(GameProvider.cacheRoot().resolve("000000000000-000000000000"));
        GameProvider gp = start(config(""), ProgramRun.STANDIN.toString(), true);
        assertLaunchedWith(cached());
        assertEquals(GameProvider.State.READY, gp.state);
        // A finished build leaves stage at the last entry of STAGES.
        assertEquals(GameProvider.STAGES.length - 1, gp.stage);
        try (ZipFile z = new ZipFile(cached().toFile())) {
            assertTrue(z.getEntry("g3/GameEngine.class") != null, "the built jar holds the patched game");
        }
        assertFalse(Files.exists(older), "older caches are pruned");
        // The jar given on start is remembered as an absolute path.
        assertEquals(ProgramRun.STANDIN.toAbsolutePath().toString(), Config.load().get("game.jar"));
    }

    @Test
    void aCachedBuildIsUsedWithoutBuildingAndRebuildDataDropsIt() throws Exception {
        Path jar = seedCache();
        GameProvider gp = start(config(ProgramRun.STANDIN.toString()), null, false);
        assertLaunchedWith(jar);
        // Stage -1 shows that no build stage ran.
        assertEquals(-1, gp.stage);
        assertEquals("a build from before", Files.readString(jar));
        assertTrue(gp.invalidateCache());
        // invalidateCache removes the whole build folder, not only the jar.
        assertFalse(Files.exists(jar.getParent()));
    }

    @Test
    void aWrongJarShowsJarChecksMessageThenADroppedGoodJarGoesOn() throws Exception {
        Path jar = seedCache();
        GameProvider gp = start(config(""), changedCopy("game.jar").toString(), false);
        // The bad jar does not launch; the provider waits for a jar and keeps an error message.
        await("the wrong jar's message", () -> gp.state == GameProvider.State.NEED_JAR && gp.error != null);
        assertTrue(gp.error.contains("not the supported game jar"), gp.error);
        SetupScreen screen = new SetupScreen(gp, () -> { });
        // A drop holding no .jar sets a notice and launches nothing.
        screen.filesDropped(new String[] {"notes.txt"});
        assertEquals("That is not a .jar file.", gp.notice);
        // In a mixed drop, the .jar is taken even though it is not first.
        screen.filesDropped(new String[] {"notes.txt", ProgramRun.STANDIN.toString()});
        assertLaunchedWith(jar);
        assertEquals(null, gp.error);
        assertEquals(null, gp.notice);
    }

    @Test
    void aChangedRememberedJarGivesTheNoticeThenTheScanFindsAJarPutInDownloads() throws Exception {
        Path jar = seedCache();
        String remembered = changedCopy("remembered.jar").toString();
        GameProvider gp = start(config(remembered), null, false);
        // Nothing matching has been placed yet, so the scan ends waiting for a jar, with a notice
        // naming the changed remembered jar.
        await("the empty scan", () -> gp.state == GameProvider.State.NEED_JAR);
        assertTrue(gp.notice.contains(remembered), gp.notice);
        // The scan order: the project root, its target/classes, then Downloads, Desktop and home
        // itself.
        assertEquals(List.of(ProgramRun.ROOT, ProgramRun.ROOT.resolve("target/classes"), home.resolve("Downloads"),
                home.resolve("Desktop"), home).toString(), gp.searched.toString());
        Path dl = Files.createDirectories(home.resolve("Downloads")).resolve("my copy.jar");
        Files.copy(ProgramRun.STANDIN, dl);
        gp.rescan();
        assertLaunchedWith(jar);
        // The notice about the remembered jar stays after the launch, and the found jar becomes
        // the remembered one.
        assertTrue(gp.notice.contains(remembered), gp.notice);
        assertEquals(dl.toString(), Config.load().get("game.jar"));
    }
}
