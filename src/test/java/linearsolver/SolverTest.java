/*
 * Tests for the solver's row storage: CoefficientTable holds each LinearEquation's variable
 * coefficients and updates each variable's usageCount and rows set, while LinearEquation builds
 * inequality rows, picks pivots, re-solves for a pivot and substitutes other rows. All variables
 * come from one LinearSystem, and var sets the names that toString prints.
 */
package linearsolver;

import static org.junit.Assert.*;

import org.junit.Test;

import storage.BackendCreationConfig;

public class SolverTest {
	final BackendCreationConfig cache = new BackendCreationConfig();
	final LinearSystem sys = new LinearSystem(cache);

	SolverVariable var(String name, int type) {
		SolverVariable v = sys.createVariable(type);
		v.name = name;
		return v;
	}

	/**
	 * Lists the variable ids in the table's iteration order, separated by spaces.
	 */
	static String ids(CoefficientTable t) {
		String s = "";
		for (int i = 0; i < t.getSize(); i++)
			s += t.getVariable(i).id + " ";
		return s.trim();
	}

	@Test
	public void coefficientTable() {
		SolverVariable[] v = new SolverVariable[11];
		for (int i = 0; i < v.length; i++)
			v[i] = var("v" + i, 3);
		LinearEquation row = new LinearEquation(cache);
		CoefficientTable t = row.coefficients;
		// Adding 0.0005 to 3 gives 3.0005, which the put of 4 then overwrites. Later, 1 +
		// (-0.9995) leaves 0.0005 on v0, which is small enough that the entry is dropped,
		// usageCount falls to 0 and the row leaves v0.rows.
		t.put(v[2], 2);
		t.add(v[0], 1, true);
		t.put(v[1], 3);
		t.add(v[1], 0.0005f, true);
		t.put(v[1], 4);
		assertEquals(" -> 1.0 : v0 -> 4.0 : v1 -> 2.0 : v2", t.toString());
		assertEquals(1, v[1].usageCount);
		t.add(v[0], -0.9995f, true);
		assertEquals("1 2", ids(t));
		assertEquals(0, v[0].usageCount);
		assertFalse(v[0].rows.contains(row));
		// remove returns the stored coefficient, and 0 once the variable is absent. A put of 0
		// also removes the entry.
		assertEquals(4f, t.remove(v[1], true), 0);
		assertEquals(0f, t.remove(v[1], true), 0);
		t.put(v[2], 0);
		assertEquals(0, t.getSize());
		assertTrue(v[1].rows.isEmpty() && v[2].rows.isEmpty());

		// Eight entries fill the id array of length 8. Removing v3 and cancelling v5 (6 - 6 = 0)
		// free slots that v8 and v9 reuse, so only v10 grows the array to 16, landing in slot 8
		// with tail 8. Iteration still runs in ascending id order.
		CoefficientTable f = new LinearEquation(cache).coefficients;
		for (int i = 7; i >= 0; i--)
			f.put(v[i], i + 1);
		assertEquals(4f, f.remove(v[3], true), 0);
		f.put(v[8], 9);
		f.add(v[5], -6, true);
		f.add(v[9], 10, true);
		assertEquals(8, f.variableIds.length);
		f.add(v[10], 11, true);
		assertEquals(16, f.variableIds.length);
		assertEquals(10, f.variableIds[8]);
		assertEquals(8, f.tail);
		assertEquals("0 1 2 4 6 7 8 9 10", ids(f));
		assertEquals(11f, f.get(v[10]), 0);
		assertEquals(0f, f.get(v[5]), 0);
	}

	@Test
	public void rows() {
		// The expected strings show the layout: addGreaterThan with margin m gives 0 = m - a + b +
		// c, a negative margin flips every sign so -5 becomes 5.0 + a - b - c, and addLowerThan
		// differs only in the sign of c.
		SolverVariable a = var("a", 3), b = var("b", 1), c = var("c", 4);
		assertEquals("0 = 0.0", new LinearEquation(cache).toString());
		String[] want = {"0 = 4.0 - a + b + c", "0 = 5.0 + a - b - c", "0 = - a + b + c",
				"0 = 4.0 - a + b - c", "0 = 5.0 + a - b + c", "0 = - a + b - c"};
		int[] margins = {4, -5, 0};
		for (int i = 0; i < 6; i++) {
			LinearEquation r = new LinearEquation(cache);
			if (i < 3)
				r.addGreaterThan(a, b, c, margins[i]);
			else
				r.addLowerThan(a, b, c, margins[i - 3]);
			assertEquals(want[i], r.toString());
		}

		// Among the negative coefficients, a is chosen when nothing is excluded. Once c turns
		// positive, pickPivotExcept with a excluded finds nothing and returns null.
		LinearEquation p = new LinearEquation(cache);
		p.coefficients.put(a, -2);
		p.coefficients.put(b, -5);
		p.coefficients.put(c, -1);
		assertSame(a, p.pickPivot(null));
		assertSame(c, p.pickPivot(new boolean[] {true, false, false}));
		assertSame(c, p.pickPivotExcept(null, a));
		p.coefficients.put(c, 1);
		assertNull(p.pickPivotExcept(null, a));

		// Solving 0 = 6 - 2v + 4w for v gives v = 3 + 2w. Re-solving for w gives w = (v - 3) / 2 =
		// -1.5 + 0.5v, and the old pivot's rowIndex is reset to -1.
		SolverVariable v = var("v", 3), w = var("w", 3);
		LinearEquation s = new LinearEquation(cache);
		s.constant = 6;
		s.coefficients.put(v, -2);
		s.coefficients.put(w, 4);
		s.setPivot(v);
		assertEquals("v = 3.0 + 2.0 w", s.toString());
		v.rowIndex = 0;
		s.setPivot(w);
		assertEquals("w = -1.5 + 0.5 v", s.toString());
		assertEquals(-1, v.rowIndex);

		// Substituting y = 2 + z into x = 1 + 3y gives x = 7 + 3z and moves the row from y.rows to
		// z.rows. Repeating it changes nothing because y is gone. Substituting z = 5 gives x = 22,
		// leaves no variables, and sets isSimple and sys.finished.
		SolverVariable x = var("x", 3), y = var("y", 3), z = var("z", 3);
		LinearEquation xr = row(x, 1, y, 3), yr = row(y, 2, z, 1);
		xr.substitute(sys, yr, true);
		assertEquals("x = 7.0 + 3.0 z", xr.toString());
		assertFalse(y.rows.contains(xr));
		assertTrue(z.rows.contains(xr));
		xr.substitute(sys, yr, true);
		assertEquals("x = 7.0 + 3.0 z", xr.toString());
		assertFalse(sys.finished);
		xr.substitute(sys, row(z, 5, null, 0), true);
		assertEquals("x = 22.0", xr.toString());
		assertTrue(xr.isSimple && sys.finished);
	}

	/**
	 * Builds the row pivot = constant + weight * term, or just pivot = constant when term is null.
	 */
	LinearEquation row(SolverVariable pivot, float constant, SolverVariable term, float weight) {
		LinearEquation r = new LinearEquation(cache);
		r.variable = pivot;
		r.constant = constant;
		if (term != null)
			r.coefficients.put(term, weight);
		return r;
	}
}
