package com.briroro.recorder;

/**
 * Numbers the variables of a linear system and creates its error variables.
 */
public class LinearSystem {
    private int variablesCount = 0;

    /**
     * Each error variable is new, named after the prefix and its number, e.g. "ep1".
     */
    public SolverVariable createErrorVariable(int strength, String prefix) {
        variablesCount++;
        SolverVariable variable = new SolverVariable(prefix + variablesCount, SolverVariable.Type2.ERROR);
        variable.id = variablesCount;
        variable.strength = strength;
        return variable;
    }

    public interface Row {
        SolverVariable getPivotCandidate(LinearSystem system, boolean[] avoid);

        void clearRow();

        void initFromRow(Row row);

        void addError(SolverVariable variable);

        SolverVariable getKey();
    }
}
