package com.briroro.recorder;

import java.util.Arrays;

/**
 * The terms of one LinearEquation: variables with their coefficients, in the order they were
 * added. Adding a variable raises its index (the count of rows holding it), removing lowers it.
 */
public class RowVariables {
    int currentSize = 0;
    private SolverVariable[] variables = new SolverVariable[8];
    private float[] values = new float[8];

    RowVariables(LinearEquation row, ResourcePools pools) {
    }

    private int indexOf(SolverVariable variable) {
        for (int i = 0; i < currentSize; i++) {
            if (variables[i] == variable) {
                return i;
            }
        }
        return -1;
    }

    SolverVariable getVariable(int i) {
        return variables[i];
    }

    float getVariableValue(int i) {
        return values[i];
    }

    boolean containsKey(SolverVariable variable) {
        return indexOf(variable) != -1;
    }

    /**
     * Sets the variable's coefficient; 0 removes the term.
     */
    public void put(SolverVariable variable, float value) {
        int i = indexOf(variable);
        if (value == 0) {
            remove(variable, true);
        } else if (i == -1) {
            append(variable, value);
        } else {
            values[i] = value;
        }
    }

    /**
     * Adds to the variable's coefficient; a term that comes to 0 is removed.
     */
    void add(SolverVariable variable, float value, boolean removeFromDefinition) {
        int i = indexOf(variable);
        if (i == -1) {
            if (value != 0) {
                append(variable, value);
            }
        } else if (values[i] + value == 0) {
            remove(variable, removeFromDefinition);
        } else {
            values[i] += value;
        }
    }

    private void append(SolverVariable variable, float value) {
        if (currentSize == variables.length) {
            variables = Arrays.copyOf(variables, currentSize * 2);
            values = Arrays.copyOf(values, currentSize * 2);
        }
        variables[currentSize] = variable;
        values[currentSize] = value;
        currentSize++;
        variable.index++;
    }

    /**
     * Returns the removed coefficient, or 0 when the variable is not a term.
     */
    public float remove(SolverVariable variable, boolean removeFromDefinition) {
        int i = indexOf(variable);
        if (i == -1) {
            return 0;
        }
        float value = values[i];
        currentSize--;
        System.arraycopy(variables, i + 1, variables, i, currentSize - i);
        System.arraycopy(values, i + 1, values, i, currentSize - i);
        variables[currentSize] = null;
        variable.index--;
        return value;
    }

    public void clear() {
        for (int i = 0; i < currentSize; i++) {
            variables[i].index--;
            variables[i] = null;
        }
        currentSize = 0;
    }

    void invert() {
        for (int i = 0; i < currentSize; i++) {
            values[i] *= -1;
        }
    }

    void divideByAmount(float amount) {
        for (int i = 0; i < currentSize; i++) {
            values[i] /= amount;
        }
    }

    /**
     * The unrestricted variable with the lowest coefficient, else the restricted one with the most
     * negative coefficient, else null.
     */
    SolverVariable chooseSubject(LinearSystem system) {
        SolverVariable unrestricted = null;
        SolverVariable restricted = null;
        float unrestrictedAmount = 0;
        float restrictedAmount = 0;
        for (int i = 0; i < currentSize; i++) {
            SolverVariable v = variables[i];
            if (v.type == SolverVariable.Type2.UNRESTRICTED) {
                if (unrestricted == null || values[i] < unrestrictedAmount) {
                    unrestricted = v;
                    unrestrictedAmount = values[i];
                }
            } else if (values[i] < restrictedAmount) {
                restricted = v;
                restrictedAmount = values[i];
            }
        }
        return unrestricted != null ? unrestricted : restricted;
    }

    /**
     * The restricted variable with the most negative coefficient, leaving out exclude and the
     * variables whose id is marked in avoid.
     */
    SolverVariable getPivotCandidate(boolean[] avoid, SolverVariable exclude) {
        SolverVariable pivot = null;
        float value = 0;
        for (int i = 0; i < currentSize; i++) {
            SolverVariable v = variables[i];
            if (values[i] < value && v != exclude && v.type != SolverVariable.Type2.UNRESTRICTED
                    && (avoid == null || !avoid[v.id])) {
                value = values[i];
                pivot = v;
            }
        }
        return pivot;
    }
}
