/*
 * Loads an FXML file from a class-path path and pairs its root node with the controller that
 * FXMLLoader made for it.
 */
package net.ixrito.ixrito_pro_desktop.view;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

/**
 * Loads FXML views from the class path.
 */
public class ViewLoader {

    public View loadView(String url) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource(url));
        return new View(loader.load(), loader.getController());
    }
}
