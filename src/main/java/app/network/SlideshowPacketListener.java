/*
 * Routes each incoming packet either to a static SlideshowCommunity handler or back to the
 * community's own onPacket, based on the kind set at construction. Kinds 0 to 2 cast the stored
 * Community to SlideshowCommunity. Listeners built with those kinds must therefore hold a
 * SlideshowCommunity, or the first packet throws ClassCastException.
 */
package app.network;

import sk.dorvedor.slideshow.communication.Community;
import sk.dorvedor.slideshow.communication.Packet;
import sk.dorvedor.slideshow.communication.PacketListener;
import sk.dorvedor.slideshow.communication.SlideshowCommunity;

public final class SlideshowPacketListener implements PacketListener {

    public final Community community;
    public final int kind;

    public SlideshowPacketListener(Community community, int kind) {
        this.kind = kind;
        this.community = community;
    }

    @Override
    public final void onPacket(Packet packet) {
        switch (kind) {
            case 0:

                SlideshowCommunity.handleMessagePacket((SlideshowCommunity) community, packet);
                break;
            case 1:

                SlideshowCommunity.handleMessagePacket((SlideshowCommunity) community, packet);
                break;
            case 2:

                SlideshowCommunity.handleResponsePacket((SlideshowCommunity) community, packet);
                break;
            // Only this branch accepts any Community subtype, because it calls the interface
            // method without a cast.
            default:

                community.onPacket(packet);
                break;
        }
    }
}
