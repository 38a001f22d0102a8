/*
 * Registers each FXML screen as a pair of beans: a View loaded through the shared ViewLoader, and
 * its controller taken from that View. Because this is a full Configuration class, a call such as
 * agreementView() inside another bean method returns the container's singleton. Each file is
 * therefore loaded once, and the controller bean is the very controller bound to that View's
 * nodes. The whole set is registered only when SpringTestCondition matches.
 */
package net.ixrito.ixrito_pro_desktop.config;

import java.io.IOException;

import net.ixrito.ixrito_pro_desktop.config.condition.SpringTestCondition;
import net.ixrito.ixrito_pro_desktop.controller.AboutController;
import net.ixrito.ixrito_pro_desktop.controller.AgreementController;
import net.ixrito.ixrito_pro_desktop.controller.AttachScannerController;
import net.ixrito.ixrito_pro_desktop.controller.Authentication1Controller;
import net.ixrito.ixrito_pro_desktop.controller.Authentication2Controller;
import net.ixrito.ixrito_pro_desktop.controller.CloseController;
import net.ixrito.ixrito_pro_desktop.controller.FeedbackController;
import net.ixrito.ixrito_pro_desktop.controller.MainController;
import net.ixrito.ixrito_pro_desktop.controller.OfferController;
import net.ixrito.ixrito_pro_desktop.controller.PdfExportController;
import net.ixrito.ixrito_pro_desktop.controller.PreAuthenticationController;
import net.ixrito.ixrito_pro_desktop.controller.ProfileController;
import net.ixrito.ixrito_pro_desktop.controller.ProxyController;
import net.ixrito.ixrito_pro_desktop.controller.ReportController;
import net.ixrito.ixrito_pro_desktop.controller.VerificationController;
import net.ixrito.ixrito_pro_desktop.view.View;
import net.ixrito.ixrito_pro_desktop.view.ViewLoader;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(SpringTestCondition.class)
public class ViewConfiguration {

    /**
     * The shared loader; every loadView call below goes through this one bean.
     */
    @Bean(name = "ViewLoader")
    public ViewLoader viewLoader() {
        return new ViewLoader();
    }

    /**
     * Qualifier matches the bean name, not the method name, so capitalised method names such as
     * CloseView or ProfileView change nothing.
     */
    @Bean(name = "AgreementView")
    public View agreementView() throws IOException {
        return viewLoader().loadView("fxml/agreement.fxml");
    }

    /**
     * The cast throws ClassCastException if the FXML names a different controller class, and an
     * IOException from loading fails context startup.
     */
    @Bean(name = "AgreementController")
    public AgreementController agreementController() throws IOException {
        return (AgreementController) agreementView().getController();
    }

    /**
     * The modal window the application opens over the primary stage when no phone number is
     * stored.
     */
    @Bean(name = "PreAuthenticationView")
    public View preAuthenticationView() throws IOException {
        return viewLoader().loadView("fxml/pre-authentication.fxml");
    }

    @Bean(name = "PreAuthenticationController")
    public PreAuthenticationController PreAuthenticationController() throws IOException {
        return (PreAuthenticationController) preAuthenticationView().getController();
    }

    /**
     * Calling attachScannerController() also triggers attachScannerView(), so each View and
     * controller pair is created together.
     */
    @Bean(name = "AttachScannerView")
    public View attachScannerView() throws IOException {
        return viewLoader().loadView("fxml/attach-scanner.fxml");
    }

    @Bean(name = "AttachScannerController")
    public AttachScannerController attachScannerController() throws IOException {
        return (AttachScannerController) attachScannerView().getController();
    }

    @Bean(name = "CloseView")
    public View CloseView() throws IOException {
        return viewLoader().loadView("fxml/close.fxml");
    }

    @Bean(name = "CloseController")
    public CloseController CloseController() throws IOException {
        return (CloseController) CloseView().getController();
    }

    /**
     * The authentication scene is the fallback first scene of the primary stage whenever no other
     * scene was chosen.
     */
    @Bean(name = "Authentication1View")
    public View Authentication1View() throws IOException {
        return viewLoader().loadView("fxml/authentication1.fxml");
    }

    @Bean(name = "Authentication1Controller")
    public Authentication1Controller Authentication1Controller() throws IOException {
        return (Authentication1Controller) Authentication1View().getController();
    }

    @Bean(name = "Authentication2View")
    public View Authentication2View() throws IOException {
        return viewLoader().loadView("fxml/authentication2.fxml");
    }

    @Bean(name = "Authentication2Controller")
    public Authentication2Controller Authentication2Controller() throws IOException {
        return (Authentication2Controller) Authentication2View().getController();
    }

    /**
     * MainView and ProfileView are the two scenes chosen after an automatic login, depending on
     * whether the store data is complete.
     */
    @Bean(name = "MainView")
    public View mainView() throws IOException {
        return viewLoader().loadView("fxml/main.fxml");
    }

    @Bean(name = "MainController")
    public MainController MainController() throws IOException {
        return (MainController) mainView().getController();
    }

    @Bean(name = "ProfileView")
    public View ProfileView() throws IOException {
        return viewLoader().loadView("fxml/profile.fxml");
    }

    /**
     * When the profile is the first screen, the application calls setStage, setMain, updateLists
     * and refreshProfile on this controller, in that order.
     */
    @Bean(name = "ProfileController")
    public ProfileController ProfileController() throws IOException {
        return (ProfileController) ProfileView().getController();
    }

    @Bean(name = "VerificationView")
    public View verificationView() throws IOException {
        return viewLoader().loadView("fxml/verification.fxml");
    }

    @Bean(name = "VerificationController")
    public VerificationController verificationController() throws IOException {
        return (VerificationController) verificationView().getController();
    }

    @Bean(name = "FeedbackView")
    public View feedbackView() throws IOException {
        return viewLoader().loadView("fxml/feedback.fxml");
    }

    @Bean(name = "FeedbackController")
    public FeedbackController feedbackController() throws IOException {
        return (FeedbackController) feedbackView().getController();
    }

    @Bean(name = "OfferView")
    public View offerView() throws IOException {
        return viewLoader().loadView("fxml/offer.fxml");
    }

    @Bean(name = "OfferController")
    public OfferController offerController() throws IOException {
        return (OfferController) offerView().getController();
    }

    @Bean(name = "PdfExportView")
    public View pdfExportView() throws IOException {
        return viewLoader().loadView("fxml/pdf-export.fxml");
    }

    @Bean(name = "PdfExportController")
    public PdfExportController pdfExportController() throws IOException {
        return (PdfExportController) pdfExportView().getController();
    }

    @Bean(name = "AboutView")
    public View aboutView() throws IOException {
        return viewLoader().loadView("fxml/about.fxml");
    }

    @Bean(name = "AboutController")
    public AboutController aboutController() throws IOException {
        return (AboutController) aboutView().getController();
    }

    @Bean(name = "ReportView")
    public View reportView() throws IOException {
        return viewLoader().loadView("fxml/report.fxml");
    }

    @Bean(name = "ReportController")
    public ReportController reportController() throws IOException {
        return (ReportController) reportView().getController();
    }

    @Bean(name = "ProxyView")
    public View proxyView() throws IOException {
        return viewLoader().loadView("fxml/proxy.fxml");
    }

    /**
     * As with every controller bean here, the returned object is the one FXML created for the
     * ProxyView bean, not a new instance.
     */
    @Bean(name = "ProxyController")
    public ProxyController proxyController() throws IOException {
        return (ProxyController) proxyView().getController();
    }
}
