/*
 * Runs every benchmark twice as warm-up, then ten measured times, and reports for each benchmark
 * the mean score with its highest and lowest dropped, plus the sum of those means as TOTAL. A
 * failing run() throws IllegalStateException, which propagates out of benchmark(), so no partial
 * list is returned.
 */
package sk.dorvedor.slideshow.benchmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.dorvedor.slideshow.utils.Couple;

/**
 * Service to run all benchmarks
 */
public class BenchmarkService {

    public List<Couple<String, Long>> benchmark() {
        // Initialize all benchmarks
        List<AbstractBenchmark> benchmarks = Arrays.asList(
                new JavaBenchmark(),
                new DatabaseBenchmark(),
                new FileBenchmark(),
                new GraphicBenchmark(),
                new MultithreadBenchmark()
        );

        // Run benchmarks
        int repeats = 10;
        long[][] results = new long[benchmarks.size()][repeats];

        // First warm-up the JVM
        for (int i = 0; i < 2; i++) {
            for (AbstractBenchmark bench : benchmarks) {
                bench.run();
            }
        }

        // Then run actual tests
        for (int i = 0; i < repeats; i++) {
            for (int b = 0; b < benchmarks.size(); b++) {
                // Benchmarks alternate within each repeat rather than running back to back; the
                // array starts zeroed, so += just stores the single score.
                results[b][i] += benchmarks.get(b).run();
            }
        }

        // And summarize
        List<Couple<String, Long>> formattedResults = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < benchmarks.size(); i++) {
            // Drop min and max, calculate avg from rest
            Arrays.sort(results[i]);
            long subtotal = 0;
            // With repeats at 10, sorting and then keeping indices 1 to 8 drops one minimum and
            // one maximum; the eight remaining scores are averaged with truncating integer
            // division.
            for (int q = 1; q < repeats - 1; q++) {
                subtotal += results[i][q];
            }
            subtotal = subtotal / (long) (repeats - 2);
            total += subtotal;
            formattedResults.add(new Couple<>(benchmarks.get(i).getName(), subtotal));
        }
        formattedResults.add(new Couple<>("TOTAL", total));

        return formattedResults;
    }

}
