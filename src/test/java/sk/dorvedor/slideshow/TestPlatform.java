package sk.dorvedor.slideshow;

/**
 * Test helper: the app's platform factory without an activity on screen; it counts the GUI
 * reloads the code asks for instead of rebuilding a GUI.
 */
public class TestPlatform extends PlatformDependentFactoryImpl {

    /**
     * Counts every reload asked for. It is public so tests can read it directly.
     */
    public int reloads;

    /**
     * @return the factory now answering PlatformDependentFactory's static calls
     */
    public static TestPlatform install() {
        final TestPlatform platform = new TestPlatform();
        // Replaces the static instance, so every later PlatformDependentFactory call in this JVM
        // comes here until another factory is installed.
        INSTANCE = platform;
        return platform;
    }

    @Override
    protected void reloadScreenLayoutInternal() {
        reloads++;
    }
}
