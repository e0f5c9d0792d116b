package com.sydetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CliMainTest {

    record Run(int exit, String out) {
    }

    // runs CliMain as a child process, the way a user does
    static Run run(String url, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dpdfregression.url=" + url, CliMain.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), out);
    }

    @Test
    void invalidArgumentsPrintDocs() throws Exception {
        for (String[] args : new String[][] {{"--apiKey=k"}, {"--baseFile=a.pdf", "--testFile=b.pdf", "--timeout=5"},
                {"--baseFile=a.pdf", "--testFileUrl=http://localhost/b.pdf", "--apiKey=k"}}) {
            Run run = run("http://localhost:1", args);
            assertEquals(3, run.exit(), run.out());
            assertTrue(run.out().contains("Parameters:"), run.out());
        }
    }

    @Test
    void unreachableServiceIsApiError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Run run = run("http://localhost:" + port, "--baseFile=pom.xml", "--testFile=pom.xml", "--apiKey=k");
        assertEquals(2, run.exit(), run.out());
        assertTrue(run.out().contains("Failed to get job status"), run.out());
    }
}
