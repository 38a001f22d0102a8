/*
 * Base for the authentication screens: it adds an injected authentication service, an FXML logo
 * view and an image field, which this class never assigns, to the shared root controller wiring.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.ixrito.ixrito_pro_desktop.service.AuthService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AbstractAuthenticationController extends AbstractRootController {
    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.service.impl.AuthService")
    protected AuthService authService;
    @FXML
    protected ImageView logoImage;

    protected Image img;
}
