package sk.dorvedor.slideshow.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * The prepare/run messages an item thread sends through CommunicationService reach, via
 * MulticastCommunicationServer, the item threads with that sync code on this device and on the
 * other devices of the group, and no others. All devices here run in one JVM and so share one set
 * of item threads: a message for the whole group is confirmed once by the sender itself and once
 * by each other device. Run only in a network namespace with nothing but loopback (tools/test.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPlaybackTest {

    private static final String CODE = "lobby-screens-2024";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private RecordingThread main;
    private RecordingThread other;
    private final List<MulticastCommunicationServer> devices = new ArrayList<>();

    /** An item thread that records the confirmations it gets instead of playing. */
    private static final class RecordingThread extends DisplayItemThread {
        final String syncCode;
        final List<String> confirmed = new CopyOnWriteArrayList<>();

        RecordingThread(final String syncCode) {
            super("Panel " + syncCode);
            this.syncCode = syncCode;
        }

        @Override
        public String getPlaylistSyncCode() {
            return syncCode;
        }

        @Override
        public void confirmPrepare(final int position) {
            confirmed.add("prepare " + position);
        }

        @Override
        public void confirmPrepare(final String code, final int length) {
            confirmed.add("prepare " + code + " " + length);
        }

        @Override
        public void confirmPlay(final int position) {
            confirmed.add("play " + position);
        }

        @Override
        public void confirmPlay(final String code) {
            confirmed.add("play " + code);
        }
    }

    /** The app's factory, with this test's item threads as the panels of the screen. */
    private final class Factory extends PlatformDependentFactoryImpl {
        Factory() {
            INSTANCE = this;
        }

        @Override
        protected List<Couple<PanelItem, ItemThread>> getAllItemThreadsInternal() {
            return new ArrayList<>(Arrays.asList(new Couple<>(new PanelItem(), main), new Couple<>(new PanelItem(), other)));
        }

        @Override
        protected DisplayItemThread getMainItemThreadInternal() {
            return main;
        }
    }

    private MulticastCommunicationServer device(final String code, final String mid) throws Exception {
        final MulticastCommunicationServer device = new MulticastCommunicationServer(code, mid);
        device.start();
        devices.add(device);
        assertTrue(device.isRunning());
        return device;
    }

    /** Waits until the main thread has the given number of confirmations. */
    private void awaitConfirmations(final int count) throws InterruptedException {
        for (int i = 0; i < 100 && main.confirmed.size() < count; i++) {
            Thread.sleep(30);
        }
        assertEquals(main.confirmed.toString(), count, main.confirmed.size());
    }

    @After
    public void stopDevices() {
        CommunicationService.stop();
        devices.forEach(MulticastCommunicationServer::stop);
    }

    @Test(timeout = 30000)
    public void playbackMessagesReachTheItemThreadsOfTheirSyncCodeOnEveryDeviceOfTheGroup() throws Exception {
        TempStorage.use(temp.getRoot());
        main = new RecordingThread("sync1");
        other = new RecordingThread("sync2");
        new Factory();
        IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumAndroid(new SodiumAndroid());
        final MulticastCommunicationServer deviceB = device(CODE, "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0");
        final MulticastCommunicationServer deviceC = device("another-group-code", "c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0");
        UserSettings.COMMUNICATION_SERVER_CODE.setValue(CODE);
        CommunicationService.start();
        assertTrue(CommunicationService.isRunning());

        // Playlist sync (position): "SP;__ALL__;sync1;3", then "SN;__ALL__;sync1;3".
        assertTrue(CommunicationService.sendPrepareNext("sync1", 3, null));
        awaitConfirmations(2);
        assertTrue(CommunicationService.sendRunNext("sync1", 3));
        awaitConfirmations(4);
        // Item sync (the item's code, no position) goes to the main panel: "SP;__ALL__;clip7;-;12".
        assertTrue(CommunicationService.sendPrepareNext("clip7", null, 12));
        awaitConfirmations(6);
        assertTrue(CommunicationService.sendRunNext("clip7", null));
        awaitConfirmations(8);
        // A message for one device reaches only that device.
        final String midA = CommunicationService.getMyPeer().getMidAsString();
        deviceB.sendData(("SN;" + midA + ";sync1;5").getBytes(StandardCharsets.UTF_8));
        awaitConfirmations(9);
        // A device of another group reaches only its own panels.
        deviceC.sendData("SP;__ALL__;sync1;9".getBytes(StandardCharsets.UTF_8));
        awaitConfirmations(10);
        Thread.sleep(300);

        assertEquals(Arrays.asList("prepare 3", "prepare 3", "play 3", "play 3", "prepare clip7 12", "prepare clip7 12",
                "play clip7", "play clip7", "play 5", "prepare 9"), main.confirmed);
        assertEquals(Collections.emptyList(), other.confirmed);
    }
}
