/*
 * Logs each request and response that passes through a RestTemplate to a logger appending to
 * api_requests.log, with the values of the auth_code and api_token JSON fields masked. intercept
 * logs the request, lets the chain execute it, then logs the response and returns it.
 */
package net.ixrito.ixrito_pro_desktop.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

public class RequestResponseLoggingInterceptor implements ClientHttpRequestInterceptor {

    /**
     * The SMS code of a sign-in request and the token of its answer: their values are masked in
     * the log.
     */
    private static final String SECRETS = "(\"(?:auth_code|api_token)\"\\s*:\\s*\")[^\"]*\"";

    private Logger logger;

    public RequestResponseLoggingInterceptor() {
        this.logger = Logger.getLogger("net.ixrito.ixrito_pro_desktop.utils.RequestResponseLoggingInterceptor");
        try {
            // The second argument opens the file in append mode, so entries pile up across runs in
            // the file at this relative path.
            FileHandler fileHandler = new FileHandler("api_requests.log", true);
            this.logger.addHandler(fileHandler);
        } catch (Exception e) {
            // If the file cannot be opened, the error is printed and the logger is used without
            // the file handler.
            System.out.println(e.getMessage());
        }
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        this.logRequest(request, body);
        // Logging happens on both sides of execute, so the request entry is written even when
        // execution throws.
        ClientHttpResponse response = execution.execute(request, body);
        this.logResponse(response);

        return response;
    }

    /**
     * Group 1 of SECRETS keeps the quoted field name, the colon and the opening quote, whitespace
     * included. The replacement "$1***\"" therefore turns {"api_token":"abc"} into
     * {"api_token":"***"}.
     */
    private void logRequest(HttpRequest request, byte[] body)
            throws IOException {

        // Request bodies are written to the log file with the values of SECRETS masked.
        this.logger.info(
                "request"
                        + "\n" + "method " + request.getMethod()
                        + "\n" + "URL : " + request.getURI()
                        + "\n" + "body : " + new String(body, "UTF-8").replaceAll(SECRETS, "$1***\"")
        );
    }

    private void logResponse(ClientHttpResponse response)
            throws IOException {

        // Reads the whole response body stream into a UTF-8 string so it can be logged.
        this.logger.info(
                "response"
                        + "\n" + "status " + response.getStatusCode()
                        + "\n" + "body : " + StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8).replaceAll(SECRETS, "$1***\"")
        );
    }
}
