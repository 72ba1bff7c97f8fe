/*
 * Adapts the single PacketListener interface to one of six static discovery handlers, passing
 * along the community stored at construction. The kind fixed at construction decides which handler
 * every incoming packet reaches. Each message type therefore needs its own listener object when
 * registering.
 */
package app.network;

import sk.dorvedor.slideshow.communication.DiscoveryCommunity;
import sk.dorvedor.slideshow.communication.Packet;
import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.PacketListener;

public final class DiscoveryPacketListener implements PacketListener {

    public final DiscoveryCommunity community;
    public final int kind;

    public DiscoveryPacketListener(DiscoveryCommunity community, int kind) {
        this.kind = kind;
        this.community = community;
    }

    /**
     * A PacketDecodingException thrown by any handler is not caught here. It propagates to whoever
     * delivered the packet.
     */
    @Override
    public final void onPacket(
            Packet packet
    )
            throws PacketDecodingException {
        switch (kind) {
            case 0:
                DiscoveryCommunity.handleFirstMessage(community, packet);
                break;
            case 1:
                DiscoveryCommunity.handleSecondMessage(community, packet);
                break;
            case 2:
                DiscoveryCommunity.handleThirdMessage(community, packet);
                break;
            case 3:
                DiscoveryCommunity.handleFourthMessage(community, packet);
                break;
            case 4:
                DiscoveryCommunity.handleFifthMessage(community, packet);
                break;
            // Any kind outside 0 to 4, such as 5 or a negative value, goes to the sixth handler.
            default:
                DiscoveryCommunity.handleSixthMessage(community, packet);
                break;
        }
    }
}
