package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows of the linear system: how they are built, shown, pivoted, and how goal rows weigh errors.
 */
@RunWith(RobolectricTestRunner.class)
public class LinearEquationTest {
    private final ResourcePools pools = new ResourcePools();

    private static SolverVariable var(String name) {
        return new SolverVariable(name, SolverVariable.Type2.UNRESTRICTED);
    }

    @Test
    public void rowsKeepTheirConstantPositiveAndDescribeThemselves() {
        SolverVariable x = var("x");
        SolverVariable y = var("y");
        SolverVariable z = var("z");
        LinearEquation row = new LinearEquation(pools).createRowEquality(y, z, -5);
        assertEquals("0 = 5.0 + y - z", row.toString());

        row.reset();
        row.key = x;
        row.constant = 5;
        row.addTerm(y, -2).addTerm(z, 1);
        assertEquals("x = 5.0 - 2.0 y + z", row.describe());

        LinearEquation centered = new LinearEquation(pools)
                .createRowCentering(var("a"), var("b"), 10, 0.25f, var("c"), var("d"), 20);
        assertEquals(-2.5f, centered.constant, 1e-6);
        assertEquals("0 = -2.5 + 0.75 a - 0.75 b - 0.25 c + 0.25 d", centered.describe());
    }

    @Test
    public void pivotDividesByTheNewKeysCoefficient() {
        SolverVariable x = var("x");
        SolverVariable v = var("v");
        SolverVariable w = var("w");
        LinearEquation row = new LinearEquation(pools);
        row.key = x;
        row.constant = 6;
        row.addTerm(v, -2).addTerm(w, 4);

        row.pivot(v);

        assertSame(v, row.key);
        assertEquals("v = 3.0 + 2.0 w - 0.5 x", row.describe());
        assertFalse(row.hasVariable(v));
    }

    @Test
    public void chooseSubjectPrefersUnrestrictedAndReportsWhenNoneFits() {
        LinearSystem system = new LinearSystem();
        SolverVariable error = system.createErrorVariable(1, "ep");
        LinearEquation restrictedOnly = new LinearEquation(pools);
        restrictedOnly.addTerm(error, 1);
        assertTrue(restrictedOnly.chooseSubject(system));

        SolverVariable u = var("u");
        LinearEquation row = new LinearEquation(pools);
        row.addTerm(error, -1).addTerm(u, -1);
        assertFalse(row.chooseSubject(system));
        assertSame(u, row.getKey());
        assertTrue(row.isValid());
    }

    @Test
    public void goalRowWeighsErrorsByStrengthWithoutCountingThem() {
        LinearSystem system = new LinearSystem();
        SolverVariable low = system.createErrorVariable(1, "ep");
        SolverVariable high = system.createErrorVariable(3, "em");
        IndexDecrementer goal = new IndexDecrementer(pools);

        goal.addError(low);
        goal.addError(high);

        assertEquals("0 = ep1 + 1000000.0 em2", goal.describe());
        assertEquals(0, low.index);
        assertEquals(0, high.index);

        LinearEquation row = new LinearEquation(pools);
        row.addError(low);
        assertEquals(1, low.index);
    }
}
