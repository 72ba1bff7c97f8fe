package sk.dorvedor.slideshow.communication.payload;

/**
 * Content of an IPv8 packet after its header (type byte and sender mid).
 */
public interface Payload {
}
