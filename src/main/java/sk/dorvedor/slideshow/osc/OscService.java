/*
 * Listens for OSC messages on a configured port and turns each one into a trigger event. One
 * shared instance is created lazily by getInstance. start() first closes any open port and then,
 * if OSC is enabled in the user settings, opens an OSCPortIn for the configured port and protocol.
 * It registers itself for every address through AllMessageSelector. Each incoming message is
 * logged, kept as the latest message with a timestamp, and passed to TriggerProcessor as an
 * OSC_DATA event with its address and arguments.
 */
package sk.dorvedor.slideshow.osc;

import com.illposed.osc.MessageSelector;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCMessageEvent;
import com.illposed.osc.OSCMessageListener;
import com.illposed.osc.OSCSerializerAndParserBuilder;
import com.illposed.osc.transport.NetworkProtocol;
import com.illposed.osc.transport.OSCPort;
import com.illposed.osc.transport.OSCPortIn;

import java.time.LocalDateTime;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.MapConstructor;

public class OscService implements OSCMessageListener {

    private static final Logger LOG = LoggerFactory.getLogger(OscService.class);
    /**
     * Created on the first getInstance call. The method is synchronized so two threads calling it
     * together cannot create two instances.
     */
    private static OscService instance;
    private OSCPortIn portIn;
    /**
     * Null until the first message arrives. After that, each message replaces it with a new
     * holder.
     */
    private LastMessage lastMessage;

    public static synchronized OscService getInstance() {
        if (instance == null) {
            instance = new OscService();
        }
        return instance;
    }

    @Override
    public void acceptMessage(OSCMessageEvent event) {
        OSCMessage message = event.getMessage();
        LOG.info("Message received: {} {}", message.getAddress(), message.getArguments());

        // Store last message
        lastMessage = new LastMessage(LocalDateTime.now(), message.getAddress(), message.getArguments());

        // Publish event
        TriggerProcessor.evaluate(TriggerProcessor.EventCode.OSC_DATA, MapConstructor.create(
                "address", message.getAddress(),
                "args", message.getArguments()
        ));
    }

    /**
     * Returns last received message
     *
     * @return last message or null when none received yet
     */
    public LastMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * Returns true when current OSC server is running
     *
     * @return true if server is running
     */
    public boolean isStarted() {
        // Set in start once the port has been constructed, and cleared in stop.
        return portIn != null;
    }

    public void start() {
        // Closing first releases a previously bound port before binding again. It also leaves the
        // service stopped when OSC has since been disabled.
        stop();
        if (!UserSettings.OSC_ENABLED.getBoolean()) {
            return;
        }

        try {
            // A socket address with only a port uses the wildcard local address, so it listens on
            // all interfaces.
            InetSocketAddress sender = new InetSocketAddress(UserSettings.OSC_PORT.getInteger());
            // The remote end is a wildcard address with port 0, so messages are taken from any
            // sender.
            portIn = new OSCPortIn(
                    new OSCSerializerAndParserBuilder(),
                    OSCPortIn.defaultPacketListeners(),
                    sender,
                    new InetSocketAddress(OSCPort.generateWildcard(sender), 0),
                    UserSettings.OSC_PROTOCOL.getEnum(NetworkProtocol.class));

            // The selector matches everything, so acceptMessage receives every address and
            // filtering is left to the triggers.
            portIn.getDispatcher().addListener(new AllMessageSelector(), this);

            portIn.startListening();
            LOG.info("OSC listening on port {}", sender.getPort());
        } catch (Exception ex) {
            // Failures such as an occupied port are logged rather than thrown, so the caller
            // carries on without OSC.
            LOG.error("Can't start OSC", ex);
        }
    }

    public void stop() {
        if (portIn != null) {
            try {
                portIn.close();
            } catch (Exception ex) {
                LOG.error("Error while stopping OSC", ex);
            }
            // Cleared even when close failed, so isStarted reports false and a later start opens a
            // fresh port.
            portIn = null;
        }
    }

    /**
     * Holder for last received message from OSC.
     */
    public static class LastMessage {

        /**
         * Event timestamp
         */
        private final LocalDateTime timestamp;
        /**
         * OSC address
         */
        private final String address;
        /**
         * List of OSC arguments
         */
        private final List<Object> arguments;

        public LastMessage(LocalDateTime timestamp, String address, List<Object> arguments) {
            this.timestamp = timestamp;
            this.address = address;
            this.arguments = arguments;
        }

        public String getAddress() {
            return address;
        }

        public List<Object> getArguments() {
            return arguments;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

    }

    /**
     * Matches all OSC messages.
     */
    public static class AllMessageSelector implements MessageSelector {

        @Override
        public boolean isInfoRequired() {
            // No extra packet information is requested, because matches ignores the event.
            return false;
        }

        @Override
        public boolean matches(OSCMessageEvent event) {
            return true;
        }

    }

}
