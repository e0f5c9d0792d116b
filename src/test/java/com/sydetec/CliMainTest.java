/*
 * Runs CliMain end to end as a separate JVM against a local PdfRegressionServer, started once on a
 * free port, whose address reaches the child through the pdfregression.url system property.
 * startService also builds two temporary two-page PDFs that every test shares. Each test asserts
 * an exit code and a phrase in the merged output: 0 with no differences, 1 with differences, 2 for
 * service or job errors, 3 with usage text for bad arguments, and 4 for a timeout.
 */
package com.sydetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pdfregression.PdfRegressionServer;

class CliMainTest {

    /**
     * The extra square is drawn at (300,500), 50 points wide, on a default Letter page (612x792)
     * with its origin at the bottom left; rendered with a top-left origin it spans x 300 to 350
     * and y 792-500-50=242 to 292. This region, x 290 to 370 and y 230 to 310, covers it with
     * margin.
     */
    private static final String IGNORE_CHANGE = "--ignoreRegionsJson=[{\"x\":290,\"y\":230,\"width\":80,\"height\":80}]";

    private static String serviceUrl;
    private static File base;
    private static File test;

    @BeforeAll
    static void startService() throws IOException {
        // Port 0 lets the OS pick a free port, so the real port is read back from the bound
        // address.
        serviceUrl = "http://localhost:" + PdfRegressionServer.start(0).getAddress().getPort();
        base = pdf(false);
        test = pdf(true);
    }

    // two pages, the second with one more square when changed
    private static File pdf(boolean changed) throws IOException {
        File file = File.createTempFile("pdfregression", ".pdf");
        file.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            for (int page = 0; page < 2; page++) {
                PDPage pdPage = new PDPage();
                document.addPage(pdPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
                    // Both rectangles join one path and are filled by the single fill call, so the
                    // two files differ only by the second square on page two.
                    content.addRect(50, 50, 100, 100);
                    if (changed && page == 1) {
                        content.addRect(300, 500, 50, 50);
                    }
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    // runs CliMain as a child process, the way a user does, and checks its exit code and output
    private static void assertRun(String url, int exit, String expected, String... args) throws Exception {
        // Uses the running JVM's binary and classpath so that the child finds CliMain and its
        // dependencies; the -D flag comes before the class name so it becomes a property and not a
        // program argument.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dpdfregression.url=" + url, CliMain.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout, so the expected phrase may come from either stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads to end of stream before waitFor, so the child cannot block on a full output pipe.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(exit, process.waitFor(), out);
        assertTrue(out.contains(expected), out);
    }

    @Test
    void invalidArgumentsPrintDocs() throws Exception {
        // Each argument set is expected to be rejected before any request: only a key, no key, and
        // a local file mixed with a URL.
        assertRun(serviceUrl, 3, "Parameters:", "--apiKey=k");
        assertRun(serviceUrl, 3, "Parameters:", "--baseFile=a.pdf", "--testFile=b.pdf", "--timeout=5");
        assertRun(serviceUrl, 3, "Parameters:", "--baseFile=a.pdf", "--testFileUrl=http://localhost/b.pdf", "--apiKey=k");
    }

    @Test
    void unreachableServiceIsApiError() throws Exception {
        int port;
        // Binds a free port and closes it again, so nothing listens there and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertRun("http://localhost:" + port, 2, "Failed to get job status", "--baseFile=pom.xml", "--testFile=pom.xml", "--apiKey=k");
    }

    @Test
    void comparesLocalFiles() throws Exception {
        // Page two differs in one area, so the stub reports one bounding box; ignoring that area
        // leaves none and exit 0.
        assertRun(serviceUrl, 1, "Differences: 1", "--baseFile=" + base, "--testFile=" + test, "--apiKey=k");
        assertRun(serviceUrl, 0, "Differences: 0", "--baseFile=" + base, "--testFile=" + test, "--apiKey=k", IGNORE_CHANGE);
    }

    @Test
    void comparesUrls() throws Exception {
        // file: URIs work because the stub reads each URL with URL.openStream.
        String[] urls = {"--baseFileUrl=" + base.toURI(), "--testFileUrl=" + test.toURI(), "--apiKey=k"};
        assertRun(serviceUrl, 1, "Differences: 1", urls);
        assertRun(serviceUrl, 0, "Differences: 0", urls[0], urls[1], urls[2], IGNORE_CHANGE);
    }

    @Test
    void unfinishedJobTimesOut() throws Exception {
        // The socket stays open but never answers, so the stub's fetch hangs, the job stays
        // PROCESSING and the one-second timeout has to fire.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://localhost:" + silent.getLocalPort() + "/a.pdf";
            assertRun(serviceUrl, 4, "Job timed out", "--baseFileUrl=" + url, "--testFileUrl=" + url, "--apiKey=k", "--timeout=1");
        }
    }

    @Test
    void unreadablePdfFailsJob() throws Exception {
        // pom.xml is not a PDF, so loading it fails in the stub's job thread and the job is marked
        // FAILED.
        assertRun(serviceUrl, 2, "Job failed", "--baseFile=pom.xml", "--testFile=" + test, "--apiKey=k");
    }
}
