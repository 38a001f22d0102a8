/*
 * Runs the main window of a client that sends codes to a check service and adds each returned
 * check to the table data. A session collects the keys a scanner types into a buffer, and a 50 ms
 * timer sends the whole buffer as one code once typing pauses. Without a session, a chosen series
 * prefix is joined with typed digits and sent by hand. Menu actions open six secondary windows,
 * each a single Stage that is reused: it gets a scene when opened and loses it when closed. A
 * rejected token anywhere stops the session and puts the first authentication view back on the
 * main stage.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.dto.CheckDTO;
import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.KGDAvailabilityException;
import net.ixrito.ixrito_pro_desktop.exception.MisdirectedRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.exception.WrongApiKeyException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.StoreService;
import net.ixrito.ixrito_pro_desktop.view.View;
import net.ixrito.ixrito_pro_desktop.view.ViewLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * env, messageSource, checkService, checkData, observer, stage, verificationTable and the other
 * controllers used below are not declared here, so they come from AbstractVerificationController.
 */
public class MainController extends AbstractVerificationController {

    private Logger logger = LoggerFactory.getLogger(MainController.class);

    /**
     * Put on the main stage by handleUnauthorized when the server rejects the token.
     */
    @Autowired
    @Qualifier("Authentication1View")
    private View auth1View;

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.StoreService")
    private StoreService storeService;

    @FXML
    private Menu mainMenu;
    @FXML
    private MenuItem profileMenu;
    @FXML
    private MenuItem feedbackMenu;
    @FXML
    private MenuItem pdfExportMenu;
    @FXML
    private MenuItem aboutMenu;
    @FXML
    private MenuItem offerMenu;
    @FXML
    private MenuItem logoutMenu;
    /**
     * These stages are created once in init and then reused. A null scene marks a window as
     * closed, and each show method checks for it to choose between building a new scene and
     * focusing the window already open.
     */
    private Stage profileStage;
    private Stage offerStage;
    private Stage verificationStage;
    private Stage feedbackStage;
    private Stage aboutStage;
    private Stage pdfExportStage;

    @Autowired
    @Qualifier("ProfileView")
    private View profileView;
    @Autowired
    @Qualifier("OfferView")
    private View offerView;
    @Autowired
    @Qualifier("VerificationView")
    private View verificationView;
    @Autowired
    @Qualifier("FeedbackView")
    private View feedbackView;
    @Autowired
    @Qualifier("PdfExportView")
    private View pdfExportView;
    @Autowired
    @Qualifier("AboutView")
    private View aboutView;
    @Autowired
    @Qualifier("ViewLoader")
    private ViewLoader viewLoader;

    @FXML
    private Label handleLabel;
    @FXML
    private Label seriesLabel;

    /**
     * All nine series radios join this one group, so at most one series can be selected at a time,
     * and postCheck reads which one it is.
     */
    private final ToggleGroup seriesGroup = new ToggleGroup();
    @FXML
    private RadioButton series1Radio;
    @FXML
    private RadioButton series2Radio;
    @FXML
    private RadioButton series3Radio;
    @FXML
    private RadioButton series4Radio;
    @FXML
    private RadioButton series5Radio;
    @FXML
    private RadioButton series6Radio;

    @FXML
    private RadioButton datamatrixSeries1Radio;
    @FXML
    private RadioButton datamatrixSeries2Radio;
    @FXML
    private RadioButton datamatrixSeries3Radio;

    @FXML
    private Label serialNumberLabel;
    @FXML
    private TextField serialNumberField;
    @FXML
    private Button startSessionButton;
    @FXML
    private Button stopSessionButton;
    @FXML
    private Button checkButton;
    @FXML
    private Button verificationButton;

    @FXML
    private ImageView logoImage;
    @FXML
    private ImageView seriesImage;
    @FXML
    private ImageView datamatrixSeriesImage;
    @FXML
    private ImageView lineImage;

    /**
     * Set to false in init and to true only after storeService returns a store, so later calls to
     * startSession skip the store lookup.
     */
    public boolean hasStore;
    /**
     * The check type the session timer sends, set to "excise_code" in init. postCheck declares a
     * local variable with the same name, which hides this field there.
     */
    private String type;
    /**
     * Key buffer for the current session. It is cleared when a session starts or stops and after
     * every timer tick that handles input.
     */
    private String code;
    /**
     * Time in milliseconds of the last key press, or of the session start. The timer does nothing
     * until more than 50 ms have passed since this time.
     */
    private Long receiveTime;
    /**
     * Set by a Shift press and used by the very next key only, which then clears it.
     */
    private boolean isCapital;
    /**
     * Decides whether startSession shows the session information dialog. It is false only for the
     * restart after a misdirected request, and that restart sets it back to true.
     */
    private boolean isSessionInf;
    private Timer timer;

    @FXML
    public void initialize() {
        Cache.add('@', 'i');
    }

    @PostConstruct
    public void init() {
        //on enter get check
        serialNumberField.setOnKeyPressed(event -> {
            // Enter sends the manual check and then empties the field, so the next serial number
            // starts from nothing.
            if (event.getCode() == KeyCode.ENTER) {
                postCheck();
                serialNumberField.setText("");
            }
        });

        //serial number field accept numbers only
        final String numberMatcher = "^\\d{0,9}$";
        // Any edit that leaves more than nine digits, or anything that is not a digit, is undone.
        // For example, typing "12a" restores "12". Restoring oldText fires this listener again,
        // but oldText matches, so there is no loop.
        serialNumberField.textProperty().addListener((observable, oldText, newText) -> {
            if (!newText.matches(numberMatcher)) {
                serialNumberField.setText(oldText);
            }
        });

        //set images
        try {
            // Each image path comes from an environment property and is loaded from the classpath
            // as an external URL string.
            Resource resource = new ClassPathResource(env.getProperty("image.logo-main"));
            Image img = new Image(resource.getURL().toExternalForm());
            logoImage.setImage(img);

            resource = new ClassPathResource(env.getProperty("image.line"));
            img = new Image(resource.getURL().toExternalForm());
            lineImage.setImage(img);

            resource = new ClassPathResource(env.getProperty("image.series-pdf417"));
            img = new Image(resource.getURL().toExternalForm());
            seriesImage.setImage(img);

            resource = new ClassPathResource(env.getProperty("image.series-datamatrix"));
            img = new Image(resource.getURL().toExternalForm());
            datamatrixSeriesImage.setImage(img);

        } catch (IOException e) {
            // An unreadable image stops the rest of the block, so images after it stay empty, but
            // the window still opens.
            logger.info(e.getMessage());
        }

        // With hasStore false, the first start looks up the store. With isSessionInf true, the
        // first start shows the information dialog.
        hasStore = false;
        isSessionInf = true;

        series1Radio.setToggleGroup(seriesGroup);
        series2Radio.setToggleGroup(seriesGroup);
        series3Radio.setToggleGroup(seriesGroup);
        series4Radio.setToggleGroup(seriesGroup);
        series5Radio.setToggleGroup(seriesGroup);
        series6Radio.setToggleGroup(seriesGroup);
        datamatrixSeries1Radio.setToggleGroup(seriesGroup);
        datamatrixSeries2Radio.setToggleGroup(seriesGroup);
        datamatrixSeries3Radio.setToggleGroup(seriesGroup);

        // stage may still be null at this point, which is why setLang only sets the title when
        // stage exists.
        setLang(Registry.get("lang"));

        initVerifications();

        type = "excise_code";

        // Each close handler below swaps the scene root for an empty Label and takes the scene off
        // the stage. This releases the view's node from the old scene, and the null scene tells
        // the matching show method that the window is closed.
        profileStage = new Stage();
        profileStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Stage st = (Stage) event.getSource();
                Scene sc = st.getScene();
                sc.setRoot(new Label());
                st.setScene(null);
            }
        });
        // The profile controller gets this stage, so it can close or reuse the window itself.
        profileController.setStage(profileStage);

        verificationStage = new Stage();
        verificationController.setStage(verificationStage);
        // Checks and statistics are reloaded every time the window is shown, not only the first
        // time.
        verificationStage.setOnShown(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                verificationController.getChecks();
                verificationController.updateVerificationStats();
            }
        });
        // Same release step as the profile window, which lets showVerification build a new scene
        // next time.
        verificationStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Stage st = (Stage) event.getSource();
                Scene sc = st.getScene();
                sc.setRoot(new Label());
                st.setScene(null);
            }
        });

        offerStage = new Stage();
        offerController.setStage(offerStage);
        // The window titles are read from the language once, here. setLang does not touch these
        // stages, so a later language change leaves their titles as they were.
        offerStage.setTitle(messageSource.getMessage("offer.title", null, "", new Locale(Registry.get("lang"))));
        offerStage.setResizable(false);
        // Same release step as the profile window.
        offerStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Stage st = (Stage) event.getSource();
                Scene sc = st.getScene();
                sc.setRoot(new Label());
                st.setScene(null);
            }
        });

        feedbackStage = new Stage();
        feedbackController.setStage(feedbackStage);
        feedbackStage.setTitle(messageSource.getMessage("feedback.title", null, "", new Locale(Registry.get("lang"))));
        // Same release step, which showFeedback relies on to tell that the window is closed.
        feedbackStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Stage st = (Stage) event.getSource();
                Scene sc = st.getScene();
                sc.setRoot(new Label());
                st.setScene(null);
            }
        });

        pdfExportStage = new Stage();
        pdfExportController.setStage(pdfExportStage);
        pdfExportStage.setTitle(messageSource.getMessage("pdf-export.title", null, "", new Locale(Registry.get("lang"))));
        // Same release step, which showPdfExport relies on to tell that the window is closed.
        pdfExportStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Stage st = (Stage) event.getSource();
                Scene sc = st.getScene();
                sc.setRoot(new Label());
                st.setScene(null);
            }
        });

        aboutStage = new Stage();
        aboutController.setStage(aboutStage);
        aboutStage.setTitle(messageSource.getMessage("about.title", null, "", new Locale(Registry.get("lang"))));
        // Same release step, which showAbout relies on to tell that the window is closed.
        aboutStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                Stage st = (Stage) event.getSource();
                Scene sc = st.getScene();
                sc.setRoot(new Label());
                st.setScene(null);
            }
        });
    }

    /**
     * Works in two phases. First it makes sure the account has a store; if none exists, it offers
     * the profile window and returns without starting a session. Then it resets the session state,
     * starts the polling timer and begins collecting keys.
     */
    @FXML
    public void startSession() {
        //Check Store
        if (!hasStore) {
            try {
                // Looks up the store with the saved API token. A null result means no store has
                // been set up yet.
                StoreDTO store = storeService.getStore(Registry.get("api_token"));
                if (store == null) {
                    Alert fillStore = new Alert(Alert.AlertType.CONFIRMATION);
                    fillStore.setTitle(messageSource.getMessage("fill-store.title", null, "", new Locale(Registry.get("lang"))));
                    fillStore.setHeaderText("");
                    fillStore.setContentText(messageSource.getMessage("fill-store.content", null, "", new Locale(Registry.get("lang"))));
                    ButtonType fillButton = new ButtonType(messageSource.getMessage("fill-store.fillButton", null, "", new Locale(Registry.get("lang"))));
                    fillStore.getButtonTypes().setAll(fillButton);
                    Optional<ButtonType> result = fillStore.showAndWait();
                    if (result.get() == fillButton) {
                        showProfile();
                    }
                } else {
                    // Remembered so the next start skips this request.
                    hasStore = true;
                }
            } catch (UnauthorizedException e) {
                // A rejected token ends here, and hasStore stays false, so the session block below
                // is skipped.
                handleUnauthorized("unauthorized.message");
            } catch (ApiRequestException e) {
                logger.info(e.getMessage());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("ERROR");
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                alert.showAndWait();
            }
        }
        if (hasStore) {
            // The manual check button works only while a session runs; stopSession disables it
            // again.
            checkButton.setDisable(false);
            try {
                //show session information
                if (isSessionInf) {
                    Alert sessionInf = new Alert(Alert.AlertType.INFORMATION);
                    sessionInf.setContentText(messageSource.getMessage("session-inf.content", null, "", new Locale(Registry.get("lang"))));
                    sessionInf.showAndWait();
                } else {
                    isSessionInf = true;
                }

                // Clears the table data, the buffer and the Shift flag. receiveTime is set to now,
                // so the first ticks wait for real input.
                checkData.clear();
                code = "";
                isCapital = false;
                receiveTime = System.currentTimeMillis();
                timer = new Timer(true);
                // Each start creates a new daemon Timer, which does not keep the program running
                // once its window is closed. Otherwise stopSession cancels the current one, and
                // that is the only way the polling stops.
                timer.schedule(new TimerTask() {
                    // Runs on the timer thread and hands the work to the FX thread. That thread is
                    // the one that reads and writes code and receiveTime, and shows dialogs.
                    public void run() {
                        Platform.runLater(() -> {
                            // Sends only after input pauses. For example, if a scanner types 20
                            // keys 5 ms apart, each key moves receiveTime forward, so no tick
                            // fires until more than 50 ms after the last key, and then the whole
                            // 20-character code goes out in one request.
                            if (code.length() > 0 && System.currentTimeMillis() - receiveTime > 50) {
                                // Buffers of eight characters or fewer, such as a few stray keys,
                                // are dropped by the clearing below without any request.
                                if (code.length() > 8) {
                                    try {
                                        logger.info("type " + type + " code " + code);

                                        // Sends the field type "excise_code" with the buffered
                                        // code and adds the observed result to the table data.
                                        CheckDTO check = checkService.postCheck(Registry.get("api_token"), type, code);
                                        checkData.add(observer.observeCheck(check));
                                    } catch (UnauthorizedException e) {
                                        handleUnauthorized("unauthorized.message");
                                    } catch (WrongApiKeyException e) {
                                        // The stored device code is removed before the user is
                                        // sent back to sign in.
                                        Registry.remove(Registry.DEVICE_CODE);
                                        handleUnauthorized("wrong_api_key.message");
                                    } catch (KGDAvailabilityException e) {
                                        // The timer and key capture stop before the modal dialog,
                                        // so no further codes are sent while it is open.
                                        stopSession();
                                        Alert alert = new Alert(Alert.AlertType.ERROR);
                                        alert.setTitle("");
                                        alert.setHeaderText("");
                                        alert.setContentText(messageSource.getMessage("KGD.unabailable", null, "", new Locale(Registry.get("lang"))));
                                        alert.showAndWait();
                                    } catch (ApiRequestNotFoundException e) {
                                        logger.info(e.getMessage());
                                        // Cleared before the dialog, whose wait still runs the
                                        // timer's ticks, so the code is not sent again.
                                        code = "";
                                        Alert alert = new Alert(Alert.AlertType.ERROR);
                                        alert.setTitle("ERROR");
                                        alert.setContentText(messageSource.getMessage("error.connection", null, "", new Locale(Registry.get("lang"))));
                                        ButtonType proxyButton = new ButtonType(messageSource.getMessage("proxy.proxySettingsButton", null, "", new Locale(Registry.get("lang"))));
                                        alert.getButtonTypes().setAll(proxyButton);
                                        Optional<ButtonType> result = alert.showAndWait();

                                        // The alert has only the proxy button; a dialog closed
                                        // another way returns an empty Optional.
                                        if (result.isPresent() && result.get() == proxyButton) {
                                            showProxy();
                                        }
                                    } catch (MisdirectedRequestException e) {
                                        // After the user confirms, the session restarts with
                                        // isSessionInf false, so the information dialog is
                                        // skipped. The restart creates a new timer because
                                        // stopSession cancelled the old one.
                                        stopSession();
                                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                        alert.setTitle("");
                                        alert.setHeaderText("");
                                        alert.setContentText(messageSource.getMessage("KGD.misdirected-request", null, "", new Locale(Registry.get("lang"))));
                                        ButtonType okButton = new ButtonType("OK");
                                        alert.getButtonTypes().setAll(okButton);
                                        Optional<ButtonType> result = alert.showAndWait();
                                        if (result.get() == okButton) {
                                            isSessionInf = false;
                                            startSession();
                                        }
                                    } catch (ApiRequestException e) {
                                        stopSession();
                                        logger.info(e.getMessage());
                                        Alert alert = new Alert(Alert.AlertType.ERROR);
                                        alert.setTitle("ERROR");
                                        alert.setHeaderText("");
                                        alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                                        alert.showAndWait();
                                    }
                                }
                                // Runs after every tick that found input past the pause, whether
                                // the code was sent, failed or was too short.
                                code = "";
                            }
                        });
                    }
                }, 0, 50);
                //collect scanner key presses into the code
                stage.getScene().setOnKeyPressed(event -> {
                    // Keys are taken from the whole scene. Enter is skipped, so an Enter the
                    // scanner sends at the end is not added to the code.
                    if (event.getCode() != KeyCode.ENTER) {
                        if (event.getCode() != KeyCode.SHIFT) {
                            if (event.getCode() != KeyCode.SPACE) {
                                // Appends the KeyCode name, in lower case unless Shift came just
                                // before. For example, Shift, A, B gives "Ab".
                                code += isCapital ? event.getCode().getName() : event.getCode().getName().toLowerCase();
                            } else {
                                code += " ";
                            }
                            // Shift affects only one key, so the flag is cleared after any other
                            // key that is added.
                            isCapital = false;
                        } else {
                            isCapital = true;
                        }
                        // Every key except Enter moves the pause timer forward, including a Shift
                        // press on its own.
                        receiveTime = System.currentTimeMillis();
                    }
                });

                startSessionButton.setDisable(true);
                stopSessionButton.setVisible(true);
                seriesLabel.setVisible(true);
                // Moving focus off the serial number field keeps scanned keys from being typed
                // into it.
                verificationTable.requestFocus();
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
    }

    /**
     * Works even when no session is running: timer may be null, and cancelling a Timer twice does
     * nothing. A tick already queued with runLater may still run afterwards, but it finds code
     * empty and does nothing.
     */
    @FXML
    public void stopSession() {
        if (timer != null) {
            timer.cancel();
        }

        checkButton.setDisable(true);
        // Removing the scene's key handler stops keys from being collected.
        stage.getScene().setOnKeyPressed(null);
        code = "";
        startSessionButton.setDisable(false);
        stopSessionButton.setVisible(false);
    }

    /**
     * A new scene is built from profileView each time the window is opened; when the window is
     * already open, it is only focused.
     */
    @FXML
    public void showProfile() {
        if (profileStage.getScene() == null) {
            try {
                profileStage.setScene(new Scene(profileView.getView()));
                // initOwner can only be called before a stage is first shown, so it is called only
                // while no owner is set.
                if (profileStage.getOwner() == null) {
                    profileStage.initOwner(startSessionButton.getScene().getWindow());
                }
                profileController.isMain = false;
                profileController.updateLists();
                Stage agreementStage = profileController.refreshProfile();
                // Caps the profile window at 1020 by 768.
                profileStage.setMaxHeight(768);
                profileStage.setMaxWidth(1020);
                // A rejected token has already closed the profile and taken its scene.
                if (profileStage.getScene() != null) {
                    profileStage.show();
                }
                // With no store on the server, the agreement window opens over the profile.
                if (agreementStage != null) {
                    agreementStage.show();
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setHeaderText("");
                error.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                error.showAndWait();
            }
        } else {
            profileStage.requestFocus();
        }
    }

    /**
     * Opens or focuses the verification window. Its onShown handler, set in init, reloads the data
     * on every opening.
     */
    @FXML
    public void showVerification(ActionEvent event) {
        if (verificationStage.getScene() == null) {
            try {
                verificationStage.setScene(new Scene(verificationView.getView()));
                if (verificationStage.getOwner() == null) {
                    verificationStage.initOwner(startSessionButton.getScene().getWindow());
                }
                verificationStage.show();
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        } else {
            verificationStage.requestFocus();
        }
    }

    /**
     * Unlike the other windows, this one takes stage as its owner instead of the start button's
     * window.
     */
    @FXML
    public void showOffer(ActionEvent event) {
        if (offerStage.getScene() == null) {
            try {
                offerStage.setScene(new Scene(offerView.getView()));
                if (offerStage.getOwner() == null) {
                    offerStage.initOwner(stage);
                }
                offerStage.show();
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        } else {
            offerStage.requestFocus();
        }
    }

    @FXML
    public void showFeedback(ActionEvent event) {
        if (feedbackStage.getScene() == null) {
            try {
                feedbackStage.setScene(new Scene(feedbackView.getView()));
                if (feedbackStage.getOwner() == null) {
                    feedbackStage.initOwner(startSessionButton.getScene().getWindow());
                }
                // updateFields may throw UnauthorizedException, which skips show(); the handler
                // below then removes the scene again.
                feedbackController.updateFields();
                feedbackStage.show();
            } catch (UnauthorizedException e) {
                // The scene is taken off again, so the window opens after the next sign-in.
                feedbackController.closeWindow();
                handleUnauthorized("unauthorized.message");
            } catch (ApiRequestException e) {
                logger.info(e.getMessage());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("ERROR");
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                alert.showAndWait();
            }
        } else {
            feedbackStage.requestFocus();
        }
    }

    /**
     * Follows the same pattern as showFeedback, but any other exception also shows the system
     * error dialog.
     */
    @FXML
    public void showPdfExport(ActionEvent event) {
        if (pdfExportStage.getScene() == null) {
            try {
                pdfExportStage.setScene(new Scene(pdfExportView.getView()));
                if (pdfExportStage.getOwner() == null) {
                    pdfExportStage.initOwner(startSessionButton.getScene().getWindow());
                }
                // Fills the export form before the window is shown. A rejected token skips the
                // show and closes the window.
                pdfExportController.updateFields();
                pdfExportStage.show();
            } catch (UnauthorizedException e) {
                pdfExportController.closeWindow();
                handleUnauthorized("unauthorized.message");
            } catch (Exception e) {
                logger.info(e.getMessage());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("ERROR");
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                alert.showAndWait();
            }
        } else {
            pdfExportStage.requestFocus();
        }
    }

    /**
     * There is no try block here, so an exception from getView or show reaches the FX event
     * handler.
     */
    @FXML
    public void showAbout(ActionEvent event) {
        if (aboutStage.getScene() == null) {
            aboutStage.setScene(new Scene(aboutView.getView()));
            if (aboutStage.getOwner() == null) {
                aboutStage.initOwner(startSessionButton.getScene().getWindow());
            }
            aboutStage.show();
        } else {
            aboutStage.requestFocus();
        }
    }

    /**
     * Sets the title and every menu, button and label text of the main window from messageSource
     * in the given language. An empty string is used when a key is missing.
     */
    @Override
    public void setLang(String lang) {
        super.setLang(lang);

        if (stage != null) {
            stage.setTitle(messageSource.getMessage("main.title", null, "", new Locale(lang)));
        }
        mainMenu.setText(messageSource.getMessage("menu.mainMenu", null, "", new Locale(lang)));
        profileMenu.setText(messageSource.getMessage("menu.profileMenu", null, "", new Locale(lang)));
        offerMenu.setText(messageSource.getMessage("menu.offerMenu", null, "", new Locale(lang)));
        logoutMenu.setText(messageSource.getMessage("menu.logoutMenu", null, "", new Locale(lang)));
        feedbackMenu.setText(messageSource.getMessage("menu.feedbackMenu", null, "", new Locale(lang)));
        pdfExportMenu.setText(messageSource.getMessage("menu.pdfExportMenu", null, "", new Locale(lang)));
        aboutMenu.setText(messageSource.getMessage("menu.aboutMenu", null, "", new Locale(lang)));
        startSessionButton.setText(messageSource.getMessage("main.startSessionButton", null, "", new Locale(lang)));
        stopSessionButton.setText(messageSource.getMessage("main.stopSessionButton", null, "", new Locale(lang)));
        verificationButton.setText(messageSource.getMessage("main.verificationButton", null, "", new Locale(lang)));
        handleLabel.setText(messageSource.getMessage("main.handleLabel", null, "", new Locale(lang)));
        seriesLabel.setText(messageSource.getMessage("main.seriesLabel", null, "", new Locale(lang)));
        serialNumberLabel.setText(messageSource.getMessage("main.serialNumberLabel", null, "", new Locale(lang)));
        checkButton.setText(messageSource.getMessage("main.checkButton", null, "", new Locale(lang)));
    }

    /**
     * Sends one check from the selected series and the typed digits. The first six series radios
     * send type "serial_number" and the three datamatrix radios send "bf_serial_number".
     */
    @FXML
    public void postCheck() {
        boolean isSelected = true;
        String series;
        String type;

        if (series1Radio.isSelected()) {
            series = series1Radio.getText();
            type = "serial_number";
        } else if (series2Radio.isSelected()) {
            series = series2Radio.getText();
            type = "serial_number";
        } else if (series3Radio.isSelected()) {
            series = series3Radio.getText();
            type = "serial_number";
        } else if (series4Radio.isSelected()) {
            series = series4Radio.getText();
            type = "serial_number";
        } else if (series5Radio.isSelected()) {
            series = series5Radio.getText();
            type = "serial_number";
        } else if (series6Radio.isSelected()) {
            series = series6Radio.getText();
            type = "serial_number";
        } else if (datamatrixSeries1Radio.isSelected()) {
            series = datamatrixSeries1Radio.getText();
            type = "bf_serial_number";
        } else if (datamatrixSeries2Radio.isSelected()) {
            series = datamatrixSeries2Radio.getText();
            type = "bf_serial_number";
        } else if (datamatrixSeries3Radio.isSelected()) {
            series = datamatrixSeries3Radio.getText();
            type = "bf_serial_number";
        } else {
            // No series selected means no request; a warning is shown instead.
            isSelected = false;
            series = "";
            type = "";
        }

        if (isSelected) {
            try {
                // The series radio's text is used as a prefix. For example, a radio labelled X
                // with 123456789 typed in sends X123456789.
                CheckDTO check = checkService.postCheck(Registry.get("api_token"), type, series + serialNumberField.getText());
                checkData.add(observer.observeCheck(check));
            } catch (UnauthorizedException e) {
                handleUnauthorized("unauthorized.message");
            } catch (WrongApiKeyException e) {
                Registry.remove(Registry.DEVICE_CODE);
                handleUnauthorized("wrong_api_key.message");
            } catch (KGDAvailabilityException e) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("");
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("KGD.unabailable", null, "", new Locale(Registry.get("lang"))));
                alert.showAndWait();
            } catch (MisdirectedRequestException e) {
                stopSession();
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("");
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("KGD.misdirected-request", null, "", new Locale(Registry.get("lang"))));
                ButtonType okButton = new ButtonType("OK");
                alert.getButtonTypes().setAll(okButton);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == okButton) {
                    startSession();
                }
            } catch (ApiRequestException e) {
                logger.info(e.getMessage());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("ERROR");
                alert.setHeaderText("");
                alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                alert.showAndWait();
            }
        } else {
            Alert mess = new Alert(Alert.AlertType.WARNING);
            // This warning text is hard-coded, not taken from messageSource, so it does not follow
            // the chosen language.
            mess.setContentText("Необходимо выбрать серию.");
            mess.showAndWait();
        }
    }

    /**
     * Asks for confirmation. On yes, it empties Registry and closes the main stage.
     */
    @FXML
    public void logout() {
        Alert logoutDialog = new Alert(Alert.AlertType.CONFIRMATION);
        logoutDialog.setTitle("");
        logoutDialog.setHeaderText("");
        logoutDialog.setContentText(messageSource.getMessage("logout-dialog.content", null, "", new Locale(Registry.get("lang"))));
        ButtonType yesButton = new ButtonType(messageSource.getMessage("logout-dialog.yesButton", null, "", new Locale(Registry.get("lang"))));
        ButtonType noButton = new ButtonType(messageSource.getMessage("logout-dialog.noButton", null, "", new Locale(Registry.get("lang"))));
        logoutDialog.getButtonTypes().setAll(yesButton, noButton);
        Optional<ButtonType> result = logoutDialog.showAndWait();
        if (result.get() == yesButton) {
            Registry.clear();
            stage.close();
        }
    }

    /**
     * Order matters here. stopSession runs first because it uses the stage's current scene to
     * remove the key handler. The old scene is kept before the swap, so its root can be released
     * after the authentication view takes over. The stage is then handed to the authentication
     * controller, and this controller's reference to it is cleared.
     */
    private void handleUnauthorized(String message) {
        try {
            stopSession();
            Scene scene = stage.getScene();
            stage.setScene(new Scene(auth1View.getView()));
            authentication1Controller.setStage(stage);
            stage = null;
            scene.setRoot(new Label());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setContentText(messageSource.getMessage(message, null, "", new Locale(Registry.get("lang"))));
            alert.showAndWait();
        } catch (Exception e) {
            logger.info(e.getMessage());
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setHeaderText("");
            error.setTitle("ERROR");
            error.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
            error.showAndWait();
        }
    }

    /**
     * Gives other classes the single reused profile stage.
     */
    public Stage getProfileStage() {
        return profileStage;
    }
}
