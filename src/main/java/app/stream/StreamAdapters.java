package app.stream;

import com.hivemq.client.internal.mqtt.handler.auth.d_2;

import java.util.stream.IntStream;

import app.mqtt.connect.ConnectRetryConsumer;

import java.util.concurrent.CompletableFuture;

/**
 * <p>Conversions between platform <code>java.util</code> types and their desugared
 * <code>j$</code> counterparts.</p>
 */
public final class StreamAdapters {

	public static IntStream codePointStream(CharSequence sequence) {
		// Surrogate pairs become one code point each.
		return sequence.codePoints();
	}

	public static IntStream charStream(CharSequence sequence) {
		// Yields UTF-16 char values, so each half of a surrogate pair is a separate element.
		return sequence.chars();
	}

	public static void whenCompleteAction(
		CompletableFuture<?> future, ConnectRetryConsumer action
	) {
		future.whenComplete(action);
	}

	public static void whenCompleteListener(CompletableFuture<?> single, d_2 listener) {
		single.whenComplete(listener);
	}
}
