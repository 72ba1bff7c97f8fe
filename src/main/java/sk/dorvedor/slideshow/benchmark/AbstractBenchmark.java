package sk.dorvedor.slideshow.benchmark;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Abstract benchmark measuring the duration of its calculations
 *
 */
public abstract class AbstractBenchmark {

    protected abstract void doCalculations() throws IOException, InterruptedException, SQLException;

    /**
     * Name of benchmark test
     *
     * @return name of benchmark test
     */
    public abstract String getName();

    /**
     * Runs benchmark
     *
     * @return benchmark score
     */
    public long run() {
        // Requests a collection first so garbage left over from earlier runs is less likely to be
        // collected inside the timed section.
        System.gc();
        try {
            long start = System.nanoTime();
            doCalculations();
            long stop = System.nanoTime();
            // The pause falls outside the timed window, so it only spaces consecutive runs and
            // never changes the score.
            Thread.sleep(30);
            // Return score (higher is faster)
            return 20_000_000_000L / (stop - start);
        } catch (Exception e) {
            // Any failure inside a benchmark, including interruption, is rethrown unchecked, so
            // one failing benchmark aborts the whole benchmark() call.
            throw new IllegalStateException("Can't run benchmark", e);
        }
    }

}
