package dev.daltavik.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a star the background drew pops it; a tap between stars does not. */
@RunWith(RobolectricTestRunner.class)
public class BananaGridTest {
    @Test
    public void tapOnADrawnStarPopsIt() {
        BananaBackgroundView view = new BananaBackgroundView(NxApp.app);
        view.setLook(0);
        view.layout(0, 0, 1080, 1920);
        List<RectF> stars = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint p) {
                stars.add(new RectF(l, t, r, b));
            }
        });
        assertTrue(stars.size() > 20);
        int[] pops = {0};
        view.setOnPop(() -> pops[0]++);
        RectF star = stars.get(stars.size() / 2);
        assertTrue(view.popAt(star.centerX() + 3, star.centerY() - 3));
        // Popped, it cannot be popped again until it is back.
        assertFalse(view.popAt(star.centerX(), star.centerY()));
        assertTrue(pops[0] == 1);
        // A point far from every drawn star hits nothing.
        float reach = 30 * NxApp.app.getResources().getDisplayMetrics().density;
        for (float y = 0; y < 1920; y += 7) for (float x = 0; x < 1080; x += 7) {
            boolean near = false;
            for (RectF s : stars) near |= Math.hypot(s.centerX() - x, s.centerY() - y) < reach;
            if (!near) {
                assertFalse(view.popAt(x, y));
                return;
            }
        }
    }
}
