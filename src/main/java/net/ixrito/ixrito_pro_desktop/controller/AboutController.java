/*
 * Localizes the About window. After Spring builds the bean, it reads the current language code
 * from Registry and fills the window title (when a stage is set), four description labels and the
 * version label from the message source, using an empty string as the default. initialize, run on
 * FXML load, only adds a fixed entry to Cache.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

public class AboutController extends AbstractRootController {
    @FXML
    private Label description1Label;
    @FXML
    private Label description2Label;
    @FXML
    private Label description3Label;
    @FXML
    private Label description4Label;
    @FXML
    private Label versionLabel;

    @FXML
    public void initialize() {
        Cache.add('@', '3');
    }

    /**
     * setLang dereferences every label without a null check, so this relies on the FXML fields
     * already being injected when Spring calls it.
     */
    @PostConstruct
    public void init() {
        setLang(Registry.get("lang"));
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);

        // stage stays null until setStage is called, so before that only the title is skipped and
        // the labels are still translated.
        if(stage != null) {
            stage.setTitle(messageSource.getMessage("about.title", null, "", new Locale(lang)));
        }
        description1Label.setText(
                messageSource.getMessage("about.description1Label", null, "", new Locale(lang)));
        description2Label.setText(
                messageSource.getMessage("about.description2Label", null, "", new Locale(lang)));
        description3Label.setText(
                messageSource.getMessage("about.description3Label", null, "", new Locale(lang)));
        description4Label.setText(
                messageSource.getMessage("about.description4Label", null, "", new Locale(lang)));
        versionLabel.setText(
                messageSource.getMessage("about.versionLabel", null, "", new Locale(lang)));
    }
}
