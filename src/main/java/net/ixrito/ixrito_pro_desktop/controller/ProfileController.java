/*
 * Runs the profile form, where the signed-in user edits contact details and the store's business
 * and payer data, and the chosen dgd limits which ugd entries can be picked. After injection, init
 * attaches input filters and the combo item lists, then setLang relabels the form and updateLists
 * loads the dgd, ugd and store type choices from the services. refreshProfile copies the saved
 * user and store into the fields and locks each store field that already holds text. postProfile
 * writes the form back, saving the user first and the store second, then refreshes. Every service
 * call reads the api_token from Registry, and an unauthorized response sends the owner window back
 * to auth1View and closes this one.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.dto.DgdDTO;
import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.dto.StoreTypeDTO;
import net.ixrito.ixrito_pro_desktop.dto.UgdDTO;
import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.DgdObserveDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.StoreTypeObserveDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.UgdObserveDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.mapper.Observer;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.DgdService;
import net.ixrito.ixrito_pro_desktop.service.StoreService;
import net.ixrito.ixrito_pro_desktop.service.StoreTypeService;
import net.ixrito.ixrito_pro_desktop.service.UgdService;
import net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The stage used throughout is the profile window itself. handleUnauthorized casts its owner to
 * Stage, so the window must be opened with an owning Stage.
 */
public class ProfileController extends AbstractRootController {
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher")
    protected UrlSwitcher urlSwitcher;

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.DgdService")
    private DgdService dgdService;

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.UgdService")
    private UgdService ugdService;

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.StoreService")
    private StoreService storeService;

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.StoreTypeService")
    private StoreTypeService storeTypeService;

    @Autowired
    @Qualifier("MainView")
    private View mainView;

    @Autowired
    @Qualifier("AgreementView")
    private View agreementView;

    /**
     * Receives the agreement Stage that refreshProfile builds, through setStage, before that stage
     * is returned to the caller.
     */
    @Autowired
    @Qualifier("AgreementController")
    protected AgreementController agreementController;

    /**
     * Converts the service DTOs into the observe DTOs that the three combos display. Every combo
     * item is built through it.
     */
    @Autowired
    private Observer observer;

    @FXML
    private Label contactLabel;
    @FXML
    private Label nameLabel;
    @FXML
    private TextField nameField;
    @FXML
    private Label emailLabel;
    @FXML
    private TextField emailField;
    @FXML
    private Label mobilePhoneLabel;
    @FXML
    private TextField mobilePhoneField;
    @FXML
    private Label workPhoneLabel;
    @FXML
    private TextField workPhoneField;
    @FXML
    private Label storeTypeLabel;
    @FXML
    private ComboBox<StoreTypeObserveDTO> storeTypeCombo;
    @FXML
    private Label buisnessStoreNameLabel;
    @FXML
    private TextField buisnessStoreNameField;
    @FXML
    private Label buisnessFullLegalNameLabel;
    @FXML
    private TextField buisnessFullLegalNameField;
    @FXML
    private Label buisnessBinLabel;
    @FXML
    private TextField buisnessBinField;
    @FXML
    private Label licenseNumberLabel;
    @FXML
    private TextField licenseNumberField;
    @FXML
    private Label buisnessStoreAddressLabel;
    @FXML
    private TextField buisnessStoreAddressField;
    @FXML
    private Label payerBinLabel;
    @FXML
    private TextField payerBinField;
    @FXML
    private Label payerNameLabel;
    @FXML
    private TextField payerNameField;
    @FXML
    private Label payerAddressLabel;
    @FXML
    private TextField payerAddressField;
    @FXML
    private Label payerPostalAddressLabel;
    @FXML
    private TextField payerPostalAddressField;
    @FXML
    private Label payerEmailLabel;
    @FXML
    private TextField payerEmailField;
    @FXML
    private Label dgdLabel;
    /**
     * Picking a value here refills ugdData through the listener added in init, so the ugd choices
     * always follow the current dgd.
     */
    @FXML
    private ComboBox<DgdObserveDTO> dgdCombo;
    @FXML
    private Label ugdLabel;
    @FXML
    private ComboBox<UgdObserveDTO> ugdCombo;
    @FXML
    private Button doneButton;
    @FXML
    private Button cancelButton;

    /**
     * These lists are the combos' own item lists, set in init. Clearing or adding here changes
     * what the combo shows. They must exist before updateLists or refreshProfile runs.
     */
    protected ObservableList<DgdObserveDTO> dgdData;
    protected ObservableList<UgdObserveDTO> ugdData;
    protected ObservableList<StoreTypeObserveDTO> storeTypeData;

    /**
     * When true, a successful save switches this window to the main view instead of closing it,
     * and refreshProfile shows a prompt to fill in the store info. setMain sets it, and init and
     * showMain reset it.
     */
    protected boolean isMain;

    @FXML
    public void initialize() {
        Cache.add('@', '2');
    }

    /**
     * Runs once after injection. The order matters: filters first, then item lists, then setLang,
     * because setLang calls updateLists, which clears and refills these lists.
     */
    @PostConstruct
    public void init() {
        urlSwitcher.setApplicationUrl();
        isMain = false;

        // Allows zero to twelve digits. "123456789012" is kept, a thirteenth digit is undone, and
        // "12a" is undone.
        final String binMatcher = "^\\d{0,12}$";
        // newValue is matched without a null check, so these fields must only receive non-null
        // text. refreshProfile sets them only from non-null store values or from empty strings.
        buisnessBinField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches(binMatcher)) {
                // Restoring oldValue fires the listener again with text that already matched, so
                // the undo stops after one round.
                buisnessBinField.setText(oldValue);
            }
        });
        payerBinField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches(binMatcher)) {
                payerBinField.setText(oldValue);
            }
        });

        // Allows up to twenty characters, each a digit, "-" or "/". "12/34-5" is kept and "12A" is
        // undone.
        final String licenseMatcher = "^(\\d|\\-|\\/){0,20}$";
        licenseNumberField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches(licenseMatcher)) {
                licenseNumberField.setText(oldValue);
            }
        });

        // The phone pattern allows an empty field, a lone "+", or "+" followed only by digits.
        // "+77011234567" is kept. "77011234567" is undone because it does not start with "+".
        // Spaces and dashes are undone too. A null text, a value the server left unset, passes.
        final String phoneNumberMatcher = "^((\\+{0,1})|(\\+{1}\\d*))$";
        workPhoneField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.matches(phoneNumberMatcher)) {
                workPhoneField.setText(oldValue);
            }
        });

        // mobilePhoneField gets no filter here and is never copied back in postProfile. It only
        // shows the server's phone number.
        dgdData = javafx.collections.FXCollections.observableArrayList();
        dgdCombo.setItems(dgdData);

        ugdData = javafx.collections.FXCollections.observableArrayList();
        ugdCombo.setItems(ugdData);

        storeTypeData = javafx.collections.FXCollections.observableArrayList();
        storeTypeCombo.setItems(storeTypeData);

        // Replaces the ugd choices with the ugd list attached to the newly chosen dgd. A null dgd,
        // or one without a list, leaves the ugd combo with no items.
        dgdCombo.valueProperty().addListener((ov, oldDgd, newDgd) -> {
            ugdData.clear();
            if (newDgd != null && newDgd.getUgdList() != null) {
                for (UgdObserveDTO ugd : newDgd.getUgdList()) {
                    ugdData.add(ugd);
                }
            }
        });

        // Comes last because updateLists, reached through setLang, needs the three lists created
        // above.
        setLang(Registry.get("lang"));
    }

    /**
     * Saves the form. After a success or a system error, it reloads the form through
     * refreshProfile. After an unauthorized or validation failure it does not reload, because
     * isValid is set false.
     */
    @FXML
    public void postProfile() {
        String apiToken = Registry.get("api_token");

        boolean isValid = true;

        try {
            // The user is fetched first so that properties the form does not edit keep their
            // server values when the object is sent back.
            UserDTO user = userService.getUser(apiToken);

            user.setName(nameField.getText());
            user.setEmail(emailField.getText());
            user.setWorkPhoneNumber(workPhoneField.getText());
            // The saved app language is whatever language the form is currently showing, taken
            // from Registry.
            user.setAppLanguage(Registry.get("lang"));

            // The user is saved before the store is sent. If the store request then fails, the
            // user changes stay saved.
            userService.putUser(user, apiToken);

            // With no saved store, a new StoreDTO is sent, carrying only the values set below.
            StoreDTO store = storeService.getStore(apiToken);
            if (store == null) {
                store = new StoreDTO();
            }

            // An empty combo leaves the store's current dgd, ugd or type unchanged. Only a chosen
            // item replaces it, sent as a DTO holding just the id.
            DgdObserveDTO dgd = dgdCombo.getValue();
            if (dgd != null) {
                store.setDgd(new DgdDTO(dgd.getId()));
            }

            UgdObserveDTO ugd = ugdCombo.getValue();
            if (ugd != null) {
                store.setUgd(new UgdDTO(ugd.getId()));
            }

            StoreTypeObserveDTO storeType = storeTypeCombo.getValue();
            if (storeType != null) {
                store.setType(new StoreTypeDTO(storeType.getId()));
            }

            // Text fields are always copied, even when empty or locked by refreshProfile. A locked
            // field simply sends back the value it was loaded with.
            store.setBuisnessStoreName(buisnessStoreNameField.getText());
            store.setBuisnessFullLegalName(buisnessFullLegalNameField.getText());
            store.setBuisnessBin(buisnessBinField.getText());
            store.setLicenseNumber(licenseNumberField.getText());
            store.setBuisnessStoreAddress(buisnessStoreAddressField.getText());

            store.setPayerName(payerNameField.getText());
            store.setPayerBin(payerBinField.getText());
            store.setPayerAddress(payerAddressField.getText());
            store.setPayerPostalAddress(payerPostalAddressField.getText());
            store.setPayerEmail(payerEmailField.getText());

            storeService.postStore(store, apiToken);
            // Set only after postStore returns without an exception.
            mainController.hasStore = true;
            if (isMain) {
                showMain();
            } else {
                closeWindow();
            }
        } catch (UnauthorizedException e) {
            // The window is closed and the token rejected, so there is nothing to refresh.
            isValid = false;
            handleUnauthorized();
        } catch (ApiRequestValidationException e) {
            // A validation error also stops the refresh below. After a system error, isValid
            // stays true and the profile is still reloaded.
            isValid = false;
            String lang = Registry.get("lang");

            // The fallback is an empty string, so a missing message key gives an empty line rather
            // than an exception.
            String message = messageSource.getMessage("warning.validation", null, "", new Locale(lang));

            try {
                // The exception message is read as a JSON object, and only its keys are checked.
                // For a body with "payer_bin" and "email" keys, the text becomes the general
                // warning, then the email line, then the payer_bin line. The checks below run in a
                // fixed order, whatever order the body uses.
                Map<String, String> messBody = new ObjectMapper().readValue(e.getMessage(), HashMap.class);

                if (messBody.containsKey("work_phone_number")) {
                    message += "\n" + messageSource.getMessage("warning.validation.work_phone_number", null, "", new Locale(lang));
                }

                if (messBody.containsKey("email")) {
                    message += "\n" + messageSource.getMessage("warning.validation.email", null, "", new Locale(lang));
                }

                if (messBody.containsKey("buisness_dgd_id")) {
                    message += "\n" + messageSource.getMessage("warning.validation.dgd", null, "", new Locale(lang));
                }

                if (messBody.containsKey("buisness_ugd_id")) {
                    message += "\n" + messageSource.getMessage("warning.validation.ugd", null, "", new Locale(lang));
                }

                if (messBody.containsKey("store_type_id")) {
                    message += "\n" + messageSource.getMessage("warning.validation.store_type", null, "", new Locale(lang));
                }

                if (messBody.containsKey("buisness_bin")) {
                    message += "\n" + messageSource.getMessage("warning.validation.buisness_bin", null, "", new Locale(lang));
                }

                if (messBody.containsKey("buisness_full_legal_name")) {
                    message += "\n" + messageSource.getMessage("warning.validation.buisness_full_legal_name", null, "", new Locale(lang));
                }

                if (messBody.containsKey("license_number")) {
                    message += "\n" + messageSource.getMessage("warning.validation.license_number", null, "", new Locale(lang));
                }

                if (messBody.containsKey("buisness_store_address")) {
                    message += "\n" + messageSource.getMessage("warning.validation.buisness_store_address", null, "", new Locale(lang));
                }

                if (messBody.containsKey("buisness_store_name")) {
                    message += "\n" + messageSource.getMessage("warning.validation.buisness_store_name", null, "", new Locale(lang));
                }

                if (messBody.containsKey("payer_name")) {
                    message += "\n" + messageSource.getMessage("warning.validation.payer_name", null, "", new Locale(lang));
                }

                if (messBody.containsKey("payer_bin")) {
                    message += "\n" + messageSource.getMessage("warning.validation.payer_bin", null, "", new Locale(lang));
                }

                if (messBody.containsKey("payer_address")) {
                    message += "\n" + messageSource.getMessage("warning.validation.payer_address", null, "", new Locale(lang));
                }

                if (messBody.containsKey("payer_postal_address")) {
                    message += "\n" + messageSource.getMessage("warning.validation.payer_postal_address", null, "", new Locale(lang));
                }

                if (messBody.containsKey("payer_email")) {
                    message += "\n" + messageSource.getMessage("warning.validation.payer_email", null, "", new Locale(lang));
                }
            } catch (Exception e1) {
            }

            Alert warning = new Alert(Alert.AlertType.WARNING);
            warning.setTitle("");
            warning.setHeaderText("");
            warning.setContentText(message);
            warning.showAndWait();
        } catch (ApiRequestException e) {
            // The server text goes only to the log. The user sees a localized system error, and
            // the refresh below still runs.
            logger.info(e.getMessage());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setHeaderText("");
            alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
            alert.showAndWait();
        }

        // Shows the agreement window only when refreshProfile returns a Stage, which happens only
        // when the fetched store is null and no API error occurred.
        if (isValid) {
            Stage agreementStage = refreshProfile();
            if (agreementStage != null) {
                agreementStage.show();
            }
        }
    }

    /**
     * Loads the user and the store and fills the form. It returns a ready but unshown agreement
     * Stage only when no store exists. It returns null when a store exists or a request fails.
     */
    @FXML
    public Stage refreshProfile() {
        try {
            UserDTO user = userService.getUser(Registry.get("api_token"));
            StoreDTO store = storeService.getStore(Registry.get("api_token"));

            // A null user leaves the four contact fields as they were.
            if (user != null) {
                nameField.setText(user.getName());
                emailField.setText(user.getEmail());
                mobilePhoneField.setText(user.getPhoneNumber());
                workPhoneField.setText(user.getWorkPhoneNumber());
            }

            if (store != null) {
                // Each store field takes the saved text and becomes read-only once that text is
                // non-empty. A saved "" is shown and stays editable, while "123" is shown and
                // locked. Nothing in this branch makes a field editable again.
                if (store.getBuisnessStoreName() != null) {
                    buisnessStoreNameField.setText(store.getBuisnessStoreName());
                    if (store.getBuisnessStoreName().length() > 0) {
                        buisnessStoreNameField.setEditable(false);
                    }
                }
                if (store.getBuisnessFullLegalName() != null) {
                    buisnessFullLegalNameField.setText(store.getBuisnessFullLegalName());
                    if (store.getBuisnessFullLegalName().length() > 0) {
                        buisnessFullLegalNameField.setEditable(false);
                    }
                }
                if (store.getLicenseNumber() != null) {
                    licenseNumberField.setText(store.getLicenseNumber());
                    if (store.getLicenseNumber().length() > 0) {
                        licenseNumberField.setEditable(false);
                    }
                }
                if (store.getBuisnessBin() != null) {
                    buisnessBinField.setText(store.getBuisnessBin());
                    if (store.getBuisnessBin().length() > 0) {
                        buisnessBinField.setEditable(false);
                    }
                }
                if (store.getBuisnessStoreAddress() != null) {
                    buisnessStoreAddressField.setText(store.getBuisnessStoreAddress());
                    if (store.getBuisnessStoreAddress().length() > 0) {
                        buisnessStoreAddressField.setEditable(false);
                    }
                }

                if (store.getPayerName() != null) {
                    payerNameField.setText(store.getPayerName());
                    if (store.getPayerName().length() > 0) {
                        payerNameField.setEditable(false);
                    }
                }
                if (store.getPayerBin() != null) {
                    payerBinField.setText(store.getPayerBin());
                    if (store.getPayerBin().length() > 0) {
                        payerBinField.setEditable(false);
                    }
                }
                if (store.getPayerAddress() != null) {
                    payerAddressField.setText(store.getPayerAddress());
                    if (store.getPayerAddress().length() > 0) {
                        payerAddressField.setEditable(false);
                    }
                }
                if (store.getPayerPostalAddress() != null) {
                    payerPostalAddressField.setText(store.getPayerPostalAddress());
                    if (store.getPayerPostalAddress().length() > 0) {
                        payerPostalAddressField.setEditable(false);
                    }
                }
                if (store.getPayerEmail() != null) {
                    payerEmailField.setText(store.getPayerEmail());
                    if (store.getPayerEmail().length() > 0) {
                        payerEmailField.setEditable(false);
                    }
                }

                // The dgd choice is cut down to the store's own dgd. Setting the value fires the
                // init listener, which refills ugdData from that dgd's ugd list.
                if (store.getDgd() != null) {
                    dgdData.clear();
                    DgdObserveDTO dgdObserve = observer.observeDgd(store.getDgd());
                    dgdData.add(dgdObserve);
                    dgdCombo.setValue(dgdObserve);
                }

                // A saved ugd likewise becomes the only ugd choice and is selected.
                if (store.getUgd() != null) {
                    ugdData.clear();
                    UgdObserveDTO ugdObserve = observer.observeUgd(store.getUgd());
                    ugdData.add(ugdObserve);
                    ugdCombo.setValue(ugdObserve);
                } else if (store.getDgd() != null) {
                    ugdData.clear();
                    // With a dgd but no ugd, the ugd choices are fetched for that dgd's id. Only
                    // entries whose dgdId equals it are kept.
                    List<UgdDTO> ugdList = ugdService.getUgds(Registry.get("api_token"), store.getDgd().getId());
                    for (UgdDTO ugd : ugdList) {
                        if (store.getDgd().getId().equals(ugd.getDgdId())) {
                            ugdData.add(observer.observeUgd(ugd));
                        }
                    }
                }

                // A saved type becomes the only store type choice and is selected.
                if (store.getType() != null) {
                    StoreTypeObserveDTO typeObserve = observer.observeStoreType(store.getType());
                    storeTypeData.clear();
                    storeTypeData.add(typeObserve);
                    storeTypeCombo.setValue(typeObserve);
                }

                if (isMain) {
                    Alert info = new Alert(Alert.AlertType.INFORMATION);
                    info.setTitle("");
                    info.setHeaderText("");
                    info.setContentText(messageSource.getMessage("profile.fillStoreInfoLabel",
                            null, "", new Locale(Registry.get("lang"))));
                    info.showAndWait();
                }


                // An existing store means no agreement window, so null is returned here.
                return null;
            } else {
                // With no store, the name is cleared even though the user's name was set just
                // above. Email and both phones keep the user's values, and every cleared store
                // field is made editable again.
                nameField.setText("");
                nameField.setEditable(true);

                buisnessFullLegalNameField.setText("");
                buisnessFullLegalNameField.setEditable(true);

                buisnessBinField.setText("");
                buisnessBinField.setEditable(true);

                licenseNumberField.setText("");
                licenseNumberField.setEditable(true);

                buisnessStoreNameField.setText("");
                buisnessStoreNameField.setEditable(true);

                buisnessStoreAddressField.setText("");
                buisnessStoreAddressField.setEditable(true);

                payerNameField.setText("");
                payerNameField.setEditable(true);

                payerBinField.setText("");
                payerBinField.setEditable(true);

                payerAddressField.setText("");
                payerAddressField.setEditable(true);

                payerPostalAddressField.setText("");
                payerPostalAddressField.setEditable(true);

                payerEmailField.setText("");
                payerEmailField.setEditable(true);
            }

            // A new Stage and Scene are built on each call from the agreementView node.
            Stage agreementStage = new Stage();
            agreementStage.setScene(new Scene(agreementView.getView()));
            // The profile window is the owner, so the cast in the close handler below finds this
            // window.
            agreementStage.initOwner(stage);
            // Closing the agreement window also closes its owner, the profile window.
            agreementStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Stage s = (Stage) ((Stage) event.getSource()).getOwner();
                    s.close();
                }
            });
            // While it is open, this window blocks input to every other window of the application.
            agreementStage.initModality(Modality.APPLICATION_MODAL);
            agreementStage.setResizable(false);
            agreementController.setStage(agreementStage);

            return agreementStage;
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestException e) {
            logger.info(e.getMessage());
        }

        return null;
    }

    /**
     * Turns this window into the main window. Afterwards this controller is bound to the profile
     * Stage held by mainController, not to this window.
     */
    private void showMain() {
        isMain = false;

        Scene sc = stage.getScene();
        // Detaching the old root frees that node, because JavaFX lets a node be the root of only
        // one Scene at a time.
        sc.setRoot(new Label());

        stage.setScene(new Scene(mainView.getView()));
        stage.setTitle(messageSource.getMessage("main.title", null, "", new Locale(Registry.get("lang"))));
        // mainController takes over this Stage, and the next line points this controller at the
        // profile Stage that mainController keeps.
        mainController.setStage(stage);
        setStage(mainController.getProfileStage());
    }

    /**
     * Clears the scene and detaches its root before closing, so the view's root node can be placed
     * in a new Scene the next time the window opens.
     */
    @FXML
    public void closeWindow() {
        Scene sc = stage.getScene();
        stage.setScene(null);
        sc.setRoot(new Label());
        stage.close();
    }

    /**
     * Relabels every label and button for lang and then reloads the choice lists, so each language
     * change also makes network requests.
     */
    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        // During init the stage may not be set yet, so the title is skipped then.
        if (stage != null) {
            stage.setTitle(messageSource.getMessage("profile.title", null, "", new Locale(lang)));
        }
        contactLabel.setText(messageSource.getMessage("profile.contactLabel", null, "", new Locale(lang)));
        nameLabel.setText(messageSource.getMessage("profile.nameLabel", null, "", new Locale(lang)));
        emailLabel.setText(messageSource.getMessage("profile.emailLabel", null, "", new Locale(lang)));
        mobilePhoneLabel.setText(messageSource.getMessage("profile.mobilePhoneLabel", null, "", new Locale(lang)));
        workPhoneLabel.setText(messageSource.getMessage("profile.workPhoneLabel", null, "", new Locale(lang)));
        buisnessStoreNameLabel.setText(messageSource.getMessage("profile.buisnessStoreNameLabel", null, "", new Locale(lang)));
        buisnessFullLegalNameLabel.setText(messageSource.getMessage("profile.buisnessFullLegalNameLabel", null, "", new Locale(lang)));
        buisnessBinLabel.setText(messageSource.getMessage("profile.buisnessBinLabel", null, "", new Locale(lang)));
        licenseNumberLabel.setText(messageSource.getMessage("profile.licenseNumberLabel", null, "", new Locale(lang)));
        storeTypeLabel.setText(messageSource.getMessage("profile.storeTypeLabel", null, "", new Locale(lang)));
        buisnessStoreAddressLabel.setText(messageSource.getMessage("profile.buisnessStoreAddressLabel", null, "", new Locale(lang)));
        dgdLabel.setText(messageSource.getMessage("profile.dgdLabel", null, "", new Locale(lang)));
        ugdLabel.setText(messageSource.getMessage("profile.ugdLabel", null, "", new Locale(lang)));
        payerNameLabel.setText(messageSource.getMessage("profile.payerNameLabel", null, "", new Locale(lang)));
        payerBinLabel.setText(messageSource.getMessage("profile.payerBinLabel", null, "", new Locale(lang)));
        payerAddressLabel.setText(messageSource.getMessage("profile.payerAddressLabel", null, "", new Locale(lang)));
        payerPostalAddressLabel.setText(messageSource.getMessage("profile.payerPostalAddressLabel", null, "", new Locale(lang)));
        payerEmailLabel.setText(messageSource.getMessage("profile.payerEmailLabel", null, "", new Locale(lang)));
        doneButton.setText(messageSource.getMessage("profile.doneButton", null, "", new Locale(lang)));
        cancelButton.setText(messageSource.getMessage("profile.cancelButton", null, "", new Locale(lang)));

        updateLists();
    }

    /**
     * The owner window switches to auth1View, the profile window closes, and an error alert is
     * shown. The order matters: the owner's old root is detached only after its new Scene is set.
     */
    private void handleUnauthorized() {
        // The owner is cast without a check, so the profile window must be owned by a Stage.
        Stage owner = (Stage) stage.getOwner();
        Scene scene = owner.getScene();

        owner.setScene(new Scene(auth1View.getView()));
        authentication1Controller.setStage(owner);
        scene.setRoot(new Label());
        closeWindow();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("ERROR");
        alert.setContentText(messageSource.getMessage("unauthorized.message", null, "", new Locale(Registry.get("lang"))));
        alert.showAndWait();
    }

    /**
     * Rebuilds the dgd, ugd and store type choices while keeping the current selections, matched
     * by id. An unauthorized response is ignored here, which leaves the lists as the steps before
     * the failure left them.
     */
    public void updateLists() {
        try {
            String apiToken = Registry.get("api_token");

            StoreDTO store = storeService.getStore(apiToken);
            DgdDTO storeDgd = store != null ? store.getDgd() : null;
            UgdDTO storeUgd = store != null ? store.getUgd() : null;

            List<DgdDTO> dgdList;
            // A store with a dgd offers only that dgd. Otherwise every dgd from the service is
            // offered. The ugd branch below follows the same rule.
            if (storeDgd == null) {
                dgdList = dgdService.getDgds(apiToken);
            } else {
                dgdList = new ArrayList<>();
                dgdList.add(storeDgd);
            }

            List<UgdDTO> ugdList;
            if (storeUgd == null) {
                ugdList = ugdService.getUgds(apiToken);
            } else {
                ugdList = new ArrayList<>();
                ugdList.add(storeUgd);
            }

            // Attaches each ugd to the dgd whose id equals its dgdId. With dgd 5 and ugds whose
            // dgdId is 5 and 7, only the first is attached to dgd 5, and the other is offered
            // under no dgd.
            for (DgdDTO dgd : dgdList) {
                for (UgdDTO ugd : ugdList) {
                    if (dgd.getId().equals(ugd.getDgdId())) {
                        dgd.addUgd(ugd);
                    }
                }
            }

            // The current selections are read before the lists are cleared. The refilled lists
            // hold new objects, so the old selections are found again by id.
            UgdObserveDTO selectedUgd = ugdCombo.getValue();
            ugdData.clear();

            DgdObserveDTO selectedDgd = dgdCombo.getValue();
            dgdData.clear();
            for (DgdDTO dgd : dgdList) {
                dgdData.add(observer.observeDgd(dgd));
            }
            // If the combo no longer holds the previous dgd, the new item with the same id is
            // selected. If no item has that id, nothing is selected.
            if (selectedDgd!= null) {
                boolean isSelected = false;
                if (dgdCombo.getValue()!=null && dgdCombo.getValue().getId().equals(selectedDgd.getId())) {
                    isSelected = true;
                }

                if (!isSelected) {
                    for (DgdObserveDTO dgd : dgdCombo.getItems()) {
                        if (dgd.getId().equals(selectedDgd.getId())) {
                            dgdCombo.setValue(dgd);
                            break;
                        }
                    }
                }
            }

            // The ugd choices come from the dgd that is selected now, and the earlier ugd
            // selection is restored only if that list has its id.
            selectedDgd = dgdCombo.getValue();
            if (selectedDgd!=null && selectedDgd.getUgdList() != null) {
                for (UgdObserveDTO ugd : selectedDgd.getUgdList()) {
                    ugdData.add(ugd);
                }
                if (selectedUgd != null) {
                    for (UgdObserveDTO ugd : ugdCombo.getItems()) {
                        if (selectedUgd.getId().equals(ugd.getId())) {
                            ugdCombo.setValue(ugd);
                            break;
                        }
                    }
                }
            }

            // Store types are always fetched in full, whatever the store holds, and the previous
            // type is restored by id as with dgd.
            List<StoreTypeDTO> storeTypeList = storeTypeService.getStoreTypes(Registry.get("api_token"));
            StoreTypeObserveDTO selectedType = storeTypeCombo.getValue();
            storeTypeData.clear();
            for (StoreTypeDTO type : storeTypeList) {
                storeTypeData.add(observer.observeStoreType(type));
            }
            if (selectedType != null) {
                boolean isSelected = false;
                if (storeTypeCombo.getValue() != null && storeTypeCombo.getValue().getId() == selectedType.getId()) {
                    isSelected = true;
                }

                if (!isSelected) {
                    for (StoreTypeObserveDTO t : storeTypeCombo.getItems()) {
                        if (t.getId() == selectedType.getId()) {
                            storeTypeCombo.setValue(t);
                            break;
                        }
                    }
                }
            }

        } catch (UnauthorizedException e) {

        } catch (ApiRequestException e) {
            // Other API failures are only logged, and the lists keep whatever state they reached
            // before the failure.
            logger.info(e.getMessage());
        }
    }

    /**
     * Callers set this before showing the window. It decides between showMain and closeWindow
     * after a save, and whether refreshProfile shows the fill-in prompt.
     */
    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }
}
