/*
 * Static wrappers that each forward to one platform call: half-closing or binding a socket
 * channel, requesting drag-and-drop permissions, and configuring notification actions and TLS
 * parameters.
 */
package transport;

import android.app.Activity;
import android.app.Notification;
import android.view.DragEvent;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLParameters;

public final class TransportHelpers {

    /**
     * Stops writing only; the channel stays open for reading, and the peer sees end of stream.
     */
    public static void closeOutput(SocketChannel channel) throws IOException {
        channel.shutdownOutput();
    }

    public static void requestDragPermissions(Activity activity, DragEvent event) {
        activity.requestDragAndDropPermissions(event);
    }

    public static void applyAllowGeneratedReplies(Notification.Action.Builder builder, boolean allow) {
        builder.setAllowGeneratedReplies(allow);
    }

    public static void closeInput(SocketChannel channel) throws IOException {
        channel.shutdownInput();
    }

    public static void bindChannel(SocketChannel channel, SocketAddress address) throws IOException {
        channel.bind(address);
    }

    public static void applyHttpsEndpointCheck(SSLParameters parameters) {
        // "HTTPS" makes the TLS handshake check the server certificate against the host name.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
    }
}
