package sk.dorvedor.slideshow.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import java.net.DatagramSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.VolumeManager;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Devices with the same COMMUNICATION_SERVER_CODE find each other on the LAN (multicast
 * intro, then IPv8 introduction) and run API commands on each other, answered by the other
 * device's ApiService; a device with another code finds nobody and is refused. Run only in a
 * network namespace with nothing but loopback (tools/test.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class PeerDevicesTest {

    private static final String CODE = "lobby-screens-2024";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Device deviceB;
    private Device deviceC;

    /**
     * Another device in this JVM, started as CommunicationService.start starts this one. Its key is
     * new: the key this JVM has stored is cleared first (two devices don't share settings).
     */
    static final class Device {
        final Ipv8CommunicationServer ipv8;
        final MulticastCommunicationServer multicast;

        Device(final String code) throws Exception {
            SystemSettings.setPrivateKey("");
            ipv8 = new Ipv8CommunicationServer(code);
            ipv8.start();
            multicast = new MulticastCommunicationServer(code, ipv8.getDeviceMid());
            multicast.start();
            multicast.setDeviceDiscoveredConsumer(ipv8.getDeviceDiscoveredConsumer());
            multicast.setIpv8port(ipv8.getIpv8Port());
        }

        void stop() {
            multicast.stop();
            ipv8.stop();
        }
    }

    private static boolean waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @After
    public void stopDevices() {
        CommunicationService.stop();
        if (deviceB != null) {
            deviceB.stop();
        }
        if (deviceC != null) {
            deviceC.stop();
        }
    }

    @Test(timeout = 60000)
    public void devicesOfOneGroupFindEachOtherAndRunApiCommandsOnEachOther() throws Exception {
        TempStorage.use(temp.getRoot());
        PlatformDependentFactoryImpl.init();
        VolumeManager.init();
        IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumAndroid(new SodiumAndroid());
        deviceB = new Device(CODE);
        deviceC = new Device("another-group-code");

        // This device (A) starts as the app does; its multicast intro asks the others to answer.
        SystemSettings.setPrivateKey("");
        UserSettings.COMMUNICATION_SERVER_CODE.setValue(CODE);
        CommunicationService.start();
        assertTrue(CommunicationService.isRunning());
        final String midA = CommunicationService.getMyPeer().getMidAsString();
        final String midB = deviceB.ipv8.getDeviceMid();

        assertTrue("A and B find each other",
                waitFor(() -> CommunicationService.countDevices() == 1 && deviceB.ipv8.getDeviceCount() == 1));
        assertEquals(midB, CommunicationService.getVerifiedPeers().get(0).getMidAsString());
        assertTrue(CommunicationService.getDevices().stream().anyMatch(d -> midB.equals(d.getDeviceMid())));

        // A command with an answer runs on B through B's ApiService.
        final String answer = CommunicationService.sendCommandWithResponse(midB, "volume", Collections.singletonMap("vol", "40"));
        assertNotNull(answer);
        assertEquals(40, new JSONObject(answer).getInt("currentVolume"));
        // An operation B refuses is answered at once, with no body.
        final long asked = System.currentTimeMillis();
        assertNull(CommunicationService.sendCommandWithResponse(midB, "no/such/operation", Collections.emptyMap()));
        assertTrue(System.currentTimeMillis() - asked < 5000);
        // A command without an answer (packet 170) runs on B too.
        assertTrue(CommunicationService.sendCommand(Collections.singletonList(midB), "volume", Collections.singletonMap("vol", "60")));
        assertTrue(waitFor(() -> VolumeManager.getCurrentVolumePercentage() == 60));

        // C, of another group, found nobody; introducing itself to B directly is refused.
        deviceC.ipv8.getDeviceDiscoveredConsumer().accept("127.0.0.1", deviceB.ipv8.getIpv8Port());
        deviceC.multicast.sendIntroMessage(true);
        Thread.sleep(500);
        assertEquals(0, deviceC.ipv8.getDeviceCount());
        assertEquals(1, deviceB.ipv8.getDeviceCount());
        assertEquals(1, CommunicationService.countDevices());
        assertNull(deviceC.ipv8.getCommunity().sendApiWithResponse(midA, "volume/get", Collections.emptyMap()));

        // A restart keeps the device's identity (its key is stored in the settings) and releases
        // the old socket.
        final int oldPort = deviceB.ipv8.getCommunity().getNetwork().getPeerByMid(midA).getAddress().getPort();
        CommunicationService.start();
        assertEquals(midA, CommunicationService.getMyPeer().getMidAsString());
        new DatagramSocket(oldPort).close();
    }
}
