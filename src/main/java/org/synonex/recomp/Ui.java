/*
 * Builds the app's views in code instead of layout resources: shared ARGB color constants feed
 * small factory methods that each create, style and return one widget or container. Sizes are
 * given in dp or sp and turned into pixels through dp(). Backgrounds come either from rounded()
 * directly or from states(), which wraps several rounded shapes in a state list. Callers compose
 * the results, typically a card holding rows whose right side is a button, toggle, segmented group
 * or slider. User changes come back through the Consumer and IntConsumer callbacks.
 */
package org.synonex.recomp;

import android.app.Activity;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Small XML-free view toolkit: ivory text, dark surfaces and gold controls. */
final class Ui {
	/**
	 * Colors are packed ARGB ints with a full 0xFF alpha, so they go straight to setColor,
	 * setTextColor and ColorStateList without further conversion.
	 */
	static final int BACKGROUND = 0xFF0B1A1C;
	static final int CARD = 0xFF132B2E;
	static final int CARD_RAISED = 0xFF1B3A3E;
	static final int IVORY = 0xFFF2EAD8;
	static final int MUTED = 0xFF9DB3B0;
	static final int GOLD = 0xFFD9B26A;
	static final int GOLD_DARK = 0xFF8C6E36;
	static final int GOOD = 0xFF7FC48A;
	static final int WARN = 0xFFE3A35B;
	static final int BAD = 0xFFE07A6E;

	private Ui() {}

	/**
	 * Scales a dp value by the display density and rounds to the nearest whole pixel; for example
	 * 18 dp at density 2.0 gives 36 px, and 1.3 dp at density 1.5 gives 1.95, which rounds to 2.
	 */
	static int dp(Context context, float value) {
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Radius and stroke are in dp; a stroke of 0 or less leaves the shape without a border, and
	 * border is then ignored.
	 */
	static GradientDrawable rounded(Context context, int fill, float radius, int border, float stroke) {
		final GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(dp(context, radius));
		if (stroke > 0) drawable.setStroke(dp(context, stroke), border);
		return drawable;
	}

	/**
	 * StateListDrawable uses the first state set that matches, so this order matters: a disabled
	 * view keeps the flat grey shape even when pressed or focused, pressed wins over focused, and
	 * the empty set comes last as the fallback. A border of 0 gives the resting shape no stroke at
	 * all.
	 */
	private static Drawable states(Context context, int fill, int pressed, int border, float radius) {
		final StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {-android.R.attr.state_enabled}, rounded(context, 0xFF22302F, radius, 0, 0));
		drawable.addState(new int[] {android.R.attr.state_pressed}, rounded(context, pressed, radius, GOLD, 2f));
		drawable.addState(new int[] {android.R.attr.state_focused}, rounded(context, pressed, radius, IVORY, 3f));
		drawable.addState(new int[0], rounded(context, fill, radius, border, border == 0 ? 0f : 1f));
		return drawable;
	}

	/**
	 * The size is in sp, so it follows the user's font scale; bold switches to the medium
	 * sans-serif family rather than a synthetic bold style.
	 */
	static TextView text(Context context, String value, float sp, int color, boolean bold) {
		final TextView view = new TextView(context);
		view.setText(value);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		view.setTextColor(color);
		if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return view;
	}

	static TextView title(Context context, String value) {
		final TextView view = text(context, value, 15f, GOLD, true);
		view.setLetterSpacing(0.08f);
		view.setAllCaps(true);
		view.setPadding(0, dp(context, 4f), 0, dp(context, 8f));
		return view;
	}

	static Button primary(Context context, String label) {
		final Button button = new Button(context);
		button.setText(label);
		button.setAllCaps(false);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		// The first entry matches disabled buttons and the empty set matches everything else, so
		// the empty set must stay last or it would hide the disabled color.
		button.setTextColor(new ColorStateList(
				new int[][] {{-android.R.attr.state_enabled}, {}},
				new int[] {0xFF6B7775, 0xFF1A1206}));
		button.setBackground(states(context, GOLD, 0xFFF0CC85, 0, 14f));
		// Removing the state list animator drops the platform's press elevation and shadow, so the
		// background drawable alone shows the pressed state.
		button.setStateListAnimator(null);
		button.setMinHeight(dp(context, 60f));
		return button;
	}

	static Button secondary(Context context, String label) {
		final Button button = new Button(context);
		button.setText(label);
		button.setAllCaps(false);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		button.setTextColor(new ColorStateList(
				new int[][] {{-android.R.attr.state_enabled}, {}},
				new int[] {0xFF6B7775, IVORY}));
		// Unlike primary, the resting shape gets a 1 dp GOLD_DARK border because the border
		// argument is non-zero.
		button.setBackground(states(context, CARD_RAISED, 0xFF2A5257, GOLD_DARK, 12f));
		button.setStateListAnimator(null);
		button.setMinHeight(dp(context, 48f));
		button.setPadding(dp(context, 16f), 0, dp(context, 16f), 0);
		return button;
	}

	static LinearLayout card(Context context) {
		final LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackground(rounded(context, CARD, 18f, 0x332F5A5E, 1f));
		final int pad = dp(context, 18f);
		view.setPadding(pad, pad, pad, pad);
		return view;
	}

	/** Makes a scrolling screen the activity's content and returns its padded column. */
	static LinearLayout screen(Activity activity) {
		final ScrollView scroll = new ScrollView(activity);
		final LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		final int pad = dp(activity, 24f);
		content.setPadding(pad, pad, pad, pad);
		content.setBackgroundColor(BACKGROUND);
		scroll.addView(content);
		activity.setContentView(scroll);
		return content;
	}

	/**
	 * Layout params for a child of a vertical LinearLayout that spans the full width at its
	 * content height, with the top margin given in dp.
	 */
	static LinearLayout.LayoutParams fill(Context context, float topMarginDp) {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(context, topMarginDp);
		return params;
	}

	static LinearLayout row(Context context, String label, String description, View control) {
		final LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, dp(context, 8f), 0, dp(context, 8f));
		final LinearLayout labels = new LinearLayout(context);
		labels.setOrientation(LinearLayout.VERTICAL);
		labels.addView(text(context, label, 16f, IVORY, true));
		if (description != null) {
			final TextView note = text(context, description, 13f, MUTED, false);
			note.setPadding(0, dp(context, 2f), dp(context, 12f), 0);
			labels.addView(note);
		}
		// Width 0 with weight 1 lets the label column take whatever width the control leaves, so
		// the control keeps its natural size at the right edge and long descriptions wrap instead
		// of pushing it off.
		row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(control);
		return row;
	}

	/** A gold-tinted switch with padding and a visible pressed/focused state. */
	static Switch toggle(Context context, boolean checked, Consumer<Boolean> changed) {
		final Switch control = new Switch(context);
		// The checked state is set before the listener is attached, so the initial value never
		// reaches changed; only later changes, whether from a tap or a later setChecked call, do.
		control.setChecked(checked);
		control.setThumbTintList(new ColorStateList(
				new int[][] {{android.R.attr.state_checked}, {}},
				new int[] {GOLD, 0xFFB8C4C2}));
		control.setTrackTintList(new ColorStateList(
				new int[][] {{android.R.attr.state_checked}, {}},
				new int[] {GOLD_DARK, 0xFF3A4B4C}));
		// A transparent fill keeps the switch bare at rest, while the state list still paints its
		// pressed and focused highlights.
		control.setBackground(states(context, 0x00000000, 0x332A5257, 0, 20f));
		control.setPadding(dp(context, 8f), dp(context, 6f), dp(context, 8f), dp(context, 6f));
		control.setOnCheckedChangeListener((buttonView, isChecked) -> changed.accept(isChecked));
		return control;
	}

	/**
	 * Every click listener shares the buttons array, so one tap restyles the whole group, making
	 * the tapped button selected and all others unselected, then passes its index to chosen. A
	 * selected value outside 0 to labels.length - 1 leaves no button highlighted at first, and
	 * tapping the already selected button calls chosen again.
	 */
	static LinearLayout segmented(Context context, String[] labels, int selected,
			IntConsumer chosen) {
		final LinearLayout group = new LinearLayout(context);
		group.setOrientation(LinearLayout.HORIZONTAL);
		final Button[] buttons = new Button[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			final Button button = new Button(context);
			button.setText(labels[i]);
			button.setAllCaps(false);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
			button.setStateListAnimator(null);
			button.setMinWidth(dp(context, 64f));
			button.setMinHeight(dp(context, 42f));
			button.setPadding(dp(context, 12f), 0, dp(context, 12f), 0);
			buttons[i] = button;
			button.setOnClickListener(view -> {
				for (int j = 0; j < buttons.length; j++)
					style(context, buttons[j], j == index);
				chosen.accept(index);
			});
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Adds a 6 dp gap before every button except the first.
			if (i > 0) params.leftMargin = dp(context, 6f);
			group.addView(button, params);
			style(context, button, i == selected);
		}
		return group;
	}

	/**
	 * Selected: gold fill, no border, dark text. Unselected: raised card fill, 1 dp GOLD_DARK
	 * border, ivory text. The background is replaced on every call.
	 */
	private static void style(Context context, Button button, boolean selected) {
		button.setTextColor(selected ? 0xFF1A1206 : IVORY);
		button.setBackground(states(context, selected ? GOLD : CARD_RAISED,
				selected ? 0xFFF0CC85 : 0xFF2A5257, selected ? 0 : GOLD_DARK, 10f));
	}

	/** Gold-tinted slider that reports only user-initiated changes. */
	static SeekBar slider(Context context, int max, int value, IntConsumer changed) {
		final SeekBar bar = new SeekBar(context);
		// The max is set before the progress, because setProgress clamps to the current max and a
		// value above the default max would otherwise be cut.
		bar.setMax(max);
		bar.setProgress(value);
		bar.setProgressTintList(ColorStateList.valueOf(GOLD));
		bar.setThumbTintList(ColorStateList.valueOf(GOLD));
		bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3A4B4C));
		// The listener is attached after setProgress, and the fromUser check also drops later
		// programmatic changes, so changed only ever sees drags and key presses.
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) changed.accept(progress);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// Fixed 220 dp width, so sliders line up in rows whatever their max.
		bar.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 220f),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return bar;
	}
}
