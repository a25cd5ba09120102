/*
 * Stand-in for ZBar's Java API, which no registry serves for this host: the constants that
 * ZBarScanner passes to ImageScanner.setConfig.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
