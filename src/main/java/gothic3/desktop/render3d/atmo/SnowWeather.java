package gothic3.desktop.render3d.atmo;

import java.util.Random;

/**
 * Shared snow weather state — drift weather: periodic transitions between calm
 * and storm, and gusts that swell and fade over a few seconds, every frame varying subtly.
 * When "random snow" is off, everything stays neutral (level=1, windMul=1, gust=0, lean=0.45).
 */
final class SnowWeather {
    /** Available snowfall levels — calm … storm. */
    private static final float[] LEVELS = {0f, 0.3f, 1.0f, 1.7f};
    /** Pick weights per level. */
    private static final float[] WEIGHTS = {0.20f, 0.30f, 0.35f, 0.15f};

    boolean varying;         // random snow weather active
    float period = 90f;      // base transition period (seconds)
    float level = 1f;        // current snowfall multiplier
    float windMul = 1f;      // wind speed multiplier (includes gust)
    float gust = 0f;         // instantaneous gust amount 0..1
    float lean = 0.45f;      // flake lean base (plus gust bonus)
    /** Wind drift accumulator. */
    double driftX, driftZ;

    /**
     * Time-seeded until seed() is called.
     */
    private Random rnd = new Random(System.nanoTime());
    private boolean init;
    private double segStart, segEnd, trans, last;
    private double gustStart = -1, gustEnd, nextGust;
    private float from, to, gustAmp;
    private int cat = 2;     // 0 calm · 1 light · 2 medium · 3 storm
    private double phA, phB;

    /** Reseed the rng (blank or invalid = time-based) and restart the weather. */
    void seed(String s) {
        long v;
        try {
            // A blank or non-numeric seed falls back to time. The same number replays the same
            // weather for the same sequence of update times.
            v = s.trim().isEmpty() ? System.nanoTime() : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            v = System.nanoTime();
        }
        rnd = new Random(v);
        // The weather restarts on the next update().
        init = false;
    }

    /** Pick the next category ≠ prev, weighted by {@link #WEIGHTS}; falls back to 2. */
    private int pick(int prev) {
        // Up to 8 draws are made to find a category different from prev. The fallback 2 can equal
        // prev.
        for (int guard = 0; guard < 8; guard++) {
            float r = rnd.nextFloat();
            float a = 0f;
            int c = 0;
            // Cumulative weights: r=0.6 passes 0.20 and 0.50 and stops at 0.85, giving category 2.
            // The last category takes whatever remains.
            for (; c < WEIGHTS.length - 1; c++) {
                a += WEIGHTS[c];
                if (r < a) {
                    break;
                }
            }
            if (c != prev) {
                return c;
            }
        }
        return 2;
    }

    /** Per frame: advance the weather state and drift accumulator. */
    void update(double now, float wind) {
        // Turning varying off also clears drift and init, so re-enabling starts a fresh sequence.
        if (!varying) {
            level = 1f;
            windMul = 1f;
            gust = 0f;
            lean = 0.45f;
            init = false;
            driftZ = driftX = 0;
            return;
        }
        if (!init) {
            init = true;
            cat = pick(-1);
            // Levels are jittered ±10%, so a storm's 1.7 becomes 1.53..1.87.
            from = to = LEVELS[cat] * (0.9f + 0.2f * rnd.nextFloat());
            segStart = now;
            // Segments last 0.6..1.4 × period, which at 90 s is 54..126 s.
            segEnd = now + period * (0.6 + 0.8 * rnd.nextDouble());
            // A zero transition makes the first segment start at its level (k=1).
            trans = 0.0;
            gustStart = -1;
            nextGust = now + 3 + 10 * rnd.nextDouble();
            phA = rnd.nextDouble() * 6.28;
            phB = rnd.nextDouble() * 6.28;
            last = now;
        }
        // A loop rather than an if, so a large jump in now skips several segments.
        while (now >= segEnd) {
            from = to;
            cat = pick(cat);
            to = LEVELS[cat] * (0.9f + 0.2f * rnd.nextFloat());
            segStart = segEnd;
            segEnd = segStart + period * (0.6 + 0.8 * rnd.nextDouble());
            // Transitions take 35% of the period, clamped to 4..30 s. A period of 90 gives 31.5,
            // clamped to 30.
            trans = Math.max(4, Math.min(30, period * 0.35));
        }
        double k = trans <= 0 ? 1 : Math.min(1, (now - segStart) / trans);
        k = k * k * (3 - 2 * k); // smoothstep
        level = (float) (from + (to - from) * k);

        // Gust event: sine² swell over a few seconds, then quiet.
        if (gustStart < 0 && now >= nextGust) {
            gustStart = now;
            gustEnd = now + 4 + 5 * rnd.nextDouble();
            // The amplitude is 0.4..1.0, scaled by 0.55 at level 0 up to 1.225 at level 1.5 and
            // above.
            gustAmp = (0.4f + 0.6f * rnd.nextFloat()) * (0.55f + 0.45f * Math.min(1.5f, level));
        }
        float g = 0f;
        if (gustStart >= 0) {
            // u runs 0..1 across the gust. sin² peaks at u=0.5 and is 0 at both ends.
            double u = (now - gustStart) / (gustEnd - gustStart);
            if (u >= 1) {
                gustStart = -1;
                nextGust = now + 8 + 22 * rnd.nextDouble();
            } else {
                g = gustAmp * (float) Math.pow(Math.sin(Math.PI * u), 2);
            }
        }
        // Gentle breeze without events.
        float breeze = 0.2f * (float) Math.max(0, Math.sin(now * 0.13 + phA) * Math.sin(now * 0.071 + phB));
        gust = Math.min(1f, g + breeze);
        float base = 0.75f + 0.25f * Math.min(level, 1.7f);
        // base is 0.75 at level 0 and 1.175 at level 1.7, so windMul can reach base + 0.9.
        windMul = base + 0.9f * gust;
        lean = 0.45f * base + 0.7f * gust;

        // dt is clamped to 0..0.25 s, so pauses or a clock stepping back can't jump the drift.
        double dt = Math.max(0, Math.min(0.25, now - last));
        last = now;
        // Only the wind above the neutral multiplier of 1 accumulates.
        double e = (windMul - 1f) * wind * dt;
        driftX += 0.9 * e;
        driftZ += 0.35 * e;
        // Resetting past 2000 keeps the values small.
        if (Math.abs(driftX) > 2000) {
            driftX = driftZ = 0;
        }
    }
}
