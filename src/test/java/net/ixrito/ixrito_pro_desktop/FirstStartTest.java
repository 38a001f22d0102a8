/*
 * Drives the first start through the shared test helpers: start(null) launches the program with no
 * answers prepared for start-up, and the checks read the stage and the views by name. Yes must
 * close the pre-authentication dialog while the sign-in stage stays open. No must lead to the
 * close view, whose button hides the stage.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 1: with nothing stored, the sign-in window opens with the pre-authentication dialog over it.
 */
class FirstStartTest extends DesktopTest {

    @Test
    void yesClosesTheDialogAndLeavesSignIn() {
        start(null);
        assertSame(root("Authentication1View"), stage.getScene().getRoot());
        assertTrue(shows("PreAuthenticationView"));
        // The title is compared as literal text rather than through msg.
        assertEquals("Вход", stage.getTitle());

        click("PreAuthenticationView", "yesButton");

        assertFalse(shows("PreAuthenticationView"));
        assertTrue(stage.isShowing());
    }

    @Test
    void noShowsTheCloseViewWhoseButtonClosesTheProgram() {
        start(null);
        click("PreAuthenticationView", "noButton");
        assertTrue(shows("CloseView"));

        click("CloseView", "closeButton");

        assertFalse(stage.isShowing());
    }
}
