package org.synonex.recomp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Centralized visual style: dark stone + parchment + gold. */
final class Ui {
    /**
     * Colors are opaque ARGB ints with alpha 0xFF. The 0x33-alpha literals used further down are
     * translucent.
     */
    static final int BACKGROUND = 0xFF0B1A1C;
    static final int CARD = 0xFF132B2E;
    static final int CARD_RAISED = 0xFF1B3A3E;
    static final int GOLD = 0xFFD9B26A;
    static final int GOLD_DARK = 0xFF8C6E36;
    static final int IVORY = 0xFFF2EAD8;
    static final int MUTED = 0xFF9DB3B0;
    static final int GOOD = 0xFF7FC48A;
    static final int WARN = 0xFFE3A35B;
    static final int BAD = 0xFFE07A6E;

    private Ui() {}

    /**
     * Converts dp to whole pixels, rounding to nearest. At density 1.5, 1dp is 1.5px and becomes
     * 2, so hairline strokes never round to 0.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Radius and stroke width are in dp. strokeColor is ignored unless strokeDp is above 0.
     */
    static GradientDrawable rounded(Context context, int color, float radius,
                                    int strokeColor, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        if (strokeDp > 0) {
            drawable.setStroke(dp(context, strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * StateListDrawable uses the first state set that matches, in insertion order. Disabled must
     * come before pressed and focused, or a disabled but focused button would look active. The
     * empty set is the fallback and must stay last. A stroke of 0 means the normal state has no
     * outline.
     */
    private static Drawable states(Context context, int normal, int pressed,
                                   int stroke, float radius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                rounded(context, 0xFF22302F, radius, 0, 0));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                rounded(context, pressed, radius, GOLD, 2));
        // Focus gets a thicker ivory outline, so keyboard or D-pad focus stays visible against the
        // gold pressed one.
        drawable.addState(new int[]{android.R.attr.state_focused},
                rounded(context, pressed, radius, IVORY, 3));
        drawable.addState(new int[]{}, rounded(context, normal, radius, stroke,
                stroke != 0 ? 1 : 0));
        return drawable;
    }

    static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    static TextView title(Context context, String value) {
        TextView view = text(context, value, 15, GOLD, true);
        view.setLetterSpacing(0.08f);
        view.setAllCaps(true);
        view.setPadding(0, dp(context, 4), 0, dp(context, 8));
        return view;
    }

    static Button primary(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The first matching entry wins. Disabled grey text is listed before the catch-all dark
        // text used on gold.
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFF6B7775, 0xFF1A1206}));
        button.setBackground(states(context, GOLD, 0xFFF0CC85, 0, 14));
        // Drops the platform press animator, so only the flat background shows the state.
        button.setStateListAnimator(null);
        button.setMinHeight(dp(context, 60));
        return button;
    }

    static Button secondary(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFF6B7775, IVORY}));
        button.setBackground(states(context, CARD_RAISED, 0xFF2A5257, GOLD_DARK, 12));
        button.setStateListAnimator(null);
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        return button;
    }

    static LinearLayout card(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackground(rounded(context, CARD, 18, 0x332F5A5E, 1));
        int pad = dp(context, 18);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    static LinearLayout.LayoutParams fill(Context context, float topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, topDp);
        return params;
    }

    /** A settings row: label (+optional subtitle) on the left, control right. */
    static LinearLayout row(Context context, String label, String subtitle, View control) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(context, 8), 0, dp(context, 8));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(context, label, 16, IVORY, true));
        if (subtitle != null) {
            TextView sub = text(context, subtitle, 13, MUTED, false);
            sub.setPadding(0, dp(context, 2), dp(context, 12), 0);
            texts.addView(sub);
        }
        // Width 0 with weight 1 gives the text column all leftover width. The control keeps its
        // natural size at the right edge.
        line.addView(texts, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(control);
        return line;
    }

    static Switch toggle(Context context, boolean value, Consumer<Boolean> changed) {
        Switch widget = new Switch(context);
        widget.setChecked(value);
        widget.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{GOLD, 0xFFB8C4C2}));
        widget.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{GOLD_DARK, 0xFF3A4B4C}));
        // A normal color of 0 is transparent. Only the pressed and focused states draw a
        // background.
        widget.setBackground(states(context, 0, 0x332A5257, 0, 20));
        widget.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));
        // The listener is attached after setChecked, so the initial value does not call changed.
        widget.setOnCheckedChangeListener((b, checked) -> changed.accept(checked));
        return widget;
    }

    /** Horizontal segmented choice. Returns the container; callback on pick. */
    static LinearLayout segmented(Context context, String[] labels, int selected,
                                  IntConsumer chosen) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // The array is read by every click lambda. It is fully filled before the method returns,
        // so any click sees all buttons.
        Button[] buttons = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(context);
            button.setText(labels[i]);
            button.setAllCaps(false);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setStateListAnimator(null);
            button.setMinWidth(dp(context, 64));
            button.setMinHeight(dp(context, 42));
            button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            final int index = i;
            buttons[i] = button;
            // Every click restyles all buttons and then reports the index. Clicking the already
            // active button still calls chosen.
            button.setOnClickListener(v -> {
                for (int j = 0; j < buttons.length; j++) {
                    style(context, buttons[j], j == index);
                }
                chosen.accept(index);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) params.leftMargin = dp(context, 6);
            bar.addView(button, params);
            // The initial styling does not call chosen. A selected value outside
            // 0..labels.length-1 leaves every button inactive.
            style(context, button, i == selected);
        }
        return bar;
    }

    /**
     * Each call installs a new background drawable rather than mutating the old one.
     */
    private static void style(Context context, Button button, boolean active) {
        button.setTextColor(active ? 0xFF1A1206 : IVORY);
        button.setBackground(states(context, active ? GOLD : CARD_RAISED,
                active ? 0xFFF0CC85 : 0xFF2A5257,
                active ? 0 : GOLD_DARK, 10));
    }

    static SeekBar slider(Context context, int max, int value,
                          IntConsumer changed) {
        SeekBar bar = new SeekBar(context);
        // Max is set before progress. Otherwise a value above the default max would be clamped
        // first.
        bar.setMax(max);
        bar.setProgress(value);
        bar.setProgressTintList(ColorStateList.valueOf(GOLD));
        bar.setThumbTintList(ColorStateList.valueOf(GOLD));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(0xFF3A4B4C));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean fromUser) {
                // Only user drags are forwarded, so programmatic setProgress calls are not echoed
                // back.
                if (fromUser) changed.accept(v);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        // The fixed 220dp width uses LinearLayout params, so the slider is meant to sit in a
        // LinearLayout row.
        bar.setLayoutParams(new LinearLayout.LayoutParams(
                dp(context, 220), ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }
}
