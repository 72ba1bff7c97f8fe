/*
 * Times writing and reading back a text buffer of about 885 KB to sixteen temporary files, one at
 * a time, checking each file's size after one write and three appends.
 */
package sk.dorvedor.slideshow.benchmark;

import text.TextHelpers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;

/**
 * File operations benchmark
 *
 */
public class FileBenchmark extends AbstractBenchmark {

    @Override
    protected void doCalculations() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Each line is 58 ASCII characters plus a newline, so data holds 15,000 × 59 = 885,000
        // bytes in any ASCII-compatible default charset.
        for (int i = 0; i < 15_000; i++) {
            sb.append("Lorem ipsum dolor sit amet, consectetur adipiscing elit...");
            sb.append("\n");
        }
        byte[] data = sb.toString().getBytes();
        for (int i = 0; i < 16; i++) {
            File temp = File.createTempFile("data", "txt", new File(FileConstants.TEMP_PATH));
            FileUtils.writeByteArrayToFile(temp, data);
            // One write plus three appends makes the file four copies long, 3,540,000 bytes, which
            // the read-back length check expects.
            FileUtils.writeByteArrayToFile(temp, data, true);
            FileUtils.writeByteArrayToFile(temp, data, true);
            FileUtils.writeByteArrayToFile(temp, data, true);
            byte[] read = FileUtils.readFileToByteArray(temp);
            if (read.length != data.length * 4) {
                throw new IllegalStateException(TextHelpers.newBuilderFromString("File size doesn't match (expected=")
                        .append(data.length * 4)
                        .append(", actual=")
                        .append(read.length)
                        .toString());
            }
            if (temp.length() < 12000L) {
                throw new IllegalStateException("File size is wrong");
            }
            if (temp.getParentFile().list().length < 1) {
                throw new IllegalStateException("File count doesn't match");
            }
            // Each file is deleted in its own iteration, so at most one benchmark file exists at a
            // time; a failed check throws first and leaves that file in place.
            temp.delete();
        }
    }

    @Override
    public String getName() {
        return "File read & write";
    }

}
