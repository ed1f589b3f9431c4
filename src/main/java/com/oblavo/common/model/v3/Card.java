/*
 * Adds no fields to the v2 card; it only also implements a.
 */
package com.oblavo.common.model.v3;

import org.b.a.a.a.a;

@Deprecated
public class Card extends com.oblavo.common.model.v2.Card implements a {
    static final long serialVersionUID = -3000224045757659915L;
}
