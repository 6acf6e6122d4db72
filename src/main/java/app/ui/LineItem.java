/*
 * One line that a CarouselDecoration draws across its carousel.
 */
package app.ui;

public final class LineItem {
}
