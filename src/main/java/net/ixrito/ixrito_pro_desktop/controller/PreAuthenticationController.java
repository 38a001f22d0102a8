/*
 * Asks the user a yes/no question beside an image, in a window whose content can be swapped for
 * the close view. The image comes from the classpath path in the image.pre-auth property. Yes
 * closes this window. No keeps the window and shows the close view in it, and that view's button
 * then closes this window's owner.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.io.IOException;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class PreAuthenticationController extends AbstractRootController {
    @FXML
    private Label request;
    @FXML
    private ImageView imgView;
    @FXML
    private Button yesButton;
    @FXML
    private Button noButton;

    @Autowired
    @Qualifier("CloseView")
    private View closeView;
    @Autowired
    @Qualifier("MessageSource")
    private MessageSource messageSource;

    @FXML
    public void initialize() {
        Cache.add('@', 'h');
    }

    @PostConstruct
    public void init() {
        try {
            Resource resource = new ClassPathResource(env.getProperty("image.pre-auth"));
            // Image takes a URL string, so the resource URL is converted with toExternalForm. An
            // IOException from resolving it is only logged, and setLang still runs.
            Image img = new Image(resource.getURL().toExternalForm());
            imgView.setImage(img);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
        setLang(Registry.get("lang"));
    }

    @FXML
    public void clickYes(ActionEvent event) {
        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
    }

    @FXML
    public void clickNo(ActionEvent event) {
        Stage stage = (Stage) ((Button) event.getSource()).getScene().getWindow();
        // The stage is reused instead of closed, so it keeps its owner, and CloseController's
        // button closes that owner.
        stage.setScene(new Scene(closeView.getView()));
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        request.setText(messageSource.getMessage("pre-authentication.request", null, "", new Locale(lang)));
        yesButton.setText(messageSource.getMessage("pre-authentication.yesButton", null, "", new Locale(lang)));
        noButton.setText(messageSource.getMessage("pre-authentication.noButton", null, "", new Locale(lang)));
    }
}
