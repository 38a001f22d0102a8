package net.ixrito.ixrito_pro_desktop;

import javafx.application.Application;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base of the desktop program: keeps the program arguments for the Spring context that start()
 * runs on the JavaFX thread, and closes that context when the program ends.
 */
public abstract class JavaFXApplicationSupport extends Application {

    /**
     * Application.launch builds the instance itself, so the arguments cannot reach it through a
     * constructor; they must be stored here before launch is called.
     */
    protected static String[] savedArgs;

    protected ConfigurableApplicationContext context;

    protected static void launchApp(Class<? extends JavaFXApplicationSupport> appClass, String[] args) {
        // This must come before launch, which blocks until the program ends.
        savedArgs = args;
        Application.launch(appClass, args);
    }

    /**
     * The subclass sets context in start; it stays null if start failed before creating it, so
     * close only when it is present.
     */
    @Override
    public void stop() throws Exception {
        super.stop();
        if (context != null) {
            context.close();
        }
    }
}
