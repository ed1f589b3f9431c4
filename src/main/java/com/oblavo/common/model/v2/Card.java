/*
 * Adds the Codabar start and stop characters to the base card model as plain strings, with no
 * checks; serialVersionUID fixes the serialized form of this class.
 */
package com.oblavo.common.model.v2;

@Deprecated
public class Card extends com.oblavo.common.model.Card {
    static final long serialVersionUID = 4392122067870623344L;
    private String codabarStart;
    private String codabarEnd;

    public String getCodabarStart() {
        return codabarStart;
    }

    public void setCodabarStart(String start) {
        codabarStart = start;
    }

    public String getCodabarEnd() {
        return codabarEnd;
    }

    public void setCodabarEnd(String end) {
        codabarEnd = end;
    }

}
