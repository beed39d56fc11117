// Stand-in for the Smaato SDK (com.smaato.soma): a plain stand-in, no network. See README.
package com.smaato.soma.debug;

public class Debugger {

    public static final int Level_3 = 3;

    /** The stand-in writes no debug log, whatever the mode. */
    public static void setDebugMode(int mode) {
    }
}
