// Stand-in for the pdfregression.com comparison service, which can't be reached from here: it serves the
// three calls CliMain makes on localhost and really compares the two PDFs, page by page, with PDFBox.
// The apiKey is taken as sent; the service's sign-in is not rebuilt.
package pdfregression;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;

public class PdfRegressionServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private static final Map<String, String> JOBS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println("Listening on http://localhost:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/pdf/analyze/files", exchange -> {
            Map<String, byte[]> parts = parts(exchange);
            byte[] base = parts.get("baseFile");
            byte[] test = parts.get("testFile");
            String ignoreRegions = new String(parts.getOrDefault("ignoreRegions", "[]".getBytes()), StandardCharsets.UTF_8);
            submit(exchange, () -> base, () -> test, MAPPER.readTree(ignoreRegions));
        });
        server.createContext("/api/pdf/analyze/urls", exchange -> {
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            submit(exchange, () -> fetch(body.get("baseFileUrl").asString()), () -> fetch(body.get("testFileUrl").asString()),
                    body.path("ignoreRegions"));
        });
        server.createContext("/api/pdf/analyze/status", exchange -> {
            String status = JOBS.get(MAPPER.readTree(exchange.getRequestBody()).get("jobId").asString());
            send(exchange, status == null ? 404 : 200, status == null ? "{}" : status);
        });
        server.start();
        return server;
    }

    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd > 0 && name.find()) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    private static void submit(HttpExchange exchange, Callable<byte[]> base, Callable<byte[]> test, JsonNode ignoreRegions)
            throws IOException {
        String jobId = UUID.randomUUID().toString();
        JOBS.put(jobId, "{\"status\":\"PROCESSING\"}");
        new Thread(() -> {
            try {
                String report = MAPPER.writeValueAsString(compare(base.call(), test.call(), ignoreRegions));
                JOBS.put(jobId, MAPPER.writeValueAsString(Map.of("status", "COMPLETED", "report", report)));
            } catch (Exception e) {
                JOBS.put(jobId, "{\"status\":\"FAILED\"}");
            }
        }).start();
        send(exchange, 200, MAPPER.writeValueAsString(Map.of("jobId", jobId)));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // renders each page at 72 dpi, so that a pixel is a PDF point with its origin at the top left
    private static Map<String, ArrayNode> compare(byte[] base, byte[] test, JsonNode ignoreRegions) throws IOException {
        try (PDDocument baseDocument = Loader.loadPDF(base); PDDocument testDocument = Loader.loadPDF(test)) {
            ArrayNode pageReports = MAPPER.createArrayNode();
            for (int page = 0; page < Math.max(baseDocument.getNumberOfPages(), testDocument.getNumberOfPages()); page++) {
                ArrayNode differences = pageReports.addObject().putArray("differences");
                if (page >= baseDocument.getNumberOfPages() || page >= testDocument.getNumberOfPages()) {
                    differences.addObject().put("message", "page only in one document");
                    continue;
                }
                BufferedImage baseImage = new PDFRenderer(baseDocument).renderImage(page);
                BufferedImage testImage = new PDFRenderer(testDocument).renderImage(page);
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
                for (int y = 0; y < Math.max(baseImage.getHeight(), testImage.getHeight()); y++) {
                    for (int x = 0; x < Math.max(baseImage.getWidth(), testImage.getWidth()); x++) {
                        if (rgb(baseImage, x, y) != rgb(testImage, x, y) && !ignored(ignoreRegions, x, y)) {
                            minX = Math.min(minX, x);
                            minY = Math.min(minY, y);
                            maxX = Math.max(maxX, x);
                            maxY = Math.max(maxY, y);
                        }
                    }
                }
                if (maxX >= 0) {
                    differences.addObject().put("x", minX).put("y", minY).put("width", maxX - minX + 1).put("height", maxY - minY + 1);
                }
            }
            return Map.of("pageReports", pageReports);
        }
    }

    private static int rgb(BufferedImage image, int x, int y) {
        return x < image.getWidth() && y < image.getHeight() ? image.getRGB(x, y) : 0;
    }

    private static boolean ignored(JsonNode ignoreRegions, int x, int y) {
        for (JsonNode region : ignoreRegions) {
            double left = region.get("x").asDouble(), top = region.get("y").asDouble();
            if (x >= left && x < left + region.get("width").asDouble() && y >= top && y < top + region.get("height").asDouble()) {
                return true;
            }
        }
        return false;
    }
}
