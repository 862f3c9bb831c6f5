/*
 * Stand-in for the phone's Nokia UI API, written over MIDP 2.0 so that the
 * MIDlet runs in MicroEmulator. On a Nokia phone this class is the phone's.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
