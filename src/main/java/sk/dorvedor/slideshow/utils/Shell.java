package sk.dorvedor.slideshow.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for running shell processes.
 *
 */
public class Shell {

    /**
     * Null until the check has given the same kind of answer enough times. After that the cached
     * value is returned without spawning su again.
     */
    private static Boolean rootEnabled;
    private static int rootEnabledCounter;

    private static Process createProcess(boolean asRoot) throws IOException {
        String command;
        // Root is used either when it is forced or when root has been detected. So once root is
        // available, even plain commands run through su.
        if (!asRoot && !isRootEnabled()) {
            command = "sh";
        } else {
            command = "su";
        }
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Checks, if root can be requested.
     *
     * @return true, if root can be requested
     */
    public static boolean isRootEnabled() {
        if (rootEnabled != null) {
            return rootEnabled;
        }
        try {
            //Root can be requested if exit code is zero
            Response response = processRootCheck();
            if (response.getStderr().isEmpty() && response.getResult() == 0) {
                // Root is cached as available only after the sixth check, counting from zero;
                // until then every call runs su again. The counter is shared with failures, so a
                // mix of outcomes still reaches the threshold, and the last result wins.
                if (rootEnabledCounter++ >= 5) {
                    rootEnabled = true;
                }
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            //Nothing to do
        }
        if (rootEnabledCounter++ >= 5) {
            rootEnabled = false;
        }
        return false;
    }

    /**
     * Executes a command, discarding its output.
     *
     * @param command command to execute
     * @return command exit code
     * @throws IOException          when process cannot be executed
     * @throws InterruptedException when command execution is interrupted
     */
    public static int process(String command) throws IOException, InterruptedException {
        return process(command, false);
    }

    public static int process(String command, boolean forceRoot) throws IOException, InterruptedException {
        Process process = createProcess(forceRoot);
        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
             BufferedReader stdReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // All output is sent to /dev/null inside the shell, so the drain loops below mostly
            // see EOF. They still run so that waitFor cannot block on a full pipe.
            writeCommand(process, command + " > /dev/null 2>&1");

            while (stdReader.readLine() != null) {
            }
            while (errorReader.readLine() != null) {
            }
            return process.waitFor();
        }
    }

    /**
     * Checks, if a root process can be executed at all.
     */
    private static Response processRootCheck() throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec("su");
        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
             BufferedReader stdReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StringBuilder errorBuilder = new StringBuilder();
            String temp;
            // Success needs exit code zero and empty stderr. A denied su usually writes to stderr
            // even when it exits with zero.
            writeCommand(process, "ls -la /system");

            // Stderr is drained fully before stdout. A large stdout could fill its pipe and stall
            // here.
            while ((temp = errorReader.readLine()) != null) {
                errorBuilder.append(temp);
            }
            while (stdReader.readLine() != null) {
            }
            int result = process.waitFor();
            return new Response(result, "", errorBuilder.toString());
        }
    }

    /**
     * Executes a command. This does not drain stderr stream in the background, so if this process
     * fills the stderr stream, it may not be handled correctly and may lead to unpredictable states.
     *
     * @param command command to execute
     * @return command output and exit code
     * @throws IOException          when process cannot be executed
     * @throws InterruptedException when command execution is interrupted
     */
    public static Response processWithOutput(String command) throws IOException, InterruptedException {
        return processWithOutput(command, false);
    }

    public static Response processWithOutput(String command, boolean forceRoot) throws IOException, InterruptedException {
        return processWithOutput(command, forceRoot, 0);
    }

    public static Response processWithOutput(String command, boolean forceRoot, int timeout) throws IOException, InterruptedException {
        //Start process
        final Process process = createProcess(forceRoot);
        AtomicBoolean running = new AtomicBoolean(true);
        if (timeout > 0) {
            // When timeout is above zero, a separate thread may destroy the process after that
            // many milliseconds. That also ends the reads below.
            new Thread(() -> destroyProcessAfterTimeout(timeout, running, process), "Shell Process Timeout Check").start();
        }
        try (
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // Read the output of the command
                BufferedReader stdReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        ) {
            //Send the command
            writeCommand(process, command);

            String temp;

            StringBuilder errorBuilder = new StringBuilder();

            //Read errors
            while (errorReader.ready() && (temp = errorReader.readLine()) != null) {
                errorBuilder.append(temp).append("\n");
            }

            StringBuilder builder = new StringBuilder();
            while ((temp = stdReader.readLine()) != null) {
                builder.append(temp).append("\n");
            }

            int result = process.waitFor();
            // Cleared after the process has exited, so the timeout thread leaves it alone. If an
            // exception skips this line, the process can still be destroyed later.
            running.set(false);
            return new Response(result, builder.toString(), errorBuilder.toString());
        }
    }

    /**
     * Writes a command to the process.
     *
     * @param process process to which to write a command
     * @param command command to write to the process
     * @throws IOException if command cannot be written to the stream
     */
    private static void writeCommand(Process process, String command) throws IOException {
        try (DataOutputStream stdin = new DataOutputStream(process.getOutputStream())) {
            // Closing stdin after the command makes the shell reach EOF and exit once the single
            // command has run. Without that, waitFor would never return.
            stdin.writeBytes(command + " \n");
            stdin.flush();
        }
    }

    public static void destroyProcessAfterTimeout(int timeout, AtomicBoolean running, Process process) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        //Kill the process if it is still running
        if (running.get()) {
            process.destroy();
        }
    }

    /**
     * Wrapper for process response.
     */
    public static class Response {
        private final String stdout;
        private final String stderr;
        private final int result;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder()
                    .append("{stdout=")
                    .append(stdout.replace("<br>", " "))
                    .append(", stderr=")
                    .append(stderr.replace("<br>", " "))
                    .append(", result=")
                    .append(result)
                    .append('}');
            return sb.toString();
        }

        public Response(int result, String stdout, String stderr) {
            this.stdout = stdout;
            this.stderr = stderr;
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        public String getStderr() {
            return stderr;
        }

        public String getStdout() {
            return stdout;
        }
    }
}
