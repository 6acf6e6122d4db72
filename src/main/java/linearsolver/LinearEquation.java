/*
 * Models one solver row read as variable = constant plus the sum of coefficient times variable,
 * with the terms in a CoefficientTable that keeps each variable's row membership in step. Rows are
 * built from inequalities, given a pivot by pickPivotExcept and setPivot, and simplified by
 * substitute and removeVariable. When a row with a pivot is left without terms, it sets isSimple
 * and the system's finished flag.
 */
package linearsolver;

import storage.BackendCreationConfig;

import java.util.ArrayList;

public class LinearEquation {
public SolverVariable variable = null;
public float constant = 0f;
public final ArrayList tempVariables = new ArrayList();
public boolean isSimple = false;
public final CoefficientTable coefficients;
public LinearEquation(BackendCreationConfig cache)
{
coefficients = new CoefficientTable(this, cache);
}

public final void addSingleConstraint(LinearSystem system, int type)
{
coefficients.put(system.createVariable(type), 1f);
coefficients.put(system.createVariable(type), -1f);
}

public final void addGreaterThan(
SolverVariable a,
SolverVariable b,
SolverVariable variable,
int margin)
{
// A margin of -5 stores constant 5 and uses the second sign set (a +1, b -1, variable -1); a zero
// margin leaves constant as it was.
int sign = 1;

/*
 * Negative margin flips the signs.
 */

if (margin != 0) {
if (margin < 0) {
margin *= -1;
sign = -1;
}
constant = margin;
}
if (sign == 1) {
coefficients.put(a, -1f);
coefficients.put(b, 1f);
coefficients.put(variable, 1f);
}
else {
coefficients.put(a, 1f);
coefficients.put(b, -1f);
coefficients.put(variable, -1f);
}
}

public final void addLowerThan(
SolverVariable a,
SolverVariable b,
SolverVariable variable,
int margin)
{
int sign = 1;

/*
 * Negative margin flips the signs.
 */

if (margin != 0) {
if (margin < 0) {
margin *= -1;
sign = -1;
}
constant = margin;
}
// Same as addGreaterThan except that variable takes the opposite sign in each case.
if (sign == 1) {
coefficients.put(a, -1f);
coefficients.put(b, 1f);
coefficients.put(variable, -1f);
}
else {
coefficients.put(a, 1f);
coefficients.put(b, -1f);
coefficients.put(variable, 1f);
}
}

public SolverVariable pickPivot(boolean[] excludeArray)
{
return pickPivotExcept(excludeArray, null);
}

public boolean isEmpty()
{
return variable == null &&
constant == 0f &&
coefficients.getSize() == 0;
}

public final SolverVariable pickPivotExcept(
boolean[] excludeArray,
SolverVariable except)
{
// Returns the allowed variable with the most negative coefficient, or null if none is negative:
// among -2 on a type 3, -5 on a type 1 and -1 on a type 4, the -2 wins.
int size = coefficients.getSize();
SolverVariable variable = null;
float minimum = 0f;

/*
 * Traverse.
 */

for (int i = 0; i < size; ++i) {
{
float v = coefficients.getValueAt(i);

/*
 * Only negative coefficients.
 */

if (!(v < 0f))
continue;

/*
 * Get variable.
 */

var sv = coefficients.getVariable(i);

/*
 * Forbidden in this request.
 */

if (excludeArray != null && excludeArray[sv.id])
continue;

/*
 * Forbidden in a proposed result.
 */

if (sv == except)
continue;

/*
 * Only types 3 and 4 qualify.
 */

if (sv.type != 3 &&
sv.type != 4)
continue;

/*
 * Keep the most negative.
 */

if (v < minimum) {
minimum = v;
variable = sv;
}
}
}

/*
 * Done: make a pivot.
 */

return variable;
}

/**
 * Solves the row for v: 0 = 6 - 2v + 4w removes -2, scales by 2 and becomes v = 3 + 2w; an old
 * pivot first goes back into the terms with coefficient -1.
 */
public final void setPivot(SolverVariable v)
{
/*
 * Undo old pivot.
 */

if (variable != null) {
coefficients.put(variable, -1f);
variable.rowIndex = -1;
variable = null;
}

/*
 * Change sign.
 */

float amount = coefficients.remove(v, true) * -1f;
variable = v;
if (amount == 1f)
return;
/*
 * Update equation.
 */

constant /= amount;
int p = coefficients.head;
int n = 0;

while (p != -1 && n < coefficients.size) {
coefficients.weights[p] /= amount;
p = coefficients.nextIndices[p];
++n;
}
}

public final void removeVariable(
LinearSystem system,
SolverVariable v,
boolean removeFromRow)
{
// Non-restricted variables are left alone; a restricted one is folded into the constant at its
// current value.
if (v.restricted) {
float w = coefficients.get(v);
constant += w * v.value;
coefficients.remove(v, removeFromRow);
if (removeFromRow)
v.removeFromRow(this);
if (coefficients.getSize() == 0) {
isSimple = true;
system.finished = true;
}
}
}

public void substitute(
LinearSystem system,
LinearEquation equation,
boolean removeFromRow)
{
/*
 * Get a value.
 */

float val = coefficients.get(equation.variable);

// An absent pivot gives val 0, and add then skips every scaled term because it falls under the
// 0.001 threshold.
coefficients.remove(equation.variable, removeFromRow);
CoefficientTable cte = equation.coefficients;
int size = cte.getSize();

/*
 * Add the other row's terms, scaled.
 */

for (int i = 0; i < size; ++i) {
var sv = cte.getVariable(i);
float s = cte.get(sv);
// For example x = 1 + 3y with y = 2 + z gives val 3 and becomes x = 7 + 3z.
coefficients.add(sv, s * val, removeFromRow);
}

/*
 * Update value.
 */

constant += equation.constant * val;
if (removeFromRow)
equation.variable.removeFromRow(this);
if (variable != null)
if (coefficients.getSize() == 0) {
isSimple = true;
system.finished = true;
}
}

/**
 * A row with pivot x, constant 7 and weight 3 on z renders as "x = 7.0 + 3.0 z"; one with no
 * pivot, constant or terms renders as "0 = 0.0".
 */
@Override
public String toString()
{
/*
 * Stringify.
 */

String result = "";

/*
 * With or without pivot.
 */

result += variable == null ? "0" : "" + variable;
result += " = ";
boolean inc = false;

/*
 * Constant term.
 */

if (constant != 0f) {
result += constant;
inc = true;
}

/*
 * Terms.
 */

final int size = coefficients.getSize();

for (int i = 0; i < size; ++i) {

/*
 * No null values.
 */

SolverVariable v = coefficients.getVariable(i);
if (v == null)
continue;

/*
 * Skip zero coefficients.
 */

float amount = coefficients.getValueAt(i);
if (amount == 0f)
continue;

/*
 * Make string.
 */

String name = v.toString();

if (!inc) {
if (amount < 0f) {
result += "- ";
amount *= -1f;
}
}
else if (amount > 0f)
result += " + ";
else {
result += " - ";
amount *= -1f;
}

/*
 * Render.
 */

if (amount == 1f)
result += name;
else result += amount + " " + name;
inc = true;
}
if (!inc)
result += "0.0";

/*
 * Done.
 */

return result;
}
}
