package sk.dorvedor.slideshow;

public abstract class ScreenPowerService {

    /**
     * Defaults to a no-op implementation, so getInstance never returns null.
     */
    private static ScreenPowerService instance = new NoopScreenPowerServiceImpl();

    /**
     * Sets screen power state (turns it On or Off)
     *
     * @param power new power state
     * @return new power state (Actual state)
     */
    public abstract Boolean setPower(boolean power);

    /**
     * Gets screen power state
     *
     * @return power state (Actual state)
     */
    public abstract Boolean getPower();

    /**
     * Checks if service is connected and live
     *
     * @return <code>true</code> if service is ready
     */
    public abstract boolean isConnected();

    /**
     * Returns instance of screen power service
     *
     * @return instance of screen power service
     */
    public static ScreenPowerService getInstance() {
        return instance;
    }

    /**
     * Reports an unknown power state (null) and a disconnected service, so callers must handle a
     * null Boolean.
     */
    private static class NoopScreenPowerServiceImpl extends ScreenPowerService {

        @Override
        public Boolean setPower(boolean power) {
            return null;
        }

        @Override
        public Boolean getPower() {
            return null;
        }

        @Override
        public boolean isConnected() {
            return false;
        }
    }
}
