package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;

import java.util.prefs.Preferences;

import javafx.scene.control.DialogPane;

import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.junit.jupiter.api.Test;

/**
 * Job 17: logout asks first; Yes clears the preferences and closes the window, even in a session. It removes the
 * preferences node, so it runs alone in its JVM.
 */
class LogoutTest extends DesktopTest {

    @Test
    void noKeepsEverythingAndYesClearsThePreferencesAndClosesTheWindow() throws Exception {
        startAtMain();
        expectAll(GET, "/store").andRespond(json(COMPLETE_STORE));
        // A session is running before logout, so Yes is shown to close the window even then.
        click("MainView", "startSessionButton");
        assertEquals(msg("session-inf.content"), answer());
        menu("MainView", "logoutMenu");
        DialogPane confirm = dialog();
        assertEquals(msg("logout-dialog.content"), confirm.getContentText());
        // Button index 1 is No: the window stays open and the stored token is kept.
        press(confirm, 1);
        assertTrue(stage.isShowing());
        assertEquals("token", Registry.get("api_token"));

        menu("MainView", "logoutMenu");
        // Index 0 is Yes. The window closes later, hence the wait instead of an immediate assert.
        press(dialog(), 0);
        waitUntil(() -> !stage.isShowing());
        // Yes removes every key under the application's node, not only the token.
        assertEquals(0, Preferences.userRoot().node(Registry.APPLICATION_PATH).keys().length);
        // The registry can still be used in the same run.
        Registry.put("lang", "ru");
        assertEquals("ru", Registry.get("lang"));
        // The running session's timer does not keep the program alive once its window is closed.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer") && !thread.isDaemon()));
    }
}
