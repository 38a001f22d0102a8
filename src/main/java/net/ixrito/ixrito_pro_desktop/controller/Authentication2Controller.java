/*
 * Second login screen: exchanges the SMS code sent to phoneNumber for an API token, saves the user
 * and then chooses the next screen. If the response reports an attached device, the store record
 * decides between the main and profile screens. Otherwise the token moves out of Registry into the
 * scanner controller and a scan starts. The first login screen must set phoneNumber before verify
 * runs, and every screen change replaces the old scene's root, passes the stage on and clears this
 * controller's reference.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.io.IOException;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.dto.ApiTokenResponseDTO;
import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiTokenException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.CheckService;
import net.ixrito.ixrito_pro_desktop.service.StoreService;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class Authentication2Controller extends AbstractAuthenticationController {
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
    @Autowired
    @Qualifier("AttachScannerView")
    private View attachScannerView;

    @FXML
    private Label smsCodeLabel;

    @FXML
    private TextField smsCodeField;

    @FXML
    private Button verifyButton;

    @FXML
    private Button smsNotReceivedButton;

    @FXML
    private Button notCorrectPhoneButton;

    @FXML
    private ImageView logoImage;

    /**
     * Written directly by the first login screen before this view is shown; it is sent with the
     * code and saved to Registry on success.
     */
    public String phoneNumber;
    private Image img;

    @FXML
    public void initialize() {
        Cache.add('@', '3');
    }

    @PostConstruct
    public void init() {
        try {
            Resource resource = new ClassPathResource(env.getProperty("image.logo"));
            Image img = new Image(resource.getURL().toExternalForm());
            logoImage.setImage(img);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
        setLang(Registry.get("lang"));
        // Allows zero to six digits, so partial codes can be typed and cleared; for example
        // "12345a" fails and the field reverts to "12345".
        String smsCodeMatcher = "^\\d{0,6}$";
        smsCodeField.textProperty().addListener((observable, oldText, newText) -> {
            if (!newText.matches(smsCodeMatcher)) {
                smsCodeField.setText(oldText);
            }
        });
        // Pressing Enter in the field verifies just like the button.
        smsCodeField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                verify();
            }
        });

    }

    @FXML
    public void verify() {
        // An empty field sends nothing.
        if (smsCodeField.getText().length() > 0) {
            try {
                ApiTokenResponseDTO tokenResponse = authService.getApiToken(phoneNumber, smsCodeField.getText());
                // Cleared only after the token request succeeds, so a code that fails there stays
                // in the field.
                smsCodeField.setText("");
                Registry.put("phone_number", phoneNumber);
                Registry.put("api_token", tokenResponse.getApiToken());

                // User details are fetched with the new token and stored together with it.
                UserDTO user=userService.getUser(tokenResponse.getApiToken());
                userService.putUser(user,tokenResponse.getApiToken());
                // With a device, the code from the response is stored and the store completeness
                // check below picks the next screen.
                if (tokenResponse.getHasDevice()) {
                    Registry.put(Registry.DEVICE_CODE, tokenResponse.getDeviceCode());
                    StoreDTO store=storeService.getStore(tokenResponse.getApiToken());
                    // Same rule as the scanner screen: store present, dgd, ugd and type non-null,
                    // and every listed text field non-empty lead to the main screen; anything else
                    // leads to the profile.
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
                } else {
                    // Without a device, any saved device code is dropped and the token moves from
                    // Registry to the scanner controller, which puts it back only after the server
                    // accepts a scanned device.
                    Registry.remove(Registry.DEVICE_CODE);
                    attachScannerController.setApiToken(Registry.get("api_token"));
                    Registry.put("api_token", null);
                    // The old scene's root is replaced, so this view can go into a new scene later.
                    Scene oldScene = stage.getScene();
                    stage.setScene(new Scene(attachScannerView.getView()));
                    oldScene.setRoot(new Label());
                    stage.setTitle(messageSource
                            .getMessage("attach-scanner.title", null, "", new Locale(Registry.get("lang"))));
                    attachScannerController.setStage(stage);
                    stage = null;
                    // Called only after setStage, because startScan reads the scene from the
                    // stage.
                    attachScannerController.startScan();
                }
            } catch (ApiTokenException e) {
                // A token failure removes any stored token and shows no message.
                Registry.remove("api_token");
            } catch (Exception e) {
                // Other failures are only logged.
                logger.info(e.getMessage());
            }
        }
    }

    @FXML
    public void backToPreviousPage() {
        // Returns the window to the phone-number screen with the same hand-over steps, letting the
        // user enter another number.
        Scene oldScene = stage.getScene();
        stage.setScene(new Scene(auth1View.getView()));
        oldScene.setRoot(new Label());
        authentication1Controller.setStage(stage);
        stage = null;
    }

    private void showMain() {
        // Same hand-over to the main controller as on the scanner screen; the title is set on the
        // stage before the hand-over and set again through the main controller after it takes the
        // stage.
        Scene oldScene = stage.getScene();
        stage.setScene(new Scene(mainView.getView()));
        oldScene.setRoot(new Label());
        stage.setTitle(messageSource.getMessage("main.title", null, "", new Locale(Registry.get("lang"))));
        mainController.setStage(stage);
        stage = null;
        //re-definition main stage
        mainController.getStage().setTitle(messageSource.getMessage("main.title", null, "", new Locale(Registry.get("lang"))));
    }

    private void showProfile(){
        // Hands over to the profile controller in main mode, loads its lists and refreshes the
        // profile before any agreement window opens.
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

    @Override
    public void setLang(String lang) {
        // stage is null while init runs, so the title is only set once a stage is held.
        super.setLang(lang);
        if (stage != null) {
            stage.setTitle(messageSource
                    .getMessage("authentication.title", null, "", new Locale(lang)));
        }
        smsCodeLabel.setText(messageSource
                .getMessage("authentication.smsCodeLabel", null, "", new Locale(lang)));
        verifyButton.setText(messageSource
                .getMessage("authentication.verifyButton", null, "", new Locale(lang)));
        smsNotReceivedButton.setText(messageSource
                .getMessage("authentication.smsNotReceivedButton", null, "", new Locale(lang)));
        notCorrectPhoneButton.setText(messageSource
                .getMessage("authentication.notCorrectPhoneButton", null, "", new Locale(lang)));
    }

    private void setStyle() {
        // Sets the inline styles of the code field and two buttons to empty; the label and scene
        // built here are local and are discarded when the method returns.
        Label label = new Label("Hello @FontFace");
        Scene scene = new Scene(label);
        scene.getStylesheets().add("http://font.samples/web?family=samples");
        smsCodeField.setStyle("");
        verifyButton.setStyle("");
        smsNotReceivedButton.setStyle("");
    }
}
