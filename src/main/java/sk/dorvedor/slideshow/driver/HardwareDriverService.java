/*
 * Drives one serial-attached device from a JSON driver definition through a single static
 * instance. start parses the definition file, builds the instance and runs it on a daemon thread
 * that opens the serial port, then repeatedly polls each command marked for polling and stores the
 * mapped replies in a shared status map; stop ends that thread and clears the instance. Callers
 * read that map through getState and getCurrentStatus, while sendCommand writes a request on the
 * caller's thread and re-polls a matching _GET command after a _SET. Writes and poll
 * write-then-read pairs hold the serialService monitor, so a caller's write cannot fall between a
 * poll request and its reply.
 */
package sk.dorvedor.slideshow.driver;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.utils.Hex;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.Command;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.Encoding;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.RequestMapping;
import sk.dorvedor.slideshow.driver.HardwareDriverDefinition.ResponseMapping;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.serial.SerialService;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Service for communication with hardware devices over a serial line. Driver definition file is needed for this.
 *
 */
public class HardwareDriverService implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareDriverService.class);

    /**
     * Holds the unread data delivered by the serial service; a new chunk is appended to any
     * unread data instead of replacing it.
     */
    private static class ReadListener implements SerialService.SerialReadListener {

        /**
         * Monitor for buffer; onNewData notifies on it so a waiting getData wakes as soon as bytes
         * arrive.
         */
        private final Object lock = new Object();
        private byte[] buffer = new byte[0];

        public void discardData() {
            synchronized (lock) {
                buffer = new byte[0];
            }
        }

        /**
         * Waits only while the buffer is empty, for at most timeout milliseconds, then hands over
         * and clears whatever is buffered: possibly a partial reply if bytes are still coming, or
         * an empty array if the wait timed out.
         */
        public byte[] getData(int timeout) throws InterruptedException {
            byte[] result;
            synchronized (lock) {
                if (buffer.length == 0) {
                    lock.wait(timeout);
                }
                result = buffer;
                buffer = new byte[0];
            }
            return result;
        }

        @Override
        public void onNewData(byte[] data) {
            synchronized (lock) {
                // Appends to any unread chunk, so a reply split across several deliveries is kept
                // whole.
                byte[] combined = Arrays.copyOf(buffer, buffer.length + data.length);
                System.arraycopy(data, 0, combined, buffer.length, data.length);
                buffer = combined;
                lock.notifyAll();
            }
        }
    }

    /**
     * Set by start and cleared by stop; the static methods treat null as no driver loaded.
     */
    private static HardwareDriverService instance;

    /**
     * Returns driver information and state
     *
     * @return driver information or null
     */
    public static String getState() {
        if (instance != null) {
            // The status part is the map text from getCurrentStatus, including its _CONNECTED
            // entry.
            return new StringBuilder("Driver: ")
                .append(instance.driverDefinition.getDriverInfo().toString())
                .append(", RS232: ")
                .append(instance.serialService.getState())
                .append(", Status: ")
                .append(getCurrentStatus())
                .toString();
        } else {
            return null;
        }
    }

    /**
     * Returns a map with currently loaded values
     *
     * @return current values or null if no driver is loaded
     */
    public static Map<String, String> getCurrentStatus() {
        if (instance == null) {
            return null;
        }

        Map<String, String> result;
        // Copying under the lock pollOne writes with gives the caller a snapshot it can read and
        // change freely.
        synchronized (instance.currentStatus) {
            result = new HashMap<>(instance.currentStatus);
        }
        // Added only to the copy, so it reflects the serial service at call time and overrides any
        // command named _CONNECTED.
        result.put("_CONNECTED", Boolean.toString(instance.serialService.isActive()));
        return result;
    }

    /**
     * Sends a command to the target device
     *
     * @param commandName the name of the command
     * @param parameter command parameter
     * @throws ApiException if the command doesn't exist or if the driver is not loaded
     */
    public static void sendCommand(String commandName, String parameter) throws ApiException {
        if (instance == null) {
            throw new ApiException("Hardware driver is not configured", ApiException.Type.INTERNAL_SERVER_ERROR);
        }

        // The first command with an equal name is used; the parameter is ignored when that command
        // has a fixed request.
        for (HardwareDriverDefinition.Command command : instance.driverDefinition.getCommands()) {
            if (command.getName().equals(commandName)) {
                String request = null;

                if (command.getRequest() != null) {
                    request = command.getRequest();
                } else {
                    boolean found = false;
                    // Compared with equals, so a null parameter matches nothing and ends in the
                    // not-found error below.
                    for (RequestMapping requestMapping : command.getRequestMapping()) {
                        if (requestMapping.getValue().equals(parameter)) {
                            request = requestMapping.getRequest();
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        throw new ApiException(
                            "Request mapping '" + parameter + "' for name '" + commandName + "' was not found",
                            ApiException.Type.INTERNAL_SERVER_ERROR);
                    }
                }

                // Runs on the caller's thread, so any wait and refresh poll it does also block the
                // caller.
                instance.sendCommandInternal(command, request);
                return;
            }
        }

        throw new ApiException("Command name '" + commandName + "' was not found", ApiException.Type.INTERNAL_SERVER_ERROR);
    }

    /**
     * Starts the hardware driver service if the {@value FileConstants#HARDWARE_DRIVER_FILE} file exists
     */
    public static void start() {
        // When the file is missing, a running instance is left untouched.
        if (!new File(FileConstants.HARDWARE_DRIVER_FILE).exists()) {
            return;
        }
        // Stopping first lets start act as a restart with a freshly read definition.
        stop();

        LOG.info("Starting hardware driver service");
        try {
            String data = FileUtils2.loadFileToString(FileConstants.HARDWARE_DRIVER_FILE, 20000);
            // If reading, parsing or construction fails, the error is logged and instance stays
            // null because stop already cleared it.
            HardwareDriverDefinition driverDefinition = new Gson().fromJson(data, HardwareDriverDefinition.class);
            instance = new HardwareDriverService(driverDefinition);
        } catch (Exception e) {
            LOG.error("Can't load hardware driver definition", e);
            return;
        }

        instance.thread = new Thread(instance, "HardwareDriverService");
        instance.thread.setDaemon(true);
        instance.thread.start();
    }

    /**
     * Stops the hardware driver service
     */
    public static void stop() {
        if (instance != null) {
            LOG.info("Stopping hardware driver service");

            // The flag ends the loop and makes pollAll skip remaining commands; the interrupt
            // wakes run from its sleeps or a reply wait.
            instance.shouldRun = false;
            instance.thread.interrupt();
            try {
                // Joining ensures run's finally has stopped the serial service before instance is
                // cleared; if this wait is interrupted, the flag is restored and the instance is
                // cleared anyway.
                instance.thread.join();
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
            instance = null;
        }
    }

    private Thread thread;
    private boolean shouldRun = true;
    private final ReadListener readListener = new ReadListener();
    private final SerialService serialService;
    private final HardwareDriverDefinition driverDefinition;
    /**
     * Command name to last polled value, null after a failed poll; guarded by its own monitor
     * because the polling thread and caller threads both use it.
     */
    private final Map<String, String> currentStatus = new HashMap<>();

    public HardwareDriverService(HardwareDriverDefinition driverDefinition) {
        this.driverDefinition = driverDefinition;
        // Only created here; run starts and stops it.
        serialService = PlatformDependentFactory.getSerialService(
            readListener,
            driverDefinition.getCommunication().getPath(),
            driverDefinition.getCommunication().getBaudrate(),
            driverDefinition.getCommunication().getDataBits(),
            driverDefinition.getCommunication().getStopBits(),
            driverDefinition.getCommunication().isParity() ? 1 : 0
        );
    }

    /**
     * Returns the first mapped value among up to maxRetries attempts; interruption is rethrown at
     * once so stop is not held up by retries. When all attempts fail, only the last error is
     * logged, ApiException and NumberFormatException as a short warning and anything else with a
     * stack trace, and null is returned.
     */
    private String getOne(Command command) throws InterruptedException {
        Exception exception = null;
        for (int i = 0; i < command.getMaxRetries(); i++) {
            try {
                synchronized (serialService) {
                    // Drops stale bytes, such as the unread reply to a command from sendCommand,
                    // so only the reply to this request is matched.
                    readListener.discardData();
                    writeCommand(command.getRequest());
                    return readResponse(command);
                }
            } catch (InterruptedException ie) {
                throw ie;
            } catch (Exception e) {
                exception = e;
            }
        }

        if (exception instanceof ApiException || exception instanceof NumberFormatException) {
            LOG.warn(
                    "Can't poll command '{}' with request '{}': {}",
                    command.getName(),
                    command.getRequest(),
                    exception.toString());
        } else {
            LOG.error("Can't poll command '{}' with request '{}'", command.getName(), command.getRequest(), exception);
        }
        return null;
    }

    private String readResponse(Command command) throws InterruptedException, ApiException {
        final boolean hex = driverDefinition.getEncoding() == Encoding.HEX;

        // getData returns as soon as any bytes are buffered, so a reply still arriving in pieces
        // may be read partly, match nothing and count as a failed attempt.
        byte[] response = readListener.getData(command.getTimeout());

        String stringResponse;
        if (hex) {
            stringResponse = Hex.encodeHexString(response);
        } else {
            stringResponse = new String(response, StandardCharsets.UTF_8);
        }

        // The whole reply must equal a mapping's response, ignoring case in HEX mode and exactly
        // in TEXT mode.
        for (ResponseMapping responseMapping : command.getResponseMapping()) {
            if (hex) {
                if (responseMapping.getResponse().equalsIgnoreCase(stringResponse)) {
                    return responseMapping.getValue();
                }
            } else {
                if (responseMapping.getResponse().equals(stringResponse)) {
                    return responseMapping.getValue();
                }
            }
        }

        throw new ApiException("No response mapping found for response '" + stringResponse + "'",
                ApiException.Type.INTERNAL_SERVER_ERROR);
    }

    private void pollAll() {
        for (Command command : driverDefinition.getCommands()) {
            // Checked before each command so a stop request does not wait for the rest of the
            // cycle.
            if (command.isPoll() && shouldRun && !Thread.currentThread().isInterrupted()) {
                pollOne(command);
            }
        }
    }

    private void pollOne(Command command) {
        try {
            String value = getOne(command);
            synchronized (currentStatus) {
                // A failed poll stores null, which HashMap accepts, so the key stays present.
                currentStatus.put(command.getName(), value);
            }
        } catch (InterruptedException e) {
            // Restores the flag so pollAll skips the remaining commands and run's next sleep
            // breaks out at once.
            Thread.currentThread().interrupt();
        }
    }

    private void sendCommandInternal(Command command, String request) throws ApiException {
        // Only writes; the device's reply is not read here and is discarded by the next poll.
        writeCommand(request);

        String name = command.getName();
        if (name.endsWith("_SET")) {
            // Refresh status if the command was _SET
            String getName = name.substring(0, name.length() - 4) + "_GET";
            for (Command getCommand : driverDefinition.getCommands()) {
                // Each matching polled command is refreshed after its own wait of the _SET
                // command's waitInterval.
                if (getCommand.isPoll() && getCommand.getName().equals(getName)) {
                    if (command.getWaitInterval() > 0) {
                        try {
                            Thread.sleep(command.getWaitInterval());
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // On interruption the refresh is abandoned and the flag is kept for
                            // the caller.
                            break;
                        }
                    }
                    pollOne(getCommand);
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            serialService.start();
            while (shouldRun) {
                try {
                    // Each cycle sleeps 5000 ms and then pollingInterval, so with a
                    // pollingInterval of 10000 cycles start about 15 seconds apart plus polling
                    // time.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }

                pollAll();
                try {
                    Thread.sleep(driverDefinition.getPollingInterval());
                } catch (InterruptedException e) {
                    break;
                }
            }
        } finally {
            // Runs even if polling throws, so the serial service is stopped whenever the thread
            // ends.
            serialService.stop();
        }
    }

    private void writeCommand(String request) throws ApiException {
        final boolean sent;
        // Java monitors are reentrant, so this also succeeds inside getOne's block on the same
        // object.
        synchronized (serialService) {
            switch (driverDefinition.getEncoding()) {
                case TEXT:
                    sent = serialService.writeMessage(request.getBytes(StandardCharsets.UTF_8));
                    break;
                case HEX:
                    sent = serialService.writeMessage(Hex.decodeHex(request));
                    break;
                default:
                    throw new ApiException("Unknown encoding: " + driverDefinition.getEncoding(), ApiException.Type.INTERNAL_SERVER_ERROR);
            }
        }
        // A false result becomes an ApiException, which getOne counts as a failed attempt and
        // sendCommand passes to its caller.
        if (!sent) {
            throw new ApiException("Command couldn't be sent from the player to the target device", ApiException.Type.INTERNAL_SERVER_ERROR);
        }
    }

}
