package com.syrorio.jbroker.tools.testintf.units;

/** A bean of another package than Point, so its type has a namespace of its own. */
public class Unit {
    private String name;
    /**
     * A short, a primitive none of Point's properties use.
     */
    private short scale;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public short getScale() { return scale; }
    public void setScale(short scale) { this.scale = scale; }
}
