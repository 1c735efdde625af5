/*
 * Abstract FramePanel subtype that adds one public image field, initially null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class ImagePanel extends FramePanel {
	public Image icon = null;
}
