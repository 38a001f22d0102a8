/*
 * First login screen: takes a phone number, asks the server to send an SMS code to it, and on
 * success hands the window and the number to the second login screen. init loads the logo and sets
 * the texts. It also attaches a listener that rejects any edit outside the +7 pattern and an Enter
 * handler that runs login. On failure the window stays here with a warning for each kind of error,
 * and a connection failure offers a proxy-settings button.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.SmsCodeException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class Authentication1Controller extends AbstractAuthenticationController {

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    @Qualifier("Authentication2View")
    private View auth2View;

    @FXML
    private Label phoneNumberLabel;

    @FXML
    private TextField phoneNumberField;

    @FXML
    private Label onlyPhoneLabel;

    @FXML
    private Label formatPhoneLabel;

    @FXML
    private Button loginButton;

    @FXML
    public void initialize() {
        Cache.add('@', '4');
    }

    @PostConstruct
    public void init() {
        try {
            Resource resource = new ClassPathResource(env.getProperty("image.logo"));
            Image img = new Image(resource.getURL().toExternalForm());
            logoImage.setImage(img);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
        setLang(Registry.get("lang"));
        // Text must start with "+7" followed only by digits, e.g. "+77011234567" is 12 characters,
        // or be a start of it ("" or "+"), so the number can be cleared and typed afresh.
        String numberMatcher = "^(\\+(7\\d*)?)?$";
        phoneNumberField.textProperty().addListener((observable, oldText, newText) -> {
            // Any edit that breaks the pattern or exceeds 12 characters is undone by restoring the
            // old text.
            if ((!newText.matches(numberMatcher)) | (newText.length() > 12)) {
                // Restoring oldText fires the listener again, but that text has already passed the
                // check, so it goes no further.
                phoneNumberField.setText(oldText);
            }
        });
        // Pressing Enter in the field submits just like the login button.
        phoneNumberField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                login();
            }
        });
    }

    @FXML
    public void login() {
        // Only a full 12-character number such as "+77011234567" is sent. The field listener
        // already enforces +7 and digits, so length alone marks a complete number; shorter text
        // gets the validation warning without any request.
        if (phoneNumberField.getText().length() == 12) {
            // Saved before the request, so the number stays in Registry even when the request
            // fails.
            Registry.put("phone_number", phoneNumberField.getText());
            try {
                authService.requestSmsCode(phoneNumberField.getText());
                // The second screen needs the number to request the token, so it is written
                // straight into its field.
                authentication2Controller.phoneNumber = phoneNumberField.getText();
                Scene authScene = stage.getScene();
                stage.setScene(new Scene(auth2View.getView()));
                // Replacing the old root detaches this view from the scene so it can be placed in
                // a new scene later; the stage then passes to the second controller and is dropped
                // here.
                authScene.setRoot(new Label());
                authentication2Controller.setStage(stage);
                stage = null;
            } catch (ApiRequestValidationException e) {
                // The server rejected the number, so the same warning as for a short number is
                // shown.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setContentText(messageSource.getMessage("error.phone-validation", null,
                        "",
                        new Locale(Registry.get("lang"))));
                alert.showAndWait();
            } catch (ApiRequestNotFoundException e) {
                logger.info(e.getMessage());
                // A not-found failure is reported as a connection problem, and the alert's buttons
                // are replaced by a single proxy-settings button.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("error.connection", null,
                        "",
                        new Locale(Registry.get("lang"))));
                ButtonType proxyButton = new ButtonType(messageSource.getMessage("proxy.proxySettingsButton", null,
                        "",
                        new Locale(Registry.get("lang"))));
                alert.getButtonTypes().setAll(proxyButton);
                Optional<ButtonType> result = alert.showAndWait();
                // With only one button, closing the dialog another way leaves the result empty.
                if (result.isPresent() && result.get() == proxyButton) {
                    System.out.println("push proxyButton");
                    showProxy();
                }
            } catch (SmsCodeException e) {
                logger.info(e.getMessage());
                // SmsCodeException is shown as the pending message, leaving the user on this
                // screen.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("error.pending", null,
                        "",
                        new Locale(Registry.get("lang"))));
                alert.showAndWait();
            } catch (Exception e) {
                // Any other failure is logged and shown as a system error.
                logger.info(e.getMessage());
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("error.system-error", null,
                        "",
                        new Locale(Registry.get("lang"))));
                alert.showAndWait();
            }
        } else {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(messageSource.getMessage("error.phone-validation", null,
                    "",
                    new Locale(Registry.get("lang"))));
            alert.showAndWait();
        }
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        if (stage != null) {
            stage.setTitle(messageSource
                    .getMessage("authentication.title", null, "", new Locale(lang)));
        }
        phoneNumberLabel.setText(messageSource
                .getMessage("authentication.phoneNumberLabel", null, "", new Locale(lang)));
        onlyPhoneLabel.setText(messageSource
                .getMessage("authentication.onlyPhoneLabel", null, "", new Locale(lang)));
        formatPhoneLabel.setText(messageSource
                .getMessage("authentication.formatPhoneLabel", null, "", new Locale(lang)));
        loginButton.setText(messageSource
                .getMessage("authentication.loginButton", null, "", new Locale(lang)));
    }

    private void setStyle() {
        // Sets the inline styles of the phone field and login button to empty; the label and scene
        // built here are local and are discarded when the method returns.
        Label label = new Label("Hello @FontFace");
        Scene scene = new Scene(label);
        scene.getStylesheets().add("http://font.samples/web?family=samples");
        phoneNumberField.setStyle("");
        loginButton.setStyle("");
    }
}
