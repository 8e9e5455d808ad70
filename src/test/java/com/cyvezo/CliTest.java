package com.cyvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main in a child JVM, as users start the cli, against the stand-in server from stubs/.
 */
class CliTest {
    @TempDir static Path tmp;
    static Process server;
    static String url;

    record Result(int exit, String out, String err) {}

    @BeforeAll
    static void startServer() throws IOException {
        server = new ProcessBuilder(javaBin(), "stubs/VerifyServer.java", "0",
                "k1=alice", "k2=bob", "k3=carol", "k4=dave", "k5=erin").redirectErrorStream(true).start();
        url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    static String javaBin() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    // The child sees only the given environment, so no key comes from the caller's shell.
    static Result cli(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(javaBin(), "-cp", System.getProperty("java.class.path"), "com.cyvezo.Main"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().clear();
        builder.environment().putAll(env);
        Path out = Files.createTempFile(tmp, "out", ".txt");
        Path err = Files.createTempFile(tmp, "err", ".txt");
        int exit = builder.redirectOutput(out.toFile()).redirectError(err.toFile()).start().waitFor();
        return new Result(exit, Files.readString(out), Files.readString(err));
    }

    static Result cli(String... args) throws Exception {
        return cli(Map.of("CYVEZO_URL", url), args);
    }

    static Path project(String name, String build) throws IOException {
        Path dir = tmp.resolve(name);
        Files.createDirectories(dir.resolve(".cyvezo_config/sub"));
        Files.writeString(dir.resolve(".cyvezo_config/a.conf"), "a=1\n");
        Files.writeString(dir.resolve(".cyvezo_build.json"), build);
        Files.writeString(dir.resolve(".cyvezo_verify.json"), "{}");
        Files.writeString(dir.resolve("not_sent.txt"), "x");
        return dir;
    }

    static int count(String text, String line) {
        return (int) text.lines().filter(line::equals).count();
    }

    @Test
    void bareStartAndUnknownOptionPrintUsageAndExit2() throws Exception {
        Result bare = cli();
        assertEquals(2, bare.exit());
        assertTrue(bare.out().startsWith("Usage: cli"), bare.out());
        Result unknown = cli("--bogus");
        assertEquals(2, unknown.exit());
        assertTrue(unknown.err().contains("Unknown option: '--bogus'") && unknown.err().contains("Usage: cli"), unknown.err());
    }

    @Test
    void verifySendsProjectAndPrintsEachLineOnce() throws Exception {
        Path dir = project("verify", "{\"files\": [\"A.sol\"], \"n\": [1, 2.5, true, null]}");
        Files.writeString(dir.resolve(".cyvezo_config/sub/b.conf"), "bb=22\n");
        Result r = cli("--key", "k1", "verify", dir.toString(), "--name", "v1", "--cache", "base", "--overapproximateLoops");
        assertEquals(0, r.exit(), r.err());
        assertTrue(r.out().contains("Status URL: " + url + "/jobNice/alice/v1?anonymousKey="), r.out());
        // The stand-in writes two lines a second, so a poll may come between two lines of one second.
        for (String line : new String[]{" .cyvezo_config/a.conf: 4 bytes", " .cyvezo_config/sub/b.conf: 6 bytes",
                " /.cyvezo_build.json: 47 bytes", " /.cyvezo_verify.json: 2 bytes", " Received 4 files, 59 bytes",
                " Cache name: alice_base", " overApproximateLoops: true"}) {
            assertEquals(1, count(r.out(), line), line + " in\n" + r.out());
        }
    }

    @Test
    void showOutputPrintsTheRun() throws Exception {
        assertEquals(0, cli("--key", "k2", "verify", project("show", "{}").toString(), "--name", "s1").exit());
        Result r = cli("--key", "k2", "show-output", "s1");
        assertEquals(0, r.exit(), r.err());
        assertEquals(1, count(r.out(), " Received 3 files, 8 bytes"), r.out());
    }

    @Test
    void listShowsARowPerRun() throws Exception {
        assertEquals(0, cli("--key", "k3", "verify", project("listGood", "{}").toString(), "--name", "good").exit());
        assertEquals(1, cli("--key", "k3", "verify", project("listBad", "[]").toString(), "--name", "bad").exit());
        Result r = cli("--key", "k3", "list");
        assertEquals(0, r.exit(), r.err());
        assertTrue(r.out().startsWith("User's carol executions:"), r.out());
        assertTrue(r.out().matches("(?s).*\\|0 +\\|good +\\|[-0-9T:]+ +\\|Finished +\\|" + url + "/jobNice/carol/good +\\|.*"), r.out());
        assertTrue(r.out().matches("(?s).*\\|1 +\\|bad +\\|[-0-9T:]+ +\\|Failed +\\|.*"), r.out());
    }

    @Test
    void keyIsReadFromConfFileInCyvezoFolder() throws Exception {
        Files.writeString(tmp.resolve("cli_conf.json"), "{\"cyvezoKey\": \"k5\"}");
        Result r = cli(Map.of("CYVEZO_URL", url, "CYVEZO", tmp.toString()), "list");
        assertEquals(0, r.exit(), r.err());
        assertTrue(r.out().startsWith("User's erin executions:"), r.out());
    }

    @Test
    void localFindsTheServer() throws Exception {
        Result r = cli("--local", "--key", "k1", "list");
        assertEquals(0, r.exit(), r.err());
        assertTrue(r.out().startsWith("User's alice executions:"), r.out());
    }

    @Test
    void verifyFailsWithoutConfigFolder() throws Exception {
        Files.createDirectories(tmp.resolve("empty"));
        Result r = cli("--key", "k1", "verify", tmp.resolve("empty").toString());
        assertEquals(1, r.exit());
        assertTrue(r.err().contains("Cannot read contents of dir"), r.err());
    }

    @Test
    void serverErrorsAreReportedWithExtraInfoOnlyUnderDebug() throws Exception {
        Result failed = cli("--key", "k4", "verify", project("broken", "not json").toString(), "--name", "dup");
        assertEquals(1, failed.exit());
        assertTrue(failed.err().startsWith("Server reported error: Failed to parse .cyvezo_build.json"), failed.err());
        assertFalse(failed.err().contains("Extra info:"), failed.err());
        Result debug = cli("--debug", "--key", "k4", "show-output", "dup");
        assertEquals(1, debug.exit());
        assertTrue(debug.err().contains("Extra info:\n{\"message\": \"Failed to parse .cyvezo_build.json\"}"), debug.err());
        Result repeated = cli("--key", "k4", "verify", project("repeated", "{}").toString(), "--name", "dup");
        assertEquals(1, repeated.exit());
        assertTrue(repeated.err().startsWith("Server reported error: Run name already exists: dup"), repeated.err());
    }

    @Test
    void unknownKeyIsRefused() throws Exception {
        Result r = cli("--key", "nobody", "list");
        assertEquals(1, r.exit());
        assertTrue(r.err().startsWith("Request to server failed with status 403"), r.err());
    }

    @Test
    void localFailsWhenNothingAnswers() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Result r = cli(Map.of("CYVEZO_URL", "http://127.0.0.1:" + freePort), "--local", "--key", "k1", "list");
        assertEquals(1, r.exit());
        assertTrue(r.err().startsWith("Could not find a running server"), r.err());
    }
}
