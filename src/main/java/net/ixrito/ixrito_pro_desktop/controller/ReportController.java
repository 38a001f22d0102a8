/*
 * Shows a report form for one item, with two optional photos and retailer, BIN and address fields,
 * and posts it through the report service. Attaching a photo reads the chosen file into a Base64
 * string held in a field, and detaching clears that field back to null, so sendReport sends
 * whatever is attached at that moment. init must run after the FXML fields are injected, because
 * it builds the file choosers that setLang later titles. setItemId supplies the item the report
 * refers to. A rejected token sends the owner window back to the sign-in view and closes this one.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.ReportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ReportController extends AbstractRootController {

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.ReportService")
    private ReportService reportService;

    @FXML
    private Label labelPhotoLabel;
    @FXML
    private TextField labelPhotoField;
    @FXML
    private Button labelPhotoAttachButton;
    @FXML
    private Button labelPhotoDetachButton;
    /**
     * Built in init and titled in setLang, so setLang must not run before init has created it.
     */
    private FileChooser labelPhotoFileChooser;
    /**
     * Base64 text of the attached label image, or null when nothing is attached; sendReport passes
     * it as is.
     */
    private String labelPhoto;

    @FXML
    private Label stickerPhotoLabel;
    @FXML
    private TextField stickerPhotoField;
    @FXML
    private Button stickerPhotoAttachButton;
    @FXML
    private Button stickerPhotoDetachButton;
    private FileChooser stickerPhotoFileChooser;
    private String stickerPhoto;

    @FXML
    private Label retailerLabel;
    @FXML
    private TextField retailerField;
    @FXML
    private Label binLabel;
    @FXML
    private TextField binField;
    @FXML
    private Label addressLabel;
    @FXML
    private TextField addressField;

    @FXML
    private Button sendButton;

    @Autowired
    @Qualifier("ReportStage")
    protected Stage stage;

    /**
     * Stays 0 unless setItemId is called before sendReport.
     */
    private int itemId;

    @FXML
    public void initialize() {
        Cache.add('@','#');
    }

    @PostConstruct
    public void init() {
        // BIN accepts at most 12 digits; any other input is reverted
        final String binMatcher = "^\\d{0,12}$";
        binField.textProperty().addListener((observable, oldText, newText) -> {
            if(!newText.matches(binMatcher)) {
                binField.setText(oldText);
            }
        });

        // Both choosers open in the working directory of the running process.
        String root = System.getProperty("user.dir");
        File rootPath = new File(root);

        labelPhotoFileChooser = new FileChooser();
        labelPhotoFileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));
        labelPhotoFileChooser.setInitialDirectory(rootPath);
        labelPhoto = null;

        stickerPhotoFileChooser = new FileChooser();
        stickerPhotoFileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));
        stickerPhotoFileChooser.setInitialDirectory(rootPath);
        stickerPhoto = null;

        retailerField.setText("");
        binField.setText("");
        addressField.setText("");

        // The stage title is set here only if the injected stage is already present; setLang
        // checks for null.
        setLang(Registry.get("lang"));
        reportController.setStage(stage);
    }

    @Override
    public void setLang(String lang){
        super.setLang(lang);
        if(stage != null) {
            // Every lookup passes "" as the default, so a missing key blanks the text instead of
            // throwing.
            stage.setTitle(messageSource.getMessage("report.title", null, "", new Locale(lang)));
        }
        labelPhotoLabel.setText(messageSource.getMessage("report.labelPhotoLabel", null, "", new Locale(lang)));
        stickerPhotoLabel.setText(messageSource.getMessage("report.stickerPhotoLabel", null, "", new Locale(lang)));
        retailerLabel.setText(messageSource.getMessage("report.retailerLabel", null, "", new Locale(lang)));
        binLabel.setText(messageSource.getMessage("report.binLabel", null, "", new Locale(lang)));
        addressLabel.setText(messageSource.getMessage("report.addressLabel", null, "", new Locale(lang)));
        sendButton.setText(messageSource.getMessage("report.sendButton", null, "", new Locale(lang)));

        labelPhotoLabel.setText(messageSource.getMessage("report.labelPhotoLabel", null, "", new Locale(lang)));
        labelPhotoAttachButton.setText(messageSource.getMessage("report.labelPhotoAttachButton", null, "", new Locale(lang)));
        labelPhotoDetachButton.setText(messageSource.getMessage("report.labelPhotoDetachButton", null, "", new Locale(lang)));
        labelPhotoFileChooser.setTitle(messageSource.getMessage("report.labelPhotoFileChooser", null, "", new Locale(lang)));

        stickerPhotoLabel.setText(messageSource.getMessage("report.stickerPhotoLabel", null, "", new Locale(lang)));
        stickerPhotoAttachButton.setText(messageSource.getMessage("report.stickerPhotoAttachButton", null, "", new Locale(lang)));
        stickerPhotoDetachButton.setText(messageSource.getMessage("report.stickerPhotoDetachButton", null, "", new Locale(lang)));
        stickerPhotoFileChooser.setTitle(messageSource.getMessage("report.stickerPhotoFileChooser", null, "", new Locale(lang)));
    }

    @FXML
    public void sendReport() {
        try {
            // The three fields are joined with ". " and empty ones are kept, so retailer "Shop",
            // BIN "123" and an empty address give "Shop. 123. ".
            String causer = retailerField.getText() + ". " + binField.getText() + ". " + addressField.getText();
            reportService.postReport(Registry.get("api_token"), itemId, causer, labelPhoto, stickerPhoto);
            Alert reportSuccess = new Alert(Alert.AlertType.INFORMATION);
            reportSuccess.setContentText(messageSource.getMessage("report.success", null, "", new Locale(Registry.get("lang"))));
            reportSuccess.showAndWait();
            // The window closes only after the user dismisses the success dialog.
            closeWindow();
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestValidationException e) {
            String lang = Registry.get("lang");
            String message = messageSource.getMessage("warning.validation", null, "", new Locale(lang));
            try {
                // The message of the validation error is read as a JSON object whose keys name the
                // rejected inputs; if it does not parse, the catch below keeps just the general
                // warning.
                Map<String, String> messBody = new ObjectMapper().readValue(e.getMessage(), HashMap.class);
                // A rejection of either photo adds one shared photo hint, and a rejected item_id
                // adds a second line, so both can appear.
                if (messBody.containsKey("label_photo") | messBody.containsKey("sticker_photo")) {
                    message += "\n" + messageSource.getMessage("warning.validation.photo", null, "", new Locale(lang));
                }
                if (messBody.containsKey("item_id")) {
                    message += "\n" + messageSource.getMessage("warning.validation.item", null, "", new Locale(lang));
                }
            } catch (Exception ignore) {
            }
            Alert warning = new Alert(Alert.AlertType.WARNING);
            warning.setTitle("");
            warning.setHeaderText("");
            warning.setContentText(message);
            warning.showAndWait();
        } catch (ApiRequestException e) {
            logger.info(e.getMessage());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setHeaderText("");
            alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
            alert.showAndWait();
        }
    }

    @FXML
    public void showLabelPhotoFileDialog() {
        // A cancelled dialog returns null, so any earlier attachment and path text stay as they
        // were.
        File photoFile = labelPhotoFileChooser.showOpenDialog(stage);
        if (photoFile != null) {
            labelPhotoField.setText(photoFile.getAbsolutePath());
            attachLabelPhoto();
        }
    }

    @FXML
    public void showStickerPhotoFileDialog() {
        File photoFile = stickerPhotoFileChooser.showOpenDialog(stage);
        if (photoFile != null) {
            stickerPhotoField.setText(photoFile.getAbsolutePath());
            attachStickerPhoto();
        }
    }

    protected void attachLabelPhoto() {
        // The path comes from the text field, so the field must hold the chosen path before this
        // runs.
        File photoFile = new File(labelPhotoField.getText());

        // If the file does not exist, or reading it fails, labelPhoto keeps its previous value and
        // the detach button is left unchanged.
        if (photoFile.exists()) {
            byte[] encodedBytes;
            try {
                // The whole file is loaded into memory and encoded; Base64 turns every 3 bytes
                // into 4 characters, so a 300 KB image becomes about 400 KB of text.
                encodedBytes = Base64.getEncoder().encode(Files.readAllBytes(photoFile.toPath()));
                labelPhoto = new String(encodedBytes);
                labelPhotoDetachButton.setVisible(true);
            } catch (IOException e) {
                logger.info(e.getMessage());
            }
        }
    }

    @FXML
    public void detachLabelPhoto() {
        // With null here, the next sendReport sends no label photo.
        labelPhoto = null;
        labelPhotoField.setText("");
        labelPhotoDetachButton.setVisible(false);
    }

    protected void attachStickerPhoto() {
        File photoFile = new File(stickerPhotoField.getText());

        if (photoFile.exists()) {
            byte[] encodedBytes;
            try {
                encodedBytes = Base64.getEncoder().encode(Files.readAllBytes(photoFile.toPath()));
                // Same steps as attachLabelPhoto, but for the sticker photo and its own field and
                // button.
                stickerPhoto = new String(encodedBytes);
                stickerPhotoDetachButton.setVisible(true);
            } catch (IOException e) {
                logger.info(e.getMessage());
            }
        }
    }

    @FXML
    public void detachStickerPhoto() {
        stickerPhoto = null;
        stickerPhotoField.setText("");
        stickerPhotoDetachButton.setVisible(false);
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    private void handleUnauthorized() {
        // Assumes this window was opened with an owner Stage; the owner, not this window, is
        // switched to the first sign-in view.
        Stage owner = (Stage) stage.getOwner();
        Scene scene = owner.getScene();
        owner.setScene(new Scene(auth1View.getView()));
        authentication1Controller.setStage(owner);
        // The old scene gets a placeholder root so its previous root node is released; in JavaFX a
        // node can be the root of only one Scene.
        scene.setRoot(new Label());
        closeWindow();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("ERROR");
        alert.setContentText(messageSource.getMessage("unauthorized.message", null, "", new Locale(Registry.get("lang"))));
        alert.showAndWait();
    }

    public void closeWindow() {
        // The window is found through the send button's scene, which assumes the button is still
        // attached to a shown scene.
        Stage st = (Stage) sendButton.getScene().getWindow();
        Scene sc = st.getScene();
        if(sc != null) {
            // Taking the root out and clearing the scene releases the loaded view, so it can be
            // placed in a new Scene when the report window is opened again.
            sc.setRoot(new Label());
            st.setScene(null);
        }
        st.close();
    }
}
