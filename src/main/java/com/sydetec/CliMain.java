/*
 * Command-line client that sends two PDFs to a remote comparison service, polls the resulting job,
 * and turns the outcome into a process exit code. main parses key=value arguments, then submits
 * either two local files as a multipart upload or two URLs as JSON, and reads the job id from the
 * JSON reply. It then polls the status endpoint every four seconds until the job reaches a
 * terminal status or the timeout passes. On completion it parses the nested report and sums the
 * differences over all pages. Every request goes through one shared RestClient whose base URL is
 * taken from the system property pdfregression.url, falling back to PROD_URL.
 */
package com.sydetec;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

public class CliMain {

    /**
     * Base URL used only when the pdfregression.url system property is not set.
     */
    public static final String PROD_URL = "https://pdfregression.com";

    public static final String API_KEY_PARAM = "--apiKey";
    public static final String BASE_FILE_URL_PARAM = "--baseFileUrl";
    public static final String TEST_FILE_URL_PARAM = "--testFileUrl";
    public static final String BASE_FILE_PARAM = "--baseFile";
    public static final String TEST_FILE_PARAM = "--testFile";
    public static final String IGNORE_REGIONS_JSON_PARAM = "--ignoreRegionsJson";
    public static final String TIMEOUT_PARAM = "--timeout";
    /**
     * Seconds; polling stops once this much time has elapsed since the first sleep began.
     */
    public static final int DEFAULT_TIMEOUT = 300;

    /**
     * Shared mapper for parsing every server reply and the ignore-region JSON given on the command
     * line.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Built once at class initialisation, so the system property has to be set on the JVM command
     * line; setting it later has no effect.
     */
    private static final RestClient restClient =
            RestClient.builder()
                    .baseUrl(System.getProperty("pdfregression.url", PROD_URL))
                    .build();

    public static void main(String[] args) {

        // Parsing comes first so the checks below can look up options by their key.
        Map<String, String> argsMap = parseArgs(args);

        // Counts raw arguments, not parsed ones, because a valid call needs at least the key plus
        // two inputs, for example --apiKey=k --baseFile=a.pdf --testFile=b.pdf.
        if (args.length < 3) {
            System.out.println("Missing required parameters");
            printDocs();
            System.exit(3);
        }

        if (!argsMap.containsKey(API_KEY_PARAM)) {
            System.out.println("Missing api key");
            printDocs();
            System.exit(3);
        }

        System.out.println("Starting PDF Comparison...");

        String jobId;
        String apiKey = argsMap.get(API_KEY_PARAM);
        String ignoreJson = argsMap.get(IGNORE_REGIONS_JSON_PARAM);

        String executeResponse;
        try {
            // A pair is used only when both of its members are present, and local files win when
            // both pairs are given; --baseFile alone together with both URL options selects the
            // URL route.
            if (argsMap.containsKey(BASE_FILE_PARAM) && argsMap.containsKey(TEST_FILE_PARAM)) {
                executeResponse = executeAnalyzeFiles(argsMap.get(BASE_FILE_PARAM), argsMap.get(TEST_FILE_PARAM), apiKey, ignoreJson);
            } else if (argsMap.containsKey(BASE_FILE_URL_PARAM) && argsMap.containsKey(TEST_FILE_URL_PARAM)) {
                executeResponse = executeAnalyzeUrls(argsMap.get(BASE_FILE_URL_PARAM), argsMap.get(TEST_FILE_URL_PARAM), apiKey, ignoreJson);
            } else {
                printDocs();
                System.exit(3);
                // The return after exit is needed by the compiler's definite-assignment rules,
                // since executeResponse is read below.
                return;
            }
        } catch (Exception e) {
            System.out.println("Failed to get job status: " + e.getMessage());
            System.exit(2);
            return;
        }
        jobId = MAPPER.readTree(executeResponse).get("jobId").asString();

        String report;

        System.out.println("Waiting for job to finish...");

        // For example --timeout=20 gives a limit of 20 * 1000 = 20000 ms; the long cast keeps
        // large values from overflowing int.
        int timeout = argsMap.containsKey(TIMEOUT_PARAM) ? Integer.parseInt(argsMap.get(TIMEOUT_PARAM)) : DEFAULT_TIMEOUT;
        try {
            String statusResponse;
            String jobStatus;
            long start = System.currentTimeMillis();

            // Sleeping before each request means the first status check happens about four seconds
            // after submission. With a 20 s timeout, about five checks run before the elapsed time
            // reaches 20000 ms.
            do {
                Thread.sleep(4000);
                statusResponse = executeStatus(jobId, apiKey);
                jobStatus = MAPPER.readTree(statusResponse).get("status").asString();
                System.out.println("Current status: " + jobStatus);
            } while (!jobStatus.equals("COMPLETED") && !jobStatus.equals("REJECTED") && !jobStatus.equals("FAILED")
                    && System.currentTimeMillis() - start < (long) timeout * 1000);

            // The terminal status is tested before the timeout, so a job that completes on the
            // last poll still counts as finished.
            if (jobStatus.equals("COMPLETED")) {
                System.out.println("Job finished");
                // The report arrives as a JSON string inside the status JSON, so it is parsed a
                // second time.
                report = MAPPER.readTree(statusResponse).get("report").asString();

                JsonNode pageReports = MAPPER.readTree(report).get("pageReports");

                int diffs = getDifferencesTotal(pageReports);

                System.out.println("Differences: " + diffs);
                // Exit code 0 means no differences and 1 means at least one, which lets scripts
                // detect a regression.
                System.exit(diffs == 0 ? 0 : 1);
            } else if (jobStatus.equals("REJECTED") || jobStatus.equals("FAILED")) {
                System.out.println("Job failed");
                System.exit(2);
            } else {
                System.out.println("Job timed out");
                System.exit(4);
            }
        } catch (Exception e) {
            System.out.println("Failed to get job status: " + e.getMessage());
            System.exit(2);
        }
    }

    /**
     * Adds up the length of each page's differences array; pages with 2 and 0 differences give 2,
     * and an empty pageReports array gives 0.
     */
    private static int getDifferencesTotal(JsonNode pageReports) {
        int total = 0;
        for (JsonNode pageReport : pageReports) {
            total += pageReport.get("differences").size();
        }

        return total;
    }

    /**
     * Arguments without '=' or with an empty value are dropped, and a repeated key keeps its last
     * value because later puts overwrite.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> argsMap = new HashMap<>();
        for (String arg : args) {
            // split on the first '=' only, so values may themselves contain '='
            String[] parts = arg.split("=", 2);
            if (parts.length == 2 && !parts[1].isEmpty()) {
                argsMap.put(parts[0], parts[1]);
            }
        }
        return argsMap;
    }

    /**
     * Builds a multipart form in which FileSystemResource supplies each file's content from its
     * path; the ignore regions are sent as a raw string part, and only when they are non-empty.
     */
    private static String executeAnalyzeFiles(String baseFileName, String testFileName, String apiKey, String ignoreRegionsJson) {
        MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
        requestBody.add("baseFile", new FileSystemResource(baseFileName));
        requestBody.add("testFile", new FileSystemResource(testFileName));
        requestBody.add("apiKey", apiKey);
        if (ignoreRegionsJson != null && !ignoreRegionsJson.isEmpty()) {
            requestBody.add("ignoreRegions", ignoreRegionsJson);
        }

        System.out.println("Sending request to server...");
        System.out.println("Uploading files to server...");

        // retrieve() throws on error status codes; main catches that and exits with 2.
        String result = restClient.post()
                .uri("/api/pdf/analyze/files")
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(requestBody)
                .retrieve()
                .body(String.class);

        System.out.println("- Upload complete");
        System.out.println("- Comparison started");
        System.out.println("Job id: " + result);

        return result;
    }

    /**
     * Sends a JSON body in which ignoreRegions is first parsed into plain objects, so it is
     * embedded as nested JSON rather than as a string; malformed input throws here and main exits
     * with 2.
     */
    private static String executeAnalyzeUrls(String baseFileUrl, String testFileUrl, String apiKey, String ignoreRegionsJson) {
        Map<String, Object> requestBody = new HashMap<>();

        requestBody.put("baseFileUrl", baseFileUrl);
        requestBody.put("testFileUrl", testFileUrl);
        requestBody.put("apiKey", apiKey);
        if (ignoreRegionsJson != null && !ignoreRegionsJson.isEmpty()) {
            requestBody.put("ignoreRegions", MAPPER.readValue(ignoreRegionsJson, Object.class));
        }

        System.out.println("Sending request to server...");

        String result = restClient.post()
                .uri("/api/pdf/analyze/urls")
                .body(requestBody)
                .contentType(MediaType.APPLICATION_JSON)
                .retrieve()
                .body(String.class);

        System.out.println("- Comparison started");
        System.out.println("Job id: " + result);

        return result;
    }

    /**
     * Sends the job id and key as a JSON body on a GET request and returns the raw reply, which
     * main parses for status and report.
     */
    private static String executeStatus(String jobId, String apiKey) {
        Map<String, String> requestBody = Map.of("jobId", jobId, "apiKey", apiKey);

        return restClient.method(HttpMethod.GET)
                .uri("/api/pdf/analyze/status")
                .body(requestBody)
                .retrieve()
                .body(String.class);
    }

    /**
     * Prints the accepted options, the exit codes that main uses, and sample command lines built
     * from the parameter constants so they stay in step with parseArgs.
     */
    private static void printDocs() {
        System.out.println("Parameters:\n");
        System.out.println("\t\t" + BASE_FILE_PARAM + " local PDF file to be treated as base file");
        System.out.println("\t\t" + TEST_FILE_PARAM + " local PDF file to be treated as test file");
        System.out.println("\t\t" + BASE_FILE_URL_PARAM + " (alternative to local file) url to the base PDF file");
        System.out.println("\t\t" + TEST_FILE_URL_PARAM + " (alternative to local file) url to the test PDF file");
        System.out.println("\t\t" + API_KEY_PARAM + " your user api key");
        System.out.println("\t\t" + IGNORE_REGIONS_JSON_PARAM + " (optional) json array of pdf regions to ignore");
        System.out.println("\t\t" + TIMEOUT_PARAM + " (optional) timeout in seconds, default " + DEFAULT_TIMEOUT + "\n");

        System.out.println("Return codes:");
        System.out.println("0 = success, no differences");
        System.out.println("1 = regression detected");
        System.out.println("2 = API error");
        System.out.println("3 = invalid arguments");
        System.out.println("4 = timeout");

        System.out.println("\nExamples:\n");
        System.out.println("java -jar pdfregression.jar " + BASE_FILE_PARAM + "=a.pdf " + TEST_FILE_PARAM + "=b.pdf " + API_KEY_PARAM + "=xxx");
        System.out.println("java -jar pdfregression.jar " + BASE_FILE_URL_PARAM + "=http://localhost/test/a.pdf " + TEST_FILE_URL_PARAM + "=http://localhost/test/b.pdf " + API_KEY_PARAM + "=xxx");
        System.out.println("java -jar pdfregression.jar " + BASE_FILE_PARAM + "=a.pdf " + TEST_FILE_PARAM + "=b.pdf " + API_KEY_PARAM + "=xxx " + TIMEOUT_PARAM + "=20 "
                + IGNORE_REGIONS_JSON_PARAM + "=[{\\\"x\\\":10,\\\"y\\\":10,\\\"width\\\":100,\\\"height\\\":100}]");
    }
}
