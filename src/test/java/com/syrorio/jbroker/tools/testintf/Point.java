/*
 * Defines a bean with two ints, a string array and a Unit from another package, each reached
 * through a get/set pair; Calc.move takes and returns it.
 */
package com.syrorio.jbroker.tools.testintf;

import com.syrorio.jbroker.tools.testintf.units.Unit;

public class Point {
    private int x;
    private int y;
    private String[] labels;
    private Unit unit;

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public String[] getLabels() { return labels; }
    public void setLabels(String[] labels) { this.labels = labels; }
    public Unit getUnit() { return unit; }
    public void setUnit(Unit unit) { this.unit = unit; }
}
