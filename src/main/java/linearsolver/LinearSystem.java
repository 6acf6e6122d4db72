/*
 * The solver's variables and state: createVariable hands out dense ids and registers each variable
 * in the cache, and finished is set when a pivoted row is left with no terms.
 */
package linearsolver;

import storage.BackendCreationConfig;

import java.util.Arrays;

public final class LinearSystem {
	public final BackendCreationConfig cache;
	public int variableCount = 0;
	public boolean finished = false;

	public LinearSystem(BackendCreationConfig cache) {
		this.cache = cache;
	}

	/**
	 * A new unnamed variable of the given type with the next id, stored at cache.variables[id]; the
	 * array doubles when the id does not fit.
	 */
	public SolverVariable createVariable(int type) {
		SolverVariable variable = new SolverVariable(type, null);
		variable.id = this.variableCount++;
		SolverVariable[] variables = (SolverVariable[]) this.cache.variables;
		if (variable.id >= variables.length) {
			variables = Arrays.copyOf(variables, Math.max(variables.length * 2, variable.id + 1));
			this.cache.variables = variables;
		}
		variables[variable.id] = variable;
		return variable;
	}
}
