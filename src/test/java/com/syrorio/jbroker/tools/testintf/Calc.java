/*
 * Declares remote operations covering an overloaded add, a primitive array, a bean argument and
 * result, and a divide that declares two checked exceptions besides RemoteException.
 */
package com.syrorio.jbroker.tools.testintf;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Remote interface the tool tests run rmi2wsdl and rmi2soap on. */
public interface Calc extends Remote {
    int add(int a, int b) throws RemoteException;
    double add(double a, double b) throws RemoteException;
    String echo(String s, boolean upper) throws RemoteException;
    long[] sort(long[] values) throws RemoteException;
    Point move(Point p, int dx) throws RemoteException;
    float divide(float a, float b) throws CalcException, LimitException, RemoteException;
}
