package com.syrorio.jbroker.tools.testintf;

/** A second complex fault of divide, so the client must tell the two apart. */
public class LimitException extends Exception {
    /**
     * A float and a String, unlike CalcException's int and String.
     */
    private float limit;
    private String unit;

    public float getLimit() { return limit; }
    public void setLimit(float limit) { this.limit = limit; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
}
