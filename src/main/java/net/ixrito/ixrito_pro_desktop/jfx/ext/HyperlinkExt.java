package net.ixrito.ixrito_pro_desktop.jfx.ext;

import javafx.scene.control.Hyperlink;

/**
 * Hyperlink that keeps the URL it leads to.
 */
public class HyperlinkExt extends Hyperlink {

    /**
     * Only stored here; opening the URL is left to the code that handles the click.
     */
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
