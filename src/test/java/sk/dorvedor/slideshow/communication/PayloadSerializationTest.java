package sk.dorvedor.slideshow.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.LibNaClSK;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.message.ApiRequestMessage;
import sk.dorvedor.slideshow.communication.message.ApiResponseMessage;
import sk.dorvedor.slideshow.communication.payload.IntroductionPayload;
import sk.dorvedor.slideshow.communication.payload.IntroductionRequestPayload;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Packets as one device writes them (PayloadSerializationUtils layouts, group signature, per-peer
 * encryption) are read by another device of the group; tampered packets and packets of another
 * group are refused with PacketDecodingException. (Robolectric only because the app logs through
 * logback-android.)
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadSerializationTest {

    /** Type byte and sender mid that Community.serializePacket puts before every payload. */
    private static final int HEADER = 21;

    private PrivateKey deviceA;
    private PrivateKey deviceB;
    private PrivateKey otherGroup;

    @Before
    public void keys() {
        IPv8.LAZY_SODIUM_INSTANCE = new LazySodiumAndroid(new SodiumAndroid()); // as StartupActivity does
        deviceA = groupKey("group-code-one");
        deviceB = groupKey("group-code-one");
        otherGroup = groupKey("group-code-two");
    }

    /** A device's key as Ipv8CommunicationServer makes it: random box key, signing key from the code. */
    private static PrivateKey groupKey(final String code) {
        return LibNaClSK.generate(IPv8.LAZY_SODIUM_INSTANCE, DigestUtils.sha256(code.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] packet(final byte[] payload) {
        final byte[] packet = new byte[HEADER + payload.length];
        packet[0] = (byte) 160;
        System.arraycopy(payload, 0, packet, HEADER, payload.length);
        return packet;
    }

    @Test
    public void introductionIsReadByTheGroupAndRefusedWhenTamperedOrFromAnotherGroup() throws Exception {
        final byte[] serviceId = DigestUtils.sha256(deviceA.verifyKeyToBin());
        final Map<String, String> info = new HashMap<>();
        info.put("nm", "Vstupná hala");
        info.put("id", null);
        final byte[] sent = packet(new IntroductionRequestPayload(serviceId, new IPv4Address("192.168.1.20", 54321), null,
                info, deviceA.getPublicKey().keyToBin()).serialize(deviceA));

        final IntroductionPayload read = IntroductionRequestPayload.deserialize(sent, HEADER, deviceB);
        assertArrayEquals(serviceId, read.getServiceId());
        assertEquals(new IPv4Address("192.168.1.20", 54321), read.getLanAddress());
        assertNull(read.getWanAddress());
        assertEquals("Vstupná hala", read.getAdditionalInfo().get("nm"));
        assertEquals("", read.getAdditionalInfo().get("id"));
        assertArrayEquals(deviceA.getPublicKey().keyToBin(), read.getPublicKey());

        assertThrows(PacketDecodingException.class, () -> IntroductionRequestPayload.deserialize(sent, HEADER, otherGroup));
        final byte[] fromOtherGroup = packet(new IntroductionRequestPayload(serviceId, null, null, info,
                otherGroup.getPublicKey().keyToBin()).serialize(otherGroup));
        assertThrows(PacketDecodingException.class, () -> IntroductionRequestPayload.deserialize(fromOtherGroup, HEADER, deviceB));
        for (final int at : new int[] {HEADER + 40, sent.length - 1}) {
            final byte[] tampered = sent.clone();
            tampered[at] ^= 1;
            assertThrows(PacketDecodingException.class, () -> IntroductionRequestPayload.deserialize(tampered, HEADER, deviceB));
        }
        assertThrows(PacketDecodingException.class,
                () -> IntroductionRequestPayload.deserialize(Arrays.copyOf(sent, HEADER + 30), HEADER, deviceB));
        // Only IPv4 (type 4) addresses are known.
        assertThrows(PacketDecodingException.class,
                () -> PayloadSerializationUtils.deserializeIpAddress(new byte[] {6, 10, 0, 0, 1, 0, 80}, 0));
    }

    @Test
    public void apiMessagesAreReadOnlyByTheirReceiverAndRefusedWhenTampered() throws Exception {
        final Map<String, String> params = new HashMap<>();
        params.put("playlistName", "Ráno");
        params.put("panelId", "2");
        final byte[] request = packet(new ApiRequestMessage(77L << 33, "playlist/set", params).serialize(deviceB.getPublicKey()));

        final ApiRequestMessage read = ApiRequestMessage.deserialize(request, HEADER, deviceB);
        assertEquals(77L << 33, read.getCorrelationId());
        assertEquals("playlist/set", read.getOperation());
        assertEquals(params, read.getParams());
        // the count of params is one unsigned byte, so up to 255 come through
        final Map<String, String> many = new HashMap<>();
        for (int i = 0; i < 200; i++) {
            many.put("p" + i, "v");
        }
        assertEquals(many, ApiRequestMessage.deserialize(packet(new ApiRequestMessage(1, "configuration/import", many)
                .serialize(deviceB.getPublicKey())), HEADER, deviceB).getParams());
        // Only the addressed device can read it, not another device of the same group.
        assertThrows(PacketDecodingException.class, () -> ApiRequestMessage.deserialize(request, HEADER, deviceA));
        final byte[] tampered = request.clone();
        tampered[request.length - 5] ^= 1;
        assertThrows(PacketDecodingException.class, () -> ApiRequestMessage.deserialize(tampered, HEADER, deviceB));

        // A command without a result answers with no body, which must not read back as "".
        final ApiResponseMessage noBody = ApiResponseMessage.deserialize(
                packet(new ApiResponseMessage(5, true, null).serialize(deviceA.getPublicKey())), HEADER, deviceA);
        assertEquals(5, noBody.getCorrelationId());
        assertNull(noBody.getResponse());
        final byte[] response = packet(new ApiResponseMessage(6, true, "{\"currentVolume\":40}").serialize(deviceA.getPublicKey()));
        assertEquals("{\"currentVolume\":40}", ApiResponseMessage.deserialize(response, HEADER, deviceA).getResponse());
        assertThrows(PacketDecodingException.class, () -> ApiResponseMessage.deserialize(response, HEADER, deviceB));
    }

    @Test
    public void trackerResponseReachesItsHandler() throws Exception {
        final SlideshowCommunity community = new SlideshowCommunity(DigestUtils.sha256(deviceA.verifyKeyToBin()), deviceA);
        community.setExecutor(Runnable::run);
        // the tracker tells this device its WAN address and introduces no peer
        final IPv4Address wan = new IPv4Address("127.0.0.2", 40000);
        final byte[] response = packet(Arrays.copyOf(PayloadSerializationUtils.serializeIpAddress(wan), 8));
        response[0] = (byte) 166;
        community.onPacket(new Packet(new IPv4Address("127.0.0.1", 6097), response));
        assertEquals(wan, community.getNetwork().getWanEstimationLog().estimateWan());
    }
}
