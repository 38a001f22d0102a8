/*
 * Builds the RestTemplate bean from Registry settings and the api.log property. With the proxy
 * enabled, requests go through an Apache HttpClient carrying proxy credentials; otherwise they go
 * through the simple JDK-based factory. With api.log set to 1, a fresh template is built whose
 * factory buffers the chosen one and whose interceptor logs traffic. Either way, the template ends
 * with RestTemplateResponseErrorHandler.
 */
package net.ixrito.ixrito_pro_desktop.config;

import java.util.Collections;

import net.ixrito.ixrito_pro_desktop.exception.handler.RestTemplateResponseErrorHandler;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.utils.RequestResponseLoggingInterceptor;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.hobsoft.spring.resttemplatelogger.LoggingCustomizer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestConfiguration {

    /**
     * Resolved from the api.log property; if the property is absent, the placeholder cannot be
     * resolved and startup fails.
     */
    @Value("${api.log}")
    private String apiLog;

    /**
     * Builds the REST template: goes through the configured proxy when it is enabled,
     * buffers and logs requests when api.log is "1", and uses RestTemplateResponseErrorHandler.
     *
     * @return RestTemplate
     */
    @Bean(name = "RestTemplate")
    public RestTemplate restTemplate() {

        RestTemplate restTemplate ;
        boolean isProxy = false;

        // Proxy settings are read only when this bean is created, so later Registry changes do not
        // reach the existing template. Only the exact value 1 turns the proxy on.
        if ( Registry.containsKey(Registry.PROXY_ENABLE) && Registry.get(Registry.PROXY_ENABLE).equals("1") )
            isProxy = true;

        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = null;
        HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory = null;
        HttpClient httpClient;

        if (isProxy) {
            // The proxy window stores no key for a field left empty: no login is an empty one.
            String username = Registry.containsKey(Registry.PROXY_LOGIN) ? Registry.get(Registry.PROXY_LOGIN) : "";
            String password = Registry.get(Registry.PROXY_PASSWORD);
            String proxyUrl = Registry.get(Registry.PROXY_HOST);
            // An empty or missing port becomes 0; a non-numeric one throws NumberFormatException
            // and fails bean creation.
            Integer port = Integer.valueOf(Registry.containsKey(Registry.PROXY_PORT) && Registry.get(Registry.PROXY_PORT).length() > 0 ? Registry.get(Registry.PROXY_PORT) : "0");

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // AuthScope ties the credentials to the proxy host and port, so they are offered only
            // to that host.
            credsProvider.setCredentials(
                    new AuthScope(proxyUrl, port),
                    new UsernamePasswordCredentials(username, password));

            HttpHost myProxy = new HttpHost(proxyUrl, port);
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();

            // With cookie management off, no cookies are kept between requests.
            clientBuilder.setProxy(myProxy).setDefaultCredentialsProvider(credsProvider).disableCookieManagement();
            httpClient = clientBuilder.build();
            httpComponentsClientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            httpComponentsClientHttpRequestFactory.setHttpClient(httpClient);
            restTemplate = new RestTemplate(httpComponentsClientHttpRequestFactory);
        }
        else {
            simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
            restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
        }

        // Only the exact value 1 turns logging on.
        if(apiLog.equals("1")) {
            ClientHttpRequestFactory factory;

            // The buffering factory wraps the same factory chosen above, so proxy settings are
            // kept. It lets the logging interceptor read a response body that the caller can then
            // read again.
            if (isProxy)
                factory = new BufferingClientHttpRequestFactory(httpComponentsClientHttpRequestFactory);
            else
                factory = new BufferingClientHttpRequestFactory(simpleClientHttpRequestFactory);

            // The builder makes a fresh template and the one built above is discarded; its factory
            // and interceptors are set on the next lines.
            restTemplate = new RestTemplateBuilder().customizers(new LoggingCustomizer()).build();
            restTemplate.setRequestFactory(factory);

            restTemplate.setInterceptors(Collections.singletonList(new RequestResponseLoggingInterceptor()));
        }

        // Set last, so it applies to whichever template was built.
        restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());

        return restTemplate;
    }

}
