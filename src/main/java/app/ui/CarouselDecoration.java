/*
 * Draws one line per entry of items across a RecyclerView laid out by a CarouselLayoutManager. The
 * stroke width comes from a dimension resource, and the colour is blended between two fixed
 * colours. Whether the manager is horizontal decides whether the line is vertical or horizontal.
 * The manager's axis supplies the layout size and padding, and its orientation decides which ends
 * are inset by padding.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import app.list.ListDecoration;
import app.list.ListLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CarouselDecoration extends ListDecoration {
    /**
     * One paint is shared by every item and reconfigured on each draw, so its state carries over
     * from the previous item.
     */
    public final Paint paint = new Paint();
    public final List items = Collections.unmodifiableList(new ArrayList());

    public CarouselDecoration() {
        // Both values are replaced during draw: the width at the start and the colour for each
        // item. They only matter if the paint is used before the first draw.
        this.paint.setStrokeWidth(5.0F);
        this.paint.setColor(Color.MAGENTA);
    }

    @Override
    public final void draw(Canvas canvas, RecyclerView recyclerView) {
        // getDimension returns the size already converted to pixels for the current density.
        float dimension = recyclerView.getResources().getDimension(2131099887);
        this.paint.setStrokeWidth(dimension);
        for (LineItem item : (List<LineItem>) this.items) {
            item.getClass();
            // Line colour blended from magenta towards blue
            float fraction = 1.0f - 0.0f;
            // fraction is 1 and every end weight is 0, so each channel equals the start colour's
            // value: a channel v blends as v * 1 + w * 0 = v.
            float endAlpha = Color.alpha(Color.BLUE) * 0.0f;
            float startAlpha = Color.alpha(Color.MAGENTA) * fraction;
            float blendedAlpha = startAlpha + endAlpha;
            float endRed = Color.red(Color.BLUE) * 0.0f;
            float startRed = Color.red(Color.MAGENTA) * fraction;
            float blendedRed = startRed + endRed;
            float endGreen = Color.green(Color.BLUE) * 0.0f;
            float startGreen = Color.green(Color.MAGENTA) * fraction;
            float blendedGreen = startGreen + endGreen;
            float endBlue = Color.blue(Color.BLUE) * 0.0f;
            float startBlue = Color.blue(Color.MAGENTA) * fraction;
            // The float channels are truncated to int, which loses nothing here because every
            // input is a whole channel value times 1 or 0.
            this.paint.setColor(Color.argb((int) blendedAlpha, (int) blendedRed, (int) blendedGreen, (int) (startBlue + endBlue)));
            int start = 0;
            // When the carousel is horizontal the line runs vertically at x 0 from the top inset to the bottom
            // end; otherwise it runs horizontally at y 0 from the left inset to the right end.
            if (((CarouselLayoutManager) recyclerView.getLayoutManager()).isHorizontal()) {
                CarouselAxis axis = ((CarouselLayoutManager) recyclerView.getLayoutManager()).axis;
                // Orientation 0 leaves the vertical start at 0; any other orientation starts below
                // the top padding.
                switch (axis.orientation) {
                    case 0:
                        break;
                    default:
                        start = axis.layout.getPaddingTop();
                        break;
                }
                float top = start;
                CarouselAxis endAxis = ((CarouselLayoutManager) recyclerView.getLayoutManager()).axis;
                int bottom;
                // Orientation 0 runs to the full height; otherwise the bottom padding is taken
                // off, e.g. height 800 with bottom padding 24 gives 776.
                switch (endAxis.orientation) {
                    case 0:
                        bottom = endAxis.layout.height;
                        break;
                    default:
                        ListLayout layout = endAxis.layout;
                        bottom = layout.height - layout.getPaddingBottom();
                        break;
                }
                canvas.drawLine(0.0f, top, 0.0f, bottom, this.paint);
            } else {
                CarouselAxis axis = ((CarouselLayoutManager) recyclerView.getLayoutManager()).axis;
                // This mirrors the vertical case: orientation 0 starts after the left padding, and
                // any other orientation starts at 0.
                switch (axis.orientation) {
                    case 0:
                        start = axis.layout.getPaddingLeft();
                        break;
                    default:
                        break;
                }
                float left = start;
                CarouselAxis endAxis = ((CarouselLayoutManager) recyclerView.getLayoutManager()).axis;
                int right;
                // Orientation 0 stops before the right padding, e.g. width 1080 with right padding
                // 16 gives 1064; other orientations use the full width.
                switch (endAxis.orientation) {
                    case 0:
                        ListLayout layout = endAxis.layout;
                        right = layout.width - layout.getPaddingRight();
                        break;
                    default:
                        right = endAxis.layout.width;
                        break;
                }
                canvas.drawLine(left, 0.0f, right, 0.0f, this.paint);
            }
        }
    }
}
