/*
 * Starts TestApplication through SpringApplication.run and checks that the context holds the auth
 * service and the "MessageSource" bean but no "MainView" or "ViewLoader" beans. try-with-resources
 * closes the context after the checks.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.ixrito.ixrito_pro_desktop.service.impl.AuthServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Job 19: the plain Spring entry point starts its context with no window.
 */
class TestApplicationTest {

    @Test
    void contextStartsWithServicesAndNoView() {
        try (ConfigurableApplicationContext context = SpringApplication.run(TestApplication.class)) {
            assertNotNull(context.getBean(AuthServiceImpl.class));
            assertNotNull(context.getBean("MessageSource"));
            assertFalse(context.containsBean("MainView"));
            assertFalse(context.containsBean("ViewLoader"));
        }
    }
}
