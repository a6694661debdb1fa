package com.briroro.recorder;

/**
 * A variable of the LinearSystem. index counts the rows that hold it as a term; id is its number in
 * the system.
 */
public class SolverVariable {
    public enum Type2 { UNRESTRICTED, ERROR }

    private final String name;
    public final Type2 type;
    public int id;
    public int index;
    public int strength;
    public float computedValue;

    public SolverVariable(String name, Type2 type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }
}
