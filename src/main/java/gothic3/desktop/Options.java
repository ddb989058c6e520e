/*
 * Turns the command-line argument array into one mutable settings object whose public fields other
 * code reads directly. parse walks the arguments from left to right. Each recognised flag either
 * sets a boolean or consumes the following argument or arguments as its value, so a repeated flag
 * keeps its last value. Numeric fields default to -1 where that marks "not given", while
 * frameEveryMs, midlet and burstAfterTick carry real defaults. Help and unknown flags end the
 * process instead of returning.
 */
package gothic3.desktop;

public final class Options {
    public String framesDir;
    public long frameEveryMs = 1000;
    public String script;
    public long exitAfterMs = -1;
    public int scale = -1;
    public boolean fullscreen;
    public int width = -1, height = -1;
    public String view;
    public String midlet = "g3.Gothic3Midlet";
    public boolean noAudio;

    public String jar;
    public boolean rebuildGame;

    public boolean windowFrames;
    public String renderView;
    public String renderMode;
    public int maxFps = -1;
    public String vsync;
    public boolean hidden;
    public boolean overlay;
    public String perfLog;

    public String traceTicks;
    public boolean traceFields;
    public boolean deterministic;
    public String fixedSeed;
    public boolean verify;
    public String dumpTicks, dumpDir;
    public String frameLog;
    public long exitAfterTicks = -1;
    public String burstDir;
    public int burstCount;
    public long burstAfterTick = 0;

    /**
     * If a flag that needs a value comes last, a[++i] throws ArrayIndexOutOfBoundsException, and a
     * non-numeric value for a numeric flag throws NumberFormatException; neither is caught here.
     * The ++i inside each case moves the loop past the consumed value, so "--scale 3 --fullscreen"
     * reads 3 and then the next flag.
     */
    public static Options parse(String[] a) {
        Options o = new Options();
        for (int i = 0; i < a.length; i++) {
            switch (a[i]) {
                case "--frames-dir":     o.framesDir = a[++i]; break;
                case "--frame-every":    o.frameEveryMs = Long.parseLong(a[++i]); break;
                case "--script":         o.script = a[++i]; break;
                case "--exit-after":     o.exitAfterMs = Long.parseLong(a[++i]); break;
                case "--scale":          o.scale = Integer.parseInt(a[++i]); break;
                case "--fullscreen":     o.fullscreen = true; break;
                case "--width":          o.width = Integer.parseInt(a[++i]); break;
                case "--height":         o.height = Integer.parseInt(a[++i]); break;
                case "--view":           o.view = a[++i]; break;
                case "--midlet":         o.midlet = a[++i]; break;
                case "--window-frames":  o.windowFrames = true; break;
                case "--no-audio":       o.noAudio = true; break;
                case "--jar":            o.jar = a[++i]; break;
                case "--rebuild-game":   o.rebuildGame = true; break;
                case "--render-mode":    o.renderMode = a[++i]; break;
                case "--render-view":    o.renderView = a[++i]; break;
                // Shorthand for "--render-view 3d"; whichever of the two comes later wins.
                case "--view3d":         o.renderView = "3d"; break;
                case "--max-fps":        o.maxFps = Integer.parseInt(a[++i]); break;
                case "--vsync":          o.vsync = a[++i]; break;
                case "--overlay":        o.overlay = true; break;
                case "--hidden":         o.hidden = true; break;
                case "--perf-log":       o.perfLog = a[++i]; break;
                // Tick tracing also forces deterministic mode, so "--trace-ticks t.txt" alone
                // leaves deterministic true.
                case "--trace-ticks":    o.traceTicks = a[++i]; o.deterministic = true; break;
                case "--trace-fields":   o.traceFields = true; break;
                case "--deterministic":  o.deterministic = true; break;
                case "--fixed-seed":     o.fixedSeed = a[++i]; break;
                case "--verify":         o.verify = true; break;
                case "--dump-ticks":     o.dumpTicks = a[++i]; break;
                case "--dump-dir":       o.dumpDir = a[++i]; break;
                case "--frame-log":      o.frameLog = a[++i]; break;
                case "--exit-after-ticks": o.exitAfterTicks = Long.parseLong(a[++i]); break;
                // Consumes two values, a directory then a count: "--burst out 5" sets burstDir to
                // "out" and burstCount to 5.
                case "--burst":          o.burstDir = a[++i]; o.burstCount = Integer.parseInt(a[++i]); break;
                case "--burst-after-tick": o.burstAfterTick = Long.parseLong(a[++i]); break;
                case "--help":
                    System.out.println(
                        "Options: --frames-dir <dir> --frame-every <ms> --window-frames --script < file> --exit-after <ms>\n"
                      + "         --scale <n> --fullscreen --width <px> --height <px> --view wide|tight|classic|WxH --midlet <class> --no-audio\n"
                      + "         --jar <path to Gothic3-TheBeginning_s40v3a.jar> --rebuild-game\n"
                      + "         --view3d | --render-view 2d|3d (F5 toggles, F6 reloads render3d/tiles.properties)\n"
                      + "         --render-mode classic|interpolated --max-fps <n> --vsync on|off --hidden --overlay --perf-log stderr|< file>\n"
                      + "         --trace-ticks < file> [--trace-fields] --deterministic --fixed-seed <n> --verify\n"
                      + "         --dump-ticks 100,200 --dump-dir <d> --frame-log < file> --exit-after-ticks <n> --burst <dir> <count> [--burst-after-tick <n>]");
                    // Exit status 0 after printing the help text; the break after it is never
                    // reached.
                    System.exit(0);
                    break;
                default:
                    System.err.println("Unknown option: " + a[i]);
                    // Status 2 for an unrecognised argument, including a stray value after a flag
                    // that takes none.
                    System.exit(2);
            }
        }
        return o;
    }
}
