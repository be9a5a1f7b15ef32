/*
 * A mutable name-and-age bean; toString gives, for example, "Ann (41)".
 */
package example;

/** A JavaBean carried by value. */
public class Person {
    private String _name;
    private int _age;

    /**
     * Leaves name null and age 0, so toString gives "null (0)" until the setters run.
     */
    public Person() {
    }

    public Person(String name, int age) {
        _name = name;
        _age = age;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public int getAge() {
        return _age;
    }

    public void setAge(int age) {
        _age = age;
    }

    public String toString() {
        return _name + " (" + _age + ")";
    }
}
