/*
 * Tests menu cascading, toolbar forwarding, coordinator insets, carousel drawing and relayout,
 * main-view layout and SortComparator modes under Robolectric. Most tests wrap a popup, presenter,
 * view or layout in a Worker built with 0, call the Worker, and check the effect on the wrapped
 * object. Rec appends every callback it receives to the shared log, which tests compare in order.
 * Delays and posted relayouts are driven by advancing the main looper's clock with idle().
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.widget.ActionMenuView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentMenuProvider;
import androidx.recyclerview.widget.GapWorker;
import androidx.recyclerview.widget.RecyclerView;

import app.bridge.Worker;
import app.webview.SortComparator;
import com.google.android.material.carousel.CarouselLayoutManager;
import menu.*;
import quattro.app.BossAppMainActivity;
import layout.CoordinatorLayoutParams;
import view.WindowInsetsCompat;
import widget.*;

import java.io.File;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	final List<Object> log = new ArrayList<>();

	// Records what a presenter or toolbar passes on
	final class Rec implements MenuPresenterCallback, MenuBuilderCallback {
		public boolean onOpenSubMenu(MenuBuilder m) { log.add(List.of("open", m)); return true; }
		public void onCloseMenu(MenuBuilder m, boolean all) { log.add(List.of("close", m, all)); }
		public void onMenuModeChange(MenuBuilder m) { log.add(List.of("panel", m)); }
		public boolean onMenuItemSelected(MenuBuilder m, android.view.MenuItem i) { return false; }
	}

	/**
	 * requestLayout only counts calls, so a test can see how many relayouts were asked for without
	 * laying anything out.
	 */
	static final class Counting extends CarouselLayoutManager {
		int n;
		Counting() { super(0); }
		@Override public void requestLayout() { n++; }
	}

	static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/**
	 * The menus of the showing cascade, in showingMenus order, with the root first.
	 */
	static List<MenuBuilder> levels(CascadingMenuPopup p) {
		List<MenuBuilder> l = new ArrayList<>();
		for (CascadingMenuInfo i : p.showingMenus) l.add(i.menu);
		return l;
	}

	@Test
	public void hoverOpensHoveredSubmenuAfterDelay() {
		CascadingMenuPopup p = new CascadingMenuPopup();
		MenuBuilder root = new MenuBuilder(ctx);
		SubMenuBuilder a = root.addSubMenu(1, "a"), c = root.addSubMenu(2, "c");
		MenuItemImpl plain = root.add(3, "p");
		p.show(root);
		Worker w = new Worker(0, p);
		// The second hover replaces the first, so only a opens. Nothing opens at 199 ms, and a
		// opens at 200 ms.
		w.scheduleSelect(root, c.item);
		w.scheduleSelect(root, a.item);
		idle(199);
		assertEquals(List.of(root), levels(p));
		idle(1);
		assertEquals(List.of(root, a), levels(p));
		// Hovering another submenu of the same menu replaces the open one after the same 200 ms
		// delay.
		w.scheduleSelect(root, c.item);
		idle(200);
		assertEquals(List.of(root, c), levels(p));
		assertFalse(p.closeImmediately);
		// cancelPending drops the hover on a, and a hover scheduled for a menu that is not showing
		// opens nothing.
		w.scheduleSelect(root, a.item);
		w.cancelPending(root, a.item);
		w.scheduleSelect(new MenuBuilder(ctx), a.item);
		idle(200);
		assertEquals(List.of(root, c), levels(p));
		// Hovering a plain item closes the open submenu after the delay.
		w.scheduleSelect(root, plain);
		idle(200);
		assertEquals(List.of(root), levels(p));
	}

	@Test
	public void presenterPassesOtherMenusOn() {
		MenuBuilder root = new MenuBuilder(ctx);
		SubMenuBuilder sub = root.addSubMenu(1, "s");
		CascadingMenuPopup p = new CascadingMenuPopup();
		p.show(root);
		Worker w = new Worker(0, new ActionMenuPresenter(root, new Rec()));
		// A submenu open is passed to Rec and returns true, while the root itself returns false
		// without reaching Rec. A presenter with no callback returns false.
		assertFalse(w.onOpenSubMenu(root));
		assertTrue(w.onOpenSubMenu(sub));
		assertFalse(new Worker(0, new ActionMenuPresenter(root, null)).onOpenSubMenu(sub));
		// Both closes reach Rec with their flags; the popup still shows root after the first and
		// shows nothing after the second.
		w.onCloseMenu(root, true);
		assertEquals(List.of(root), levels(p));
		w.onCloseMenu(sub, false);
		assertTrue(p.showingMenus.isEmpty());
		assertEquals(List.of(List.of("open", sub), List.of("close", root, true), List.of("close", sub, false)), log);
	}

	@Test
	public void toolbarForwardsPanelAndAsksMenuProviders() {
		MenuToolbar bar = new MenuToolbar();
		ActionMenuView v = new ActionMenuView(ctx);
		Worker w = new Worker(0, v);
		MenuBuilder m = new MenuBuilder(ctx);
		m.callback = w;
		MenuItemImpl item = m.add(1, "x");
		// Before the toolbar callback is wired, a mode change reaches nobody and item actions
		// return false.
		w.onMenuModeChange(m);
		assertFalse(m.performItemAction(item, null, 0));
		ToolbarMenuCallback cb = new ToolbarMenuCallback(bar);
		// ToolbarMenuCallback serves as both the builder callback and the item click listener,
		// forwarding mode changes to bar.menuCallback as panel events.
		v.mMenuBuilderCallback = cb;
		v.mOnMenuItemClickListener = cb;
		bar.menuCallback = new Rec();
		w.onMenuModeChange(m);
		assertEquals(List.of(List.of("panel", m)), log);
		// The item action's result follows the toolbar's menu providers: false while only a
		// provider answering false is present, true once one answers true.
		bar.menuHostHelper.menuProviders.add(new FragmentMenuProvider(() -> false));
		assertFalse(m.performItemAction(item, null, 0));
		bar.menuHostHelper.menuProviders.add(new FragmentMenuProvider(() -> true));
		assertTrue(m.performItemAction(item, null, 0));
	}

	static WindowInsetsCompat insets(int left, int top) {
		return new WindowInsetsCompat(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(left, top, 0, 0)).build());
	}

	@Test
	public void coordinatorKeepsOnlyNewInsets() {
		CoordinatorLayout c = new CoordinatorLayout(ctx);
		Worker w = new Worker(0, c);
		c.layout(0, 0, 10, 10);
		WindowInsetsCompat top = insets(0, 24);
		// New insets are returned and stored as given. A top inset of 24 turns on the status bar
		// background, clears willNotDraw and requests a layout.
		assertSame(top, w.onApplyWindowInsets(c, top));
		assertSame(top, c.mLastInsets);
		assertTrue(c.mDrawStatusBarBackground);
		assertFalse(c.willNotDraw());
		assertTrue(c.isLayoutRequested());
		c.layout(0, 0, 10, 10);
		// Insets equal in value to the stored ones keep the stored object and request no layout.
		w.onApplyWindowInsets(c, insets(0, 24));
		assertSame(top, c.mLastInsets);
		assertFalse(c.isLayoutRequested());
		// A zero top inset turns the status bar background off, and with no background the layout
		// then skips drawing.
		w.onApplyWindowInsets(c, insets(5, 0));
		assertFalse(c.mDrawStatusBarBackground);
		assertTrue(c.willNotDraw());
		// With a background set, new insets clear willNotDraw again even after
		// setWillNotDraw(true).
		c.setBackgroundColor(Color.RED);
		c.setWillNotDraw(true);
		w.onApplyWindowInsets(c, insets(6, 0));
		assertFalse(c.willNotDraw());

		// Fitting children's behaviors get the insets in order until one consumes them.
		List<View> seen = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			View v = new View(ctx);
			v.setFitsSystemWindows(true);
			CoordinatorLayoutParams lp = new CoordinatorLayoutParams(1, 1);
			boolean consume = i == 1;
			lp.behavior = new CoordinatorLayout.Behavior() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout p, View child, WindowInsetsCompat in) {
					seen.add(child);
					return consume ? new WindowInsetsCompat(WindowInsets.CONSUMED) : in;
				}
			};
			c.addView(v, lp);
		}
		// The second child's behavior consumes the insets, so the third is never asked and the
		// result reports them consumed.
		assertTrue(w.onApplyWindowInsets(c, insets(0, 9)).impl.isConsumed());
		assertEquals(List.of(c.getChildAt(0), c.getChildAt(1)), seen);
	}

	@Test
	public void carouselLineWidthAndRelayoutOnMove() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView rv = new RecyclerView(a);
		Counting m = new Counting();
		rv.setLayoutManager(m);
		a.setContentView(rv);
		CarouselDecoration d = new CarouselDecoration();
		// Drawing sets the stroke width to the display density, which is one dp in pixels.
		d.draw(new Canvas(), rv);
		assertEquals(a.getResources().getDisplayMetrics().density, d.paint.getStrokeWidth(), 0f);
		LayoutChangeListener l = new LayoutChangeListener(0, m);
		// An unchanged width asks for no relayout. A changed width posts one relayout rather than
		// calling it directly, so the count rises only after idling.
		l.onLayoutChange(rv, 0, 0, 1080, 10, 0, 0, 1080, 10);
		idle(0);
		assertEquals(0, m.n);
		l.onLayoutChange(rv, 0, 0, 720, 10, 0, 0, 1080, 10);
		assertEquals(0, m.n);
		idle(0);
		assertEquals(1, m.n);
	}

	@Test
	public void mainViewLayoutRescalesSecondWebView() {
		var c = Robolectric.buildActivity(BossAppMainActivity.class);
		// webEnabled is set before setup so the activity creates the second web view.
		c.get().webEnabled = true;
		BossAppMainActivity a = c.setup().get();
		// The scale is reset to 1 so the check below shows that laying out the main web view set
		// it to the density scale, 100 × density.
		a.webView.setScale(1);
		relayout(a.mainWebView);
		assertEquals(a.getDensityScale(), a.webView.scale, 0);
		assertEquals(100d * a.getResources().getDisplayMetrics().density, a.webView.scale, 0);
		// With no second web view, laying out the main one must still complete.
		a.webView = null;
		relayout(a.mainWebView);
	}

	static void relayout(View v) {
		int spec = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
		v.measure(spec, spec);
		v.layout(0, 0, 500, 500);
	}

	/**
	 * Copies the arguments into a list and sorts it with SortComparator in mode k.
	 */
	static List<Object> sorted(int k, Object... xs) {
		List<Object> l = new ArrayList<>(Arrays.asList(xs));
		Collections.sort(l, new SortComparator(k));
		return l;
	}

	static GapWorker.Task holder(Object d, boolean a, int b, int c) {
		GapWorker.Task h = new GapWorker.Task();
		h.view = d; h.immediate = a; h.viewVelocity = b; h.distanceToItem = c;
		return h;
	}

	View view(int top, float z) {
		View v = new View(ctx);
		v.layout(0, top, 1, top + 1);
		v.setTranslationZ(z);
		return v;
	}

	@Test
	public void sortComparatorModes() throws Exception {
		File dir = new File(ctx.getCacheDir(), "s"), d = new File(dir, "b"), z = new File(dir, "Zed"), ap = new File(dir, "apple");
		assertTrue(d.mkdirs() && z.createNewFile() && ap.createNewFile());
		// For these three entries, both modes put the two plain files first in code-point order,
		// where "Zed" precedes "apple", then the directory.
		for (int k = 0; k < 2; k++) assertEquals(List.of(z, ap, d), sorted(k, d, ap, z));
		GapWorker.Task hd = holder("x", false, 0, 9), ha = holder(null, true, 0, 9), b5 = holder(null, false, 5, 9),
				c1 = holder(null, false, 3, 1), c2 = holder(null, false, 3, 2);
		// Mode 2 puts a task with a view first, then an immediate one, then the higher velocity (5
		// before 3), then the shorter distance (1 before 2).
		assertEquals(List.of(hd, ha, b5, c1, c2), sorted(2, c2, b5, ha, c1, hd));
		View v1 = view(5, 2), v2 = view(20, 0), v3 = view(10, 7);
		// Mode 3 orders the views by top (5, 10, 20), while mode 5 orders them by translationZ
		// from highest down (7, 2, 0).
		assertEquals(List.of(v1, v3, v2), sorted(3, v2, v3, v1));
		r.f g1 = new r.f(), g2 = new r.f();
		g1.g = 1; g2.g = 2;
		// Mode 4 puts the object whose g is 1 before the one whose g is 2.
		assertEquals(List.of(g1, g2), sorted(4, g2, g1));
		assertEquals(List.of(v3, v1, v2), sorted(5, v2, v1, v3));
	}
}
