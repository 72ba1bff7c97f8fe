/*
 * Runnable that defers one float-taking static YouTubePlayerBridge call. The bridge, the float and
 * an operation code are stored at construction, and run passes the bridge and float to the helper
 * the code selects.
 */
package app.youtube;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

public final class YouTubeBridgeTask implements Runnable {
    public final int operation;
    public final YouTubePlayerBridge bridge;
    public final float value;

    public YouTubeBridgeTask(YouTubePlayerBridge bridge, float value, int operation) {
        this.operation = operation;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public void run() {
        // 0 calls i and 1 calls d; anything else calls f.
        switch (operation) {
            case 0:
                YouTubePlayerBridge.i(bridge, value);
                break;
            case 1:
                YouTubePlayerBridge.d(bridge, value);
                break;
            default:
                YouTubePlayerBridge.f(bridge, value);
                break;
        }
    }
}
