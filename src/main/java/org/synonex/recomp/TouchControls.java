/*
 * Draws an on-screen gamepad and turns touches into button, trigger and stick input sent to
 * FableTouchInput, or, in editing mode, lets the user drag controls to new positions. Each
 * control's position is stored as a fraction of the view and turned into pixels by place().
 * place() runs after layout, appearance or size changes, and radii scale with the smaller of
 * width/1280 and height/720. In play mode, each pointer id is mapped to the control it landed on,
 * and a per-key counter sends a press only on the first finger and a release only on the last.
 * Layouts round-trip as a semicolon-separated string written by layout() and read back by
 * applyLayout().
 */
package org.synonex.recomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.libsdl.app.FableTouchInput;

final class TouchControls extends View {
    interface SelectionListener { void selected(Control control); }
    /**
     * Negative values mark controls that are not Android key codes, which are positive; pressed()
     * and hit() tell the two apart by sign.
     */
    static final int LEFT_STICK = -1, RIGHT_STICK = -2, LEFT_TRIGGER = -3, RIGHT_TRIGGER = -4, TOGGLE = -5;

    static final class Control {
        final String id, label; final int key; final float baseRadius;
        /**
         * fx and fy are fractions from 0 to 1 of the view, x, y and radius are pixels recomputed
         * by place(), and dx and dy hold a stick's offset inside the unit disc for drawing its
         * thumb.
         */
        float fx, fy, size = 1f, x, y, radius, dx, dy; boolean hidden;
        Control(String id, String label, float fx, float fy, float r, int key) { this.id=id; this.label=label; this.fx=fx; this.fy=fy; baseRadius=r; this.key=key; }
    }

    /**
     * Each row is id, label, x and y as fractions of the view, radius at 1280x720, and key. The
     * casts in the constructor need float literals for x and y and int values for radius and
     * key. resetLayout matches rows to controls by index, so rows must stay in this order.
     */
    static final Object[][] DEFAULTS = {
        {"lb","LB",.065f,.075f,29,KeyEvent.KEYCODE_BUTTON_L1}, {"lt","LT",.140f,.075f,29,LEFT_TRIGGER},
        {"back","Back",.440f,.075f,29,KeyEvent.KEYCODE_BUTTON_SELECT}, {"start","Start",.520f,.075f,29,KeyEvent.KEYCODE_BUTTON_START},
        {"hide","Hide",.600f,.075f,29,TOGGLE}, {"rt","RT",.860f,.075f,29,RIGHT_TRIGGER},
        {"rb","RB",.935f,.075f,29,KeyEvent.KEYCODE_BUTTON_R1}, {"up","Up",.130f,.430f,25,KeyEvent.KEYCODE_DPAD_UP},
        {"left","Left",.085f,.510f,25,KeyEvent.KEYCODE_DPAD_LEFT}, {"right","Right",.175f,.510f,25,KeyEvent.KEYCODE_DPAD_RIGHT},
        {"down","Down",.130f,.590f,25,KeyEvent.KEYCODE_DPAD_DOWN}, {"ls","Move",.130f,.800f,76,LEFT_STICK},
        {"l3","L3",.240f,.920f,25,KeyEvent.KEYCODE_BUTTON_THUMBL}, {"rs","Look",.720f,.800f,76,RIGHT_STICK},
        {"r3","R3",.800f,.920f,25,KeyEvent.KEYCODE_BUTTON_THUMBR}, {"y","Y",.900f,.660f,29,KeyEvent.KEYCODE_BUTTON_Y},
        {"x","X",.845f,.760f,29,KeyEvent.KEYCODE_BUTTON_X}, {"b","B",.955f,.760f,29,KeyEvent.KEYCODE_BUTTON_B},
        {"a","A",.900f,.860f,29,KeyEvent.KEYCODE_BUTTON_A},
    };

    private final boolean editing; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Control> controls = new ArrayList<>();
    /**
     * fingers maps a pointer id to the control it pressed, and holds maps a key to the number of
     * fingers currently holding it.
     */
    private final HashMap<Integer, Control> fingers = new HashMap<>();
    private final HashMap<Integer, Integer> holds = new HashMap<>();
    private boolean visible = true, vibrate; private float scale = 1f, opacity = .6f, globalSize = 1f;
    private Control selected; private float grabDx, grabDy; private SelectionListener selectionListener;

    TouchControls(Context context, boolean editing) { super(context); this.editing = editing; setFocusable(false);
        setContentDescription("Touch gamepad: A B X Y, direction pad, two sticks, shoulders and Start");
        // The casts unbox the DEFAULTS literals, so 29 arrives as an Integer and widens to the
        // float radius.
        for (Object[] d : DEFAULTS) controls.add(new Control((String)d[0],(String)d[1],(Float)d[2],(Float)d[3],(Integer)d[4],(Integer)d[5]));
        // The width is zero until onSizeChanged runs, so the pixel positions computed here stay at
        // zero until the view is measured.
        Settings settings = new Settings(context); applyLayout(settings.touchLayout()); setAppearance(settings.touchOpacity(), settings.touchScale(), settings.vibration()); }

    void setAppearance(float opacity, float size, boolean vibrate) { this.opacity = opacity; this.globalSize = size; this.vibrate = vibrate; place(); }
    void setSelectionListener(SelectionListener l) { selectionListener = l; } Control selected() { return selected; }
    /**
     * Controls are found by their DEFAULTS index, which relies on the constructor having added
     * them in the same order.
     */
    void resetLayout() { for (int i = 0; i < DEFAULTS.length; i++) { Control c = controls.get(i); c.fx = (Float)DEFAULTS[i][2]; c.fy = (Float)DEFAULTS[i][3]; c.size = 1f; c.hidden = false; } place(); }
    /**
     * Entries are id:fx:fy:size:hidden, and entries without exactly five fields or with an unknown
     * id change nothing. Fields are assigned one by one, so "a:0.5:x:1:0" sets fx to 0.5 before
     * the bad y stops that entry. A repeated id takes its last values.
     */
    void applyLayout(String layout) { for (String s : layout.split(";")) { String[] p = s.split(":"); if (p.length != 5) continue; for (Control c : controls) if (c.id.equals(p[0])) { try { c.fx = clamp(Float.parseFloat(p[1]),0,1); c.fy = clamp(Float.parseFloat(p[2]),0,1); c.size = clamp(Float.parseFloat(p[3]),.5f,2.5f); c.hidden = p[4].equals("1"); } catch (NumberFormatException ignored) {} } } place(); }
    /**
     * Locale.ROOT keeps a dot as the decimal separator so parseFloat can read the string back, for
     * example "a:0.9000:0.8600:1.00:0".
     */
    String layout() { StringBuilder s = new StringBuilder(); for (Control c : controls) { if (s.length() > 0) s.append(';'); s.append(String.format(Locale.ROOT, "%s:%.4f:%.4f:%.2f:%d", c.id, c.fx, c.fy, c.size, c.hidden ? 1 : 0)); } return s.toString(); }
    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * For example, at 1920x1080 the scale is 1.5, so a stick with size and globalSize of 1 gets a
     * radius of 76 × 1.5 = 114 px.
     */
    private void place() { for (Control c : controls) { c.x = c.fx * getWidth(); c.y = c.fy * getHeight(); c.radius = c.baseRadius * scale * globalSize * c.size; } invalidate(); }
    /**
     * Held input is released first because every control is about to move under the fingers.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { releaseAll(); scale = Math.min(w / 1280f, h / 720f); place(); }
    private int alpha(float a) { return Math.round(clamp(a,0,1) * 255f); }

    @Override protected void onDraw(Canvas canvas) {
        for (Control c : controls) {
            // The toggle is always drawn so the hidden pad can be brought back; in editing every
            // control is drawn, with hidden ones faded and dashed.
            boolean shown = (editing || visible && !c.hidden || c.key == TOGGLE);
            if (!shown) continue; float a = editing && c.hidden ? .25f : opacity; boolean held = holds.containsKey(c.key) || c == selected;
            paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL); paint.setColor(held ? Color.argb(alpha(.9f*a),217,178,106) : Color.argb(alpha(.35f*a),48,64,66));
            canvas.drawCircle(c.x, c.y, c.radius, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((c == selected ? 3f : 1.5f) * scale);
            if (editing && c.hidden) paint.setPathEffect(new DashPathEffect(new float[]{8f*scale,6f*scale},0));
            paint.setColor(Color.argb(alpha(a),255,255,255)); canvas.drawCircle(c.x, c.y, c.radius, paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(alpha(Math.min(1f,a+.30f)),255,255,255)); paint.setTextSize(17f*scale*Math.max(.80f,globalSize)); paint.setTextAlign(Paint.Align.CENTER);
            // The thumb sits 0.7 radius along the offset, so at full deflection its 0.3-radius
            // disc touches the ring. While the pad is hidden, the toggle is labelled "Touch".
            if (c.key == LEFT_STICK || c.key == RIGHT_STICK) { paint.setColor(Color.argb(alpha(a),255,255,255)); canvas.drawCircle(c.x+c.dx*c.radius*.7f,c.y+c.dy*c.radius*.7f,c.radius*.3f,paint); canvas.drawText(c.label,c.x,c.y+c.radius+18f*scale,paint); } else canvas.drawText(c.key == TOGGLE && !visible && !editing ? "Touch" : c.label,c.x,c.y+6f*scale,paint); }
    }

    /**
     * Picks the nearest control whose centre is within 1.15 radii, so touches just outside a ring
     * still count. In play, hidden controls are skipped except the toggle, and negative-key
     * controls already held by a finger are skipped.
     */
    private Control hit(float x, float y) { Control best = null; double bd = Double.MAX_VALUE; for (Control c : controls) { if (!editing && (!visible || c.hidden) && c.key != TOGGLE) continue; if (!editing && c.key < 0 && fingers.containsValue(c)) continue; double d = Math.hypot(x-c.x,y-c.y); if (d <= c.radius*1.15f && d < bd) { best = c; bd = d; } } return best; }
    /**
     * The offset is measured in radii and shrunk back to length 1 only when it is larger: a finger
     * two radii to the right gives dx = 2, m = 2, and a final dx of 1.
     */
    private void updateStick(Control c, float x, float y) { c.dx = (x-c.x)/c.radius; c.dy = (y-c.y)/c.radius; float m = (float) Math.max(1, Math.hypot(c.dx,c.dy)); c.dx/=m; c.dy/=m; FableTouchInput.stick(c.key == RIGHT_STICK, c.dx, c.dy); }

    // Counts fingers per key so input is only sent on the first press and the last release.
    private void pressed(Control c, boolean down) {
        // The entry is removed at zero, so holds only ever lists keys that are down.
        int n = holds.getOrDefault(c.key, 0) + (down ? 1 : -1); if (n > 0) holds.put(c.key,n); else holds.remove(c.key);
        if ((down && n == 1) || (!down && n <= 0)) {
            if (down && vibrate) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Sticks send nothing on press because updateStick sends the first position; on
            // release they recentre to 0,0.
            if (c.key > 0) FableTouchInput.button(c.key,down); else if (c.key == LEFT_TRIGGER || c.key == RIGHT_TRIGGER) FableTouchInput.trigger(c.key == RIGHT_TRIGGER, down); else if (c.key == LEFT_STICK || c.key == RIGHT_STICK) { if (!down) { c.dx=0; c.dy=0; FableTouchInput.stick(c.key == RIGHT_STICK,0,0); } }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (editing) return editTouch(event);
        int action = event.getActionMasked(), index = event.getActionIndex(), id = event.getPointerId(index);
        // A miss returns false on the first finger, so that gesture is not taken by this view; it
        // returns true while other fingers are tracked. The toggle releases all input and is never
        // added to fingers.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) { Control c = hit(event.getX(index), event.getY(index)); if (c == null) return !fingers.isEmpty(); if (c.key == TOGGLE) { releaseAll(); visible = !visible; invalidate(); return true; } fingers.put(id,c); pressed(c,true); if (c.key == LEFT_STICK || c.key == RIGHT_STICK) updateStick(c, event.getX(index), event.getY(index)); }
        else if (action == MotionEvent.ACTION_MOVE) { for (int i = 0; i < event.getPointerCount(); i++) { Control c = fingers.get(event.getPointerId(i)); if (c != null && (c.key == LEFT_STICK || c.key == RIGHT_STICK)) updateStick(c,event.getX(i),event.getY(i)); } }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { Control c = fingers.remove(id); if (c != null) pressed(c,false); }
        else if (action == MotionEvent.ACTION_CANCEL) releaseAll();
        // ACTION_MOVE reports every pointer, so each tracked stick is updated.
        invalidate(); return true;
    }

    private boolean editTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // The grab offset keeps the control from jumping its centre to the finger. The listener
        // also hears null so the selection shown can be cleared.
        if (action == MotionEvent.ACTION_DOWN) { selected = hit(event.getX(), event.getY()); if (selected != null) { grabDx = selected.x - event.getX(); grabDy = selected.y - event.getY(); } if (selectionListener != null) selectionListener.selected(selected); }
        else if (action == MotionEvent.ACTION_MOVE && selected != null && getWidth() > 0) { selected.fx = clamp((event.getX()+grabDx)/getWidth(),0,1); selected.fy = clamp((event.getY()+grabDy)/getHeight(),0,1); place(); }
        invalidate(); return true;
    }

    /**
     * Releasing each finger sends a release for every key whose count reaches zero. In editing
     * nothing was pressed, so only the maps are cleared.
     */
    void releaseAll() { if (!editing) for (Control c : new ArrayList<>(fingers.values())) pressed(c,false); fingers.clear(); holds.clear(); invalidate(); }
    /**
     * Recomputes every control, for callers that change a Control's size or hidden flag directly.
     */
    void refreshSelected() { place(); } }
