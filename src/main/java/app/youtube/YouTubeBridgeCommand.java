/*
 * The bridge and operation code are fixed at construction and read only inside run, so each run of
 * one instance repeats the same call.
 */
package app.youtube;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

/**
 * A Runnable that calls one of three no-argument bridge operations, chosen by {@code operation}.
 */
public final class YouTubeBridgeCommand implements Runnable {
    public final int operation;
    public final YouTubePlayerBridge bridge;

    public YouTubeBridgeCommand(YouTubePlayerBridge bridge, int operation) {
        this.operation = operation;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        // Operation 0 calls c and 1 calls h; every other value falls through to e.
        switch (operation) {
            case 0:
                YouTubePlayerBridge.c(bridge);
                break;
            case 1:
                YouTubePlayerBridge.h(bridge);
                break;
            default:
                YouTubePlayerBridge.e(bridge);
                break;
        }
    }
}
