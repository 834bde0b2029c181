/*
 * Stand-in for the Mobile Media API's VideoControl, which MicroEmulator's
 * MIDP jar lacks: only the constant and the methods that VideoCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;

	void setVisible(boolean visible);

	int getDisplayWidth();

	int getDisplayHeight();
}
