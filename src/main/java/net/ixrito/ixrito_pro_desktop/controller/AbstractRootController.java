/*
 * Base for every window controller. Spring injects shared services and one reference to each
 * screen controller, so any screen can reach the others. A language change starts in one of the
 * three menu handlers: the code is stored in Registry, pushed through setLanguage to each listed
 * controller's setLang, and then, when an API token is held, saved to the user's profile through
 * UserService. setLang here localizes the menus, and subclasses override it to add their own
 * widgets. showProxy builds the proxy window's Stage once and rebuilds its scene each time the
 * window is reopened after a close.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.util.Locale;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.UserService;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.core.env.Environment;

public abstract class AbstractRootController {
    @Autowired
    protected Environment env;
    @Autowired
    @Qualifier("MessageSource")
    protected MessageSource messageSource;
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.UserService")
    protected UserService userService;

    @Autowired
    @Qualifier("PreAuthenticationController")
    protected PreAuthenticationController preAuthenticationController;
    @Autowired
    @Qualifier("Authentication1View")
    protected View auth1View;
    @Autowired
    @Qualifier("Authentication1Controller")
    protected Authentication1Controller authentication1Controller;
    @Autowired
    @Qualifier("Authentication2Controller")
    protected Authentication2Controller authentication2Controller;
    @Autowired
    @Qualifier("AttachScannerController")
    protected AttachScannerController attachScannerController;
    @Autowired
    @Qualifier("CloseController")
    protected CloseController closeController;
    @Autowired
    @Qualifier("MainController")
    protected MainController mainController;
    @Autowired
    @Qualifier("ProfileController")
    protected ProfileController profileController;
    @Autowired
    @Qualifier("VerificationController")
    protected VerificationController verificationController;
    @Autowired
    @Qualifier("FeedbackController")
    protected FeedbackController feedbackController;
    @Autowired
    @Qualifier("OfferController")
    protected OfferController offerController;
    @Autowired
    @Qualifier("PdfExportController")
    protected PdfExportController pdfExportController;
    @Autowired
    @Qualifier("AboutController")
    protected AboutController aboutController;
    @Autowired
    @Qualifier("ReportController")
    protected ReportController reportController;
    @Autowired
    @Qualifier("ProxyView")
    protected View proxyView;
    @Autowired
    @Qualifier("ProxyController")
    protected ProxyController proxyController;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    @FXML
    protected Menu setupMenu;
    @FXML
    protected Menu langMenu;
    @FXML
    protected MenuItem proxyMenu;

    /**
     * The window this controller's view is shown in. It is null until setStage is called, which is
     * why subclasses check it before setting a title.
     */
    protected Stage stage;

    /**
     * Passes the language to each screen in this fixed list in turn. A controller that is not
     * listed keeps its old texts after a switch.
     */
    protected void setLanguage(String lang) {
        preAuthenticationController.setLang(lang);
        authentication1Controller.setLang(lang);
        authentication2Controller.setLang(lang);
        mainController.setLang(lang);
        closeController.setLang(lang);
        attachScannerController.setLang(lang);
        profileController.setLang(lang);
        verificationController.setLang(lang);
        feedbackController.setLang(lang);
        offerController.setLang(lang);
        pdfExportController.setLang(lang);
        aboutController.setLang(lang);
        reportController.setLang(lang);
        proxyController.setLang(lang);
    }

    /**
     * langMenu is dereferenced unchecked, so every view backed by a subclass must declare it.
     * setupMenu and proxyMenu are optional and skipped when absent. A missing message key yields
     * the empty default rather than an exception.
     */
    public void setLang(String lang) {
        langMenu.setText(messageSource.getMessage("menu.langMenu", null, "", new Locale(lang)));
        if (setupMenu != null) {
            setupMenu.setText(messageSource.getMessage("menu.setupMenu", null, "", new Locale(lang)));
        }

        if (proxyMenu != null) {
            proxyMenu.setText(messageSource.getMessage("menu.proxyMenu", null, "", new Locale(lang)));
        }
    }

    @FXML
    public void setKaz(ActionEvent event) {
        // The language code comes from the lang.kaz environment property. The value is read back
        // from Registry so that the UI switch and the profile update use the same code.
        Registry.put("lang", env.getProperty("lang.kaz"));
        setLanguage(Registry.get("lang"));
        // The profile is synced only when an API token is in the registry and the user is found.
        // Any exception, including a failed server call, is swallowed, so the local language
        // switch stays in effect either way.
        try {
            String apiToken = Registry.get("api_token");
            if (apiToken != null) {
                UserDTO user = userService.getUser(apiToken);
                if (user != null) {
                    user.setAppLanguage(Registry.get("lang"));
                    userService.putUser(user, apiToken);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same flow as setKaz, with the code taken from lang.rus.
     */
    @FXML
    public void setRus(ActionEvent event) {
        Registry.put("lang", env.getProperty("lang.rus"));
        setLanguage(Registry.get("lang"));
        try {
            String apiToken = Registry.get("api_token");
            if (apiToken != null) {
                UserDTO user = userService.getUser(apiToken);
                if (user != null) {
                    user.setAppLanguage(Registry.get("lang"));
                    userService.putUser(user, apiToken);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same flow as setKaz, with the code taken from lang.eng.
     */
    @FXML
    public void setEng(ActionEvent event) {
        Registry.put("lang", env.getProperty("lang.eng"));
        setLanguage(Registry.get("lang"));
        try {
            String apiToken = Registry.get("api_token");
            if (apiToken != null) {
                UserDTO user = userService.getUser(apiToken);
                if (user != null) {
                    user.setAppLanguage(Registry.get("lang"));
                    userService.putUser(user, apiToken);
                }
            }
        } catch (Exception ignored) {

        }
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Opens the proxy settings window, reusing one Stage held by proxyController, or brings it to
     * the front if it is already open.
     */
    @FXML
    public void showProxy() {
        // Creating the Stage, capping its size at 1020 by 768 and registering the close handler
        // happen only on the first call. Later calls reuse the same Stage.
        if(proxyController.getStage() == null) {
            proxyController.setStage(new Stage());
            proxyController.getStage().setMaxHeight(768);
            proxyController.getStage().setMaxWidth(1020);
            // Detaching the scene on close is what lets the next showProxy call see a null scene
            // and build a fresh view.
            proxyController.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Stage st = (Stage)event.getSource();
                    Scene sc = st.getScene();
                    sc.setRoot(new Label()); // emptying root container
                    st.setScene(null); // delete scene from stage
                }
            });
        }

        // A null scene means the window is not open, either because it has never been opened or
        // because it was closed since. Otherwise it is showing and only needs focus.
        if(proxyController.getStage().getScene() == null) {
            try {
                proxyController.getStage().setScene(new Scene(proxyView.getView()));
                // initOwner throws IllegalStateException once a stage has been shown, so the owner
                // is set only while none is assigned, which happens on the first opening.
                if(proxyController.getStage().getOwner() == null) {
                    proxyController.getStage().initOwner(stage);
                }
                // The fields are loaded before show so the window appears already filled.
                proxyController.updateFields();
                proxyController.getStage().show();
            } catch (Exception e) {
                logger.info(e.getMessage());
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setHeaderText("");
                error.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                error.showAndWait();
            }
        } else {
            proxyController.getStage().requestFocus(); // bring window on top of others
        }
    }
}
