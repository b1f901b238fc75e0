package unnamed;

/**
 * A component that must release what it registered when the plug-in is disabled.
 */
public interface ShutdownHandler {
    void shutdown();
}
