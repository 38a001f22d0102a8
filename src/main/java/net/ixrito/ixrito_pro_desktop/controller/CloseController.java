/*
 * Shows a localized message and one button that closes the window owning the dialog it sits in.
 * The texts are filled once after injection from the registry's language and can be refreshed
 * through setLang.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

public class CloseController {
    @FXML
    private Label infoText;
    @FXML
    private Button closeButton;

    @Autowired
    @Qualifier("MessageSource")
    private MessageSource messageSource;

    @FXML
    public void initialize() {
        Cache.add('@', '|');
    }

    @PostConstruct
    public void init() {
        setLang(Registry.get("lang"));
    }

    @FXML
    public void clickClose(ActionEvent event) {
        ((Stage) ((Stage) ((Button) event.getSource()).getScene().getWindow()).getOwner()).close();
    }

    public void setLang(String lang) {
        // The default "" makes a missing key give an empty text instead of an exception; lang must
        // not be null, since new Locale rejects null.
        infoText.setText(messageSource.getMessage("close.infoText", null, "", new Locale(lang)));
        closeButton.setText(messageSource.getMessage("close.closeButton", null, "", new Locale(lang)));
    }
}
