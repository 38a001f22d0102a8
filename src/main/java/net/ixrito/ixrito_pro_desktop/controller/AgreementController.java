/*
 * Controls the agreement window. After Spring builds the bean, it loads the image found at the
 * classpath path given in the image.pre-auth property and localizes the label and both buttons.
 * Accepting closes only this window, while cancelling closes the window that owns it.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.io.IOException;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class AgreementController extends AbstractRootController {
    @FXML
    private Label agreementLabel;
    @FXML
    private ImageView imgView;
    @FXML
    private Button acceptButton;
    @FXML
    private Button cancelButton;

    /**
     * Hides the inherited messageSource with the same bean. The setLang body here uses this field,
     * while super.setLang uses the parent's.
     */
    @Autowired
    @Qualifier("MessageSource")
    private MessageSource messageSource;

    @FXML
    public void initialize() {

    }

    @PostConstruct
    public void init() {
        try {
            // An IOException while resolving the resource is logged and leaves the image unset.
            // The texts are still localized afterwards.
            Resource resource = new ClassPathResource(env.getProperty("image.pre-auth"));
            Image img = new Image(resource.getURL().toExternalForm());
            imgView.setImage(img);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }

        setLang(Registry.get("lang"));
    }

    @FXML
    public void accept(ActionEvent event) {
        // Takes the window from the clicked button rather than the stage field, so it works even
        // if setStage was never called.
        Stage stage = (Stage) ((Button)event.getSource()).getScene().getWindow();
        stage.close();
    }

    @FXML
    public void cancel(ActionEvent event) {
        // Requires setStage to have been called with a stage that has an owner. Closing the owner
        // also closes its owned windows, including this one.
        Stage ownerStage = (Stage) stage.getOwner();
        ownerStage.close();
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);

        agreementLabel.setText(messageSource.getMessage("agreement.agreementLabel", null, "", new Locale(lang)));
        acceptButton.setText(messageSource.getMessage("agreement.acceptButton", null, "", new Locale(lang)));
        cancelButton.setText(messageSource.getMessage("agreement.cancelButton", null, "", new Locale(lang)));
    }
}
