/*
 * Shared base for screens that list product verification checks in a table. initVerifications
 * builds five localized columns bound by property name to CheckObserveDTO, attaches an empty
 * observable list for subclasses to fill, and sets a placeholder label shown while the list is
 * empty. showReport opens the report window for the selected row, reusing one injected Stage whose
 * scene is created on the first opening. setLang relabels the columns, the report button and the
 * placeholder, and tolerates columns that have not been built yet.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import net.ixrito.ixrito_pro_desktop.dto.observe.CheckObserveDTO;
import net.ixrito.ixrito_pro_desktop.mapper.Observer;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.CheckService;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractVerificationController extends AbstractRootController {
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.CheckService")
    protected CheckService checkService;
    @Autowired
    protected Observer observer;

    @Autowired
    @Qualifier("ReportView")
    protected View reportView;

    @FXML
    protected Button reportButton;
    @FXML
    protected TableView<CheckObserveDTO> verificationTable;
    protected TableColumn<CheckObserveDTO, String> statusColumn;
    protected TableColumn<CheckObserveDTO, String> productNameColumn;
    protected TableColumn<CheckObserveDTO, String> productCodeColumn;
    protected TableColumn<CheckObserveDTO, String> organizationNameColumn;
    protected TableColumn<CheckObserveDTO, String> dateColumn;

    // data which are passed into {@code verificationTable}
    protected ObservableList<CheckObserveDTO> checkData;
    @Autowired
    @Qualifier("ReportStage")
    protected Stage reportStage;

    protected boolean isMain;
    // notificator if table has no content
    protected Label noContentLabel;

    /**
     * Must run after FXML injection because verificationTable is dereferenced. Each call replaces
     * checkData and the columns, so rows added to the previous list no longer appear in the table.
     */
    protected void initVerifications() {
        checkData = FXCollections.observableArrayList();
        String lang = Registry.get("lang");

        statusColumn = new TableColumn<>(
                messageSource.getMessage("verification.verificationTable.statusColumn", null, "", new Locale(lang)));
        // for each TableColumn set which field of CheckObserveDTO should be passed using setCellValueFactory
        statusColumn.setCellValueFactory(new PropertyValueFactory<CheckObserveDTO, String>("status"));

        dateColumn = new TableColumn<>(
                messageSource.getMessage("verification.verificationTable.dateColumn", null, "", new Locale(lang)));
        dateColumn.setCellValueFactory(new PropertyValueFactory<CheckObserveDTO, String>("date"));

        productNameColumn = new TableColumn<>(
                messageSource.getMessage("verification.verificationTable.productNameColumn", null, "", new Locale(lang)));
        productNameColumn.setCellValueFactory(new PropertyValueFactory<CheckObserveDTO, String>("productName"));

        productCodeColumn = new TableColumn<>(
                messageSource.getMessage("verification.verificationTable.productCodeColumn", null, "", new Locale(lang)));
        productCodeColumn.setCellValueFactory(new PropertyValueFactory<CheckObserveDTO, String>("productCode"));

        organizationNameColumn = new TableColumn<>(
                messageSource.getMessage("verification.verificationTable.organizationNameColumn", null, "", new Locale(lang)));
        organizationNameColumn.setCellValueFactory(new PropertyValueFactory<CheckObserveDTO, String>("organizationName"));

        // The display order differs from the creation order: status, product name, organization,
        // product code, date. setAll also drops any columns declared in FXML.
        verificationTable.getColumns().setAll(statusColumn, productNameColumn, organizationNameColumn, productCodeColumn, dateColumn);
        verificationTable.setItems(checkData);

        // The label is created only once. A label already made by setLang is reused and keeps the
        // text it has.
        if(noContentLabel == null) {
            noContentLabel = new Label(messageSource.getMessage("verification.noContentLabel", null, "", new Locale(lang)));
        }
        verificationTable.setPlaceholder(noContentLabel);
    }

    /**
     * Does nothing when no row is selected.
     */
    @FXML
    public void showReport(ActionEvent event) {
        CheckObserveDTO checkObserve = verificationTable.getSelectionModel().getSelectedItem();
        if(checkObserve != null) {
            // The item id and photo resets are passed on even when the report window is already
            // open; only the scene setup is skipped in that case.
            reportController.setItemId(checkObserve.getItemId());
            reportController.detachLabelPhoto();
            reportController.detachStickerPhoto();
            // This method never clears the scene, so after the first opening later calls only
            // focus the existing window.
            if(reportStage.getScene() == null) {
                reportStage.setScene(new Scene(reportView.getView()));
                // initOwner throws once a stage has been shown, so the owner, the main window, is
                // assigned only while none is set.
                if(reportStage.getOwner() == null) {
                    reportStage.initOwner(mainController.getStage());
                }
                reportController.setStage(reportStage);
                reportStage.show();
            } else {
                reportStage.requestFocus();
            }
        }
    }

    /**
     * The columns stay null until initVerifications runs, hence the checks. reportButton is not
     * checked and must be injected. The placeholder is created here if needed so that
     * initVerifications can reuse it.
     */
    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        if (statusColumn != null) {
            statusColumn.setText(messageSource.getMessage("verification.verificationTable.statusColumn", null, "", new Locale(lang)));
        }
        if (productNameColumn != null) {
            productNameColumn.setText(messageSource.getMessage("verification.verificationTable.productNameColumn", null, "", new Locale(lang)));
        }
        if (organizationNameColumn != null) {
            organizationNameColumn.setText(messageSource.getMessage("verification.verificationTable.organizationNameColumn", null, "", new Locale(lang)));
        }
        if (productCodeColumn != null) {
            productCodeColumn.setText(messageSource.getMessage("verification.verificationTable.productCodeColumn", null, "", new Locale(lang)));
        }
        if (dateColumn != null) {
            dateColumn.setText(messageSource.getMessage("verification.verificationTable.dateColumn", null, "", new Locale(lang)));
        }
        reportButton.setText(messageSource.getMessage("main.reportButton", null, "", new Locale(lang)));
        if(noContentLabel == null) {
            noContentLabel = new Label(messageSource.getMessage("verification.noContentLabel", null, "", new Locale(lang)));
        } else {
            noContentLabel.setText(messageSource.getMessage("verification.noContentLabel", null, "", new Locale(lang)));
        }
    }
}
