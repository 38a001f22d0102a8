package net.ixrito.ixrito_pro_desktop.config;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The texts of every screen, from messages/messages_{ru,kk,en}.properties (UTF-8).
 */
@Configuration
public class MessageConfiguration {

    /**
     * The name matters: screens and tests look this bean up as "MessageSource".
     */
    @Bean(name = "MessageSource")
    public MessageSource messageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // Resolves on the class path to messages/messages_ru.properties, messages_kk.properties
        // and messages_en.properties.
        messageSource.setBasename("messages/messages");
        // The files hold Cyrillic and Kazakh text, so they must be read as UTF-8.
        messageSource.setDefaultEncoding("UTF-8");
        // The language is always one of the three files: never fall back to the machine's locale.
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }
}
