/*
 * Responds to view layout changes in one of two ways, chosen by kind. With kind 0 it posts a
 * PostedTask(6) for a CarouselLayoutManager, but only when the view's bounds actually changed.
 * With any other kind it reapplies the activity's density scale to its web view. The target must
 * have the type that matches kind, or the cast throws ClassCastException.
 */
package app.ui;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

import app.web.ScalableWebView;
import app.work.PostedTask;
import quattro.app.BossAppMainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                CarouselLayoutManager manager = (CarouselLayoutManager) this.target;
                // A layout pass that leaves all four edges unchanged posts nothing; any edge
                // moving, e.g. right going from 1080 to 720, posts one task. The task joins the
                // view's message queue, so it runs after the current layout pass.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view.post(new PostedTask(6, manager));
                    return;
                }
                return;
            default:
                BossAppMainActivity activity = (BossAppMainActivity) this.target;
                ScalableWebView webView = activity.webView;
                // The web view may not exist yet, and in that case the change is ignored.
                if (webView != null) {
                    webView.setScale(activity.getDensityScale());
                    return;
                }
                return;
        }
    }
}
