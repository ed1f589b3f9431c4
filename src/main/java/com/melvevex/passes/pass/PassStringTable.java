/*
 * Holds rows of up to four strings (key, value, extra, label) in four parallel lists that share
 * one index. Each add method appends to all four lists at once and fills the parts it does not
 * take with null, so any index below size() is valid in every getter.
 */
package com.melvevex.passes.pass;

import java.util.ArrayList;

public class PassStringTable {
    private ArrayList<String> keys;
    private ArrayList<String> values;
    private ArrayList<String> extras;
    private ArrayList<String> labels;

    public PassStringTable()
    {
        keys = new ArrayList<String>();
        values = new ArrayList<String>();
        extras = new ArrayList<String>();
        labels = new ArrayList<String>();
    }

    public void addPair(String key, String value)
    {
        keys.add(key);
        values.add(value);
        // Extra and label are set to null so that the four lists keep the same length.
        extras.add(null);
        labels.add(null);
    }

    public void addEntry(String key, String extra, String value, String label)
    {
        keys.add(key);
        values.add(value);
        extras.add(extra);
        labels.add(label);
    }

    public void addValueOnly(String value, String label)
    {
        keys.add(null);
        values.add(value);
        extras.add(null);
        labels.add(label);
    }

    public String getKey(int i){
        return keys.get(i);
    }

    public String getValue(int i){
        return values.get(i);
    }
    public String getExtra(int i){
        return extras.get(i);
    }
    public String getLabel(int i){
        return labels.get(i);
    }
    /**
     * The row count comes from keys, which always matches the other lists' lengths because every
     * add method appends to all four.
     */
    public int size() {return keys.size();}
}
