/*
 * The solver's variable cache: variables maps a variable id to its SolverVariable (a
 * SolverVariable[] whose unused entries are null). LinearSystem.createVariable fills it and grows it.
 */
package storage;

import linearsolver.SolverVariable;

public final class BackendCreationConfig {
	public Object variables = new SolverVariable[8];
}
