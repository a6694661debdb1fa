/*
 * Holds one row of the linear system in the form key = constant + sum of coefficient × variable.
 * The createRow* builders fill the coefficients and the constant. chooseSubject and pivot then
 * pick the variable the row is solved for and rescale the row around it. The key, the constant and
 * the variables map are read by the LinearSystem.Row methods at the end, and reset or clearRow
 * empties them for reuse.
 */
package com.briroro.recorder;

/**
 * A row of the linear system: key = constant + sum of weighted variables.
 */
public class LinearEquation implements LinearSystem.Row {

    /**
     * The variable this row is solved for; null until pivot or createRowEquals sets it.
     */
    SolverVariable key = null;
    float constant = 0;
    public final RowVariables variables;

    boolean hasChanged = false;
    boolean isComplete = false;

    public LinearEquation(ResourcePools variablesPool) {
        variables = new RowVariables(this, variablesPool);
    }

    boolean isValid() {
        // A row is valid only when it has a key and a non-negative constant, unless the key is
        // unrestricted. A restricted key with constant -3 fails, while a NaN constant passes,
        // because !(NaN < 0) is true.
        return key != null && (key.type == SolverVariable.Type2.UNRESTRICTED || !(constant < 0));
    }

    @Override
    public String toString() {
        return describe();
    }

    /**
     * Builds text such as "x = 5.0 + y - 2.0 z" for key x, constant 5 and terms y:1, z:-2. Zero
     * and null terms are skipped, and a coefficient of exactly 1 prints as the bare name.
     */
    String describe() {
        String s = "";
        if (this.key == null) {
            s += "" + "0";
        } else {
            s += "" + this.key;
        }
        s += " = ";

        boolean addedVariable = false;
        if (this.constant != 0) {
            s += this.constant;
            addedVariable = true;

        }
        int count = this.variables.currentSize;
        for (int i = 0; i < count; i++) {
            SolverVariable v = this.variables.getVariable(i);
            if (v == null) {
                continue;
            }
            float amount = this.variables.getVariableValue(i);
            if (amount == 0) {
                continue;
            }

            String name = v.toString();
            if (!addedVariable) {
                // This is the first variable
                if (amount < 0) {
                    s += "- ";
                    amount *= -1;
                }
            } else {
                if (amount > 0) {
                    s += (" + ");
                } else {
                    s += (" - ");
                    amount *= -1;
                }
            }

            if (amount == 1) {
                s += name;
            } else {
                s += amount + " " + name;
            }
            addedVariable = true;
        }

        // Keeps the right side from being empty, so a row with no constant and no terms reads "x =
        // 0.0".
        if (!addedVariable) {
            s += "0.0";
        }

        return s;
    }

    public void reset() {
        key = null;
        variables.clear();
        constant = 0;
        isComplete = false;
    }

    boolean hasVariable(SolverVariable variable) {
        return variables.containsKey(variable);
    }

    /**
     * Fixes the variable to a known value: it becomes the key, its computedValue is set, and the
     * row is marked complete without adding any terms.
     */
    LinearEquation createRowEquals(SolverVariable variable, int value) {
        key = variable;
        variable.computedValue = value;
        constant = value;
        isComplete = true;
        return this;
    }

    public LinearEquation createRowConstant(SolverVariable variable, int value) {
        // Keeps the constant non-negative by moving the sign onto the variable. Value -4 gives
        // constant 4 with coefficient +1, and value 4 gives constant 4 with coefficient -1.
        if (value < 0) {
            constant = value * -1;
            variables.put(variable, 1);
        } else {
            constant = value;
            variables.put(variable, -1);
        }
        return this;
    }

    public LinearEquation createRowEquality(SolverVariable a, SolverVariable b, int margin) {
        // A negative margin is made positive and both coefficients are flipped, so margin -3 gives
        // constant 3, a:+1 and b:-1. A zero margin leaves the constant unchanged.
        boolean wasNegated = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                wasNegated = true;
            }

            this.constant = margin;
        }

        if (!wasNegated) {
            variables.put(a, -1);
            variables.put(b, 1);
        } else {
            variables.put(a, 1);
            variables.put(b, -1);
        }

        return this;
    }

    LinearEquation addTerm(SolverVariable variable, int value) {
        variables.put(variable, value);
        return this;
    }

    public LinearEquation createRowWithSum(SolverVariable variableA, SolverVariable variableB,
                           SolverVariable variableC, int margin) {
        // Uses the same sign rule as createRowEquality, with variableB and variableC sharing the
        // sign opposite to variableA.
        boolean wasNegated = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                wasNegated = true;
            }
            this.constant = margin;
        }
        if (!wasNegated) {
            variables.put(variableA, -1);
            variables.put(variableB, 1);
            variables.put(variableC, 1);
        } else {
            variables.put(variableA, 1);
            variables.put(variableB, -1);
            variables.put(variableC, -1);
        }
        return this;
    }

    public LinearEquation createRowWithDifference(SolverVariable variableA, SolverVariable variableB,
                           SolverVariable variableC, int margin) {
        // Uses the same sign rule, with variableB opposite to variableA and variableC.
        boolean wasNegated = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                wasNegated = true;
            }
            this.constant = margin;
        }
        if (!wasNegated) {
            variables.put(variableA, -1);
            variables.put(variableB, 1);
            variables.put(variableC, -1);
        } else {
            variables.put(variableA, 1);
            variables.put(variableB, -1);
            variables.put(variableC, 1);
        }

        return this;
    }

    public LinearEquation createRowDimensionRatio(float ratio, float o1, float o2, SolverVariable variableA,
                           SolverVariable variableB, SolverVariable variableC, SolverVariable variableD) {
        constant = 0;

        // This branch wins whenever o1 is 0, so the ratio == 0 and o2 == 0 branches are reached
        // only when o1 is non-zero and ratio differs from o2.
        if (o1 == 0 || ratio == o2) {
            variables.put(variableA, 1);
            variables.put(variableB, -1);
            variables.put(variableD, 1);
            variables.put(variableC, -1);
        } else if (ratio == 0) {
            variables.put(variableA, 1);
            variables.put(variableB, -1);
        } else if (o2 == 0) {
            variables.put(variableC, 1);
            variables.put(variableD, -1);
        } else {
            // With ratio 2, o1 4 and o2 1: j = (2/4)/(1/4) = 2, which gives A - B + 2D - 2C.
            float j = (ratio / o1) / (o2 / o1);
            variables.put(variableA, 1);
            variables.put(variableB, -1);
            variables.put(variableD, j);
            variables.put(variableC, -j);
        }

        return this;
    }

    LinearEquation createRowCentering(SolverVariable a, SolverVariable b, int margin1,
                     float bias, SolverVariable c, SolverVariable d, int margin2) {
        // When b and c are the same object, the row a + d - 2b places b halfway between a and d,
        // and both margins and the bias are ignored.
        if (b == c) {
            // b and c are the same variable:
            // a     b
            // |  o  |
            // |  X  |
            // c     d
            // means
            // b lies halfway between a and d

            variables.put(a, 1);
            variables.put(d, 1);
            variables.put(b, -2);
            return this;
        }

        if (bias == 0.5f) {
            variables.put(a, 1);
            variables.put(b, -1);
            variables.put(c, -1);
            variables.put(d, 1);

            // The constant is written only when a margin is positive. Margins 4 and 10 give -4 +
            // 10 = 6.
            if (margin1 > 0 || margin2 > 0) {
                constant = -margin1 + margin2;
            }
        } else if (bias <= 0) {
            variables.put(a, -1);
            variables.put(b, 1);
            constant = margin1;
        } else if (bias >= 1) {
            variables.put(c, -1);
            variables.put(d, 1);
            constant = margin2;
        } else {
            // Weights the two sides by 1 - bias and bias. With bias 0.25 and margins 4 and 8 this
            // gives a:0.75, b:-0.75, c:-0.25, d:0.25 and constant -3 + 2 = -1.
            variables.put(a, 1 * (1 - bias));
            variables.put(b, -1 * (1 - bias));
            variables.put(c, -1 * bias);
            variables.put(d, 1 * bias);

            if (margin1 > 0 || margin2 > 0) {
                constant = -margin1 * (1 - bias) + margin2 * bias;
            }
        }

        return this;
    }

    public LinearEquation addErrors(LinearSystem system, int strength) {
        // Adds a pair of error variables with opposite signs, so the row can be violated in either
        // direction at the given strength.
        SolverVariable slackPlus = system.createErrorVariable(strength, "ep");
        variables.put(slackPlus, 1);

        SolverVariable slackMin = system.createErrorVariable(strength, "em");
        variables.put(slackMin, -1);
        return this;
    }

    LinearEquation createRowInterpolation(SolverVariable variableA, SolverVariable variableB,
                     SolverVariable variableC, float ratio) {
        // With ratio 0.25 the terms are A:-1, B:0.75 and C:0.25.
        variables.put(variableA, -1);
        variables.put(variableB, 1 - ratio);
        variables.put(variableC, ratio);
        return this;
    }

    public LinearEquation createRowScaledDifference(SolverVariable variableA, SolverVariable variableB,
                            SolverVariable variableC, SolverVariable variableD, float ratio) {
        variables.put(variableA, -1);
        variables.put(variableB, 1);
        variables.put(variableC, ratio);
        variables.put(variableD, -ratio);
        return this;
    }

    public LinearEquation createRowCenterOffset(SolverVariable variableA, SolverVariable variableB,
                            SolverVariable variableC, SolverVariable variableD, float ratio) {
        // Averages C and D against the average of A and B, with the constant offset by -ratio.
        variables.put(variableC, 0.5f);
        variables.put(variableD, 0.5f);
        variables.put(variableA, -0.5f);
        variables.put(variableB, -0.5f);
        constant = -ratio;
        return this;
    }

    void makeConstantPositive() {
        // Negates the constant and asks the variables to invert, so the whole row changes sign
        // together.
        if (constant < 0) {
            constant *= -1;
            variables.invert();
        }
    }

    /**
     * Returns true when no subject variable could be chosen. The row counts as complete once it
     * has no terms left.
     */
    boolean chooseSubject(LinearSystem system) {
        SolverVariable pivotCandidate = variables.chooseSubject(system);
        boolean addedExtra = false;
        if (pivotCandidate == null) {
            addedExtra = true;
        } else {
            pivot(pivotCandidate);
        }
        if (variables.currentSize == 0) {
            isComplete = true;
        }
        return addedExtra;
    }

    SolverVariable pickPivot(SolverVariable exclude) {
        return variables.getPivotCandidate(null, exclude);
    }

    void pivot(SolverVariable v) {
        // The old key goes back into the terms with coefficient -1 before the new key is taken
        // out.
        if (this.key != null) {
            variables.put(this.key, -1);
            this.key = null;
        }

        // amount is the negated coefficient of v. For x = 6 + 2y, pivoting on y gives amount -2,
        // constant 6 / -2 = -3, and x:-1 passed to divideByAmount(-2), which yields y = -3 + 0.5x.
        float amount = variables.remove(v, true) * -1;
        this.key = v;
        // A coefficient of exactly 1 needs no rescaling, so the return skips the divisions.
        if (amount == 1) {
            return;
        }
        constant = constant / amount;
        variables.divideByAmount(amount);
    }

    public boolean isEmpty() {
        return key == null && constant == 0 && variables.currentSize == 0;
    }

    @Override
    public SolverVariable getPivotCandidate(LinearSystem system, boolean[] avoid) {
        return variables.getPivotCandidate(avoid, null);
    }

    @Override
    public void clearRow() {
        variables.clear();
        key = null;
        constant = 0;
    }

    @Override
    public void initFromRow(LinearSystem.Row row) {
        if (row instanceof LinearEquation) {
            LinearEquation copiedRow = (LinearEquation) row;
            this.key = null;
            this.variables.clear();
            for (int i = 0; i < copiedRow.variables.currentSize; i++) {
                SolverVariable v = copiedRow.variables.getVariable(i);
                float amount = copiedRow.variables.getVariableValue(i);
                this.variables.add(v, amount, true);
            }
        }
    }

    @Override
    public void addError(SolverVariable variable) {
        float quadruple = 1;
        if (variable.strength == 1) {
            quadruple = 1;
        } else if (variable.strength == 2) {
            quadruple = 1000;
        } else if (variable.strength == 3) {
            quadruple = 1000000;
        } else if (variable.strength == 4) {
            quadruple = 1000000000;
        } else if (variable.strength == 5) {
            quadruple = 1000000000000f;
        }
        variables.put(variable, quadruple);
    }

    @Override
    public SolverVariable getKey() {
        return key;
    }
}
