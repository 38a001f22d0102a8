package net.ixrito.ixrito_pro_desktop.view;

import javafx.scene.Parent;

/**
 * A loaded FXML view: its root node and the controller that FXMLLoader made from fx:controller.
 */
public class View {

    private final Parent view;
    /**
     * An Object, so callers must cast it. It is null when the FXML names no fx:controller.
     */
    private final Object controller;

    public View(Parent view, Object controller) {
        this.view = view;
        this.controller = controller;
    }

    public Parent getView() {
        return view;
    }

    public Object getController() {
        return controller;
    }
}
