package example;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

import javax.xml.rpc.holders.IntHolder;

/** The remote interface rmi2soap and rmi2wsdl are run on. */
public interface Demo extends Remote {
    /**
     * Every method declares RemoteException; rmi2soap rejects an interface with any method that
     * does not.
     */
    int add(int a, int b) throws RemoteException;

    String greet(String name) throws RemoteException;

    int[] reverse(int[] values) throws RemoteException;

    Person birthday(Person person) throws RemoteException;

    /** INOUT: adds step to counter.value and returns the old value. */
    int count(IntHolder counter, int step) throws RemoteException;

    Date nextDay(Date date) throws RemoteException;

    /** Throws DemoException when amount is negative. */
    int withdraw(int amount) throws DemoException, RemoteException;
}
