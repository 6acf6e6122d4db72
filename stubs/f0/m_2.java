/*
 * Stand-in for an obfuscated list-prefetch entry: only the fields SortComparator (key 2) orders
 * by. Entries with a non-null `d` come first, then those with `a` set, then higher `b`, then lower
 * `c`.
 */
package f0;

public class m_2 {
	public Object d;
	public boolean a;
	public int b;
	public int c;
}
