/*
 * Stand-in for ZBar's Java API, which no registry serves for this host: one decoded barcode.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /**
     * @return the barcode's text
     */
    public String getData() {
        return data;
    }
}
