/*
 * Response error handler that reports no error for any HTTP status. Spring then calls handleError
 * for none of them and returns every response normally.
 */
package net.ixrito.ixrito_pro_desktop.exception.handler;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class RestTemplateResponseErrorHandler implements ResponseErrorHandler {
	/**
	 * Returning false for every status means 4xx and 5xx replies reach the caller, which must
	 * inspect the status itself.
	 */
	@Override
	public boolean hasError(ClientHttpResponse httpResponse) {
		return false;
	}

	@Override
	public void handleError(ClientHttpResponse response) {

	}
}
