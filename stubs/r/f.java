/*
 * Stand-in for an obfuscated item class: only the field SortComparator (key 4) orders by, `g`,
 * ascending.
 */
package r;

public class f {
	public int g;
}
