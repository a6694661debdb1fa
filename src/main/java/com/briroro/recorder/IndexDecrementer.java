/*
 * A LinearEquation whose addError also lowers the variable's index by one after the superclass
 * call.
 */
package com.briroro.recorder;

public class IndexDecrementer extends LinearEquation {

    public IndexDecrementer(ResourcePools solverVariablePools)
    {
        super(solverVariablePools);
    }

    @Override
    public void addError(SolverVariable solverVariable)
    {
        super.addError(solverVariable);
        solverVariable.index--;
    }
}
