/*
 * One solver variable: its id (the index into the variable cache), type (only types 3 and 4 may
 * become a row's pivot), current value, whether it is restricted, the row it is the pivot of
 * (rowIndex, -1 for none), how many rows use it, and the rows that hold it as a term. It prints as
 * its name.
 */
package linearsolver;

import java.util.ArrayList;

public final class SolverVariable {
	public int id = -1;
	public int type;
	public String name;
	public float value;
	public boolean restricted;
	public int rowIndex = -1;
	public int usageCount;
	// The rows whose coefficient tables hold this variable, each once.
	public final ArrayList<LinearEquation> rows = new ArrayList<>();

	public SolverVariable(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public void addToRow(LinearEquation row) {
		if (!this.rows.contains(row)) {
			this.rows.add(row);
		}
	}

	// A row that does not hold the variable is left as it is.
	public void removeFromRow(LinearEquation row) {
		this.rows.remove(row);
	}

	// The name, or "v" and the id for an unnamed variable, e.g. "v3".
	@Override
	public String toString() {
		return this.name != null ? this.name : "v" + this.id;
	}
}
