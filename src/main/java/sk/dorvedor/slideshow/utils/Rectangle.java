package sk.dorvedor.slideshow.utils;

/**
 * Mutable rectangle in pixels: left/top corner and size.
 */
public class Rectangle {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * drawTextInRectangle overwrites the rectangle it gets, so pass a copy to keep the original.
     */
    public Rectangle copy() {
        return new Rectangle(x, y, width, height);
    }

    @Override
    public String toString() {
        return "Rectangle[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
    }
}
