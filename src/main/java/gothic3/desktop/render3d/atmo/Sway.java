package gothic3.desktop.render3d.atmo;

/**
 * Crown sway. One global motion mixes three oscillating waves into a per-position displacement
 * that grows with height and is zero at and below the base, so the trunk stays rooted while the
 * crown sways. Vertex shaders include {@link #DECL} and apply {@code swayPos(position)}.
 *
 * <p>{@link #DECL_OFF} is the sway-off variant (plain identity) for shaders that don't
 * take the parameter block.
 */
public final class Sway {

    /**
     * Holds only GLSL strings. In DECL, weight w = clamp(y/3, 0, 1.3)²: y=1.5 gives 0.25, y=3
     * gives 1, and from y=3.9 up it caps at 1.69; at or below 0 it is 0. Both variants declare
     * u_swayAmt, so callers can set it either way.
     */
    private Sway() {
    }

    /** Shared GLSL: displaces a position horizontally, weighted by height².
     * Phase is keyed off the horizontal position so trees lean in waves rather than in unison.
     * {@code u_swA} = dir x, dir z, strength, time; {@code u_swG} = gust, lean offset. */
    public static final String DECL =
            "uniform float u_swayAmt;\n"
                    + "uniform vec4 u_swA;\n"
                    + "uniform vec2 u_swG;\n"
                    + "vec3 swayPos(vec3 p) {\n"
                    + "  if (u_swayAmt <= 0.0) return p;\n"
                    + "  float hh = clamp(max(p.y, 0.0) / 3.0, 0.0, 1.3);\n"
                    + "  float w = hh * hh;\n"
                    + "  float ph = dot(p.xz, u_swA.xy) * 0.28;\n"
                    + "  float t = u_swA.w;\n"
                    + "  float osc = sin(t * 1.25 - ph) * 0.55 + sin(t * 2.3 - ph * 1.6 + 1.7) * 0.25;\n"
                    + "  osc *= 1.0 + u_swG.x;\n"
                    + "  osc += u_swG.x * 0.35 * sin(t * 4.1 - ph * 2.3);\n"
                    + "  float d = u_swA.z * u_swayAmt * w * (u_swG.y + osc);\n"
                    + "  return vec3(p.x + u_swA.x * d, p.y, p.z + u_swA.y * d * 0.6);\n"
                    + "}\n";

    /** Sway-off variant: identity, same signature. */
    public static final String DECL_OFF =
            "uniform float u_swayAmt;\n"
                    + "vec3 swayPos(vec3 p) { return p; }\n";
}
