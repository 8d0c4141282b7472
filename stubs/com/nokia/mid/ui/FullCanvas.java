/*
 * Stand-in for the phone's own API (Nokia UI), on top of MicroEmulator's MIDP: a Canvas that
 * covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
