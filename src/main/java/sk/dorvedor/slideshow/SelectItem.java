/*
 * Contract for an item that supplies a text description of itself.
 */
package sk.dorvedor.slideshow;

public interface SelectItem {
    String getDesc();
}
