package com.velrevel.mediatoolbox.tools.wrapper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the ffmpeg and ffprobe executables (from the machine's PATH) as child processes, one
 * command at a time, each on a thread of its own. The command is marked done before onSuccess or
 * onFailure, so a handler may start the next command.
 */
public class FFmpegWrapper {
    private static FFmpegWrapper instance;

    private volatile boolean running;
    private volatile Process process;
    /**
     * Long.MAX_VALUE milliseconds, so no command is killed until setTimeout is called.
     */
    private long timeout = Long.MAX_VALUE;

    /**
     * One instance for the whole app, so the running flag covers every caller.
     */
    public static synchronized FFmpegWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegWrapper();
        }
        return instance;
    }

    /**
     * Succeeds when both executables start and report their version.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // Blocks the caller until the version runs exit; ffprobe is tried only after ffmpeg
        // passes.
        handler.onStart();
        try {
            if (version("ffmpeg") == 0 && version("ffprobe") == 0) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        } catch (IOException e) {
            // A start failure throws instead of calling onFailure, and onFinish is then not
            // called.
            throw new FFmpegNotSupportedException("ffmpeg cannot be started", e);
        } catch (InterruptedException e) {
            handler.onFailure();
        }
        handler.onFinish();
    }

    private static int version(String program) throws IOException, InterruptedException {
        return new ProcessBuilder(program, "-version")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }

    /**
     * Runs ffmpeg with the given arguments. Each progress report becomes one onProgress line
     * "media time in microseconds, speed, size in kB, elapsed seconds, frames per second".
     */
    public void execute(String[] cmd, FFmpegResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        // -nostats silences the status line on stderr; -progress pipe:1 writes key=value blocks to
        // stdout, each ending with a progress= line.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostats", "-progress", "pipe:1"));
        command.addAll(Arrays.asList(cmd));
        start(command, handler, true);
    }

    /**
     * Runs ffprobe with the given arguments and hands its output on as it comes. ffprobe also
     * prints its JSON when it fails on an input, so any output counts as success.
     */
    public void probe(String[] cmd, FFmpegResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        List<String> command = new ArrayList<>();
        command.add("ffprobe");
        command.addAll(Arrays.asList(cmd));
        start(command, handler, false);
    }

    /**
     * Synchronized so that two callers cannot both see running as false.
     */
    private synchronized void start(List<String> command, FFmpegResponseHandler handler, boolean progress)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        // running stays true until run ends, so any start in between throws.
        new Thread(() -> run(command, handler, progress), "ffmpeg-wrapper").start();
    }

    private void run(List<String> command, FFmpegResponseHandler handler, boolean progress) {
        handler.onStart();
        StringBuilder output = new StringBuilder();
        String error = null;
        int exitCode = -1;
        long started = System.currentTimeMillis();
        try {
            // stderr is discarded so its pipe can never fill and stall the child.
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process = p;
            // Kills the child after timeout milliseconds; it is interrupted once the child exits
            // in time.
            Thread watchdog = new Thread(() -> {
                try {
                    if (!p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                        p.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {
                }
            });
            // A daemon, so a watchdog still waiting never keeps the JVM alive.
            watchdog.setDaemon(true);
            watchdog.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            Map<String, String> report = new HashMap<>();
            for (String line; (line = reader.readLine()) != null; ) {
                if (!progress) {
                    output.append(line).append('\n');
                    handler.onProgress(line + "\n");
                    continue;
                }
                int eq = line.indexOf('=');
                // eq > 0 skips lines that have no key before the "=".
                if (eq > 0) {
                    report.put(line.substring(0, eq), line.substring(eq + 1).trim());
                }
                // Example: out_time_us=1500000, speed=1.5x, total_size=2048000 give
                // "1500000,1.50,2000,<seconds>,<fps>".
                if (line.startsWith("progress=")) {
                    handler.onProgress(String.format(Locale.US, "%d,%.2f,%.0f,%d,%d",
                            (long) number(report, "out_time_us"), number(report, "speed"),
                            number(report, "total_size") / 1024,
                            (System.currentTimeMillis() - started) / 1000, (int) number(report, "fps")));
                }
            }
            exitCode = p.waitFor();
            watchdog.interrupt();
        } catch (IOException | InterruptedException e) {
            // On an exception exitCode stays -1 and the exception text becomes the failure
            // message.
            error = e.toString();
        }
        process = null;
        // Must stay ahead of the callbacks below.
        running = false;
        // For probe any output means success, even with a non-zero exit; execute never fills
        // output, so it needs exit 0.
        if (error == null && (exitCode == 0 || output.length() > 0)) {
            handler.onSuccess(output.toString());
        } else {
            handler.onFailure(error != null ? error : command.get(0) + " exited with " + exitCode);
        }
        handler.onFinish();
    }

    /**
     * A progress value as a number: "1.5x" gives 1.5, and "N/A" or a missing key gives 0.
     */
    private static double number(Map<String, String> report, String key) {
        String value = report.get(key);
        try {
            // Only digits and dots are kept, so "-5" gives 5 and "1.2.3" gives 0.
            return value == null ? 0 : Double.parseDouble(value.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isFFmpegCommandRunning() {
        return running;
    }

    public void killRunningProcesses() {
        // Read once, because run may clear process at any moment.
        Process p = process;
        if (p != null) {
            // The reading loop then ends and run reports the exit through the usual callbacks.
            p.destroyForcibly();
        }
    }

    /**
     * Asks ffmpeg to stop as its "q" key does: it closes its output and exits.
     */
    public void sendQuitSignal() {
        Process p = process;
        if (p != null) {
            try {
                // Writing to a process that has already ended throws, and that is ignored.
                p.getOutputStream().write('q');
                p.getOutputStream().flush();
            } catch (IOException ignored) {
            }
        }
    }
}
