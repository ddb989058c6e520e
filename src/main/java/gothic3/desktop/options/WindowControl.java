package gothic3.desktop.options;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;

import gothic3.desktop.DesktopLauncher;
import gothic3.platform.Platform;
import gothic3.platform.RenderConfig;

/**
 * Owns the active window parameters. Single method to apply each
 * setting at runtime without restarting the app.
 *
 * <ul>
 *   <li>{@link #setFullscreen(boolean)} — centralized
 *       fullscreen ↔ windowed switch.</li>
 *   <li>{@link #setScale(String)} — windowed-mode size.</li>
 *   <li>{@link #setVsync(boolean)} — vertical-sync toggle.</li>
 *   <li>{@link #applyPacing(int)} — push the active FPS-cap chain
 *       (classic / vsync / manual) through LibGDX + engine pacer.</li>
 * </ul>
 */
public final class WindowControl {

    private final int logicalW, logicalH;
    private int scale;
    private boolean vsync;
    private boolean classic;

    public WindowControl(int logicalW, int logicalH,
                         int initialScale, boolean vsync, boolean classic) {
        this.logicalW = logicalW;
        this.logicalH = logicalH;
        this.scale = initialScale;
        this.vsync = vsync;
        this.classic = classic;
    }

    public boolean isFullscreen() { return Gdx.graphics.isFullscreen(); }

    /** Flip between fullscreen ↔ windowed at the current scale. */
    public void toggleFullscreen() {
        if (Gdx.graphics.isFullscreen()) {
            // Windowed size is logical size times scale. For example, 320x180 at scale 3 gives a
            // 960x540 window.
            Gdx.graphics.setWindowedMode(logicalW * scale, logicalH * scale);
        } else {
            // Fullscreen takes the monitor's current display mode, not a size derived from scale.
            Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
        }
    }

    public void setFullscreen(boolean on) {
        // Toggles only when the requested state differs, so repeating the current state does
        // nothing.
        if (on != isFullscreen()) toggleFullscreen();
    }

    /** Apply a window-scale config value. Triggers an in-place
     *  windowed-mode reshape so the menu doesn't need a restart. */
    public void setScale(String cfgValue) {
        // The scale is stored even in fullscreen, so a later switch to windowed uses it.
        this.scale = DesktopLauncher.autoScale(
                cfgValue, logicalW, logicalH);
        if (!Gdx.graphics.isFullscreen()) {
            Gdx.graphics.setWindowedMode(logicalW * scale, logicalH * scale);
        }
    }

    public void setVsync(boolean on) {
        this.vsync = on;
        Gdx.graphics.setVSync(on);
    }

    /** Push the user's fps-cap chain through LibGDX and the engine's
     *  present pacer. {@code maxFps} is the absolute cap; <code>0</code>
     *  means "match the monitor refresh".
     *
     *  <p>Priority:
     *  <ol>
     *    <li>{@code classic} → forced 60 fps</li>
     *    <li>{@code vsync} → unlimited foreground (let the driver pace)</li>
     *    <li>{@code maxFps &gt; 0} → that cap</li>
     *    <li>{@code maxFps == 0} → monitor refresh, floored at 60</li>
     *  </ol> */
    public void applyPacing(int maxFps) {
        final int fg;
        // 0 means unlimited foreground FPS for LibGDX. The cast requires the LWJGL3 backend.
        if (classic)             fg = 60;
        else if (vsync)          fg = 0;
        else if (maxFps > 0)     fg = maxFps;
        else                     fg = Math.max(60, Gdx.graphics.getDisplayMode().refreshRate);
        ((Lwjgl3Graphics) Gdx.graphics).setForegroundFPS(fg);
        // Gets the raw maxFps, not fg, even when classic or vsync override the foreground cap.
        RenderConfig.setMaxFps(maxFps);
        Platform.pacer().setFollowDisplay(!classic && maxFps == 0);
        Platform.pacer().wake();
    }
}
