/*
 * Stores one equation row's coefficients as a singly linked list held in three parallel arrays,
 * kept in ascending variable id order, with head as the first slot and nextIndices as the links. A
 * new variable gets a free slot, the arrays double when none is left, and the slot is linked after
 * the last smaller id. Every insert increments the variable's usageCount and calls addToRow on the
 * owning equation; remove and a cancelling add reverse both.
 */
package linearsolver;

import storage.BackendCreationConfig;

import java.util.Arrays;

public final class CoefficientTable {
public final LinearEquation owner;
public final BackendCreationConfig cache;
public int size = 0;
public int capacity = 8;
public int[] variableIds = new int[capacity];
public int[] nextIndices = new int[capacity];
public float[] weights = new float[capacity];
/**
 * -1 means empty; tail tracks the last slot handed out while filling forward, and wrapped means
 * new slots come from reuse or growth instead.
 */
public int head = -1;
public int tail = -1;
public boolean wrapped = false;
public CoefficientTable(LinearEquation owner, BackendCreationConfig cache)
{
this.owner = owner;
this.cache = cache;
}

/**
 * Amounts smaller than 0.001 in magnitude are ignored, so this never creates a near-zero entry.
 */
public final void add(SolverVariable variable, float amount, boolean transfer)
{
/*
 * Fast exit.
 */

if (amount > -0.001f && amount < 0.001f)
return;

/*
 * Not empty.
 */

int p = head;

if (p != -1) {
int v = 0;
// last ends as the slot of the largest smaller id, so a new id 7 in a list 2, 5, 9 is linked after
// 5.
int last = -1;

while (p != -1 && v < size) {
int id = variableIds[p];

/*
 * Match found.
 */

if (id == variable.id) {
float newWeight = weights[p] + amount;
// A sum that cancels to within 0.001 drops the entry: a weight of 0.5 plus -0.4995 leaves 0.0005,
// which unlinks it and marks its slot -1 for reuse, as remove does.
if (newWeight > -0.001f && newWeight < 0.001f)
newWeight = 0f;
weights[p] = newWeight;
if (newWeight == 0f) {
if (p == head)
head = nextIndices[p];
else nextIndices[last] = nextIndices[p];
variableIds[p] = -1;
if (transfer)
variable.removeFromRow(owner);
if (wrapped)
tail = p;
--variable.usageCount;
--size;
}
return;
}

/*
 * Next/prev.
 */

if (id < variable.id)
last = p;
p = nextIndices[p];
++v;
}

/*
 * Index allocation: reuse the freed tail slot once wrapped.
 */

if (wrapped)
p = variableIds[tail] != -1 ? variableIds.length : tail;
else p = tail + 1;

/*
 * Full?
 */

if (p >= variableIds.length && size < variableIds.length)
for (int i = 0; i < variableIds.length; ++i)
if (variableIds[i] == -1) {
p = i;
break;
}

/*
 * Resize.
 */

if (p >= variableIds.length) {
// Reached only when neither the tail slot nor any slot marked -1 is free: a full table of 8 grows
// to 16 and the new entry lands in slot 8, with tail then advancing to 8.
p = variableIds.length;
capacity *= 2;
wrapped = false;
tail = p - 1;
weights = Arrays.copyOf(weights, capacity);
variableIds = Arrays.copyOf(variableIds, capacity);
nextIndices = Arrays.copyOf(nextIndices, capacity);
}

/*
 * Write values.
 */

variableIds[p] = variable.id;
weights[p] = amount;

/*
 * Last found.
 */

if (last != -1) {
nextIndices[p] = nextIndices[last];
nextIndices[last] = p;
}

/*
 * No last found.
 */

else {
nextIndices[p] = head;
head = p;
}

/*
 * Post.
 */

++variable.usageCount;
variable.addToRow(owner);
++size;

/*
 * Tail.
 */

if (!wrapped)
++tail;
if (tail >= variableIds.length) {
wrapped = true;
tail = variableIds.length - 1;
}
}

/*
 * Empty.
 */

else {
head = 0;
weights[head] = amount;
variableIds[head] = variable.id;
nextIndices[head] = -1;

/*
 * Post.
 */

++variable.usageCount;
variable.addToRow(owner);
++size;

/*
 * Tail.
 */

if (!wrapped) {
++tail;
if (tail >= variableIds.length) {
wrapped = true;
tail = variableIds.length - 1;
}
}
}
}

public final void clear()
{
// Detaches every listed variable from the owning row and resets the indices; the arrays and
// capacity are kept for reuse.
int p = head;
int v = 0;

/*
 * Destroy refs.
 */

while (p != -1 && v < size) {
var variable = ((SolverVariable[]) cache.variables)[variableIds[p]];

/*
 * Kill reference.
 */

if (variable != null)
variable.removeFromRow(owner);
p = nextIndices[p];
++v;
}

/*
 * Clear.
 */

head = -1;
tail = -1;
wrapped = false;
size = 0;
}

/**
 * Walks the list from head; an absent variable reads as 0.
 */
public final float get(SolverVariable variable)
{
int p = head;
int v = 0;

/*
 * Traverse.
 */

while (p != -1 && v < size) {
if (variableIds[p] == variable.id)
return weights[p];
p = nextIndices[p];
++v;
}

/*
 * Not found?
 */

return 0f;
}

public final int getSize()
{
return size;
}

/**
 * index is a position in list order, not a slot or an id; each call walks from head, and an
 * out-of-range index gives null.
 */
public final SolverVariable getVariable(int index)
{
int p = head;
int v = 0;

/*
 * Traverse.
 */

while (p != -1 && v < size) {
if (v == index)
return ((SolverVariable[]) cache.variables)[variableIds[p]];
p = nextIndices[p];
++v;
}

/*
 * Not found?
 */

return null;
}

/**
 * Same walk as getVariable, returning 0 for an out-of-range index.
 */
public final float getValueAt(int index)
{
int p = head;
int v = 0;

/*
 * Traverse.
 */

while (p != -1 && v < size) {
if (v == index)
return weights[p];
p = nextIndices[p];
++v;
}

/*
 * Not found?
 */

return 0f;
}

/**
 * Unlike add, any nonzero value is stored exactly with no 0.001 threshold, and an existing entry
 * is overwritten without touching usageCount.
 */
public final void put(SolverVariable variable, float value)
{
/*
 * Zero means remove.
 */


if (value == 0f )
{
remove(variable,true);
return;
}

/*
 * Empty.
 */

int p = head;

if (p == -1) {
head = 0;
weights[head] = value;
variableIds[head] = variable.id;
nextIndices[head] = -1;

/*
 * Post.
 */

++variable.usageCount;
variable.addToRow(owner);
++size;

/*
 * Tail.
 */

if (!wrapped) {
++tail;
if (tail >= variableIds.length) {
wrapped = true;
tail = variableIds.length - 1;
}
}

/*
 * Done here.
 */

return;
}

/*
 * Not empty.
 */

else {
int v = 0;
int last = -1;

while (p != -1 && v < size) {
int id = variableIds[p];

/*
 * Match found.
 */

if (id == variable.id) {
weights[p] = value;
return;
}

/*
 * Next/prev.
 */

if (id < variable.id)
last = p;
p = nextIndices[p];
++v;
}

/*
 * Index allocation: reuse the freed tail slot once wrapped.
 */

if (wrapped)
p = variableIds[tail] != -1 ? variableIds.length : tail;
else p = tail + 1;

/*
 * Full?
 */

if (p >= variableIds.length && size < variableIds.length)
for (int i = 0; i < variableIds.length; ++i)
if (variableIds[i] == -1) {
p = i;
break;
}

/*
 * Resize.
 */

if (p >= variableIds.length) {
p = variableIds.length;
capacity *= 2;
wrapped = false;
tail = p - 1;
weights = Arrays.copyOf(weights, capacity);
variableIds = Arrays.copyOf(variableIds, capacity);
nextIndices = Arrays.copyOf(nextIndices, capacity);
}

/*
 * Write values.
 */

variableIds[p] = variable.id;
weights[p] = value;

/*
 * Last found.
 */

if (last != -1) {
nextIndices[p] = nextIndices[last];
nextIndices[last] = p;
}

/*
 * No last found.
 */

else {
nextIndices[p] = head;
head = p;
}

/*
 * Post.
 */

++variable.usageCount;
variable.addToRow(owner);
++size;

/*
 * Tail.
 */

if (!wrapped)
++tail;
if (size >= variableIds.length)
wrapped = true;
if (tail >= variableIds.length) {
wrapped = true;
tail = variableIds.length - 1;
}
}
}

/**
 * Returns the removed weight, or 0 if the variable is absent; the slot is marked -1 so a later
 * insert can reuse it.
 */
public final float remove(SolverVariable variable, boolean removeFromRow)
{
int p = head;

/*
 * Not empty.
 */

int v = 0;
int last = -1;

while (p != -1 && v < size) {
int id = variableIds[p];

/*
 * Match found. Remove.
 */

if (id == variable.id) {
if (p == head)
head = nextIndices[p];
else nextIndices[last] = nextIndices[p];
if (removeFromRow)
variable.removeFromRow(owner);
--variable.usageCount;
--size;
variableIds[p] = -1;
if (wrapped)
tail = p;
return weights[p];
}

/*
 * Next.
 */

last = p;
p = nextIndices[p];
++v;
}

/*
 * No match found.
 */

return 0f;
}

@Override
public final String toString()
{
int p = head;
int v = 0;
String result = "";

/*
 * Not empty.
 */

while (p != -1 && v < size) {
// Each entry renders as " -> weight : variable" in list order.
result += " -> ";
result += weights[p] + " : ";
result += ((SolverVariable[]) cache.variables)[variableIds[p]];
p = nextIndices[p];
++v;
}

/*
 * Done.
 */

return result;
}
}
