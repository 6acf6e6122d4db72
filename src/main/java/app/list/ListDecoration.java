/*
 * Draws over a list view once its items are drawn.
 */
package app.list;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ListDecoration {
	public abstract void draw(Canvas canvas, RecyclerView recyclerView);
}
