package net.ixrito.ixrito_pro_desktop.config.condition;

import javafx.application.Platform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the context starts on the JavaFX thread, as IxritoProDesktopApplication.start does;
 * TestApplication starts its context on the main thread, with no window.
 */
public class SpringTestCondition implements Condition {

    /**
     * The condition runs on the thread that builds the context; beans guarded by it are skipped in
     * a context built off the JavaFX thread.
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Platform.isFxApplicationThread();
    }
}
