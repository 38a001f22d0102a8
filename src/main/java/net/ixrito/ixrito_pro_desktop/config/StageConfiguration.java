/*
 * Provides a reusable report preview stage, registered only when SpringTestCondition matches. Its
 * close handler empties and detaches the scene, so the next use must set a new scene.
 */
package net.ixrito.ixrito_pro_desktop.config;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.ixrito.ixrito_pro_desktop.config.condition.SpringTestCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(SpringTestCondition.class)
public class StageConfiguration {

    /**
     * Preview stage setup for report rendering
     *
     * @return Report preview stage
     * @see Stage
     */
    @Bean(name = "ReportStage")
    public Stage reportStage() {
        // JavaFX requires a Stage to be created on its application thread, so this bean relies on
        // the context being built from that thread.
        Stage stage = new Stage();
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Scene sc = stage.getScene();
                if (sc != null) {
                    // Swapping in an empty Label drops the scene's hold on the report nodes before
                    // the scene itself is detached from the stage.
                    sc.setRoot(new Label());
                    stage.setScene(null);
                }
            }
        });
        return stage;
    }
}
