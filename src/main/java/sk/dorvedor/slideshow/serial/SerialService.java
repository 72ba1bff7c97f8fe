package sk.dorvedor.slideshow.serial;

/**
 * Connection to one serial port.
 */
public interface SerialService {

    /**
     * Receives the bytes read from the port, one chunk per call.
     */
    interface SerialReadListener {
        /**
         * Called on the reading thread with chunks as the port delivered them, so one message may
         * span several calls.
         */
        void onNewData(byte[] data);
    }

    /**
     * Opens the port and starts reading; failures are reported through {@link #getState()}.
     */
    void start();

    /**
     * Stops reading and closes the port.
     */
    void stop();

    /**
     * @return true when the data was written to an open port
     */
    boolean writeMessage(byte[] data);

    /**
     * @return true while the port is open
     */
    boolean isActive();

    /**
     * @return human readable connection state
     */
    String getState();
}
