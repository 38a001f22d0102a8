package net.ixrito.ixrito_pro_desktop;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.anything;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withUnauthorizedRequest;

import java.util.function.Consumer;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * Found by the program's component scan in the tests: binds a MockRestServiceServer to the
 * "RestTemplate" bean as soon as it exists, so no request of a test reaches the network. The
 * requests made while the program starts get the answers of onStart, any other one a 401.
 */
@Configuration
public class MockApiConfiguration {

    /**
     * This is set before the program starts and read once, when the template bean is built.
     */
    static Consumer<MockRestServiceServer> onStart;
    /**
     * Each new context replaces this, so it always refers to the last program started.
     */
    static MockRestServiceServer server;

    @Bean
    static BeanPostProcessor mockApiBinder() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if ("RestTemplate".equals(beanName)) {
                    // The mock is bound as soon as the template bean exists, so even startup
                    // requests never reach the network. Order is ignored, so startup answers may
                    // be declared in any order.
                    server = MockRestServiceServer.bindTo((RestTemplate) bean).ignoreExpectOrder(true).build();
                    if (onStart != null) {
                        onStart.accept(server);
                    }
                    // The catch-all is declared after the startup answers, so only a request none
                    // of them matches gets the 401.
                    server.expect(ExpectedCount.manyTimes(), anything()).andRespond(withUnauthorizedRequest());
                }
                return bean;
            }
        };
    }
}
