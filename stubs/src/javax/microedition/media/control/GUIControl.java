/*
 * Device stand-in: the JSR-135 GUIControl interface, which MicroEmulator does not ship. Only the
 * members the app calls. It goes on the emulator's classpath ahead of MicroEmulator.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    Object initDisplayMode(int mode, Object arg);
}
