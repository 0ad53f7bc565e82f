/*
 * Builds an on-screen game-pad layout from the view's size and the screen's real density, packs it
 * as normalised floats for Native, and draws the controls with the pressed state it reads back
 * from Native after each forwarded touch. Touches go to Native as fractions of the view; the view
 * itself handles only the show / hide button and, in the editor, the drags, pinches and taps that
 * change the layout. Each coarse screen size has its own saved group offsets, group scales, hidden
 * controls and picture place in the "touch_controls" preferences, reloaded whenever layout() lands
 * on a new size. Almost every setter ends in apply(), which re-enables native input and clears the
 * cached pressed state.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The on-screen game-pad: shoulder keys, two sticks, a d-pad and the face buttons, drawn over the game and handed to
 * the native side as a layout. It also holds the layout editor, where groups of controls are dragged, pinched and
 * hidden per screen size.
 */
final class TouchControls extends View {
  // Button bits, as the native side reads them.
  private static final long A = 1L;
  /**
   * Each button control carries exactly one of these bits, and the d-pad carries the four
   * direction bits. KEY_NAMES is read by the bit's position, so B, bit 1, is "b".
   */
  private static final long B = 2L;
  private static final long X = 4L;
  private static final long Y = 8L;
  private static final long LS = 16L;
  private static final long RS = 32L;
  private static final long L = 64L;
  private static final long R_BUTTON = 128L;
  private static final long ZL = 256L;
  private static final long ZR = 512L;
  private static final long PLUS = 1024L;
  private static final long MINUS = 2048L;
  private static final long LEFT = 4096L;
  private static final long UP = 8192L;
  private static final long RIGHT = 16384L;
  private static final long DOWN = 32768L;

  /**
   * Control kinds, stored in kind[] and sent as the first of each control's six packed floats.
   */
  private static final int BUTTON = 0;
  private static final int STICK = 1;
  private static final int DPAD = 2;

  /**
   * A shoulder key is hit-tested and drawn as a rounded box 2r wide and 1.24r high; a round one as
   * a circle of radius r.
   */
  private static final int SHAPE_ROUND = 0;
  private static final int SHAPE_SHOULDER = 1;

  /**
   * Groups 0 to 5 follow groupOf() and GROUP_NAME; the editor uses 6, one past the last group, for
   * the picture.
   */
  private static final int GROUPS = 6;
  /**
   * Capacity of the per-control arrays; layout() adds 15 controls, and add() drops any past this.
   */
  private static final int MAX = 24;

  /**
   * Stored as an int in the preferences and used as an index into MODE_NAMES, so a stored value
   * outside 0 to 2 is read back as the fallback.
   */
  static final int MODE_AUTO = 0;
  static final int MODE_ON = 1;
  static final int MODE_OFF = 2;

  /**
   * Indexed by group number, for the editor's hint while a group is dragged.
   */
  private static final String[] GROUP_NAME = {"left stick", "D-pad", "A B X Y", "right stick", "ZL L \u2212",
      "ZR R +"};
  /**
   * Tool bar order, left to right: toolTap() treats 0 to 2 as picture positions, 3 as reset and 4
   * as done. The drawn labels come from a string array instead.
   */
  private static final String[] TOOL = {"Top", "Centre", "Bottom", "Reset", "Done"};
  static final String[] MODE_NAMES = {"Auto", "On", "Off"};
  // Indexed by the bit number of a button.
  private static final String[] KEY_NAMES = {"a", "b", "x", "y", "l3", "r3", "l", "r", "zl", "zr", "plus", "minus",
      "left", "up", "right", "down"};

  /**
   * True only when the native side took every control of the last packed layout; while false,
   * nothing is drawn.
   */
  private boolean available;
  /**
   * In clean mode touches go straight to the game and nothing is drawn, not even the show / hide
   * button.
   */
  private boolean clean;
  /**
   * Where the editor's drag began, for the tap-or-drag threshold; lastX and lastY hold where the
   * previous move left off.
   */
  private float downX;
  private float downY;
  private boolean editing;
  private boolean gamepad;
  private float lastX;
  private float lastY;
  /**
   * Set once the editor's drag passes the threshold or a pinch ends, which keeps the release from
   * counting as a tap.
   */
  private boolean moved;
  /**
   * Number of filled slots in the per-control arrays; outside the editor, hidden controls have
   * already been removed from them.
   */
  private int count;
  /**
   * Set by the owner; each callback is checked for null before it runs.
   */
  Runnable onEditEnd;
  Runnable onEditStart;
  Consumer<Boolean> onSwitch;
  Runnable openSettings;
  /**
   * The picture's rectangle as fractions of the view: left, top, width, height.
   */
  private float picX;
  private float picY;
  /**
   * Finger distance and group scale when the pinch began; the live scale is pinchS0 times the
   * current distance over pinchD0.
   */
  private float pinchD0;
  private float pinchS0;
  /**
   * Coarse screen size such as "20x9"; null until the view first gets a size, and while null,
   * editing and picture placement are refused.
   */
  private String profile;
  private boolean stretch;
  /**
   * Set when the long press fired, so the following release does not also toggle.
   */
  private boolean toggleLong;
  private float toggleR;
  private float toggleX;
  private float toggleY;
  /**
   * The user's show / hide choice, saved under "shown"; it only counts while the show / hide
   * button is enabled.
   */
  private boolean shown = true;
  /**
   * Whether the show / hide button is enabled; load() reloads it from preferences.
   */
  private boolean button = true;
  private int mode = MODE_AUTO;
  private final int[] kind = new int[MAX];
  private final int[] stick = new int[MAX];
  private final int[] shape = new int[MAX];
  /**
   * Per-control slots filled by add(); index p means the same control in every one of these
   * arrays.
   */
  private final long[] buttons = new long[MAX];
  private final float[] centerX = new float[MAX];
  private final float[] centerY = new float[MAX];
  private final float[] radius = new float[MAX];
  private final String[] label = new String[MAX];
  /**
   * Whether each slot's key is in the hidden set; only the editor keeps true entries past
   * layout().
   */
  private final boolean[] hide = new boolean[MAX];
  /**
   * Keys from controlKey() of the controls hidden on the current profile.
   */
  private Set<String> hidden = new LinkedHashSet<>();
  private float picW = 1f;
  private float picH = 1f;
  /**
   * Offsets are in layout units and are multiplied by unit() when applied; the scale multiplies a
   * group's spread around its centre and its radii.
   */
  private final float[] groupDx = new float[GROUPS];
  private final float[] groupDy = new float[GROUPS];
  private final float[] groupScale = new float[GROUPS];
  /**
   * Picture placement as fractions of the free space around the picture, 0 to 1 on each axis.
   */
  private float placeX = 0.5f;
  private float placeY = 0.5f;
  private int pictureSize = 100;
  private float aspect = 16f / 9f;
  /**
   * Each group's bounding box after placing, or null for a group with no controls; the editor uses
   * it for hit tests and frames.
   */
  private final RectF[] groupBox = new RectF[GROUPS];
  // The group being dragged; 6 is the picture.
  private int dragG = -1;
  /**
   * Pointer ids of the dragging and pinching fingers, -1 when there is none.
   */
  private int dragId = -1;
  private int pinchId = -1;
  /**
   * The control under the editor's touch-down; a release that did not move hides or shows it.
   */
  private int tapCell = -1;
  /**
   * Created and placed while the editor draws, so a touch before the first editor draw finds them
   * null.
   */
  private final RectF[] tool = new RectF[5];
  /**
   * Pressed bits per control as last read from the native side, and the read before, for spotting
   * new presses.
   */
  private final long[] pressed = new long[MAX];
  private final long[] prev = new long[MAX];
  /**
   * Left x, left y, right x, right y; stick s reads slots 2s and 2s+1.
   */
  private final float[] sticks = new float[4];
  /**
   * The pointer holding the show / hide button, -1 when none.
   */
  private int toggleId = -1;
  // Holding the show / hide button opens the settings.
  private final Runnable longPress = () -> {
    toggleLong = true;
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    settings();
  };
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private final RectF rect = new RectF();
  /**
   * Last visibility passed to onSwitch; starting true means the first report is only ever a change
   * to hidden.
   */
  private boolean told = true;
  /**
   * Extra alpha factor for alpha(); drawControls lowers it for faded controls and restores 1 after
   * each.
   */
  private float dim = 1f;
  // Whether this view passes touches and layouts to the native side.
  private final boolean input;
  /**
   * Loaded in the constructor and written by save(); the sliders keep opacity in 0.1 to 1 and
   * scale in 0.6 to 1.5.
   */
  private float opacity;
  private float scale;
  private boolean haptics;

  /**
   * Every preference of this view lives in the "touch_controls" file, which the static mode
   * helpers also use.
   */
  private SharedPreferences prefs() {
    return Prefs.open(getContext(), "touch_controls");
  }

  /**
   * Reads the saved look and show state only; the layout waits for onSizeChanged.
   */
  TouchControls(Context context, boolean input) {
    super(context);
    this.input = input;
    opacity = prefs().getFloat("opacity", 0.6f);
    scale = prefs().getFloat("scale", 1f);
    haptics = prefs().getBoolean("haptics", true);
    shown = prefs().getBoolean("shown", true);
    line.setStyle(Paint.Style.STROKE);
    text.setTextAlign(Paint.Align.CENTER);
    text.setFakeBoldText(true);
    setHapticFeedbackEnabled(true);
  }

  /**
   * A ratio of zero or less is ignored, and an unchanged one skips the relayout.
   */
  void setAspect(float aspect) {
    if (aspect > 0f && aspect != this.aspect) {
      this.aspect = aspect;
      layout(getWidth(), getHeight());
      invalidate();
    }
  }

  /**
   * Relayouts only when the stretch flag or the size from PictureFit.size actually changes.
   */
  void setPicture(boolean stretch, int choice) {
    int size = PictureFit.size(choice);
    if (this.stretch == stretch && pictureSize == size)
      return;
    this.stretch = stretch;
    pictureSize = size;
    layout(getWidth(), getHeight());
    invalidate();
  }

  /**
   * Logs active() with the new gamepad state in place, then reports the change to onSwitch and
   * re-applies native input.
   */
  void setGamepad(boolean gamepad) {
    if (this.gamepad == gamepad)
      return;
    this.gamepad = gamepad;
    Native.note("on-screen controls " + (active() ? "shown" : "hidden")
        + (gamepad ? ": a gamepad is connected" : ": no gamepad"));
    tell();
    apply();
  }

  /**
   * Clean mode turns native input off through active() and hides every drawing.
   */
  void setClean(boolean clean) {
    if (this.clean == clean)
      return;
    this.clean = clean;
    apply();
    invalidate();
  }

  /** Whether the mode alone asks for the controls, given the gamepad state. */
  boolean normalVisible() {
    return mode == MODE_ON || (mode == MODE_AUTO && !gamepad);
  }

  /**
   * Drawn and fed touches only when a layout was taken, the mode asks for controls, the user has
   * not hidden them with the button (ignored while the button is off), and clean mode is off.
   */
  private boolean active() {
    return visible() && (shown || !button) && !clean && (mode == MODE_ON || !gamepad);
  }

  /**
   * The global mode; a missing key gives MODE_AUTO, and so does a stored value outside the names.
   */
  static int mode(Context context) {
    int value = Prefs.open(context, "touch_controls").getInt("mode", MODE_AUTO);
    if (value >= 0 && value < MODE_NAMES.length)
      return value;
    return MODE_AUTO;
  }

  static void mode(Context context, int value) {
    Prefs.open(context, "touch_controls").edit().putInt("mode", value).commit();
  }

  /**
   * A game's own mode, falling back to the global one when the key is missing or out of range.
   */
  static int mode(Context context, String game) {
    int value = Prefs.open(context, "touch_controls").getInt(Prefs.gameKey("mode", game), mode(context));
    if (value >= 0 && value < MODE_NAMES.length)
      return value;
    return mode(context);
  }

  /**
   * True whenever the game has its own key, even if it equals the global mode.
   */
  static boolean ownMode(Context context, String game) {
    return Prefs.open(context, "touch_controls").contains(Prefs.gameKey("mode", game));
  }

  /** Sets a game's own mode, or drops it when {@code value} is null. */
  static void mode(Context context, String game, Integer value) {
    SharedPreferences.Editor editor = Prefs.open(context, "touch_controls").edit();
    String key = Prefs.gameKey("mode", game);
    if (value == null)
      editor.remove(key);
    else
      editor.putInt(key, value);
    editor.commit();
  }

  /**
   * Defaults to on when never saved.
   */
  static boolean toggleButton(Context context) {
    return Prefs.open(context, "touch_controls").getBoolean("button", true);
  }

  static void toggleButton(Context context, boolean on) {
    Prefs.open(context, "touch_controls").edit().putBoolean("button", on).commit();
  }

  /**
   * Saves first, so load() on the next profile change reads the same value.
   */
  void setToggleButton(boolean button) {
    toggleButton(getContext(), button);
    this.button = button;
    Native.note("on-screen controls: show / hide button ".concat(button ? "on" : "off"));
    apply();
  }

  /**
   * Unlike active(), ignores the user's hide choice and clean mode; the show / hide button is
   * drawn whenever this holds.
   */
  private boolean visible() {
    return available && (mode == MODE_ON || (mode == MODE_AUTO && !gamepad));
  }

  /**
   * Fires onSwitch only when normalVisible() changes, so repeated updates with the same result
   * stay silent. The callback is copied to a local before the null check.
   */
  private void tell() {
    boolean shown = normalVisible();
    if (shown != told) {
      told = shown;
      Consumer<Boolean> onSwitch = this.onSwitch;
      if (onSwitch != null)
        onSwitch.accept(shown);
    }
  }

  /**
   * The mode is used as an index into MODE_NAMES for the log, so it has to be 0 to 2.
   */
  void setMode(int mode) {
    this.mode = mode;
    Native.note("on-screen controls: " + MODE_NAMES[mode] + " (" + (active() ? "shown" : "hidden") + ")");
    tell();
    apply();
  }

  /**
   * Native input stays off while editing, so dragging groups never presses buttons. Clearing
   * pressed, prev and sticks drops state from before, so no control is drawn held and the next
   * poll sees fresh presses.
   */
  private void apply() {
    if (input)
      Native.touchControlsEnable(active() && !editing);
    Arrays.fill(pressed, 0L);
    Arrays.fill(prev, 0L);
    Arrays.fill(sticks, 0f);
    invalidate();
  }

  /**
   * Commits the new choice before logging, so the saved and logged states agree.
   */
  private void toggle() {
    shown = !shown;
    prefs().edit().putBoolean("shown", shown).commit();
    Native.note("on-screen controls " + (active() ? "shown" : "hidden") + " by the user");
    apply();
  }

  /**
   * Every size change rebuilds the layout and may switch to another profile.
   */
  @Override protected void onSizeChanged(int width, int height, int oldW, int oldH) {
    super.onSizeChanged(width, height, oldW, oldH);
    layout(width, height);
  }

  /**
   * Returns the new slot index, or -1 once MAX slots are full; layout() ignores the result.
   */
  private int add(int kind, long buttonId, int stick, int shape, float x, float y, float r, String label) {
    if (count >= MAX)
      return -1;
    this.kind[count] = kind;
    buttons[count] = buttonId;
    this.stick[count] = stick;
    this.shape[count] = shape;
    centerX[count] = x;
    centerY[count] = y;
    radius[count] = r;
    this.label[count] = label;
    return count++;
  }

  /** Pixels per layout unit, from the screen's real dpi, falling back to the density when the dpi looks wrong. */
  private float unit() {
    // Example: xdpi and ydpi of 405 with density 3 give 405 / 135 = 3, inside 1.8 to 4.8, so 3 is
    // used; a reported dpi of 160 on that screen gives about 1.19, outside the range, so the
    // density 3 is used.
    DisplayMetrics d = getResources().getDisplayMetrics();
    float ppi = (d.xdpi + d.ydpi) / 2f / 135f;
    return (ppi > d.density * 0.6f && ppi < d.density * 1.6f) ? ppi : d.density;
  }

  // The default picture position: top when the screen is upright, centre otherwise.
  private float defY() {
    // Taller than wide counts as upright; a square view gets the centre.
    if (getHeight() > getWidth())
      return 0f;
    return 0.5f;
  }

  /**
   * Rebuilds the whole layout in order: profile, picture, controls at their automatic spots,
   * overlap passes, group offsets, hidden set, then the packed send. A zero size, as before the
   * first measure, leaves everything as it was.
   */
  private void layout(int width, int height) {
    if (width <= 0 || height <= 0)
      return;
    // dp is used only for the logged height; positions use cm.
    float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
    float cm = unit();
    float w = width;
    float h = height;
    float heightUnits = h / cm;
    // The screen size, in coarse steps, names the profile a layout is kept under.
    String key = Math.round(w / cm / 40f) + "x" + Math.round(heightUnits / 40f);
    // A new profile reloads that screen's groups, hidden set and picture place before they are
    // applied below.
    if (!key.equals(profile)) {
      profile = key;
      load();
    }
    float[] pic = PictureFit.rect(width, height, placeX, placeY, stretch, pictureSize, aspect);
    picX = pic[0];
    picY = pic[1];
    picW = pic[2];
    picH = pic[3];
    if (input) {
      Native.picturePlace(placeX, placeY);
      Native.touchLayout(w, h, picX, picY, picW, picH);
    }
    // depth shrinks everything on views under 340 units high: 255 units gives 0.75. s is pixels
    // per design unit for every size below.
    float depth = Math.min(1f, heightUnits / 340f);
    float s = scale * cm * depth;
    float margin = cm * 14f;
    // The band the controls sit in starts here.
    float top = Math.max(0f, h - 380f * s);
    float band = h - top;
    float picLeft = picX * w;
    float leftStickR = s * 60f;
    float rightStickR = s * 54f;
    float dpadR = s * 50f;
    float keyR = s * 25f;
    float small = s * 17f;
    // Distance from the face diamond's centre to each face button.
    float faceGap = keyR * 1.65f;

    // count restarts at zero, so the slots are refilled in the fixed order that allKeys() lists.
    count = 0;
    float shoulderY = top + margin + 0.7f * keyR;
    add(BUTTON, ZL, 0, SHAPE_SHOULDER, margin + keyR, shoulderY, keyR, "ZL");
    float shoulderStep = keyR * 3f;
    float gap = s * 10f;
    add(BUTTON, L, 0, SHAPE_SHOULDER, margin + shoulderStep + gap, shoulderY, keyR, "L");
    float right = w - margin;
    float zrX = right - keyR;
    add(BUTTON, ZR, 0, SHAPE_SHOULDER, zrX, shoulderY, keyR, "ZR");
    add(BUTTON, R_BUTTON, 0, SHAPE_SHOULDER, right - shoulderStep - gap, shoulderY, keyR, "R");
    float menuStep = keyR * 4f;
    float menuGap = s * 22f;
    // Minus and plus sit on the shoulder row, a menuStep plus menuGap in from each side.
    add(BUTTON, MINUS, 0, SHAPE_ROUND, margin + menuStep + menuGap + small, shoulderY, small, "\u2212");
    add(BUTTON, PLUS, 0, SHAPE_ROUND, right - menuStep - menuGap - small, shoulderY, small, "+");

    // Left and right lanes are centred in the space beside the picture, when there is any.
    float leftLane = picLeft / 2f;
    // picLeft / 2 is the middle of the free strip left of the picture; when that strip is thin,
    // the maximum keeps the stick a margin off the edge. A full-width picture gives leftLane 0, so
    // the margin wins.
    float leftX = Math.max(margin + leftStickR, leftLane);
    // The stick sits at least 45 % down the band and always below the shoulder row with a gap.
    float stickY = Math.max(top + band * 0.45f, shoulderY + keyR + gap + leftStickR);
    add(STICK, 0L, 0, SHAPE_ROUND, leftX, stickY, leftStickR, "");
    float dpadX = Math.max(margin + dpadR, leftLane);
    float bottom = h - margin;
    add(DPAD, UP | DOWN | LEFT | RIGHT, 0, SHAPE_ROUND, dpadX, bottom - dpadR, dpadR, "");
    float clickGap = s * 6f;
    // 0.7071 is cos 45°, so L3 sits diagonally down-right of the stick, just past its rim.
    float leftDiagonal = (leftStickR + small + clickGap) * 0.7071f;
    add(BUTTON, LS, 0, SHAPE_ROUND, leftX + leftDiagonal, stickY + leftDiagonal, small, "L3");
    float rightLane = w - leftLane;
    // A is right, B below, X above and Y left of faceX; the minimum keeps A no further right than
    // ZR.
    float faceX = Math.min(zrX - faceGap, rightLane);
    add(BUTTON, A, 0, SHAPE_ROUND, faceX + faceGap, stickY, keyR, "A");
    add(BUTTON, B, 0, SHAPE_ROUND, faceX, stickY + faceGap, keyR, "B");
    add(BUTTON, X, 0, SHAPE_ROUND, faceX, stickY - faceGap, keyR, "X");
    add(BUTTON, Y, 0, SHAPE_ROUND, faceX - faceGap, stickY, keyR, "Y");
    float rightX = Math.min(right - rightStickR, rightLane);
    float rightY = bottom - rightStickR;
    add(STICK, 0L, 1, SHAPE_ROUND, rightX, rightY, rightStickR, "");
    float rightDiagonal = (rightStickR + small + clickGap) * 0.7071f;
    // R3 sits diagonally up-left of the right stick.
    add(BUTTON, RS, 0, SHAPE_ROUND, rightX - rightDiagonal, rightY - rightDiagonal, small, "R3");

    // Pushes overlapping controls sideways, away from the screen's middle, in a few passes.
    for (int pass = 0; pass < 4; pass++) {
      // Only the later control c moves, against each earlier e. push is how far c must shift in x
      // for the pair to be min apart at the same dy: with min 100 and dy 60 the needed dx is 80,
      // so dx 50 moves c by 30. A control left of the middle moves right, one right of it moves
      // left.
      for (int c = 0; c < count; c++) {
        for (int e = 0; e < c; e++) {
          float dx = centerX[c] - centerX[e];
          float dy = centerY[c] - centerY[e];
          float min = radius[e] + radius[c] + 2f * s;
          if (dx * dx + dy * dy >= min * min) continue;
          float push = (float) Math.sqrt(Math.max(0f, min * min - dy * dy)) - Math.abs(dx);
          centerX[c] += (centerX[c] < w / 2f) ? push : -push;
        }
      }
    }

    // Runs on the automatic positions; hidden controls are still in the arrays here, so they count
    // toward their group's centre and box.
    groups(width, height, cm);
    List<String> controlKeys = new ArrayList<>();
    for (int c = 0; c < count; c++) controlKeys.add(controlKey(c));
    // The hidden flags are matched by key, since slot order is still the fixed add order at this
    // point.
    for (int c = 0; c < count; c++) hide[c] = hidden.contains(controlKeys.get(c));
    // The editor keeps hidden controls so they can be tapped back on.
    if (!editing) hideFromLayout();
    // The show / hide button, at the top centre.
    toggleR = 10f * cm;
    toggleX = w / 2f;
    toggleY = margin + toggleR;

    // Six floats per control: kind, button bits, stick index, centre x and y as fractions of width
    // and height, and radius as a fraction of height. Bits up to 32768 are exact in a float.
    float[] packed = new float[count * 6];
    for (int c = 0; c < count; c++) {
      packed[c * 6] = kind[c];
      packed[c * 6 + 1] = buttons[c];
      packed[c * 6 + 2] = stick[c];
      packed[c * 6 + 3] = centerX[c] / w;
      packed[c * 6 + 4] = centerY[c] / h;
      packed[c * 6 + 5] = radius[c] / h;
    }
    // Without input nothing is sent and available stays false, so nothing is drawn. The layout
    // counts as taken only when the returned value equals count.
    int set = input ? Native.touchControlsSet(packed) : -1;
    boolean was = available;
    available = set == count;
    // Logged only on the change to unavailable.
    if (!available && was != available)
      Native.note("on-screen controls: this host takes no layout (" + set + "): not drawn");
    // The editor relays out on every move, so its layouts are not logged.
    if (!editing) {
      Native.note(String.format(Locale.ROOT,
          "on-screen controls: %d in a %dx%d view (%.1f dp high, %.2f px a unit, band from y %.0f, screen %s%s), picture x %.3f y %.3f, size %.2f, opacity %.2f, %s",
          count, width, height, h / dp, cm, top, profile, custom() ? ", the user's layout" : "",
          picX, picY, scale, opacity, active() ? "shown" : "hidden")
          + (stretch || pictureSize < 100
              ? ", picture " + (stretch ? "stretched" : "fitted") + " at " + pictureSize + " %" : ""));
    }
    apply();
  }

  /** The name a control is kept under in the hidden set. */
  private String controlKey(int c) {
    // Example: B holds bit 1, so it is "b"; the right stick is "stick1".
    if (kind[c] == STICK) return "stick" + stick[c];
    if (kind[c] == DPAD) return "dpad";
    // Only one bit is ever set on a button, so the bit number names it.
    return KEY_NAMES[Long.numberOfTrailingZeros(buttons[c])];
  }

  /** Every control's key, in the order the layout adds them. */
  private static List<String> allKeys() {
    // Also the list of keys TouchHidden is given as the known ones; it has to match the add order
    // in layout().
    return Arrays.asList("zl", "l", "zr", "r", "minus", "plus", "stick0", "dpad", "l3", "a", "b", "x", "y", "stick1",
        "r3");
  }

  /** Drops the hidden controls from the layout, moving the rest down. */
  private void hideFromLayout() {
    // Compacts in place, with kept trailing p, and clears each survivor's hide flag. pressed and
    // prev are not moved; layout() calls apply() afterwards, which clears them.
    int kept = 0;
    for (int p = 0; p < count; p++) {
      if (hide[p]) continue;
      if (kept != p) {
        kind[kept] = kind[p]; buttons[kept] = buttons[p]; stick[kept] = stick[p]; shape[kept] = shape[p];
        centerX[kept] = centerX[p]; centerY[kept] = centerY[p]; radius[kept] = radius[p]; label[kept] = label[p];
      }
      hide[kept++] = false;
    }
    count = kept;
  }

  /** The control under a point, or {@code -1}; the last one drawn wins. */
  private int controlAt(float x, float y) {
    // Walks backwards, so a control drawn later, on top, takes the touch.
    for (int p = count - 1; p >= 0; p--) {
      float dx = Math.abs(x - centerX[p]);
      float dy = Math.abs(y - centerY[p]);
      if (shape[p] == SHAPE_SHOULDER) {
        // Shoulder keys use the same box they are drawn with.
        if (dx <= radius[p] && dy <= radius[p] * 0.62f) return p;
      } else if (dx * dx + dy * dy <= radius[p] * radius[p]) return p;
    }
    return -1;
  }

  // Groups: left stick, d-pad, face buttons, right stick, left shoulder keys, right shoulder keys.
  private int groupOf(int p) {
    // L3 goes with the left stick and R3 with the right; whatever matches nothing else, that is
    // ZR, R and plus, lands in group 5.
    long mask = buttons[p];
    if (kind[p] == STICK)
      return stick[p] == 0 ? 0 : 3;
    if (kind[p] == DPAD)
      return 1;
    if (mask == LS)
      return 0;
    if (mask == RS)
      return 3;
    if ((mask & (A | B | X | Y)) != 0L)
      return 2;
    if ((mask & (L | ZL | MINUS)) != 0L)
      return 4;
    return 5;
  }

  /** Moves and scales each group by its saved offset and size, keeps it on screen and records its box. */
  private void groups(int width, int height, float cm) {
    // Example: with the group centre at 500, a member at 560, scale 1.5, groupDx 10 and cm 3, the
    // member moves to 500 + 90 + 30 = 620.
    for (int g = 0; g < GROUPS; g++) {
      int members = 0;
      float sumX = 0f;
      float sumY = 0f;
      for (int p = 0; p < count; p++) {
        if (groupOf(p) == g) {
          sumX += centerX[p];
          sumY += centerY[p];
          members++;
        }
      }
      // A group with no controls gets no box, so the editor neither frames nor drags it.
      if (members == 0) {
        groupBox[g] = null;
        continue;
      }
      float midX = sumX / members;
      float midY = sumY / members;
      float size = groupScale[g];
      float left = Float.MAX_VALUE;
      float top = Float.MAX_VALUE;
      float right = -Float.MAX_VALUE;
      float bottom = -Float.MAX_VALUE;
      for (int p = 0; p < count; p++) {
        if (groupOf(p) == g) {
          centerX[p] = (centerX[p] - midX) * size + midX + groupDx[g] * cm;
          centerY[p] = (centerY[p] - midY) * size + midY + groupDy[g] * cm;
          radius[p] *= size;
          left = Math.min(left, centerX[p] - radius[p]);
          top = Math.min(top, centerY[p] - radius[p]);
          right = Math.max(right, centerX[p] + radius[p]);
          bottom = Math.max(bottom, centerY[p] + radius[p]);
        }
      }
      // The shift comes from the box once, so a group wider or taller than the view is pinned by
      // its left or top edge.
      float shiftX = left < 0f ? -left : right > width ? width - right : 0f;
      float shiftY = top < 0f ? -top : bottom > height ? height - bottom : 0f;
      if (shiftX != 0f || shiftY != 0f) {
        for (int p = 0; p < count; p++) {
          if (groupOf(p) == g) {
            centerX[p] += shiftX;
            centerY[p] += shiftY;
          }
        }
      }
      // The box is stored after the shift, so it matches the drawn controls.
      groupBox[g] = new RectF(left + shiftX, top + shiftY, right + shiftX, bottom + shiftY);
    }
  }

  /** Whether this screen's layout differs from the automatic one. */
  private boolean custom() {
    // Compared with the defaults load() uses when nothing is saved; only the logs read this.
    for (int g = 0; g < GROUPS; g++)
      if (groupDx[g] != 0f || groupDy[g] != 0f || groupScale[g] != 1f)
        return true;
    return placeX != 0.5f || placeY != defY() || !hidden.isEmpty();
  }

  private void load() {
    // Groups are stored as "dx dy scale"; a missing key yields "0 0 1", and a short or malformed
    // one throws and resets that group.
    button = toggleButton(getContext());
    for (int g = 0; g < GROUPS; g++) {
      String[] parts = prefs().getString("group" + g + "@" + profile, "0 0 1").split(" ");
      try {
        groupDx[g] = Float.parseFloat(parts[0]);
        groupDy[g] = Float.parseFloat(parts[1]);
        groupScale[g] = Float.parseFloat(parts[2]);
      } catch (RuntimeException e) {
        groupDx[g] = 0f;
        groupDy[g] = 0f;
        groupScale[g] = 1f;
      }
    }
    // TouchHidden.parse is given allKeys() as the known keys.
    hidden = TouchHidden.parse(prefs().getString("hidden@" + profile, ""), allKeys());
    // A missing key gives the centre across and defY() down.
    String[] place = prefs().getString("picture@" + profile, "0.5 " + defY()).split(" ");
    try {
      placeX = Float.parseFloat(place[0]);
      placeY = Float.parseFloat(place[1]);
    } catch (RuntimeException e) {
      placeX = 0.5f;
      placeY = defY();
    }
  }

  /**
   * All of the current profile's keys go into one editor and are committed together.
   */
  private void saveLayout() {
    SharedPreferences.Editor editor = prefs().edit();
    for (int g = 0; g < GROUPS; g++)
      editor.putString("group" + g + "@" + profile, groupDx[g] + " " + groupDy[g] + " " + groupScale[g]);
    editor.putString("hidden@" + profile, TouchHidden.encode(hidden));
    editor.putString("picture@" + profile, placeX + " " + placeY).commit();
  }

  /**
   * Uses the view's current size, so it does nothing before the first measure.
   */
  private void relayout() {
    layout(getWidth(), getHeight());
  }

  float picturePosition() {
    return placeY;
  }

  /**
   * Ignored before the first layout, when there is no profile to save under; otherwise the value
   * is clamped to 0..1, laid out and saved.
   */
  void setPicturePosition(float value) {
    if (profile == null)
      return;
    placeY = Math.max(0f, Math.min(1f, value));
    relayout();
    saveLayout();
    Native.note(String.format(Locale.ROOT, "picture placed at y %.2f of the free space on screen %s",
        placeY, profile));
  }

  boolean editing() {
    return editing;
  }

  /**
   * gamepad is forced false and shown true so the editor always sees the controls; editing is set
   * before the relayout so hidden controls stay in the arrays to be tapped back on.
   */
  void startEditLayout() {
    if (editing || profile == null)
      return;
    if (onEditStart != null)
      onEditStart.run();
    editing = true;
    shown = true;
    gamepad = false;
    Native.note("on-screen controls: the layout editor is open (screen " + profile + ")");
    relayout();
    apply();
  }

  /**
   * editing is cleared before the relayout, so hidden controls drop out and apply() turns native
   * input back on.
   */
  private void endEditLayout() {
    editing = false;
    dragG = -1;
    dragId = -1;
    pinchId = -1;
    saveLayout();
    relayout();
    if (onEditEnd != null)
      onEditEnd.run();
  }

  /**
   * Restores the defaults load() uses and saves them for this profile.
   */
  private void resetLayout() {
    Arrays.fill(groupDx, 0f);
    Arrays.fill(groupDy, 0f);
    Arrays.fill(groupScale, 1f);
    placeX = 0.5f;
    placeY = defY();
    hidden = new LinkedHashSet<>();
    relayout();
    saveLayout();
  }

  /** The settings rows for placing the picture at the top, centre or bottom of this screen. */
  void positionRows(Context context, LinearLayout option) {
    // Radio ids are 4100 + z; a row starts checked when placeY is within 0.01 of its value, and
    // its listener acts only on becoming checked.
    TextView head = new TextView(context);
    head.setText(Tx.s(R.string.game_position_this_screen));
    RadioGroup group = new RadioGroup(context);
    group.setOrientation(RadioGroup.HORIZONTAL);
    String[] names = {Tx.s(R.string.game_top), Tx.s(R.string.game_centre), Tx.s(R.string.game_bottom)};
    float[] values = {0f, 0.5f, 1f};
    for (int z = 0; z < 3; z++) {
      RadioButton row = new RadioButton(context);
      row.setText(names[z]);
      row.setId(4100 + z);
      group.addView(row);
      if (Math.abs(placeY - values[z]) < 0.01f) row.setChecked(true);
      final float value = values[z];
      row.setOnCheckedChangeListener((view, checked) -> {
        if (checked)
          setPicturePosition(value);
      });
    }
    option.addView(head);
    option.addView(group);
  }

  /**
   * Touches in the layout editor: drag a group or the picture, pinch a group to resize it, tap a control to hide or
   * show it. Distances are normalised by {@link #unit()}.
   */
  private boolean editTouch(MotionEvent motion) {
    // Every editor event is consumed, so none reach the game.
    int action = motion.getActionMasked();
    int index = motion.getActionIndex();
    int id = motion.getPointerId(index);
    float x = motion.getX(index);
    float y = motion.getY(index);
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        // The tool bar takes priority over groups and the picture.
        for (int t = 0; t < tool.length; t++)
          if (tool[t] != null && tool[t].contains(x, y)) {
            toolTap(t);
            return true;
          }
        dragG = -1;
        // Group boxes get 10 units of slop each side and the first match wins; the picture is
        // tried only when no group matches.
        float slop = unit() * 10f;
        for (int g = 0; g < GROUPS; g++)
          if (groupBox[g] != null
              && x >= groupBox[g].left - slop && x <= groupBox[g].right + slop
              && y >= groupBox[g].top - slop && y <= groupBox[g].bottom + slop) {
            dragG = g;
            break;
          }
        if (dragG < 0 && x >= picX * getWidth() && x <= (picX + picW) * getWidth()
            && y >= picY * getHeight() && y <= (picY + picH) * getHeight())
          dragG = GROUPS;
        dragId = id;
        lastX = x;
        lastY = y;
        downX = x;
        downY = y;
        moved = false;
        // The tap target is found apart from the drag target, so one touch can start a drag and,
        // if it never moves, also toggle the control.
        tapCell = controlAt(x, y);
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_MOVE: {
        int dragIndex = motion.findPointerIndex(dragId);
        if (dragG >= 0 && dragIndex >= 0) {
          float px = motion.getX(dragIndex);
          float py = motion.getY(dragIndex);
          float cm = unit();
          // Nothing changes until the finger is 8 units from its start; lastX and lastY are reset
          // there, so the jump across the threshold is not applied.
          if (!moved && pinchId < 0) {
            // Below this distance the touch is still a tap.
            if (Math.hypot(px - downX, py - downY) < 8f * cm)
              return true;
            moved = true;
            lastX = px;
            lastY = py;
          }
          // Example: starting at scale 1 and 200 px apart, fingers 300 px apart give 1.5; the
          // result is kept within 0.5 to 2.
          if (pinchId >= 0) {
            int pinchIndex = motion.findPointerIndex(pinchId);
            if (pinchIndex >= 0 && pinchD0 > 0f)
              groupScale[dragG] = Math.max(0.5f, Math.min(2f,
                  pinchS0 * (float) Math.hypot(px - motion.getX(pinchIndex), py - motion.getY(pinchIndex))
                      / pinchD0));
          } else if (dragG < GROUPS) {
            // Pixel moves are stored in units by dividing by cm.
            groupDx[dragG] += (px - lastX) / cm;
            groupDy[dragG] += (py - lastY) / cm;
          } else {
            // Picture moves are fractions of the free space: with 400 px free, a 40 px move shifts
            // placeX by 0.1. When the picture fills an axis there is no space, and that axis stays
            // put.
            float freeX = getWidth() * (1f - picW);
            float freeY = getHeight() * (1f - picH);
            if (freeX > 1f)
              placeX = snap(placeX + (px - lastX) / freeX);
            if (freeY > 1f)
              placeY = snap(placeY + (py - lastY) / freeY);
          }
          lastX = px;
          lastY = py;
          relayout();
        }
        return true;
      }
      case MotionEvent.ACTION_POINTER_DOWN: {
        // A second finger on a dragged group starts a pinch.
        if (dragG >= 0 && dragG < GROUPS && pinchId < 0) {
          // The pinch starts from the current distance to the drag finger; the picture, 6, cannot
          // be pinched.
          int dragIndex = motion.findPointerIndex(dragId);
          if (dragIndex < 0)
            return true;
          pinchId = id;
          pinchD0 = (float) Math.hypot(x - motion.getX(dragIndex), y - motion.getY(dragIndex));
          pinchS0 = groupScale[dragG];
        }
        return true;
      }
      case MotionEvent.ACTION_POINTER_UP:
        // Lifting the pinch finger keeps the drag going; lifting the drag finger ends both.
        if (id == pinchId) {
          pinchId = -1;
          moved = true;
        } else if (id == dragId) {
          dragG = -1;
          dragId = -1;
          pinchId = -1;
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Only an UP without movement counts as a tap; CANCEL never toggles.
        if (action == MotionEvent.ACTION_UP && !moved && tapCell >= 0)
          toggleHidden(tapCell);
        // A released picture is pulled onto a nearby edge or the middle.
        if (dragG == GROUPS) {
          placeX = snapEnd(placeX);
          placeY = snapEnd(placeY);
          relayout();
        }
        dragG = -1;
        dragId = -1;
        pinchId = -1;
        tapCell = -1;
        // The layout is saved on every release, moved or not.
        saveLayout();
        invalidate();
        return true;
      default:
        return true;
    }
  }

  /**
   * Clamps to 0..1.
   */
  private static float snap(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  /** Pulls a position near an edge or the middle onto it. */
  private static float snapEnd(float value) {
    // Example: 0.46 is within 0.06 of 0.5 and becomes 0.5; 0.4 stays as it is.
    final float[] faces = {0f, 0.5f, 1f};
    for (float face : faces)
      if (Math.abs(value - face) < 0.06f)
        return face;
    return value;
  }

  /** Adds or removes this control from the hidden set of the current screen. */
  private void toggleHidden(int p) {
    // When TouchHidden.toggle returns an equal set, nothing is felt, logged, relaid out or saved.
    Set<String> updated = TouchHidden.toggle(hidden, controlKey(p), allKeys());
    if (updated.equals(hidden)) return;
    hidden = updated;
    if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    Native.note("on-screen controls: " + controlKey(p) + (hidden.contains(controlKey(p)) ? " hidden" : " shown")
        + " on screen " + profile);
    relayout();
    saveLayout();
  }

  private void toolTap(int i) {
    if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    if (i <= 2) {
      // Top, centre and bottom.
      placeY = i * 0.5f;
      relayout();
      saveLayout();
    } else if (i == 3) {
      resetLayout();
    } else {
      endEditLayout();
      // custom() is read after endEditLayout has saved and relaid out.
      Native.note("on-screen controls: layout kept for screen " + profile + (custom() ? "" : " (the automatic one)"));
    }
    invalidate();
  }

  /** Sends one touch to the game at a fraction of the widget. */
  private void send(int action, int pointer, float x, float y) {
    // Nothing is sent without input; the receiver gets fractions of the view.
    if (input) Native.touch(action, pointer, x / getWidth(), y / getHeight());
  }

  /** Whether a point sits on the show / hide button, a little past the drawn circle. */
  private boolean onToggle(float x, float y) {
    // The hit radius is 2.4 times the drawn one; false while the button is off or visible() fails,
    // so those touches go to the game.
    float dx = x - toggleX;
    float dy = y - toggleY;
    return button && visible() && dx * dx + dy * dy <= (toggleR * 2.4f) * (toggleR * 2.4f);
  }

  @Override public boolean onTouchEvent(MotionEvent motion) {
    if (editing)
      return editTouch(motion);
    int action = motion.getActionMasked();

    if (clean) {
      // Pass the touches straight to the game.
      switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP: {
          // Down and up carry one pointer, the one at the action index.
          int index = motion.getActionIndex();
          send(action, motion.getPointerId(index), motion.getX(index), motion.getY(index));
          return true;
        }
        case MotionEvent.ACTION_MOVE:
          // A move carries every pointer.
          for (int i = 0; i < motion.getPointerCount(); i++)
            send(action, motion.getPointerId(i), motion.getX(i), motion.getY(i));
          return true;
        case MotionEvent.ACTION_CANCEL:
          // Cancel is sent once, as pointer 0 at the origin.
          send(action, 0, 0f, 0f);
          return true;
        default:
          return true;
      }
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        int i = motion.getActionIndex();
        int id = motion.getPointerId(i);
        // Only one finger at a time can hold the show / hide button; later fingers on it go to the
        // game.
        if (toggleId < 0 && onToggle(motion.getX(i), motion.getY(i))) {
          toggleId = id;
          toggleLong = false;
          // The long press opens settings after 600 ms; the toggle itself waits for the release.
          postDelayed(longPress, 600L);
          if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          return true;
        }
        // Other fingers go to the game, and the result is read back at once.
        send(action, id, motion.getX(i), motion.getY(i));
        poll();
        return true;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: {
        int i = motion.getActionIndex();
        int id = motion.getPointerId(i);
        if (id == toggleId) {
          toggleId = -1;
          removeCallbacks(longPress);
          // Toggles only when the long press did not fire and the finger lifts still on the
          // button.
          if (!toggleLong && onToggle(motion.getX(i), motion.getY(i)))
            toggle();
          return true;
        }
        send(action, id, motion.getX(i), motion.getY(i));
        poll();
        return true;
      }
      case MotionEvent.ACTION_MOVE:
        // The button's finger is left out of moves.
        for (int i = 0; i < motion.getPointerCount(); i++)
          if (motion.getPointerId(i) != toggleId)
            send(action, motion.getPointerId(i), motion.getX(i), motion.getY(i));
        poll();
        return true;
      case MotionEvent.ACTION_CANCEL:
        // Cancel also drops the button's finger and its pending long press.
        toggleId = -1;
        removeCallbacks(longPress);
        send(action, 0, 0f, 0f);
        poll();
        return true;
      default:
        return true;
    }
  }

  /** Reads the pressed controls and sticks back from the native side and redraws when they changed. */
  private void poll() {
    // When inactive nothing is read, so the arrays keep the zeros apply() set.
    if (!active())
      return;
    float leftX = sticks[0];
    float leftY = sticks[1];
    float rightX = sticks[2];
    float rightY = sticks[3];
    Native.touchControlsState(pressed, sticks);
    // The stick values from before the read are compared with the new ones.
    boolean changed = !(leftX == sticks[0] && leftY == sticks[1] && rightX == sticks[2] && rightY == sticks[3]);
    boolean newPress = false;
    for (int p = 0; p < count; p++) {
      long now = pressed[p];
      long before = prev[p];
      if (now != before)
        changed = true;
      // A bit set now but not before is a new press: before 0 and now UP buzzes, and so does UP to
      // UP|LEFT; a release only redraws.
      if ((~before & now) != 0L)
        newPress = true;
      prev[p] = now;
    }
    if (newPress && haptics)
      performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    if (changed)
      invalidate();
  }

  private int alpha(float base) {
    // Example: base 0.35 at opacity 0.6 and dim 1 gives 0.35 * 255 * 0.6 = 53.55, rounded to 54.
    return Math.max(0, Math.min(255, Math.round(base * 255f * opacity * dim)));
  }

  @Override protected void onDraw(Canvas canvas) {
    // Nothing is drawn without an accepted layout, in clean mode, or when neither visible nor
    // editing.
    if (!available || clean || !(visible() || editing))
      return;
    float density = getResources().getDisplayMetrics().density;
    // Stroke at least 1.5 px, wider on dense screens.
    line.setStrokeWidth(Math.max(1.5f, 1.6f * density));
    if (editing) {
      drawControls(canvas);
      drawEditor(canvas, density);
      return;
    }
    boolean active = active();
    if (button) {
      // The show / hide button, crossed out while the controls are hidden.
      float strength = active ? 1f : 0.7f;
      // At full strength the fill alpha is 38 and the ring 102; while hidden, 0.7 of that gives 27
      // and 71.
      fill.setColor(Color.argb(Math.round(38.25f * strength), 0, 0, 0));
      canvas.drawCircle(toggleX, toggleY, toggleR, fill);
      line.setColor(Color.argb(Math.round(strength * 102f), 255, 255, 255));
      canvas.drawCircle(toggleX, toggleY, toggleR, line);
      rect.set(toggleX - toggleR * 0.6f, toggleY - toggleR * 0.3f, toggleX + 0.6f * toggleR,
          toggleY + toggleR * 0.35f);
      canvas.drawRoundRect(rect, toggleR * 0.3f, toggleR * 0.3f, line);
      if (!active)
        canvas.drawLine(toggleX - toggleR * 0.65f, toggleY + toggleR * 0.65f, toggleX + toggleR * 0.65f,
            toggleY - toggleR * 0.65f, line);
    }
    if (active)
      drawControls(canvas);
  }

  /**
   * Draws slots in order, so later ones overlap earlier ones, matching controlAt().
   */
  private void drawControls(Canvas canvas) {
    for (int p = 0; p < count; p++) {
      // A hidden control in the editor is drawn faint and crossed out.
      boolean faded = editing && hide[p];
      boolean on = pressed[p] != 0L && !faded;
      dim = faded ? 0.35f : 1f;
      fill.setColor(on ? Color.argb(alpha(0.55f), 255, 255, 255) : Color.argb(alpha(0.35f), 0, 0, 0));
      line.setColor(Color.argb(alpha(0.9f), 255, 255, 255));
      if (kind[p] == STICK) {
        drawStick(canvas, p);
      } else if (kind[p] == DPAD) {
        drawDpad(canvas, p);
      } else {
        if (shape[p] == SHAPE_SHOULDER) {
          rect.set(centerX[p] - radius[p], centerY[p] - radius[p] * 0.62f, centerX[p] + radius[p],
              centerY[p] + radius[p] * 0.62f);
          canvas.drawRoundRect(rect, radius[p] * 0.5f, radius[p] * 0.5f, fill);
          canvas.drawRoundRect(rect, radius[p] * 0.5f, radius[p] * 0.5f, line);
        } else {
          canvas.drawCircle(centerX[p], centerY[p], radius[p], fill);
          canvas.drawCircle(centerX[p], centerY[p], radius[p], line);
        }
        text.setColor(on ? Color.argb(alpha(1f), 0, 0, 0) : Color.argb(alpha(1f), 255, 255, 255));
        // Labels of two or more characters get 0.72 of the radius, single ones 0.95.
        text.setTextSize(radius[p] * (label[p].length() > 1 ? 0.72f : 0.95f));
        // Shifting by half of descent plus ascent centres the glyphs vertically on the control's
        // centre.
        canvas.drawText(label[p], centerX[p], centerY[p] - (text.descent() + text.ascent()) / 2f, text);
      }
      if (faded) {
        line.setColor(Color.argb(204, 255, 120, 120));
        canvas.drawLine(centerX[p] - radius[p] * 0.7f, centerY[p] + radius[p] * 0.7f,
            centerX[p] + radius[p] * 0.7f, centerY[p] - radius[p] * 0.7f, line);
      }
      // Restored so the next control and the other drawings use full alpha.
      dim = 1f;
    }
  }

  /** The editor's frames around the picture and the groups, its tool bar and the hints below it. */
  private void drawEditor(Canvas canvas, float density) {
    int width = getWidth();
    int height = getHeight();
    // Sizes here use layout units, the same as the hit tests in editTouch.
    float cm = unit();
    line.setColor(Color.argb(200, 255, 210, 60));
    rect.set(picX * width, picY * height, (picX + picW) * width, (picY + picH) * height);
    if (dragG == GROUPS) {
      fill.setColor(Color.argb(50, 255, 210, 60));
      canvas.drawRect(rect, fill);
    }
    canvas.drawRect(rect, line);
    for (int g = 0; g < GROUPS; g++) {
      if (groupBox[g] == null)
        continue;
      line.setColor(g == dragG ? Color.argb(255, 255, 210, 60) : Color.argb(160, 255, 255, 255));
      rect.set(groupBox[g]);
      // Frames sit 4 units outside each group's box.
      rect.inset(-4f * cm, -4f * cm);
      if (g == dragG) {
        fill.setColor(Color.argb(60, 255, 210, 60));
        canvas.drawRoundRect(rect, cm * 8f, cm * 8f, fill);
      }
      canvas.drawRoundRect(rect, 8f * cm, 8f * cm, line);
    }
    float toolW = 74f * cm;
    float toolH = 34f * cm;
    float gap = 8f * cm;
    // Centres five buttons of 74 units with four gaps of 8 units.
    float toolX = (width - (TOOL.length * toolW + (TOOL.length - 1) * gap)) / 2f;
    float toolY = cm * 14f;
    text.setTextSize(cm * 15f);
    for (int i = 0; i < TOOL.length; i++) {
      if (tool[i] == null)
        tool[i] = new RectF();
      // The rectangles kept here are the ones editTouch tests.
      tool[i].set(toolX, toolY, toolX + toolW, toolY + toolH);
      // The position the picture is at now is lit.
      boolean placed = i <= 2 && Math.abs(placeY - i * 0.5f) < 0.01f;
      // Done is yellow, the current picture position white, the rest dark.
      fill.setColor(i == 4 ? Color.argb(230, 255, 210, 60)
          : placed ? Color.argb(230, 255, 255, 255) : Color.argb(200, 40, 40, 40));
      canvas.drawRoundRect(tool[i], gap, gap, fill);
      line.setColor(Color.argb(220, 255, 255, 255));
      canvas.drawRoundRect(tool[i], gap, gap, line);
      text.setColor(i != 4 && !placed ? Color.WHITE : Color.BLACK);
      canvas.drawText(Tx.arr(R.array.arr_touch_tool)[i], tool[i].centerX(),
          tool[i].centerY() - (text.descent() + text.ascent()) / 2f, text);
      toolX += toolW + gap;
    }
    text.setTextSize(13f * cm);
    text.setColor(Color.argb(230, 255, 255, 255));
    String hint;
    // The hint names the dragged group with its scale in percent, the picture, or the default
    // instruction.
    if (dragG >= 0 && dragG < GROUPS)
      hint = Tx.s(R.string.game_group_drag_to_move, GROUP_NAME[dragG], Math.round(groupScale[dragG] * 100f));
    else
      hint = dragG == GROUPS ? Tx.s(R.string.game_picture_drag_into_the_black) : Tx.s(R.string.game_drag_a_control_or_the);
    float centre = width / 2f;
    float hy = toolY + toolH;
    canvas.drawText(hint, centre, 22f * cm + hy, text);
    canvas.drawText(Tx.s(R.string.game_tap_a_control_to_hide_or_show), centre, hy + cm * 42f, text);
  }

  private void drawStick(Canvas canvas, int p) {
    // The knob moves 0.55 of the radius per unit of stick value; a stick at 0, 0 is drawn grey as
    // at rest.
    float x = sticks[stick[p] * 2];
    float y = sticks[stick[p] * 2 + 1];
    boolean on = !(x == 0f && y == 0f);
    fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
    canvas.drawCircle(centerX[p], centerY[p], radius[p], fill);
    canvas.drawCircle(centerX[p], centerY[p], radius[p], line);
    float travel = radius[p] * 0.55f;
    float knobX = centerX[p] + x * travel;
    // The stick's y is up-positive, the screen's is not.
    float knobY = centerY[p] - y * travel;
    int knobAlpha;
    int grey;
    if (on) {
      knobAlpha = alpha(0.6f);
      grey = 255;
    } else {
      knobAlpha = alpha(0.4f);
      grey = 90;
    }
    fill.setColor(Color.argb(knobAlpha, grey, grey, grey));
    canvas.drawCircle(knobX, knobY, radius[p] * 0.45f, fill);
    canvas.drawCircle(knobX, knobY, radius[p] * 0.45f, line);
  }

  private void drawDpad(Canvas canvas, int p) {
    float x = centerX[p];
    float y = centerY[p];
    float r = radius[p];
    // Each arrow is a triangle with its tip at 0.82 of the radius and its base 0.36r either side
    // of the axis.
    float thick = 0.36f * r;
    fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
    canvas.drawCircle(x, y, r, fill);
    canvas.drawCircle(x, y, r, line);
    long[] directions = {UP, RIGHT, DOWN, LEFT};
    for (int dir = 0; dir < 4; dir++) {
      boolean on = (pressed[p] & directions[dir]) != 0L;
      path.reset();
      float tipY = -r;
      float baseY = tipY * 0.38f;
      // An arrow pointing up, turned a quarter for each following direction.
      float[] points = {0f, 0.82f * tipY, thick, baseY, -thick, baseY};
      for (int k = 0; k < 6; k += 2) {
        float px = points[k];
        float py = points[k + 1];
        // Each turn maps (x, y) to (-y, x): the up tip (0, -0.82r) becomes (0.82r, 0), pointing
        // right, matching the UP, RIGHT, DOWN, LEFT order.
        for (int turn = 0; turn < dir; turn++) {
          float turned = -py;
          py = px;
          px = turned;
        }
        if (k == 0)
          path.moveTo(px + x, py + y);
        else
          path.lineTo(px + x, py + y);
      }
      path.close();
      fill.setColor(Color.argb(alpha(on ? 0.9f : 0.35f), 255, 255, 255));
      canvas.drawPath(path, fill);
    }
  }

  private void settings() {
    // Does nothing when the owner set no opener.
    if (openSettings != null)
      openSettings.run();
  }

  /** The settings rows for the controls: mode, opacity, size, vibration, log, show / hide button, reset and edit. */
  void controlRows(Context context, LinearLayout option) {
    // Radio ids are 4000 + mode; check() runs before the listener is attached, so the initial
    // selection writes nothing back.
    RadioGroup group = new RadioGroup(context);
    group.setOrientation(RadioGroup.HORIZONTAL);
    for (int i = 0; i < MODE_NAMES.length; i++) {
      RadioButton row = new RadioButton(context);
      row.setId(4000 + i);
      row.setText(Tx.arr(R.array.arr_touch_mode)[i]);
      group.addView(row);
    }
    group.check(4000 + mode);
    group.setOnCheckedChangeListener((view, checkedId) -> {
      // Saves the global mode, then applies it to this view.
      int chosen = checkedId - 4000;
      mode(context, chosen);
      setMode(chosen);
    });
    option.addView(group);
    TextView opacityLabel = new TextView(context);
    TextView sizing = new TextView(context);
    SeekBar opacityBar = new SeekBar(context);
    SeekBar sizeBar = new SeekBar(context);
    CheckBox vibration = new CheckBox(context);
    CheckBox log = new CheckBox(context);
    CheckBox toggle = new CheckBox(context);
    // Opacity runs from 10 to 100 %, size from 60 to 150 %.
    opacityBar.setMax(90);
    // Example: opacity 0.6 gives progress 50, and scale 1 gives 40.
    opacityBar.setProgress(Math.round(opacity * 100f) - 10);
    sizeBar.setMax(90);
    sizeBar.setProgress(Math.round(scale * 100f) - 60);
    opacityBar.setKeyProgressIncrement(5);
    sizeBar.setKeyProgressIncrement(5);
    vibration.setText(Tx.s(R.string.game_vibrate_on_press));
    vibration.setChecked(haptics);
    log.setText(Tx.s(R.string.game_show_the_log_over_the));
    log.setChecked(showLog(context));
    toggle.setText(Tx.s(R.string.game_show_hide_button_top_centre));
    toggle.setChecked(this.button);
    toggle.setOnCheckedChangeListener((view, checked) -> setToggleButton(checked));
    Runnable labels = () -> {
      opacityLabel.setText(Tx.s(R.string.game_opacity_pct, opacityBar.getProgress() + 10));
      sizing.setText(Tx.s(R.string.game_size_percent, sizeBar.getProgress() + 60));
    };
    labels.run();
    SeekBar.OnSeekBarChangeListener bars = new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // One listener serves both bars and reads both, so moving either saves both. Only a
        // changed size relayouts; opacity just redraws.
        labels.run();
        TouchControls.this.opacity = (opacityBar.getProgress() + 10) / 100f;
        float size = (sizeBar.getProgress() + 60) / 100f;
        if (size != TouchControls.this.scale) {
          TouchControls.this.scale = size;
          TouchControls.this.layout(TouchControls.this.getWidth(), TouchControls.this.getHeight());
        }
        TouchControls.this.invalidate();
        TouchControls.this.save();
      }

      @Override public void onStartTrackingTouch(SeekBar bar) {}

      @Override public void onStopTrackingTouch(SeekBar bar) {}
    };
    opacityBar.setOnSeekBarChangeListener(bars);
    sizeBar.setOnSeekBarChangeListener(bars);
    vibration.setOnCheckedChangeListener((view, checked) -> {
      haptics = checked;
      save();
    });
    // Only saves the choice; this view does not read it.
    log.setOnCheckedChangeListener((view, checked) -> prefs().edit().putBoolean("log", checked).commit());
    Button reset = new Button(context);
    reset.setText(Tx.s(R.string.game_reset_the_controls));
    // Progress 50 and 40 mean 60 % opacity and 100 % size; when the values change, the listeners
    // apply and save them, as the vibration box's listener does for haptics.
    reset.setOnClickListener(view -> {
      opacityBar.setProgress(50);
      sizeBar.setProgress(40);
      vibration.setChecked(true);
    });
    option.addView(opacityLabel);
    option.addView(opacityBar);
    option.addView(sizing);
    option.addView(sizeBar);
    option.addView(vibration);
    option.addView(log);
    option.addView(toggle);
    option.addView(reset);
    Button edit = new Button(context);
    edit.setText(Tx.s(R.string.game_edit_the_controls_layout));
    // Opens the layout editor; startEditLayout ignores this before the first layout.
    edit.setOnClickListener(view -> startEditLayout());
    option.addView(edit);
  }

  static boolean showLog(Context context) {
    // Defaults to off.
    return Prefs.open(context, "touch_controls").getBoolean("log", false);
  }

  static void showLog(Context context, boolean on) {
    Prefs.open(context, "touch_controls").edit().putBoolean("log", on).commit();
  }

  private void save() {
    // Writes all three look settings in one commit.
    prefs().edit().putFloat("opacity", opacity).putFloat("scale", scale).putBoolean("haptics", haptics).commit();
  }
}
