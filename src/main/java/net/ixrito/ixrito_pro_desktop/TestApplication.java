/*
 * Starts a Spring context only, with no JavaFX stage, passing the command-line arguments straight
 * to SpringApplication.
 */
package net.ixrito.ixrito_pro_desktop;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TestApplication {

    /**
     * Program bootstrap
     *
     * @param args program attributes
     */
    public static void main(String[] args) {
        SpringApplication.run(TestApplication.class, args);
    }
}
