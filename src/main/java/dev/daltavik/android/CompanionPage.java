/*
 * Displays a running companion on the lower screen and feeds it input. Once start posts it, run
 * repeats on the UI thread every 33 ms: it attaches to Companion.current() with the view size,
 * sends battery state every five seconds, copies each new frame into a bitmap and plays requested
 * haptics. onTouchEvent forwards fingers to the attached companion, and stop ends the loop and
 * hides it.
 */
package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Shows the companion's RGBA8 frames and forwards touch input to it. */
final class CompanionPage extends ImageView implements Runnable {
  private final ThorLowerScreen owner;
  /**
   * refresh asks for a full frame after attaching or reallocating the bitmap; nextBattery is the
   * uptime when battery state is next sent.
   */
  private Companion shown; private boolean started, refresh; private long nextBattery;
  private Bitmap bitmap; private ByteBuffer pixels;

  CompanionPage(ThorLowerScreen owner) {
    super(owner); this.owner = owner;
    setScaleType(ScaleType.FIT_CENTER); setBackgroundColor(Color.BLACK);
    setFocusable(false);
  }

  /**
   * Repeated start calls post one loop only; stop removes the pending callback.
   */
  void start() { if (!started) { started = true; post(this); } }
  void stop() {
    started = false; removeCallbacks(this);
    if (shown != null) { shown.hide(); shown = null; }
  }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    if (shown != null) shown.show(w, h);
  }

  @Override public void run() {
    if (!started) return;
    Companion current = Companion.current();
    // Polls every 100 ms until a companion exists and the view is laid out.
    if (current == null || getWidth() == 0 || getHeight() == 0) {
      postDelayed(this, 100);
      return;
    }
    if (current.refused()) {
      // The companion refused this screen: stop polling and tell the owner.
      stop();
      owner.companionUnavailable();
      return;
    }
    if (shown != current) {
      shown = current; current.show(getWidth(), getHeight()); refresh = true;
    }
    long now = SystemClock.uptimeMillis();
    if (now >= nextBattery) {
      nextBattery = now + 5000;
      BatteryManager battery = owner.getSystemService(BatteryManager.class);
      if (battery != null) {
        Companion.battery(battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            battery.isCharging());
      }
    }
    long size = Companion.size();
    // Width is in the high 32 bits and height in the low 32, so 0x00000140000000F0 gives 320 by
    // 240; a zero side clears the image.
    int width = (int)(size >>> 32), height = (int)size;
    if (width > 0 && height > 0) {
      if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
        bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        // Four bytes per pixel for ARGB_8888, replaced together with the bitmap when the frame
        // size changes.
        pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
        refresh = true;
      }
      if (Companion.frame(pixels,width,height,refresh)) {
        ((Buffer) pixels).rewind(); bitmap.copyPixelsFromBuffer(pixels); setImageBitmap(bitmap);
        refresh = false;
      }
    } else if (bitmap != null) { setImageDrawable(null); bitmap = null; pixels = null; }
    int vibration = Companion.haptic();
    if (vibration != 0) {
      // The low four bits pick the effect; bit 4 clear plays it even when the system haptic
      // setting is off.
      int amplitude = vibration & 15;
      int effect = amplitude-1 == 6 ? HapticFeedbackConstants.REJECT : amplitude-1 == 7 ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.VIRTUAL_KEY;
      performHapticFeedback(effect, (vibration & 16)==0
          ? HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
          : 0);
    }
    postDelayed(this, 33);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (shown == null) return false;
    int action = event.getActionMasked();
    boolean moved = action == MotionEvent.ACTION_DOWN
        || action == MotionEvent.ACTION_POINTER_DOWN
        || action == MotionEvent.ACTION_MOVE;
    if (!moved && action != MotionEvent.ACTION_CANCEL
        && action != MotionEvent.ACTION_UP
        && action != MotionEvent.ACTION_POINTER_UP) return false;
    // Pointer down or up sends only the changed pointer; other actions send every pointer, in view
    // pixels matching the size given to show.
    for (int i = 0; i < event.getPointerCount(); i++) {
      boolean changed = action == MotionEvent.ACTION_POINTER_DOWN
          || action == MotionEvent.ACTION_POINTER_UP;
      if (!changed || i == event.getActionIndex()) {
        shown.finger((int)event.getX(i), (int)event.getY(i),
            event.getPointerId(i), moved);
      }
    }
    return true;
  }
}
