/*
 * Collects a feedback message with the user's name, phone and email and submits it through
 * FeedbackService with the stored API token. After injection, init localizes the labels and adds
 * listeners that undo any edit that breaks a field's format or length. updateFields fills the
 * contact fields from the current user and clears the message. sendMessage posts the feedback and
 * then does one of four things: confirms and closes the window, shows a validation warning, shows
 * a system error, or, on an unauthorized reply, moves the owner window to the first authentication
 * view.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.FeedbackService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class FeedbackController extends AbstractRootController {
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.FeedbackService")
    private FeedbackService feedbackService;

    @FXML
    private Label nameLabel;
    @FXML
    private TextField nameField;
    @FXML
    private Label phoneLabel;
    @FXML
    private TextField phoneNumberField;
    @FXML
    private Label emailLabel;
    @FXML
    private TextField emailField;
    @FXML
    private Label messageLabel;
    @FXML
    private TextArea messageText;
    @FXML
    private Button sendButton;

    @FXML
    public void initialize() {
        Cache.add('@', '%');
    }

    @PostConstruct
    public void init() {
        setLang(Registry.get("lang"));
        // The phone must be "+7" followed only by digits, at most 12 characters, e.g.
        // "+77011234567", or a start of it ("" or "+"), so it can be cleared and typed afresh.
        // Any edit whose result breaks this is undone by restoring the previous text.
        String numberMatcher = "^(\\+(7\\d*)?)?$";
        phoneNumberField.textProperty().addListener((observable, oldText, newText) -> {
            if (!newText.matches(numberMatcher) | newText.length() > 12){
                phoneNumberField.setText(oldText);
            }
        });
        messageText.textProperty().addListener((observable, oldText, newText) -> {
            // The message is capped at 1000 characters: an edit that would make 1001 restores the
            // old text, so a paste that overflows is dropped whole, not cut short.
            if (newText.length() > 1000){
                messageText.setText(oldText);
            }
        });
        // The email is capped at 180 characters and may hold no spaces. A breaking edit restores
        // the previous text. A null text, an email the server left unset, passes.
        emailField.textProperty().addListener((observable, oldText, newText) -> {
            if (newText != null && (newText.length() > 180 | newText.contains(" "))){
                emailField.setText(oldText);
            }
        });
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        // The stage may not be attached yet when init runs, so the title is set only once one
        // exists; the labels are set either way.
        if (stage != null) {
            stage.setTitle(messageSource.getMessage("feedback.title", null, "", new Locale(lang)));
        }
        nameLabel.setText(messageSource.getMessage("feedback.nameLabel", null, "", new Locale(lang)));
        phoneLabel.setText(messageSource.getMessage("feedback.phoneLabel", null, "", new Locale(lang)));
        emailLabel.setText(messageSource.getMessage("feedback.emailLabel", null, "", new Locale(lang)));
        messageLabel.setText(messageSource.getMessage("feedback.messageLabel", null, "", new Locale(lang)));
        sendButton.setText(messageSource.getMessage("feedback.sendButton", null, "", new Locale(lang)));
    }

    @FXML
    public void sendMessage() {
        try {
            feedbackService.postFeedback(Registry.get("api_token"), phoneNumberField.getText(), emailField.getText(),
                    nameField.getText(), messageText.getText());
            // The window closes only after the confirmation is dismissed, because showAndWait
            // blocks until then.
            Alert inf = new Alert(Alert.AlertType.INFORMATION);
            inf.setContentText(messageSource.getMessage("feedback.success", null, "", new Locale(Registry.get("lang"))));
            inf.showAndWait();
            closeWindow();
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestValidationException e) {
            String lang = Registry.get("lang");
            // Starts from the generic validation warning and adds one line for each field the
            // server rejected.
            String message = messageSource.getMessage("warning.validation", null, "", new Locale(lang));
            try {
                // The exception message is read as a JSON object. A body such as {"email": ...}
                // gives the base warning plus the email hint, and both hints appear when both keys
                // are present. If the message is not valid JSON, the parse fails silently and only
                // the base warning shows.
                Map<String, String> messBody = new ObjectMapper().readValue(e.getMessage(), HashMap.class);
                if (messBody.containsKey("phone_number")) {
                    message += "\n" +
                            messageSource.getMessage("warning.validation.phone_number", null, "", new Locale(lang));
                }
                if (messBody.containsKey("email")) {
                    message += "\n" +
                            messageSource.getMessage("warning.validation.email", null, "", new Locale(lang));
                }
            } catch (Exception ex){}
            Alert warning = new Alert(Alert.AlertType.WARNING);
            warning.setTitle("");
            warning.setHeaderText("");
            warning.setContentText(message);
            warning.showAndWait();
        } catch (ApiRequestException e) {
            // Any other API failure is logged and shown as a generic system error, and the window
            // stays open.
            logger.info(e.getMessage());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setHeaderText("");
            alert.setContentText(messageSource.getMessage("error.system-error", null,
                    "", new Locale(Registry.get("lang"))));
            alert.showAndWait();
        }
    }

    private void handleUnauthorized() {
        // Puts the first authentication view into a new scene on the owner stage and hands that
        // stage to its controller. It then blanks the old scene's root, which frees that node,
        // since JavaFX lets a node be the root of only one scene at a time. This window is closed
        // before the error alert is shown.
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
        // API and authorization errors propagate before any field changes. The message is cleared
        // so each fill starts with an empty text.
        UserDTO user = userService.getUser(Registry.get("api_token"));
        phoneNumberField.setText(user.getPhoneNumber());
        emailField.setText(user.getEmail());
        nameField.setText(user.getName());
        messageText.setText("");
    }

    public void closeWindow() {
        // Detaches the scene from the stage and swaps its root for an empty label before closing,
        // so the root node can become the root of another scene.
        Scene sc = stage.getScene();
        stage.setScene(null);
        sc.setRoot(new Label());
        stage.close();
    }
}
