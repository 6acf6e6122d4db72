/*
 * Stand-in for RecyclerView's prefetch worker: only its task, with the fields SortComparator
 * (key 2) orders by. Tasks with a non-null view come first, then immediate ones, then higher
 * viewVelocity, then lower distanceToItem.
 */
package androidx.recyclerview.widget;

public final class GapWorker {
	public static class Task {
		public Object view;
		public boolean immediate;
		public int viewVelocity;
		public int distanceToItem;
	}
}
