package sk.dorvedor.slideshow.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Mutable pair of two values.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
@Data
@AllArgsConstructor
public class Couple<F, S> {

    private F first;
    private S second;
}
