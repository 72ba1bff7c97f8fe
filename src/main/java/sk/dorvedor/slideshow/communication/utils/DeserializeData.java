package sk.dorvedor.slideshow.communication.utils;

import lombok.Getter;

/**
 * A value read from a byte array and the offset just past it.
 */
@Getter
public class DeserializeData<T> {

    private final T value;
    /**
     * Index in the same array where the next read starts.
     */
    private final int offset;

    public DeserializeData(final T value, final int offset) {
        this.value = value;
        this.offset = offset;
    }
}
