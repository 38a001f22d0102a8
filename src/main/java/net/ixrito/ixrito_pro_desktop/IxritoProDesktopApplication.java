/*
 * Starts the desktop client. It sets a default language in Registry, starts the Spring context
 * from inside start, injects this instance, and then picks the first scene of the primary stage
 * from what Registry holds. Without a stored phone number, the authentication scene is shown with
 * a modal pre-authentication window on top. With a stored token and device code, the user and
 * store are fetched and either the main or the profile scene is shown. Any other case, or a failed
 * fetch, ends on the authentication scene.
 */
package net.ixrito.ixrito_pro_desktop;

import java.util.Locale;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.ixrito.ixrito_pro_desktop.controller.Authentication1Controller;
import net.ixrito.ixrito_pro_desktop.controller.MainController;
import net.ixrito.ixrito_pro_desktop.controller.ProfileController;
import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.StoreService;
import net.ixrito.ixrito_pro_desktop.service.UserService;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Lazy;

/**
 * The bean of this class is created lazily, so the context does not eagerly build another
 * instance; the instance used at runtime is the one wired in start.
 */
@Lazy
@SpringBootApplication
public class IxritoProDesktopApplication extends JavaFXApplicationSupport {

    @Autowired
    @Qualifier("MessageSource")
    private MessageSource messageSource;
    @Autowired
    @Qualifier("PreAuthenticationView")
    private View preAuthenticationView;
    @Autowired
    @Qualifier("Authentication1View")
    private View authenticationView;
    @Autowired
    @Qualifier("Authentication1Controller")
    private Authentication1Controller auth1Controller;
    @Autowired
    @Qualifier("MainView")
    private View mainView;
    @Autowired
    @Qualifier("MainController")
    private MainController mainController;
    @Autowired
    @Qualifier("ProfileView")
    private View profileView;
    @Autowired
    @Qualifier("ProfileController")
    private ProfileController profileController;
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.UserService")
    private UserService userService;
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.StoreService")
    private StoreService storeService;
    /**
     * The Log bean from LogConfiguration, which also appends to error.log.
     */
    @Autowired
    @Qualifier("Log")
    private Logger logger;

    /**
     * Program bootstrap
     *
     * @param args program arguments
     */
    public static void main(String[] args) {
        // Runs before launchApp, so it happens before start and before the Spring context exists.
        Cache.add('@', 't');
        launchApp(IxritoProDesktopApplication.class, args);
    }

    /**
     * @param stage stage instance
     * @throws Exception any errors occurs on application start
     */
    public void start(Stage stage) throws Exception {
        // The default language is stored before the context starts, so every Locale built from
        // lang below has a value.
        if (!Registry.containsKey("lang"))
            Registry.put("lang", "ru");

        // context and savedArgs come from JavaFXApplicationSupport; the context is started here,
        // inside start, not before the launch.
        context = SpringApplication.run(this.getClass(), savedArgs);
        // Fills the Autowired fields of this instance, which is why none of them is read before
        // this line.
        context.getAutowireCapableBeanFactory().autowireBean(this);
        Cache.add('@', 'W');

        stage.setResizable(true);
        stage.centerOnScreen();

        Stage agreementStage = null;

        // No stored phone number: no scene is set here, so the check near the end sets the
        // authentication scene, and the pre-authentication window opens once the stage is shown.
        if (!Registry.containsKey("phone_number")) {
            stage.setOnShown(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Stage preStage = new Stage();
                    preStage.setScene(new Scene(preAuthenticationView.getView()));
                    preStage.initOwner((Stage) event.getSource()); // set parent application
                    preStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {
                            ((Stage) ((Stage) event.getSource()).getOwner()).close(); // closing this closes the parent
                        }
                    });
                    // APPLICATION_MODAL blocks input to the application's other windows until this
                    // window closes, and closing it also closes the primary stage through the
                    // handler above.
                    preStage.initModality(Modality.APPLICATION_MODAL);
                    preStage.setResizable(false);
                    preStage.show();
                }
            });
        } else if (Registry.containsKey("api_token") & Registry.containsKey(Registry.DEVICE_CODE)) {
            try {
                // The same token is used for getUser, putUser and getStore; an exception from any
                // of them jumps to the catch with no scene set.
                UserDTO user = userService.getUser(Registry.get("api_token"));
                userService.putUser(user, Registry.get("api_token"));
                StoreDTO store = storeService.getStore(Registry.get("api_token"));

                // The main scene is chosen only when the store exists and all thirteen checks
                // hold: dgd, ugd and type are non-null, and each of the ten text fields is
                // non-null and non-empty. For example, a store that is complete except for an
                // empty payer email goes to the profile scene.
                if (store != null &&
                        (
                                ((store.getDgd() != null) &
                                        (store.getUgd() != null) &
                                        (store.getType() != null) &
                                        (store.getBuisnessFullLegalName() != null ? store.getBuisnessFullLegalName().length() > 0 : false) &
                                        (store.getLicenseNumber() != null ? store.getLicenseNumber().length() > 0 : false) &
                                        (store.getBuisnessBin() != null ? store.getBuisnessBin().length() > 0 : false) &
                                        (store.getBuisnessStoreAddress() != null ? store.getBuisnessStoreAddress().length() > 0 : false) &
                                        (store.getBuisnessStoreName() != null ? store.getBuisnessStoreName().length() > 0 : false) &
                                        (store.getPayerName() != null ? store.getPayerName().length() > 0 : false) &
                                        (store.getPayerBin() != null ? store.getPayerBin().length() > 0 : false) &
                                        (store.getPayerAddress() != null ? store.getPayerAddress().length() > 0 : false) &
                                        (store.getPayerPostalAddress() != null ? store.getPayerPostalAddress().length() > 0 : false) &
                                        (store.getPayerEmail() != null ? store.getPayerEmail().length() > 0 : false)
                                )
                        )
                        )
                {
                    stage.setScene(new Scene(mainView.getView()));
                    // Passing an empty default means a missing main.title key gives an empty title
                    // rather than an exception.
                    stage.setTitle(messageSource.getMessage("main.title", null, "", new Locale(Registry.get("lang"))));
                    mainController.setStage(stage);
                }
                else {
                    stage.setScene(new Scene(profileView.getView()));
                    stage.setTitle(messageSource.getMessage("profile.title", null, "", new Locale(Registry.get("lang"))));
                    profileController.setStage(stage);
                    // Marks the profile as the first screen before its lists and profile data are
                    // loaded.
                    profileController.setMain(true);
                    profileController.updateLists();
                    // The returned stage is held and shown only at the end, after the primary
                    // stage.
                    agreementStage = profileController.refreshProfile();
                }
            } catch (Exception e) {
                // A failed fetch is only logged; the scene stays null, so the authentication scene
                // is used below.
                logger.info(e.getMessage());
            }
        }

        // Covers every path that set no scene: no phone number, a missing token or device code, or
        // a failed fetch.
        if (stage.getScene() == null) {
            stage.setScene(new Scene(authenticationView.getView()));
            stage.setTitle(messageSource.getMessage("authentication.title", null, "", new Locale(Registry.get("lang"))));
            auth1Controller.setStage(stage);
        }

        stage.show();

        // Shown after stage.show, so it opens once the primary stage is visible.
        if (agreementStage != null)
            agreementStage.show(); // Показать согласнение
    }

}
