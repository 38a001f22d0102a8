/*
 * Shows the offer text for the current language, read from a classpath file chosen by environment
 * properties. init localizes once after injection and turns on wrapping. setLang sets the title
 * when a stage is attached and reloads the text.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class OfferController extends AbstractRootController {
    @FXML
    private Label offerText;

    @FXML
    public void initialize() {
        Cache.add('@', 'Z');
    }

    @PostConstruct
    public void init() {
        setLang(Registry.get("lang"));
        offerText.setWrapText(true);
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        if (stage != null) {
            stage.setTitle(messageSource.getMessage("main.title", null, "", new Locale(lang)));
        }
        String path;
        // lang is compared with the lang.kaz and lang.eng values, and anything else falls back to
        // offer.rus; for example, a lang equal to lang.eng gives the offer.eng path.
        if (lang.equals(env.getProperty("lang.kaz"))) {
            path = env.getProperty("offer.kaz");
        } else if (lang.equals(env.getProperty("lang.eng"))) {
            path = env.getProperty("offer.eng");
        } else {
            path = env.getProperty("offer.rus");
        }
        try {
            Resource resource = new ClassPathResource(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), "UTF-8"));
            String text = "";
            // readLine strips line endings and each line is prefixed with "\n", so the text starts
            // with a line break.
            for (String txt = reader.readLine(); txt != null; txt = reader.readLine()) {
                text += "\n" + txt;
            }
            reader.close();
            offerText.setText(text);
        } catch (Exception e) {
            // On any read failure, including a missing file, the error is logged and the label
            // keeps its previous text.
            logger.info(e.getMessage());
        }
    }
}
