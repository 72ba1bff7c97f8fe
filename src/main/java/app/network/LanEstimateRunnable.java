/*
 * Defers a LAN estimate on the stored community until the runnable is executed. This lets the
 * estimate run on whichever thread or executor receives it.
 */
package app.network;

import sk.dorvedor.slideshow.communication.Community;

public final class LanEstimateRunnable implements Runnable {

    public final Community community;
    public final int kind;

    public LanEstimateRunnable(Community community, int kind) {
        this.kind = kind;
        this.community = community;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:

                community.estimateLan();
                break;
        }
    }
}
