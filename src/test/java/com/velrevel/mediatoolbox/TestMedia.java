/*
 * Builds the test media once, in a static initializer that runs on the class's first use. ffmpeg
 * writes clip.mp4 into a fresh temp directory, two HTML pages are written beside it, and a JDK
 * HttpServer on a system-chosen loopback port serves that directory. Tests reach the files through
 * url, so they never need to know the port. ffmpeg and ffprobe must be on the PATH. Any setup
 * failure becomes an ExceptionInInitializerError, and the class stays unusable for the rest of the
 * JVM. The youtube-dl server script runs separately, started only by ytdlServer.
 */
package com.velrevel.mediatoolbox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Media that the tests make with ffmpeg (lavfi test picture and tone) and serve on 127.0.0.1:
 * /clip.mp4 (65 s, H.264 + AAC, index first as on the web), /page.html (a page with a video of
 * it), /empty.html (a page without media), /live.ts (an endless MPEG-TS stream made as it is sent)
 * and any other file put into {@link #DIR}. The youtube-dl server stand-in is started on demand.
 */
public class TestMedia {
    public static final File DIR;
    private static final int PORT;

    static {
        try {
            DIR = Files.createTempDirectory("media").toFile();
            // 64x48 pixels at 5 frames per second keep the 65 s clip small; -shortest stops at the
            // shorter input, and +faststart moves the index to the front so a reader can start
            // before the whole file arrives.
            ffmpeg("-f", "lavfi", "-i", "testsrc=duration=65:size=64x48:rate=5", "-f", "lavfi", "-i",
                    "sine=duration=65", "-c:v", "libx264", "-c:a", "aac", "-shortest", "-movflags", "+faststart", new File(DIR, "clip.mp4").getPath());
            Files.write(new File(DIR, "page.html").toPath(),
                    "<html><head><title>Test clip</title></head><body><video src=\"clip.mp4\"></video></body></html>".getBytes());
            Files.write(new File(DIR, "empty.html").toPath(), "<html><body>No media here</body></html>".getBytes());
            // Port 0 lets the system pick a free port, which is read back once the server has
            // started.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The path without its leading slash is the file name, so /clip.mp4 maps to
                // clip.mp4 in DIR.
                String name = exchange.getRequestURI().getPath().substring(1);
                try (OutputStream body = exchange.getResponseBody()) {
                    if (name.equals("live.ts")) {
                        // A length of 0 selects chunked transfer with no fixed size, which suits a
                        // stream that ends only when the client stops reading.
                        exchange.sendResponseHeaders(200, 0);
                        // -re makes ffmpeg produce at real-time speed, so the stream grows about
                        // as fast as a live one; -g 5 at 5 fps gives one key frame per second.
                        Process live = new ProcessBuilder("ffmpeg", "-v", "quiet", "-re", "-f", "lavfi", "-i",
                                "testsrc=size=64x48:rate=5", "-c:v", "libx264", "-tune", "zerolatency", "-g", "5", "-f", "mpegts", "-")
                                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
                        try (InputStream in = live.getInputStream()) {
                            in.transferTo(body);
                        } catch (IOException closed) {
                            live.destroyForcibly();
                        }
                        return;
                    }
                    File file = new File(DIR, name);
                    if (!file.isFile()) {
                        // A length of -1 sends the 404 with no body.
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    // Any name not ending in .html is sent as video/mp4, whatever the file holds.
                    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "video/mp4");
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), body);
                }
            });
            // A cached pool lets live.ts requests, which block for as long as the client reads,
            // run beside ordinary file requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            PORT = server.getAddress().getPort();
        } catch (IOException | InterruptedException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static int ytdlPort;

    /** Starts stubs/ytdl_server.py on a free port once and returns the port. */
    public static synchronized int ytdlServer() throws IOException {
        // ytdlPort 0 means not yet started; synchronized keeps two callers from starting two
        // processes.
        if (ytdlPort == 0) {
            Process server = new ProcessBuilder("python3", "stubs/ytdl_server.py", "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String banner = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
            // The first line the script prints must end in a colon and the port; the digits after
            // the last colon are parsed.
            ytdlPort = Integer.parseInt(banner.substring(banner.lastIndexOf(':') + 1));
            // The process is destroyed when the JVM exits, so one server serves every test of the
            // run.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        return ytdlPort;
    }

    public static String url(String name) {
        return "http://127.0.0.1:" + PORT + "/" + name;
    }

    public static void ffmpeg(String... args) throws IOException, InterruptedException {
        // Four fixed entries come first (ffmpeg, -v quiet and -y to overwrite), so n arguments
        // give a command of n + 4 entries.
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-v";
        command[2] = "quiet";
        command[3] = "-y";
        System.arraycopy(args, 0, command, 4, args.length);
        // inheritIO sends ffmpeg's output to the test console; any nonzero exit becomes an
        // IOException that names the full command.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + String.join(" ", command));
        }
    }

    /** ffprobe's JSON for a file or URL. */
    public static String probe(String input) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_format", "-show_streams", "-print_format", "json", input).start();
        // stdout is read to its end before waitFor, so a large JSON cannot fill the pipe and stall
        // ffprobe; a failing ffprobe does not throw here, and callers get whatever it printed.
        String json = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return json;
    }
}
