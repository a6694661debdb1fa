/*
 * Holds two object pools that each keep up to 256 released instances for reuse, plus a 32-slot
 * array of solver variables.
 */
package com.briroro.recorder;

import android.support.constraint.solver.ArrayRow;
import android.support.constraint.solver.SolverVariable;
import android.support.v4.util.Pools;

public class ResourcePools {
    Pools.Pool<ArrayRow> frameItemPool = new Pools.SimplePool<>(256);
    Pools.Pool<SolverVariable> handlerPool = new Pools.SimplePool<>(256);
    SolverVariable[] handlerArray = new SolverVariable[32];
}
