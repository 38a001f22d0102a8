/*
 * Lists the user's checks one server page at a time and shows monthly and total check counts. Each
 * fetched page refills the shared checkData list and stores the server's previous and next page
 * URLs in the two links, which are later followed by getPreviousPage and getNextPage. getChecks
 * loads the first page and then the stats. A rejected token sends the owner window to the sign-in
 * view and closes this one.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import net.ixrito.ixrito_pro_desktop.dto.CheckDTO;
import net.ixrito.ixrito_pro_desktop.dto.CheckStatsDTO;
import net.ixrito.ixrito_pro_desktop.dto.paginate.CheckPageDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.jfx.ext.HyperlinkExt;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

public class VerificationController extends AbstractVerificationController {

    @FXML
    private HyperlinkExt previousPageLink;
    @FXML
    private HyperlinkExt nextPageLink;
    @FXML
    private Label verificationNumberLabel;
    @FXML
    private Label monthVerificationLabel;
    @FXML
    private Label totalVerificationLabel;

    @FXML
    public void initialize() {
        Cache.add('@', '1');
    }

    @PostConstruct
    public void init() {
        // The language is applied before the checks are loaded.
        setLang(Registry.get("lang"));
        initVerifications();
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        if (stage != null) {
            stage.setTitle(messageSource.getMessage("verification.title", null, "", new Locale(lang)));
        }
        // Message lookups default to "", so a missing key gives an empty link text.
        previousPageLink.setText(messageSource.getMessage("verification.previousPageLink", null, "", new Locale(lang)));
        nextPageLink.setText(messageSource.getMessage("verification.nextPageLink", null, "", new Locale(lang)));
    }

    @FXML
    public void getPreviousPage() {
        try {
            // Follows the URL stored by the last updateVerificationData; the link is disabled when
            // the server gave no URL, so an outdated URL cannot be followed.
            CheckPageDTO page = checkService.getChecks(previousPageLink.getHref(), null, Registry.get("api_token"));
            updateVerificationData(page);
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestException e) {
            // Paging failures are only logged, so the current page stays on screen with no dialog.
            logger.info(e.getMessage());
        }
    }

    @FXML
    public void getNextPage() {
        try {
            CheckPageDTO page = checkService.getChecks(nextPageLink.getHref(), null, Registry.get("api_token"));
            updateVerificationData(page);
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestException e) {
            logger.info(e.getMessage());
        }
    }

    @FXML
    public void getChecks() {
        try {
            // Called without a page URL, so it loads the first page; only this path also refreshes
            // the stats.
            CheckPageDTO page = checkService.getChecks(null, Registry.get("api_token"));
            updateVerificationData(page);
            updateVerificationStats();
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestException e) {
            logger.info(e.getMessage());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("ERROR");
            alert.setHeaderText("");
            alert.setContentText(messageSource.getMessage("error.system-error", null, "", new Locale(Registry.get("lang"))));
            alert.showAndWait();
        }
    }

    private void updateVerificationData(CheckPageDTO page) {
        // Cleared first so a page replaces the rows instead of adding to them; null data leaves
        // the list empty.
        checkData.clear();

        if (page.getData() != null) {

            for (CheckDTO check : page.getData()) {
                checkData.add(observer.observeCheck(check));
            }
        }

        // The href is replaced only when a URL is present; with no URL the old href stays but the
        // link is disabled.
        if (page.getPrevPageUrl() != null) {
            previousPageLink.setHref(page.getPrevPageUrl());
            previousPageLink.setDisable(false);
        } else {
            previousPageLink.setDisable(true);
        }

        if (page.getNextPageUrl() != null) {
            nextPageLink.setHref(page.getNextPageUrl());
            nextPageLink.setDisable(false);
        } else {
            nextPageLink.setDisable(true);
        }
    }

    public void updateVerificationStats() {
        try {
            CheckStatsDTO stats = checkService.getCheckStats(Registry.get("api_token"));
            String month;
            String lang = Registry.get("lang");
            // The server's month number 1 to 12 picks a localised month name; any other value
            // gives an empty name.
            switch (stats.getMonthNumber()) {
                case 1:
                    month = messageSource.getMessage("month.jan", null, "", new Locale(lang));
                    break;
                case 2:
                    month = messageSource.getMessage("month.feb", null, "", new Locale(lang));
                    break;
                case 3:
                    month = messageSource.getMessage("month.mar", null, "", new Locale(lang));
                    break;
                case 4:
                    month = messageSource.getMessage("month.apr", null, "", new Locale(lang));
                    break;
                case 5:
                    month = messageSource.getMessage("month.may", null, "", new Locale(lang));
                    break;
                case 6:
                    month = messageSource.getMessage("month.june", null, "", new Locale(lang));
                    break;
                case 7:
                    month = messageSource.getMessage("month.july", null, "", new Locale(lang));
                    break;
                case 8:
                    month = messageSource.getMessage("month.aug", null, "", new Locale(lang));
                    break;
                case 9:
                    month = messageSource.getMessage("month.sept", null, "", new Locale(lang));
                    break;
                case 10:
                    month = messageSource.getMessage("month.oct", null, "", new Locale(lang));
                    break;
                case 11:
                    month = messageSource.getMessage("month.nov", null, "", new Locale(lang));
                    break;
                case 12:
                    month = messageSource.getMessage("month.dec", null, "", new Locale(lang));
                    break;
                default:
                    month = "";
            }
            // For month 3, 17 checks that month and 250 in total, the labels read "<month label>
            // <March name> 17 " and "<total label> 250".
            monthVerificationLabel.setText(messageSource.getMessage("verification.monthVerificationLabel", null, "", new Locale(lang)) +
                    " " + month + " " + stats.getForMonth() + " ");
            totalVerificationLabel.setText(messageSource.getMessage("verification.totalVerificationLabel", null, "", new Locale(lang)) +
                    " " + stats.getTotal());
        } catch (UnauthorizedException e) {
            handleUnauthorized();
        } catch (ApiRequestException e) {
            logger.info(e.getMessage());
        }
    }

    private void handleUnauthorized() {
        // Assumes this window has an owner Stage, which is switched to the first sign-in view.
        Stage owner = (Stage) stage.getOwner();
        Scene scene = owner.getScene();
        owner.setScene(new Scene(auth1View.getView()));
        authentication1Controller.setStage(owner);
        // The owner's old scene gets a placeholder root so its previous root node is released for
        // use in another Scene.
        scene.setRoot(new Label());
        // This window's scene is taken off too, so the window opens after the next sign-in.
        stage.getScene().setRoot(new Label());
        stage.setScene(null);
        stage.close();
        // The alert appears only after both windows have been changed, so the sign-in view is
        // already showing behind it.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("ERROR");
        alert.setContentText(messageSource.getMessage("unauthorized.message", null, "", new Locale(Registry.get("lang"))));
        alert.showAndWait();
    }
}
