/*
 * Provides the Log bean, a java.util.logging logger that also appends to a file.
 */
package net.ixrito.ixrito_pro_desktop.config;

import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LogConfiguration {

    @Bean(name = "Log")
    public Logger log() {
        Logger logger = Logger.getLogger(LogConfiguration.class.getName());
        boolean append = true;
        try {
            // With append true, earlier entries are kept; the file is relative to the working
            // directory. If it cannot be opened, the message is printed and the logger is returned
            // without a file handler.
            FileHandler fileHandler = new FileHandler("error.log", append);
            logger.addHandler(fileHandler);
        }
        catch(Exception e) {
            System.out.println(e.getMessage());
        }

        return logger;
    }
}
