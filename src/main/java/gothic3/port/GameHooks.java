package gothic3.port;

public final class GameHooks {

    private GameHooks() {}

    /**
     * Volatile so a bridge registered on another thread is seen by the loop.
     */
    private static volatile GameBridge bridge;

    public static void register(GameBridge b) { bridge = b; }

    /** The bridge, or {@code null} if none is registered. Tries to initialize the engine class
     *  named by {@code g3.bridge.init}, first through the context class loader, then through this
     *  class's loader, and returns as soon as a bridge has been registered. */
    public static GameBridge bridgeOrNull() {
        GameBridge b = bridge;
        if (b != null) return b;
        String name = System.getProperty("g3.bridge.init", "g3.GameEngine");
        ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), GameHooks.class.getClassLoader() };
        for (ClassLoader l : loaders) {
            if (l == null) continue;
            try {
                // Initializing the class runs its static initializer, which is expected to call
                // register; bridge is read again after each attempt.
                Class.forName(name, true, l);
                if (bridge != null) return bridge;
            } catch (ClassNotFoundException | LinkageError e) { }
        }
        // Still null if neither loader could load the class or it never registered.
        return bridge;
    }

    /** {@link #bridgeOrNull()}, throwing if no bridge is registered. */
    public static GameBridge bridge() {
        GameBridge b = bridgeOrNull();
        if (b == null) throw new IllegalStateException(
                "no game registered (GameHooks.register was never called)");
        return b;
    }
}
