/*
 * Lets the user ask for a certificate to be emailed by sending the address and the stored API
 * token through userService. init localizes the labels and rejects email edits that contain a
 * space or run past 160 characters, and updateFields fills the address from the current user. On
 * success sendRequest confirms and closes the window. Otherwise it warns about a rejected email,
 * offers proxy settings on a not-found error, shows a generic error, or, when unauthorized, moves
 * the owner window to the first authentication view.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.util.Locale;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

public class PdfExportController extends AbstractRootController {
    @FXML
    private Label infoLabel;
    @FXML
    private Label emailLabel;
    @FXML
    private TextField emailField;
    @FXML
    private Button sendButton;

    @FXML
    public void initialize() {
        Cache.add('@', '>');
    }

    @PostConstruct
    public void init() {
        setLang(Registry.get("lang"));
        emailField.textProperty().addListener((observable, oldText, newText) -> {
            // Typing a space or a 161st character restores the previous text; the listener calls
            // methods on newText, so it must never be set to null.
            if (newText.contains(" ") || newText.length() > 160) {
                emailField.setText(oldText);
            }
        });
    }

    @FXML
    public void sendRequest() {
        try {
            userService.postCertificate(Registry.get("api_token"), emailField.getText());
            Alert successMessage = new Alert(Alert.AlertType.INFORMATION);
            successMessage.setContentText(messageSource.getMessage("pdf-export.successMessage", null,
                    "", new Locale(Registry.get("lang"))));
            successMessage.showAndWait();
            closeWindow();
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestValidationException e) {
            // A validation failure is reported as an email problem, the only user input sent,
            // without reading the response body.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(messageSource.getMessage("warning.validation.email", null,
                    "", new Locale(Registry.get("lang"))));
            alert.showAndWait();
        } catch (ApiRequestNotFoundException e) {
            logger.info(e.getMessage());
            // This is caught before the general ApiRequestException handler. The alert's default
            // buttons are replaced by a single proxy-settings button, and showProxy runs only when
            // the result is that button, not when the result is empty.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setHeaderText("");
            alert.setContentText(messageSource.getMessage("error.connection", null,
                    "", new Locale(Registry.get("lang"))));
            ButtonType proxyButton = new ButtonType(messageSource.getMessage("proxy.proxySettingsButton", null,
                    "", new Locale(Registry.get("lang"))));
            alert.getButtonTypes().setAll(proxyButton);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == proxyButton) {
                showProxy();
            }
        } catch (ApiRequestException e) {
            logger.info(e.getMessage());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setHeaderText("");
            alert.setContentText(messageSource.getMessage("error.system-error", null,
                    "", new Locale(Registry.get("lang"))));
            alert.showAndWait();
        }
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        if (stage != null) {
            stage.setTitle(messageSource.getMessage("pdf-export.title", null, "", new Locale(lang)));
        }
        infoLabel.setText(messageSource.getMessage("pdf-export.infoLabel", null, "", new Locale(lang)));
        emailLabel.setText(messageSource.getMessage("pdf-export.emailLabel", null, "", new Locale(lang)));
        sendButton.setText(messageSource.getMessage("pdf-export.sendButton", null, "", new Locale(lang)));
    }

    private void handleUnauthorized() {
        // Follows the same steps as FeedbackController's handleUnauthorized: the first
        // authentication view goes onto the owner stage, the old root is blanked so its node is
        // freed, this window closes, then the error alert shows.
        Stage owner = (Stage) stage.getOwner();
        Scene scene = owner.getScene();
        owner.setScene(new Scene(auth1View.getView()));
        authentication1Controller.setStage(owner);
        scene.setRoot(new Label());
        closeWindow();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("ERROR");
        alert.setContentText(messageSource.getMessage("unauthorized.message", null, "",
                new Locale(Registry.get("lang"))));
        alert.showAndWait();
    }

    public void updateFields() throws ApiRequestException, UnauthorizedException {
        UserDTO user = userService.getUser(Registry.get("api_token"));
        // The email is set only when both the user and its email are non-null, so the
        // space-checking listener never gets null and the field keeps its text otherwise.
        if (user != null && user.getEmail() != null) {
            emailField.setText(user.getEmail());
        }
    }

    public void closeWindow() {
        // Detaches the scene and blanks its root before closing, so the root node is free for
        // another scene.
        Scene sc = stage.getScene();
        stage.setScene(null);
        sc.setRoot(new Label());
        stage.close();
    }
}
