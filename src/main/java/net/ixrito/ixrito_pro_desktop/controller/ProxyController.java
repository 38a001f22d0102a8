/*
 * Edits the proxy settings kept in Registry: an enable flag, host, port, login and password.
 * updateFields copies the stored values into the controls, with unchecked or empty for absent
 * keys. done writes back only the changed values, shows a restart notice if anything changed, and
 * closes the window. The input listeners reject whitespace in host, login and password and allow
 * at most five digits in the port.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.config.RestConfiguration;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.springframework.beans.factory.annotation.Autowired;

public class ProxyController extends AbstractRootController {
    @Autowired
    private RestConfiguration restConfiguration;

    @FXML
    private CheckBox enableCheckBox;
    @FXML
    private Label hostLabel;
    @FXML
    private TextField hostField;
    @FXML
    private Label portLabel;
    @FXML
    private TextField portField;
    @FXML
    private Label loginLabel;
    @FXML
    private TextField loginField;
    @FXML
    private Label passwordLabel;
    @FXML
    private TextField passwordField;
    @FXML
    private Button doneButton;
    @FXML
    private Button closeButton;

    @FXML
    public void initialize() {
    }

    @PostConstruct
    public void init() {
        setLang(Registry.get("lang"));
        // Matches text with a whitespace character anywhere; an edit that adds one is undone by
        // restoring the previous text.
        String spaceMatcher = ".*\\s.*";
        hostField.textProperty().addListener((observable, oldText, newText) -> {
            if (newText.matches(spaceMatcher)){
                hostField.setText(oldText);
            }
        });
        loginField.textProperty().addListener((observable, oldText, newText) -> {
            if (newText.matches(spaceMatcher)){
                loginField.setText(oldText);
            }
        });
        passwordField.textProperty().addListener((observable, oldText, newText) -> {
            if (newText.matches(spaceMatcher)){
                passwordField.setText(oldText);
            }
        });
        // Allows zero to five digits: "" or "8080" pass, while "123456" or "80a" is undone, so the
        // field can still be cleared.
        String portMatcher = "^\\d{0,5}$";
        portField.textProperty().addListener((observable, oldText, newText) -> {
            if (!newText.matches(portMatcher)){
                portField.setText(oldText);
            }
        });
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        if (stage != null) {
            stage.setTitle(messageSource.getMessage("proxy.title", null, "", new Locale(lang)));
        }
        enableCheckBox.setText(messageSource.getMessage("proxy.enableCheckBox", null, "", new Locale(lang)));
        hostLabel.setText(messageSource.getMessage("proxy.hostLabel", null, "", new Locale(lang)));
        portLabel.setText(messageSource.getMessage("proxy.portLabel", null, "", new Locale(lang)));
        loginLabel.setText(messageSource.getMessage("proxy.loginLabel", null, "", new Locale(lang)));
        passwordLabel.setText(messageSource.getMessage("proxy.passwordLabel", null, "", new Locale(lang)));
        doneButton.setText(messageSource.getMessage("proxy.doneButton", null, "", new Locale(lang)));
        closeButton.setText(messageSource.getMessage("proxy.closeButton", null, "", new Locale(lang)));
    }

    @FXML
    public void done() {
        boolean isChanged = false;
        // The flag is stored as "1" or "0" and a missing key counts as "", so with nothing stored
        // the first done always writes it: an unchecked box gives "0", which differs from "", and
        // isChanged becomes true.
        String value = (enableCheckBox.isSelected() ? "1" : "0");
        if (!value.equals((Registry.containsKey(Registry.PROXY_ENABLE) ? Registry.get(Registry.PROXY_ENABLE) : ""))) {
            isChanged = true;
            Registry.put(Registry.PROXY_ENABLE, value);
        }
        // Each text field is compared the same way; an empty field with no stored key equals ""
        // and writes nothing.
        if (!hostField.getText().equals((Registry.containsKey(Registry.PROXY_HOST) ? Registry.get(Registry.PROXY_HOST) : ""))){
            isChanged = true;
            Registry.put(Registry.PROXY_HOST, hostField.getText());
        }
        if (!portField.getText().equals((Registry.containsKey(Registry.PROXY_PORT) ? Registry.get(Registry.PROXY_PORT) : ""))){
            isChanged = true;
            Registry.put(Registry.PROXY_PORT, portField.getText());
        }
        if (!loginField.getText().equals((Registry.containsKey(Registry.PROXY_LOGIN) ? Registry.get(Registry.PROXY_LOGIN) : ""))){
            isChanged = true;
            Registry.put(Registry.PROXY_LOGIN, loginField.getText());
        }
        if (!passwordField.getText().equals((Registry.containsKey(Registry.PROXY_PASSWORD) ? Registry.get(Registry.PROXY_PASSWORD) : ""))){
            isChanged = true;
            Registry.put(Registry.PROXY_PASSWORD, passwordField.getText());
        }
        if (isChanged){
            // One notice is shown however many values changed, and it blocks until dismissed
            // before the window closes.
            Alert restartInf = new Alert(Alert.AlertType.INFORMATION);
            restartInf.setTitle("");
            restartInf.setHeaderText("");
            restartInf.setContentText(messageSource.getMessage("proxy.restart_information", null, "",
                                                                              new Locale(Registry.get("lang"))));
            restartInf.showAndWait();
        }
        closeWindow();
    }

    @FXML
    public void closeWindow() {
        // The null checks let closing work when the scene is already detached or the stage has no
        // owner; focus goes back to the owner before this window closes.
        Scene sc = stage.getScene();
        if (sc != null) {
            stage.setScene(null);
            sc.setRoot(new Label());
        }
        if (stage.getOwner() != null) {
            stage.getOwner().requestFocus();
        }
        stage.close();
    }

    public void updateFields() {
        // Uses the same defaults as done, so reopening after closing without saving shows the
        // stored values, not the discarded edits.
        if (Registry.containsKey(Registry.PROXY_ENABLE)){
            enableCheckBox.setSelected(Registry.get(Registry.PROXY_ENABLE).equals("1"));
        } else {
            enableCheckBox.setSelected(false);
        }
        if (Registry.containsKey(Registry.PROXY_HOST)){
            hostField.setText(Registry.get(Registry.PROXY_HOST));
        } else {
            hostField.setText("");
        }
        if (Registry.containsKey(Registry.PROXY_PORT)){
            portField.setText(Registry.get(Registry.PROXY_PORT));
        } else {
            portField.setText("");
        }
        if (Registry.containsKey(Registry.PROXY_LOGIN)){
            loginField.setText(Registry.get(Registry.PROXY_LOGIN));
        } else {
            loginField.setText("");
        }
        if (Registry.containsKey(Registry.PROXY_PASSWORD)){
            passwordField.setText(Registry.get(Registry.PROXY_PASSWORD));
        } else {
            passwordField.setText("");
        }
    }
}
