package sk.dorvedor.slideshow.utils;

import lombok.Getter;
import lombok.Setter;

/**
 * Mutable boolean that one thread sets and another waits on (it is also the monitor to wait on).
 * The value stays null until set.
 */
@Getter
@Setter
public class BooleanHolder {

    /**
     * Three states, so a waiter can tell "no answer yet" from false.
     */
    private Boolean value;
}
