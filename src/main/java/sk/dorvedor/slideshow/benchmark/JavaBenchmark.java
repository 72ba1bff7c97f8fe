/*
 * Times pure in-memory work. Each of 17,000 iterations adds one formatted string to a list, using
 * integer parsing, BigDecimal or fixed-point formatting depending on the index, and puts a value
 * under one of 1,800 rotating map keys. The list and map sizes are checked at the end.
 */
package sk.dorvedor.slideshow.benchmark;

import text.TextHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure java benchmarks (no IO or other system APIs...)
 *
 */
public class JavaBenchmark extends AbstractBenchmark {

    @Override
    protected void doCalculations() {
        List<String> list = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < 17_000; i++) {
            // Multiples of 3 take this branch, other multiples of 4 the next, and the rest the
            // last: 3 and 12 go here, 4 goes to the second and 5 to the third.
            if (i % 3 == 0) {
                int number;
                try {
                    // When i % 5 == 1 the appended "x" makes parsing fail, so exception handling
                    // is timed too: i = 6 parses "6x" and stores -1, while i = 261, also a
                    // multiple of 29, stores the stack trace depth.
                    number = Integer.parseInt(i + (i % 5 == 1 ? "x" : ""));
                } catch (NumberFormatException e) {
                    number = i % 29 == 0 ? e.getStackTrace().length : -1;
                }

                // Simple string data
                list.add(TextHelpers.newBuilderFromStringIntString("Data ", i, " / ")
                        .append(Math.round(Math.abs(i * 7.5841) * Math.PI / 9.1456))
                        .append(" / ")
                        .append(number)
                        .toString());
            } else if (i % 4 == 0) {
                // Data converted from double
                list.add(TextHelpers.newBuilderFromStringIntString("Data ", i, " / ")
                        .append(BigDecimal.valueOf(Math.sin(i) - 3.4))
                        .toString());
            } else {
                // Data with decimal point
                list.add(TextHelpers.newBuilderFromStringIntString("Data ", i, " / ")
                        .append(String.format(Locale.ENGLISH, "%.2f", Math.sqrt(i) * 1.1f))
                        .toString());
            }
            // Keys repeat every 1,800 indices, so the map ends with exactly 1,800 entries; the
            // value is a fresh object's hash code.
            map.put("Data " + (i % 1800), new Object().hashCode());
        }

        // Verify collected sizes
        if (list.toArray().length != 17_000) {
            throw new IllegalStateException(TextHelpers.newBuilderFromString("List size doesn't match (expected=17000, actual=")
                    .append(list.size())
                    .toString());
        }

        if (map.values().toArray().length != 1800) {
            throw new IllegalStateException(TextHelpers.newBuilderFromString("Map size doesn't match (expected=1800, actual=")
                    .append(list.size())
                    .toString());
        }
    }

    @Override
    public String getName() {
        return "Mathematical calculations";
    }

}
