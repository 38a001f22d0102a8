/*
 * Base for tests that drive the whole desktop program on the JavaFX thread. The toolkit is
 * registered once per class, and implicit exit is turned off so that hiding every window between
 * tests does not end the platform. Preferences are cleared before and after each test. A test
 * starts the program with a callback that answers the start-up requests. It then works through
 * helpers that run on the JavaFX thread: they find views and nodes through their Spring beans,
 * type, click, fire menu items and key bursts, and read and press dialogs.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.view.View;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.client.response.DefaultResponseCreator;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Runs the desktop program as main() and JavaFX run it: IxritoProDesktopApplication.start on the
 * JavaFX thread, its real Spring context, views and controllers, with MockRestServiceServer on the
 * "RestTemplate" bean in place of the network. Dialogs are read and answered as a user would.
 */
public abstract class DesktopTest {

    /**
     * Each expected path is appended to this base, so a request matches only if the program sends
     * it under it.
     */
    protected static final String API = "http://localhost:8090/v1";
    /**
     * Store with every field filled; startAtMain and signInAgain answer GET /store with it so the
     * program reaches the main window.
     */
    protected static final String COMPLETE_STORE = "{\"dgd\":{\"id\":1,\"name_ru\":\"ДГД\"},\"ugd\":{\"id\":11,\"dgd_id\":1,\"name_ru\":\"УГД\"},"
            + "\"type\":{\"id\":1,\"name_ru\":\"Магазин\"},\"buisness_store_name\":\"Shop\",\"buisness_bin\":\"123456789012\","
            + "\"buisness_full_legal_name\":\"Shop LLP\",\"license_number\":\"12-34\",\"buisness_store_address\":\"Abay 1\","
            + "\"payer_name\":\"Shop LLP\",\"payer_bin\":\"123456789012\",\"payer_address\":\"Abay 1\","
            + "\"payer_postal_address\":\"050000 Abay 1\",\"payer_email\":\"pay@shop.kz\"}";
    protected static final String USER = "{\"phone_number\":\"+77011234567\",\"name\":\"Aigerim\",\"email\":\"a@shop.kz\","
            + "\"work_phone_number\":\"+77271234567\",\"app_language\":\"ru\"}";

    protected IxritoProDesktopApplication app;
    protected Stage stage;
    protected MockRestServiceServer api;

    @BeforeAll
    static void toolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
        // Keeps the JavaFX platform running after closeProgram hides the last window, so the next
        // test can open new ones.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs both before and after each test, so a test neither sees nor leaves stored tokens,
     * language or device code.
     */
    @BeforeEach
    @AfterEach
    void clearPreferences() throws Exception {
        Preferences.userRoot().node(Registry.APPLICATION_PATH).clear();
    }

    @AfterEach
    void closeProgram() {
        if (app != null) {
            // Copies the list first, because hiding a window removes it from Window.getWindows
            // while the loop runs.
            fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
            // Closed after the windows and on the JavaFX thread, where start built the context.
            fx(() -> app.context.close());
        }
    }

    /** Starts the program; onStart answers the requests made while it starts. */
    protected Future<Void> launch(Consumer<MockRestServiceServer> onStart) {
        MockApiConfiguration.onStart = onStart;
        // Set as launchApp would set it, with no arguments, because the test calls start directly.
        JavaFXApplicationSupport.savedArgs = new String[0];
        app = new IxritoProDesktopApplication();
        // start runs on the JavaFX thread as Application.launch would run it; the future completes
        // when start returns.
        return WaitForAsyncUtils.asyncFx(() -> {
            stage = new Stage();
            app.start(stage);
            return null;
        });
    }

    /** Starts the program, waits until it shows, then takes the mock API with no expectation. */
    protected void start(Consumer<MockRestServiceServer> onStart) {
        get(launch(onStart));
        // Taken only after start, because the context and its server exist from then on; the reset
        // drops the start-up expectations.
        api = MockApiConfiguration.server;
        api.reset();
    }

    /** Starts signed in, with a complete store on the server: the program opens the main window. */
    protected void startAtMain() {
        signedIn();
        // expectAll lets GET /store come any number of times during start-up, while GET and PUT
        // /user each come once.
        start(server -> {
            expect(server, HttpMethod.GET, "/user").andRespond(json(USER));
            expect(server, HttpMethod.PUT, "/user").andRespond(json("{}"));
            expectAll(server, HttpMethod.GET, "/store").andRespond(json(COMPLETE_STORE));
        });
    }

    /** Signs in again from the sign-in window, to the main window; the mock API is reset before. */
    protected void signInAgain() {
        // Two POST /auth answers are used in turn: an empty object for the phone-number step, then
        // the token and device for the SMS-code step.
        expect(HttpMethod.POST, "/auth").andRespond(json("{}"));
        expect(HttpMethod.POST, "/auth").andRespond(json("{\"api_token\":\"again\",\"has_device\":true,\"device_code\":\"sc2024000001\"}"));
        expect(HttpMethod.GET, "/user").andRespond(json(USER));
        expect(HttpMethod.PUT, "/user").andRespond(json("{}"));
        expect(HttpMethod.GET, "/store").andRespond(json(COMPLETE_STORE));
        type("Authentication1View", "phoneNumberField", "+77011234567");
        click("Authentication1View", "loginButton");
        type("Authentication2View", "smsCodeField", "123456");
        click("Authentication2View", "verifyButton");
        assertTrue(showing("MainView"));
    }

    protected static void signedIn() {
        Registry.put("phone_number", "+77011234567");
        Registry.put("api_token", "token");
        Registry.put(Registry.DEVICE_CODE, "sc2024000001");
    }

    protected static ResponseActions expect(MockRestServiceServer server, HttpMethod httpMethod, String path) {
        return server.expect(requestTo(API + path)).andExpect(method(httpMethod));
    }

    protected ResponseActions expect(HttpMethod httpMethod, String path) {
        return expect(api, httpMethod, path);
    }

    /** The same request, as often as the program makes it. */
    protected static ResponseActions expectAll(MockRestServiceServer server, HttpMethod httpMethod, String path) {
        // ExpectedCount.manyTimes accepts one or more matching requests, so verify still fails if
        // none came.
        return server.expect(ExpectedCount.manyTimes(), requestTo(API + path)).andExpect(method(httpMethod));
    }

    protected ResponseActions expectAll(HttpMethod httpMethod, String path) {
        return expectAll(api, httpMethod, path);
    }

    protected boolean showing(String view) {
        // True only when the main stage's scene holds that view's root; a view in another window
        // counts in shows, not here.
        return fxGet(() -> stage.getScene() != null && stage.getScene().getRoot() == root(view));
    }

    /**
     * HttpStatus.valueOf throws IllegalArgumentException for a code the enum lacks.
     */
    protected static DefaultResponseCreator json(int status, String body) {
        return withStatus(HttpStatus.valueOf(status)).contentType(MediaType.APPLICATION_JSON).body(body);
    }

    protected static DefaultResponseCreator json(String body) {
        return json(200, body);
    }

    protected static void fx(Runnable runnable) {
        get(WaitForAsyncUtils.asyncFx(runnable));
    }

    protected static <T> T fxGet(Callable<T> callable) {
        return get(WaitForAsyncUtils.asyncFx(callable));
    }

    /**
     * Waits at most 15 seconds; a timeout, an interruption or an exception inside the task becomes
     * an AssertionError carrying the cause.
     */
    protected static <T> T get(Future<T> future) {
        try {
            return future.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls on the JavaFX thread every 50 ms and fails after about 10 seconds; each poll may
     * itself wait up to 15 seconds through fxGet.
     */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!fxGet(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            WaitForAsyncUtils.sleep(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits for a dialog to show and gives its pane. */
    protected static DialogPane dialog() {
        waitUntil(() -> openDialog() != null);
        return fxGet(DesktopTest::openDialog);
    }

    private static DialogPane openDialog() {
        // Returns the first showing window, in Window.getWindows order, whose scene root is a
        // DialogPane, or null if there is none.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) window.getScene().getRoot();
            }
        }
        return null;
    }

    /** Presses the button of a dialog, as a user would. */
    protected static void press(DialogPane pane, int button) {
        // The index counts in the pane's button types; fire runs the button's action as a click
        // would.
        fx(() -> ((Button) pane.lookupButton(pane.getButtonTypes().get(button))).fire());
    }

    /** Reads the dialog that shows, closes it with its first button and gives its text. */
    protected static String answer() {
        DialogPane pane = dialog();
        String text = pane.getContentText();
        press(pane, 0);
        return text;
    }

    /** A text of the program in the chosen language. */
    protected String msg(String key) {
        // Reads the language on each call, so it follows a language change; a key with no message
        // throws NoSuchMessageException.
        return this.<MessageSource>bean("MessageSource").getMessage(key, null, new Locale(Registry.get("lang")));
    }

    protected <T> T bean(String name) {
        return (T) app.context.getBean(name);
    }

    protected Parent root(String view) {
        // Each view is a Spring bean under its view name, holding the loaded root.
        return this.<View>bean(view).getView();
    }

    protected <T extends Node> T node(String view, String id) {
        // Looks up the node with that id under the view's root, or null if none has it.
        return (T) root(view).lookup("#" + id);
    }

    protected Stage windowOf(String view) {
        return root(view).getScene() == null ? null : (Stage) root(view).getScene().getWindow();
    }

    protected boolean shows(String view) {
        return fxGet(() -> windowOf(view) != null && windowOf(view).isShowing());
    }

    /** Runs a user's action and waits until it is done or shows a dialog. */
    protected static void act(Runnable action) {
        // The future is not awaited, because an action that opens a modal dialog with showAndWait
        // would not return until the dialog closed. Instead, waitForFxEvents lets the queued
        // events settle.
        WaitForAsyncUtils.asyncFx(action);
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected void click(String view, String id) {
        act(() -> ((Button) node(view, id)).fire());
    }

    protected void type(String view, String id, String text) {
        fx(() -> ((TextInputControl) node(view, id)).setText(text));
    }

    protected String text(String view, String id) {
        return fxGet(() -> ((TextInputControl) node(view, id)).getText());
    }

    protected void menu(String view, String id) {
        act(() -> {
            // Menu bars are found by their style class. An item matches by id or by shown text,
            // and only items directly in a top menu are searched.
            for (Node bar : root(view).lookupAll(".menu-bar")) {
                for (Menu menu : ((MenuBar) bar).getMenus()) {
                    for (MenuItem item : menu.getItems()) {
                        if (id.equals(item.getId()) || id.equals(item.getText())) {
                            item.fire();
                            return;
                        }
                    }
                }
            }
            fail("no menu item " + id);
        });
    }

    /** A scanner: its key presses in one JavaFX step. */
    protected static void burst(Scene scene, String code) {
        // All keys go out in one JavaFX task, back to back as a scanner sends them. An upper-case
        // letter gets a SHIFT press first, and a space maps to SPACE.
        act(() -> {
            for (char c : code.toCharArray()) {
                if (Character.isUpperCase(c)) {
                    key(scene, KeyCode.SHIFT);
                }
                // KeyCode.getKeyCode finds a letter or digit by its upper-case name and gives null
                // for a character it has no name for.
                key(scene, c == ' ' ? KeyCode.SPACE : KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(c))));
            }
        });
    }

    private static void key(Scene scene, KeyCode code) {
        // Only KEY_PRESSED events with empty character and text are sent, and the SHIFT press sets
        // no shift flag on the key that follows.
        Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    }
}
