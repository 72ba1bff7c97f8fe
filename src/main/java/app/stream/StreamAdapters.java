package app.stream;

import com.hivemq.client.internal.mqtt.handler.auth.d_2;

import j$.util.function.BiConsumer$Wrapper;
import j$.util.stream.IntStream;
import j$.util.stream.IntStream$VivifiedWrapper;

import app.mqtt.connect.ConnectRetryConsumer;

import java.util.concurrent.CompletableFuture;

/**
 * <p>Conversions between platform <code>java.util</code> types and their desugared
 * <code>j$</code> counterparts.</p>
 */
public final class StreamAdapters {

	public static IntStream codePointStream(CharSequence sequence) {
		// Converts the platform stream so j$ stream code can consume it; surrogate pairs become
		// one code point each.
		return IntStream$VivifiedWrapper.convert(sequence.codePoints());
	}

	public static IntStream charStream(CharSequence sequence) {
		// Yields UTF-16 char values, so each half of a surrogate pair is a separate element.
		return IntStream$VivifiedWrapper.convert(sequence.chars());
	}

	public static void whenCompleteAction(
		CompletableFuture<?> future, ConnectRetryConsumer action
	) {
		// The j$ consumer is wrapped so the platform CompletableFuture accepts it as a
		// java.util.function.BiConsumer.
		future.whenComplete(BiConsumer$Wrapper.convert(action));
	}

	public static void whenCompleteListener(CompletableFuture<?> single, d_2 listener) {
		single.whenComplete(BiConsumer$Wrapper.convert(listener));
	}
}
