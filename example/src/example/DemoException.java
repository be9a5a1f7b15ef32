package example;

/** The application exception: a public no-arg constructor and a message property. */
public class DemoException extends Exception {
    private String _message;

    /**
     * There is no String constructor, so rmi2soap sends this exception whole, as a bean with its
     * message property.
     */
    public DemoException() {
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }
}
