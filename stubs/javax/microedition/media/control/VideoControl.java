/*
 * Stand-in for JSR-135's video control, which MicroEmulator lacks: only the members
 * MediaPlayerCanvas uses. MicroEmulator's players hand out no such control.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Extends Control directly, unlike JSR-135, where VideoControl extends GUIControl.
 */
public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);
}
