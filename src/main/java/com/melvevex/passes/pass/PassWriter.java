package com.melvevex.passes.pass;

/**
 * Output side of a pass: buildPass takes a whole PassDefinition, while the add and set methods
 * supply individual fields, options and locations.
 */
public interface PassWriter {

    public StreamResult buildPass(PassDefinition barcode);

    public StreamResult addField(String label, String text, String extra, String at);

    public ListResult addDateField(String label, String text, String extra, long at);

    public void setOption(String style, PassInstance pass);

    public void setOptionFor(String type, String extra, PassInstance pass);

    public void addLocation(String long_id, String lat_id, String alt_id, String alt, String lat);

    public void addLocationFull(String long_id, String lat_id, String alt_id, String alt, String lat, String title);
}
