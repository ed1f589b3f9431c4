/*
 * Stand-in for the ZBar Android bindings' net.sourceforge.zbar.SymbolSet (native, served by no
 * registry): the symbols of the last ImageScanner.scanImage.
 */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/**
 * Unlike zbar's SymbolSet, this stub has no size().
 */
public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
