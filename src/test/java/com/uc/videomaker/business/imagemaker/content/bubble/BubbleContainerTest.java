/*
 * Tests touch handling on a BubbleContainer: dragging a bubble, rotating it with two fingers,
 * tapping it to edit, and its edit, scale and close handles. Setup builds a bare activity holding
 * one container. Its ContentItem carries a 320x240 picture, a selected copy bubble and a
 * placeholder name bubble, and every edit callback is recorded in edits. After the first draw,
 * setup works out the copy bubble's width and height from its laid-out fields so the tests can aim
 * at its centre and corners. touch builds raw MotionEvents with one pointer per coordinate pair
 * and idles the main looper after each one.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import static com.uc.videomaker.testing.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.uc.videomaker.business.imagemaker.content.ContentItem;
import com.uc.videomaker.testing.Views;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubbleContainerTest {
    /**
     * Each bubble handed to the container's edit callback, in call order. The tests compare this
     * list with the bubbles they expect to have been edited.
     */
    private final List<BubbleInfo> edits = new ArrayList<>();
    private BubbleInfo copy;
    private BubbleInfo name;
    private BubbleContainer container;
    private float width;
    private float height;

    /** A page with a selected copy bubble and a name bubble, drawn once the picture is in. */
    @Before
    public void showPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(activity.getCacheDir(), "page.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", picture);
        ContentItem item = new ContentItem();
        item.text = picture.getPath();
        copy = info(1, "Good morning", true);
        name = info(2, "Enter your name", false);
        name.placeholder = true;
        item.bubbles.addAll(Arrays.asList(copy, name));
        container = new BubbleContainer(activity, item, edits::add);
        activity.setContentView(container);
        waitFor(() -> container.getDrawable() != null);
        Views.draw(container);
        // layoutText lets a bubble pass half its width over the left edge and centres the copy bubble.
        width = -2 * copy.minX;
        // Solves y = (H - HANDLE_SIZE - h) / 2 for h, with the bubble centred in the container
        // less one handle. For example, a container 500 high, a HANDLE_SIZE of 40 and y = 180 give
        // h = 500 - 40 - 360 = 100.
        height = container.getHeight() - Bubble.HANDLE_SIZE - 2 * copy.y;
    }

    @Test
    public void dragMovesTwoFingersRotateAndTapEdits() {
        // The drag starts at the bubble's centre, inside its body and clear of the corner handles.
        float x = copy.x;
        float y = copy.y;
        float cx = x + width / 2;
        float cy = y + height / 2;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        touch(MotionEvent.ACTION_UP, cx + 30, cy + 20);
        // A one-finger move shifts the bubble by exactly the finger's offset, and a drag does not
        // count as an edit.
        assertEquals(x + 30, copy.x, 0.01f);
        assertEquals(y + 20, copy.y, 0.01f);
        assertTrue(edits.isEmpty());

        // The two fingers start 100 px apart on a horizontal line through the centre. They are
        // then turned to a 30 degree line, each still 50 px from the centre, so the bubble should
        // rotate by 30 degrees.
        float dx = (float) (50 * Math.cos(Math.toRadians(30)));
        float dy = (float) (50 * Math.sin(Math.toRadians(30)));
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        // POINTER_DOWN with index 1 shifted into the action adds the second finger while the first
        // one stays where it went down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        touch(MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - dx, cy - dy, cx + dx, cy + dy);
        touch(MotionEvent.ACTION_UP, cx - dx, cy - dy);
        assertEquals(30, copy.rotation, 0.5f);

        // The tap aims at the moved bubble's centre after a redraw. A down and an up at the same
        // point must report exactly one edit, of the copy bubble.
        Views.draw(container);
        touch(MotionEvent.ACTION_DOWN, copy.x + width / 2, copy.y + height / 2);
        touch(MotionEvent.ACTION_UP, copy.x + width / 2, copy.y + height / 2);
        assertEquals(Collections.singletonList(copy), edits);
    }

    @Test
    public void handlesEditScaleAndClose() {
        float x = copy.x;
        float y = copy.y;
        // The top-right corner at (x + width, y) acts as the edit handle: tapping it reports one
        // edit of the copy bubble.
        tap(x + width, y);
        assertEquals(Collections.singletonList(copy), edits);

        // Dragging the bottom-right corner 40 px outwards in each direction must scale the bubble
        // up while its x stays where it was.
        touch(MotionEvent.ACTION_DOWN, x + width, y + height);
        touch(MotionEvent.ACTION_MOVE, x + width + 40, y + height + 40);
        touch(MotionEvent.ACTION_UP, x + width + 40, y + height + 40);
        assertTrue(String.valueOf(copy.scale), copy.scale > 1);
        assertEquals(x, copy.x, 0.01f);

        // Tapping the name bubble selects it (and edits it); its close handle then removes it.
        float nameHeight = 2 * (name.maxY - name.y) - Bubble.HANDLE_SIZE;
        float nameWidth = -2 * name.minX;
        tap(name.x + nameWidth / 2, name.y + nameHeight / 2);
        assertEquals(Arrays.asList(copy, name), edits);
        assertTrue(name.selected);
        assertFalse(copy.selected);
        Views.draw(container);
        // After a redraw, a tap on the name bubble's top-left corner at (name.x, name.y) closes
        // it. The following tap on its old centre must then report no third edit.
        tap(name.x, name.y);
        tap(name.x + nameWidth / 2, name.y + nameHeight / 2);
        assertEquals(2, edits.size());
    }

    @Test
    public void scaleHandleStopsWhenASecondFingerLifts() {
        // The finger starts on the copy bubble's bottom-right scale handle.
        float x = copy.x + width;
        float y = copy.y + height;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 40, y + 40);
        // This is the scale reached after the first move; nothing after this point may change it.
        float scale = copy.scale;
        // A second finger goes down and lifts again. The first finger's later move must then no
        // longer scale the bubble.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 40, y + 40, x, y);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 40, y + 40, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 80, y + 80);
        touch(MotionEvent.ACTION_UP, x + 80, y + 80);
        assertEquals(scale, copy.scale, 0.001f);
    }

    private static BubbleInfo info(int type, String text, boolean selected) {
        BubbleInfo info = new BubbleInfo();
        info.type = type;
        info.text = text;
        info.selected = selected;
        return info;
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** One event with a pointer at each (x, y) pair. */
    private void touch(int action, float... xy) {
        // Pointer i gets id i, pressure 1 and the coordinates xy[2i] and xy[2i+1]; integer
        // division drops an odd trailing value.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Down time and event time are both the current uptime. The event goes through
        // dispatchTouchEvent, and idling the main looper runs anything the container posted in
        // response.
        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
