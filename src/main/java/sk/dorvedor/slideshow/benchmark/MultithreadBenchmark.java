/*
 * Times starting and joining 256 threads, each formatting twelve dates and numbers on its own.
 * Every thread builds its own SimpleDateFormat and Calendar, so no formatter is shared between
 * threads.
 */
package sk.dorvedor.slideshow.benchmark;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import text.TextHelpers;

/**
 * Multithread benchmark
 *
 */
public class MultithreadBenchmark extends AbstractBenchmark {

    @Override
    protected void doCalculations() throws InterruptedException {
        int count = 256;
        List<Thread> threads = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            threads.add(new Thread(MultithreadBenchmark::formatDatesAndSines, TextHelpers.concatStringInt("Benchmark-thread-", i)));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            // All threads are started before any join, so they run concurrently; doCalculations
            // returns only after the last one finishes.
            thread.join();
        }
    }

    public static void formatDatesAndSines() {
        DateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
        Calendar calendar;
        for (int i = 0; i < 12; i++) {
            calendar = Calendar.getInstance();
            // Only the year and day of year are set on the current instant, so the time of day
            // varies between runs; the check only requires the built string to be non-empty.
            calendar.set(Calendar.YEAR, 2022);
            calendar.set(Calendar.DAY_OF_YEAR, i);

            String formatted = String.format(Locale.ENGLISH, "%.2f", i / Math.E);
            double sq = Math.sqrt(i);
            String test = formatted + (sq * Math.sin(i)) + sdfDate.format(calendar.getTime());
            if (test.isEmpty()) {
                throw new IllegalStateException();
            }
        }
    }

    @Override
    public String getName() {
        return "Multithreading";
    }

}
