/*
 * Static entry point that owns two servers: an IPv8 server for peer-to-peer commands and device
 * data, and a multicast server for LAN intro and playback sync messages. start builds the IPv8
 * server first, because the multicast server needs its device mid, port and discovery consumer.
 * Most accessors delegate to the IPv8 server and return null, zero, false or an empty list while
 * it is absent. Prepare and run sync messages are broadcast over multicast. Without multicast they
 * are run locally on a single background thread, which calls the same handlers that
 * confirmPrepareNext and confirmRunNext reach.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.settings.UserSettings;

import udt.UDTClient;

/**
 * Service for communicating with other instances.
 */
@UtilityClass
public class CommunicationService {
    private static MulticastCommunicationServer multicastInstance;
    private static Ipv8CommunicationServer ipv8Instance;

    private static final Logger LOG = LoggerFactory.getLogger(CommunicationService.class);
    /**
     * A single thread runs the local fallback notifications one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(CommunicationService::createThread);

    public void confirmPrepareNext(Integer prepareId, String syncCode) {
        notifyPrepareNext(syncCode, prepareId);
    }

    public void confirmRunNext(Integer playId, String syncCode) {
        notifyRunNext(playId, syncCode);
    }

    public Thread newThread(Runnable task) {
        return createThread(task);
    }

    public Thread createServiceThread(Runnable task) {
        return createThread(task);
    }

    /**
     * Re-sends the intro message if none was received recently.
     */
    public void checkDevices() {
        // Example: if the current time is 100000 ms and the last intro arrived at 70000 ms, the
        // threshold is 75000 ms. Since 70000 < 75000, the intro is sent again. An IOException is
        // logged as a warning without a stack trace, while any other exception is logged as an
        // error with one.
        if (multicastInstance != null) {
            long thresholdMs = System.currentTimeMillis() - 25000L;
            if (multicastInstance.getLastIntroMessageReceived() < thresholdMs) {
                try {
                    multicastInstance.sendIntroMessage(true);
                } catch (IOException e) {
                    LOG.warn("Can't send intro message: " + e);
                } catch (Exception e) {
                    LOG.error("Can't send intro message", e);
                }
            }
        }
    }

    /**
     * This method and the accessors below are usable before start or after stop, because each
     * checks for a missing IPv8 server and returns a neutral value instead of throwing.
     */
    public int countDevices() {
        if (ipv8Instance != null) {
            return ipv8Instance.getDeviceCount();
        } else {
            return 0;
        }
    }

    public String getCode() {
        if (ipv8Instance != null) {
            return ipv8Instance.getCode();
        } else {
            return null;
        }
    }

    public List<DeviceInfo> getDevices() {
        if (ipv8Instance != null) {
            return ipv8Instance.getDevices();
        } else {
            return Collections.emptyList();
        }
    }

    public List<DeviceInfo> getDevicesForSync() {
        if (ipv8Instance != null) {
            return ipv8Instance.getDevicesForSync();
        } else {
            return Collections.emptyList();
        }
    }

    public String getExternalIp() {
        if (ipv8Instance != null) {
            return ipv8Instance.getCommunity().getExternalIp();
        } else {
            return null;
        }
    }

    public Peer getMyPeer() {
        if (ipv8Instance != null) {
            return ipv8Instance.getCommunity().getNetwork().getMyPeer();
        } else {
            return null;
        }
    }

    public UDTClient getUdtClient(String ip) throws IOException, InterruptedException {
        if (ipv8Instance != null) {
            return ipv8Instance.getUdtClient(ip);
        } else {
            return null;
        }
    }

    public String getUpnpRouterIp() {
        if (ipv8Instance != null) {
            return ipv8Instance.getCommunity().getUpnpRouterIp();
        } else {
            return null;
        }
    }

    public List<Peer> getVerifiedPeers() {
        if (ipv8Instance != null) {
            return ipv8Instance.getCommunity().getNetwork().getPeers();
        } else {
            return Collections.emptyList();
        }
    }

    public boolean isPublicTrackerEnabled() {
        return ipv8Instance != null && ipv8Instance.isPublicTrackerEnabled();
    }

    public boolean isRunning() {
        // Returns true only when both servers exist and both report running. A successful IPv8
        // start followed by a failed multicast start therefore counts as not running.
        return multicastInstance != null && multicastInstance.isRunning()
                && ipv8Instance != null && ipv8Instance.isRunning();
    }

    public boolean isUpnpActive() {
        return ipv8Instance != null && ipv8Instance.getCommunity().isUpnpActive();
    }

    /**
     * Forwards the prepare id to every item thread whose playlist sync code equals syncCode.
     * syncCode must be non-null, because equals is called on it.
     */
    private void notifyPrepareNext(String syncCode, Integer prepareId) {
        var itemThreads = PlatformDependentFactory.getAllItemThreads();
        for (var tuple : itemThreads) {
            if (syncCode.equals(tuple.getSecond().getPlaylistSyncCode())) {
                tuple.getSecond().confirmPrepare(prepareId);
            }
        }
    }

    private void notifyRunNext(Integer playId, String syncCode) {
        // A null playId means the message targets the main item thread, which is confirmed by sync
        // code. Otherwise every item thread with a matching playlist sync code is confirmed with
        // the play id.
        if (playId != null) {
            var itemThreads = PlatformDependentFactory.getAllItemThreads();
            for (var tuple : itemThreads) {
                if (syncCode.equals(tuple.getSecond().getPlaylistSyncCode())) {
                    tuple.getSecond().confirmPlay(playId);
                }
            }
        } else {
            PlatformDependentFactory.getMainItemThread().confirmPlay(syncCode);
        }
    }

    /**
     * Every thread created here gets the same name, including those returned by newThread and
     * createServiceThread.
     */
    private Thread createThread(Runnable targetRunnable) {
        return new Thread(targetRunnable, "CommunicationAsyncThread");
    }

    /**
     * Any exception from the send is logged and reported as false, so callers only see a boolean
     * result.
     */
    public boolean sendCommand(List<String> fingerprints, String command, Map<String, String> headers) {
        if (ipv8Instance != null) {
            try {
                return ipv8Instance.getCommunity().sendApi(fingerprints, command, headers);
            } catch (Exception e) {
                LOG.warn("Can't send command", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns null both when the IPv8 server is absent and when sending fails, so callers cannot
     * tell these cases apart.
     */
    public String sendCommandWithResponse(String fingerprint, String command, Map<String, String> headers) {
        if (ipv8Instance != null) {
            try {
                return ipv8Instance.getCommunity().sendApiWithResponse(fingerprint, command, headers);
            } catch (Exception e) {
                LOG.warn("Can't send command", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean sendIntroMessage() {
        if (multicastInstance != null) {
            try {
                multicastInstance.sendIntroMessage(true);
                return true;
            } catch (IOException e) {
                LOG.warn("Can't send intro message: " + e);
                return false;
            } catch (Exception e) {
                LOG.error("Can't send intro message", e);
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean sendPrepareNext(String syncCode, Integer mediaId, Integer prepareId) {
        if (multicastInstance != null) {
            try {
                // Message format is "SP;__ALL__;<syncCode>;<mediaId or ->" with ";<prepareId>"
                // appended only when prepareId is set. Example: syncCode "abc", mediaId 5 and
                // prepareId null give "SP;__ALL__;abc;5".
                String data = "SP;__ALL__;" + syncCode + ";" + ((mediaId == null) ? "-" : mediaId)
                        + ((prepareId != null) ? ";" + prepareId : "");
                multicastInstance.sendData(data.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.error("Can't send command: " + e);
                return false;
            } catch (Exception e) {
                LOG.warn("Can't send command", e);
                return false;
            }
        } else {
            EXECUTOR.submit(() -> notifyPrepareNext(syncCode, mediaId));
        }
        // Returns true both after a multicast send and after queuing the local fallback. It
        // returns false only when the send throws.
        return true;
    }

    public boolean sendRunNext(String syncCode, Integer playId) {
        if (multicastInstance != null) {
            try {
                // Example: syncCode "abc" and a null playId give "SN;__ALL__;abc;-". Unlike the
                // prepare message, it never has a fifth field.
                String data = "SN;__ALL__;" + syncCode + ";" + ((playId == null) ? "-" : playId);
                multicastInstance.sendData(data.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.error("Can't send command: " + e);
                return false;
            } catch (Exception e) {
                LOG.warn("Can't send command", e);
                return false;
            }
        } else {
            EXECUTOR.submit(() -> notifyRunNext(playId, syncCode));
        }
        return true;
    }

    public void start() {
        // Stopping first means a restart replaces both servers instead of running old and new side
        // by side. It also leaves both fields null when the code setting is empty.
        stop();

        String code = UserSettings.COMMUNICATION_SERVER_CODE.getString();
        if (code == null || code.isEmpty()) {
            return;
        }

        try {
            ipv8Instance = new Ipv8CommunicationServer(code);
            ipv8Instance.start();
        } catch (Exception e) {
            LOG.error("Can't create communication server", e);
            return;
        }

        try {
            // The multicast server is built with the IPv8 device mid, so this order must be kept.
            // Only UnknownHostException is caught here; other exceptions propagate to the caller.
            multicastInstance = new MulticastCommunicationServer(code, ipv8Instance.getDeviceMid());
            multicastInstance.start();
        } catch (UnknownHostException e) {
            LOG.error("Can't create communication server", e);
            return;
        }

        // give a moment to preparations for discovery (getting network info, etc.)
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than aborting, so the wiring and intro below
            // still run.
            Thread.currentThread().interrupt();
        }
        // The discovery consumer and IPv8 port are set before the first intro message, so the
        // intro and any replies use the IPv8 side's data.
        multicastInstance.setDeviceDiscoveredConsumer(ipv8Instance.getDeviceDiscoveredConsumer());
        multicastInstance.setIpv8port(ipv8Instance.getIpv8Port());
        sendIntroMessage();
    }

    public void stop() {
        // The multicast server is stopped before the IPv8 server, in the reverse order of start.
        // Nulling each field makes the accessors fall back to their neutral values.
        if (multicastInstance != null) {
            multicastInstance.stop();
            multicastInstance = null;
        }
        if (ipv8Instance != null) {
            ipv8Instance.stop();
            ipv8Instance = null;
        }
    }
}
