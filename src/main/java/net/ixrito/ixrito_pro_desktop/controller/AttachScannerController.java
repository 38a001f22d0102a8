/*
 * Reads a device code typed in by a scanner that acts as a keyboard, registers it with the server
 * under a token handed in beforehand, then moves the shared window to the main, profile or login
 * screen. startScan installs a key handler on the window's scene that builds deviceCode key by
 * key. It also starts a 50 ms repeating timer that, on the JavaFX thread, posts the code once it
 * is longer than 10 characters and no key has come for over 500 ms. setApiToken and setStage must
 * be called before startScan, and the token reaches Registry only after the server accepts the
 * device. Each screen change passes the stage to the next controller and clears this controller's
 * reference.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.CheckService;
import net.ixrito.ixrito_pro_desktop.service.DeviceService;
import net.ixrito.ixrito_pro_desktop.service.StoreService;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class AttachScannerController extends AbstractRootController {
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.DeviceService")
    private DeviceService deviceService;
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.CheckService")
    private CheckService checkService;
    @Autowired
    @Qualifier("ProfileView")
    private View profileView;
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.StoreService")
    private StoreService storeService;
    @Autowired
    @Qualifier("MainView")
    private View mainView;

    @Value("${application.type}")
    private String applicationType;

    @FXML
    private ImageView infoImage;

    @FXML
    private Label infoLabel;

    /**
     * Characters collected since the last startScan, which resets it to empty; written by the key
     * handler and read by the timer task, both on the JavaFX thread.
     */
    private String deviceCode;
    /**
     * Time of the last non-Enter key in epoch milliseconds; the timer compares it with the current
     * time to detect that the scanner has stopped typing.
     */
    private Long receiveTime;
    /**
     * Set by a Shift press so that only the next key is appended in its upper-case name, then
     * cleared again.
     */
    private boolean isCapital;
    /**
     * Created anew by each startScan and cancelled as soon as a complete code is taken.
     */
    private Timer timer;
    /**
     * Token held here rather than in Registry until a device is attached; it is cleared once it
     * has been stored in Registry.
     */
    private String apiToken;

    public void setApiToken(String apiToken) {
        this.apiToken=apiToken;
    }

    @FXML
    public void initialize() {
        Cache.add('@', '^');
    }

    @PostConstruct
    public void init() {
        try {
            Resource resource = new ClassPathResource(env.getProperty("image.attach-scanner"));
            Image img = new Image(resource.getURL().toExternalForm());
            infoImage.setImage(img);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
        setLang(Registry.get("lang"));
    }

    /**
     * Each call resets the code and the timestamp and replaces the scene's key handler, so calling
     * it again after an error alert restarts collection from empty.
     */
    public void startScan() {
        isCapital = false;
        // Captured once so that the timer can remove the key handler from this scene even after
        // stage has been handed on and set to null.
        Scene scene = stage.getScene();
        this.deviceCode = "";
        this.receiveTime = System.currentTimeMillis();
        // A daemon timer, so that it does not keep the program running once its window is closed.
        timer = new Timer(true);
        // the scanner is treated as finished once no key arrived for 500 ms
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The check and all UI work run on the JavaFX thread, since the timer thread must
                // not touch the scene or open alerts.
                Platform.runLater(() -> {
                    // Example: a 16-character code whose last key came 520 ms ago passes both
                    // tests, while ten characters or fewer, or a key within the last 500 ms, keep
                    // collecting. Enter never ends a scan, because the key handler ignores it.
                    if (deviceCode.length() > 10 && System.currentTimeMillis() - receiveTime > 500) {
                        isCapital = false;
                        // The handler is removed and the timer cancelled first, so further keys
                        // and ticks cannot change or repost the code while the request and any
                        // dialog are open.
                        scene.setOnKeyPressed(null);
                        timer.cancel();
                        try {
                            // The status picks the next step: 200 attaches the device, 404 and 422
                            // show an error and rescan, and 401 returns to login. Any other status
                            // does nothing further.
                            final int status = deviceService.postDevice(deviceCode, applicationType, apiToken);
                            if (status == 200) {
                                // The token becomes the session token only now, and the scanned
                                // code is stored under DEVICE_CODE.
                                Registry.put("api_token", apiToken);
                                apiToken=null;
                                Registry.put(Registry.DEVICE_CODE, deviceCode);
                                StoreDTO store=storeService.getStore(Registry.get("api_token"));
                                // The main screen opens only when the store exists, dgd, ugd and
                                // type are non-null, and every listed text field is non-null and
                                // non-empty; otherwise the profile screen opens. Each operand is
                                // null-guarded, so evaluating all of them with & cannot fail.
                                if(store!=null &&
                                        ((store.getDgd()!=null)&(store.getUgd()!=null)&(store.getType()!=null)&
                                        (store.getBuisnessFullLegalName()!=null ? store.getBuisnessFullLegalName().length()>0 : false)&
                                                (store.getLicenseNumber()!=null ? store.getLicenseNumber().length()>0 : false)&
                                                (store.getBuisnessBin()!=null ? store.getBuisnessBin().length()>0 : false)&
                                                (store.getBuisnessStoreAddress()!=null ? store.getBuisnessStoreAddress().length()>0 : false)&
                                                (store.getBuisnessStoreName()!=null ? store.getBuisnessStoreName().length()>0 : false)&
                                                (store.getPayerName()!=null ? store.getPayerName().length()>0 : false)&
                                                (store.getPayerBin()!=null ? store.getPayerBin().length()>0 : false)&
                                                (store.getPayerAddress()!=null ? store.getPayerAddress().length()>0 : false)&
                                                (store.getPayerPostalAddress()!=null ? store.getPayerPostalAddress().length()>0 : false)&
                                                (store.getPayerEmail()!=null ? store.getPayerEmail().length()>0 : false))
                                        ){
                                    showMain();
                                }else{
                                    showProfile();
                                }
                            } else if (status == 404) {
                                Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle("ERROR");
                                alert.setContentText(messageSource
                                        .getMessage("attach-scanner.notFoundMessage", null, "", new Locale(Registry.get("lang"))));
                                alert.showAndWait();
                                // Runs after the modal alert closes and starts a new empty scan
                                // with a new timer.
                                startScan();
                            } else if (status == 422) {
                                Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle("ERROR");
                                alert.setContentText(messageSource
                                        .getMessage("attach-scanner.strangeScannerMessage", null, "", new Locale(Registry.get("lang"))));
                                alert.showAndWait();
                                startScan();
                            } else if (status == 401) {
                                handleUnauthorized();
                            }
                        } catch (UnauthorizedException e) {
                            // An unauthorized exception leads to the same login screen as a 401
                            // status.
                            handleUnauthorized();
                        } catch (ApiRequestException e) {
                            // Other API failures are logged, shown as a generic system error and
                            // followed by a fresh scan.
                            logger.info(e.getMessage());
                            Alert error = new Alert(Alert.AlertType.ERROR);
                            error.setTitle("ERROR");
                            error.setHeaderText("");
                            error.setContentText(messageSource
                                    .getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
                            error.showAndWait();
                            startScan();
                        }
                    }
                });
            }
        }, 50, 50);
        // Enter changes nothing, and Shift only sets isCapital. Every other key appends its
        // key-code name, lower-cased unless Shift came just before, and refreshes receiveTime.
        // Example: Shift, A, B gives "Ab".
        scene.setOnKeyPressed((event) -> {
            if (event.getCode() != KeyCode.ENTER) {
                if (event.getCode() != KeyCode.SHIFT) {
                    deviceCode = deviceCode + (isCapital ? event.getCode().getName() : event.getCode().getName().toLowerCase());
                    isCapital = false;
                } else {
                    isCapital = true;
                }
                receiveTime = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void setLang(String lang) {
        // When called from init, stage may still be null, so only the label changes then; whoever
        // hands over the stage sets the title.
        super.setLang(lang);
        if (stage != null) {
            stage.setTitle(messageSource
                    .getMessage("attach-scanner.title", null, "", new Locale(lang)));
        }
        infoLabel.setText(messageSource
                .getMessage("attach-scanner.infoLabel", null, "", new Locale(lang)));
    }

    private void showMain() {
        // The old scene's root is replaced with an empty label so the previous view is detached.
        // The stage then goes to the main controller and is dropped here, so this controller stops
        // driving the window.
        Scene oldScene = stage.getScene();
        stage.setScene(new Scene(mainView.getView()));
        oldScene.setRoot(new Label());
        stage.setTitle(messageSource.getMessage("main.title", null, "", new Locale(Registry.get("lang"))));
        mainController.setStage(stage);
        stage = null;
        //re-defining main stage
        // Read the stage back from the main controller, which now owns it.
        mainController.getStage().setTitle(messageSource.getMessage("main.title", null, "", new Locale(Registry.get("lang"))));
    }
    private void showProfile(){
        // Hands over the window the same way as showMain, but to the profile controller, which is
        // put in main mode and has its lists loaded before the profile is refreshed.
        Scene oldScene = stage.getScene();
        stage.setScene(new Scene(profileView.getView()));
        oldScene.setRoot(new Label());
        stage.setTitle(messageSource.getMessage("profile.title", null, "", new Locale(Registry.get("lang"))));
        profileController.setStage(stage);
        stage = null;
        profileController.setMain(true);
        profileController.updateLists();
        // With no store on the server, the agreement window opens over the profile.
        Stage agreementStage = profileController.refreshProfile();
        if (agreementStage != null) {
            agreementStage.show();
        }
    }

    public void handleUnauthorized() {
        // Returns the window to the phone-number screen and then shows a modal unauthorized
        // message; the screen switch happens first, so the message opens over the login view.
        Scene oldScene = stage.getScene();
        stage.setScene(new Scene(auth1View.getView()));
        authentication1Controller.setStage(stage);
        stage = null;
        oldScene.setRoot(new Label());
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("ERROR");
        alert.setContentText(messageSource
                .getMessage("unauthorized.message", null, "", new Locale(Registry.get("lang"))));
        alert.showAndWait();
    }

}
