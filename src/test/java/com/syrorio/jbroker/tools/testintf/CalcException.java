package com.syrorio.jbroker.tools.testintf;

/** A fault with two properties, so it gets a complex type of its own. */
public class CalcException extends Exception {
    /**
     * The getter and setter pairs below are what make code and reason properties of the fault.
     */
    private int code;
    private String reason;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
}
