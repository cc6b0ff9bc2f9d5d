/*
 * Launches the game in a child JVM on the test classpath, writes the whole script to its standard
 * input, and splits its standard output into the lines printed before the first command and one
 * report per reporting command. The child echoes each command as a line starting with "> " and
 * prints the command's output. It then ends the command with "ok", or prints an "error " line
 * instead. play keeps the text printed since the last echo and files it as a report on ok. The
 * static helpers pull numbers, lines and counts out of a report for assertions.
 */
package dev.beldazo.ultimatebattle.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game as a player runs it: the stand-in's launcher in a child JVM (Mixin bootstraps once per JVM), fed typed
 * commands. {@code start} holds the lines before the first command, {@code reports} what each status, hud, screen,
 * frame and hit command printed (in order), {@code log} the child's standard error.
 */
record Game(List<String> start, List<String> reports, String log) {
    /**
     * Only commands whose first word is in this set make a report; give, tick, key and the rest
     * run unrecorded, so report indices count only these commands.
     */
    private static final Set<String> REPORTS = Set.of("status", "hud", "screen", "frame", "hit");

    /** Starts the game with {@code config} as its config dir, types {@code script} (one command a line), then quits. */
    static Game play(Path config, String script) throws IOException {
        // The child's standard error goes to a file in the config dir and is read back as the log
        // after the run.
        Path log = config.resolve("game.log");
        // Runs the same java binary and classpath as the test, so the child loads the mod and the
        // test classes; the config dir reaches it through the ultimate_battle.configDir property.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-Dultimate_battle.configDir=" + config,
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Launcher")
                .redirectError(log.toFile()).start();
        // A watchdog kills the child after 120 seconds, which ends its output and the read loop if
        // the game hangs.
        CompletableFuture.runAsync(p::destroyForcibly, CompletableFuture.delayedExecutor(120, TimeUnit.SECONDS));
        List<String> start = new ArrayList<>(), reports = new ArrayList<>();
        try (Writer in = p.outputWriter(UTF_8); BufferedReader out = p.inputReader(UTF_8)) {
            in.write(script);
            // Closing stdin after the whole script marks its end; the game then quits, and its
            // output reaches end of stream.
            in.close();
            // Stays null until the first echo, so every earlier line goes to start.
            String command = null;
            StringBuilder lines = new StringBuilder();
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("> ")) {
                    command = line.substring(2);
                    // Each echo empties the buffer, so a report holds only its own command's
                    // lines.
                    lines.setLength(0);
                } else if (command == null) {
                    start.add(line);
                } else if (line.startsWith("error ")) {
                    // Any error line fails the test at once, naming the command that caused it.
                    fail(command + ": " + line);
                } else if (!line.equals("ok")) {
                    lines.append(line).append('\n');
                } else if (REPORTS.contains(command.split(" ")[0])) {
                    reports.add(lines.toString());
                }
            }
        } finally {
            // Also runs when fail throws, so the child never outlives the test.
            p.destroyForcibly();
        }
        // Without the ready line the game never finished starting, and the log shows why.
        if (!start.contains("ready")) fail("the game did not start: " + start + "\n" + Files.readString(log));
        return new Game(start, reports, Files.readString(log));
    }

    /** The i-th report. */
    String r(int i) {
        return reports.get(i);
    }

    /** The number {@code regex}'s first group matches in {@code text}. */
    static double num(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) fail("no " + regex + " in\n" + text);
        return Double.parseDouble(m.group(1));
    }

    /** The first line of {@code text} that contains {@code part}. */
    static String line(String text, String part) {
        // fail throws, so the supplier never returns a value.
        return text.lines().filter(l -> l.contains(part)).findFirst().orElseGet(() -> fail("no " + part + " in\n" + text));
    }

    /** The numbers on that line (space, comma or = apart). */
    static double[] nums(String text, String part) {
        // Splits on space, comma and =, then keeps plain decimals: "camera pos=0.500,65.620,0.500
        // yaw=0.0" gives 0.5, 65.62, 0.5, 0.0, while words and tokens such as #E5FFFFFF are
        // dropped.
        return Arrays.stream(line(text, part).split("[ ,=]")).filter(s -> s.matches("-?\\d+(\\.\\d+)?"))
                .mapToDouble(Double::parseDouble).toArray();
    }

    /** Whether {@code regex} matches somewhere in {@code text}. */
    static boolean has(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }

    /** How many lines of {@code text} contain {@code part}. */
    static long count(String text, String part) {
        // Counts matching lines, so two hits on one line count once.
        return text.lines().filter(l -> l.contains(part)).count();
    }
}
