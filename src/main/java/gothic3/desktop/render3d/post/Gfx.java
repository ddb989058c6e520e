package gothic3.desktop.render3d.post;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Shared GPU helpers for the desktop post-processing passes: a tiny FBO/texture wrapper, a
 * fullscreen-quad drawer, and a GLSL compile helper that fails soft.
 */
public final class Gfx {
    private Gfx() {}

    /** GL_RGBA16F / GL_HALF_FLOAT / GL_DEPTH_COMPONENT24 — not in the gdx GL20 interface, so raw. */
    static final int RGBA16F = 0x881A;
    static final int HALF_FLOAT = 0x140B;
    static final int DEPTH24 = 0x81A6;

    /** An FBO + its single colour attachment (+ optional depth). {@link #dispose()} drops the attached
     *  textures / renderbuffer together with the FBO. */
    public static final class Fbo {
        /**
         * Zero means not created. dispose() skips zero ids and resets all four, so calling it
         * twice does nothing more.
         */
        public int fbo, tex, depthTex, depthRb;
        public int w, h;
        public boolean hdr;

        /** @param depth 0=none, 1=sampleable DEPTH_COMPONENT24 texture ({@link #depthTex}), 2=DEPTH_COMPONENT16 renderbuffer.
         *  @param linear LINEAR vs NEAREST colour filtering.
         *  @return the FBO, or null if it is incomplete or a GL error occurred. */
        public static Fbo create(int w, int h, boolean hdr, int depth, boolean linear) {
            GL20 gl = Gdx.gl;
            Fbo f = new Fbo();
            f.w = w; f.h = h; f.hdr = hdr;
            // Clears earlier errors so the check after the status query reports only failures from
            // this creation.
            while (gl.glGetError() != GL20.GL_NO_ERROR) { /* drain stale error */ }
            f.tex = gl.glGenTexture();
            // This texture, and later the depth texture and renderbuffer, stay bound on the active
            // unit after create returns.
            gl.glBindTexture(GL20.GL_TEXTURE_2D, f.tex);
            // null data = allocation only.
            gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, hdr ? RGBA16F : GL20.GL_RGBA, w, h, 0,
                    GL20.GL_RGBA, hdr ? HALF_FLOAT : GL20.GL_UNSIGNED_BYTE, null);
            // Applies to whichever texture is bound, so it must follow the bind above. Clamp to
            // edge keeps filtered taps at the border from wrapping.
            params(gl, linear);
            if (depth == 1) {
                f.depthTex = gl.glGenTexture();
                gl.glBindTexture(GL20.GL_TEXTURE_2D, f.depthTex);
                gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, DEPTH24, w, h, 0,
                        GL20.GL_DEPTH_COMPONENT, GL20.GL_UNSIGNED_INT, null);
                // The depth texture always uses nearest filtering.
                params(gl, false);
            } else if (depth == 2) {
                f.depthRb = gl.glGenRenderbuffer();
                gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, f.depthRb);
                gl.glRenderbufferStorage(GL20.GL_RENDERBUFFER, GL20.GL_DEPTH_COMPONENT16, w, h);
            }
            f.fbo = gl.glGenFramebuffer();
            gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, f.fbo);
            gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, f.tex, 0);
            if (depth == 1) gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_TEXTURE_2D, f.depthTex, 0);
            if (depth == 2) gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_RENDERBUFFER, f.depthRb);
            int st = gl.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER);
            int err = gl.glGetError();
            // Restores framebuffer 0, not the binding that was active before the call.
            gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
            // Partly created objects are deleted before the null return.
            if (st != GL20.GL_FRAMEBUFFER_COMPLETE || err != GL20.GL_NO_ERROR) { f.dispose(); return null; }
            return f;
        }

        private static void params(GL20 gl, boolean linear) {
            int f = linear ? GL20.GL_LINEAR : GL20.GL_NEAREST;
            gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, f);
            gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, f);
            gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        }

        public void bind() {
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, fbo);
            // The viewport covers the whole attachment. Callers drawing into part of it set their
            // own afterwards.
            Gdx.gl.glViewport(0, 0, w, h);
        }

        public void dispose() {
            GL20 gl = Gdx.gl;
            if (fbo != 0) gl.glDeleteFramebuffer(fbo);
            if (tex != 0) gl.glDeleteTexture(tex);
            if (depthTex != 0) gl.glDeleteTexture(depthTex);
            if (depthRb != 0) gl.glDeleteRenderbuffer(depthRb);
            fbo = tex = depthTex = depthRb = 0;
        }
    }

    /** Bind {@code tex} to a texture unit (0-based). */
    public static void texture(int unit, int tex) {
        // The chosen unit stays active afterwards. Callers that need unit 0 must reset it.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, tex);
    }

    /**
     * Shared by every pass. It is created on the first draw and created again after
     * disposeShared().
     */
    private static Mesh quad;
    /** Fullscreen quad: position in clip space {@code xy} at z=0 plus uv, drawn as one
     *  GL_TRIANGLE_STRIP; caller binds a program + uniforms. */
    public static void drawQuad(ShaderProgram sp) {
        if (quad == null) {
            // Five floats per vertex, xyz then uv. uv (0,0) sits at clip (-1,-1), so v_uv grows
            // upward.
            quad = new Mesh(true, 4, 0, VertexAttribute.Position(), VertexAttribute.TexCoords(0));
            quad.setVertices(new float[] {
                    -1, -1, 0, 0, 0,  1, -1, 0, 1, 0,
                    -1,  1, 0, 0, 1,  1,  1, 0, 1, 1 });
        }
        // The strip order bottom-left, bottom-right, top-left, top-right gives two triangles
        // covering the clip square.
        quad.render(sp, GL20.GL_TRIANGLE_STRIP);
    }

    public static void disposeShared() {
        if (quad != null) quad.dispose();
        quad = null;
    }

    /** All post shaders share this vertex stage: clip-space quad in, {@code v_uv} out. */
    static final String VERT =
            "attribute vec3 a_position;\n"
                    + "attribute vec2 a_texCoord0;\n"
                    + "varying vec2 v_uv;\n"
                    + "void main() {\n"
                    + "  v_uv = a_texCoord0;\n"
                    + "  gl_Position = vec4(a_position.xy, 0.0, 1.0);\n"
                    + "}\n";

    /** Compile a post fragment shader; on failure logs and returns null so the caller disables that
     *  effect for the session. */
    public static ShaderProgram compile(String name, String defines, String frag) {
        // pedantic is a static libgdx setting, so this affects every ShaderProgram in the process.
        // With it off, setting a uniform the compiler removed does not throw.
        ShaderProgram.pedantic = false;
        // The defines are prepended, so they come before anything in frag.
        ShaderProgram sp = new ShaderProgram(VERT, defines + frag);
        if (!sp.isCompiled()) {
            System.err.println("[post] shader '" + name + "' failed, effect disabled for this session: " + sp.getLog());
            sp.dispose();
            return null;
        }
        return sp;
    }
}
