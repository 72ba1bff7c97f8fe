package sk.dorvedor.slideshow;

public class UserActivityHolder {

    private static volatile long lastActivity;

    /**
     * nanoTime is monotonic, so changes to the wall clock do not affect the elapsed count.
     */
    public static void markLastActivity() {
        lastActivity = System.nanoTime();
    }

    /**
     * @return number of seconds since last user activity
     */
    public static int getSecondsSinceLastActivity() {
        // Before the first mark, lastActivity is 0 and the result depends on where nanoTime
        // happens to start.
        return (int) ((System.nanoTime() - lastActivity) / 1000000000L);
    }

}
