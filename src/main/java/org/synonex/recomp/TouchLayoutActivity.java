/*
 * Hosts a full-screen editor for the touch gamepad: a TouchControls view in editing mode fills the
 * screen, under a bar of buttons acting on the control the view reports as selected. Smaller,
 * Larger and Hide change fields of that Control directly, call refreshSelected so the view
 * redraws, then updateBar to refresh the label and button states. Save writes the layout() string
 * to Settings and finishes, while Cancel finishes without saving. Unsaved edits survive recreation
 * through the instance state.
 */
package org.synonex.recomp;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TouchLayoutActivity extends Activity {
    private Settings settings; private TouchControls controls; private TextView selectedLabel; private Button smaller,larger,hide;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); settings = new Settings(this); FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF2B4A3A,0xFF1A2E33,Ui.BACKGROUND}));
        // The saved layout is applied after the constructor loads the stored one, so edits in
        // progress win.
        controls = new TouchControls(this,true); if (state != null && state.getString("layout") != null) controls.applyLayout(state.getString("layout")); root.addView(controls,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackground(Ui.rounded(this,0xE6132B2E,16,Ui.GOLD_DARK,1)); int p = Ui.dp(this,10); bar.setPadding(p,p,p,p);
        selectedLabel = Ui.text(this,"Drag a control to move it",15,Ui.IVORY,true); selectedLabel.setPadding(Ui.dp(this,6),0,Ui.dp(this,12),0); bar.addView(selectedLabel);
        // 0.86956525 is about 1/1.15, so Smaller undoes Larger: 1.00 becomes 1.15, then 1.00
        // again. Hide ignores the toggle, which must stay reachable.
        smaller=add(bar,"Smaller",v->resize(0.86956525f)); larger=add(bar,"Larger",v->resize(1.15f)); hide=add(bar,"Hide",v->{ TouchControls.Control c=controls.selected(); if(c!=null&&c.key!=TouchControls.TOGGLE){ c.hidden=!c.hidden; controls.refreshSelected(); updateBar(c);} }); add(bar,"Reset",v->{controls.resetLayout(); updateBar(controls.selected());}); add(bar,"Cancel",v->finish()); Button save=Ui.primary(this,"Save"); save.setTextSize(15); save.setMinHeight(Ui.dp(this,44)); save.setPadding(Ui.dp(this,20),0,Ui.dp(this,20),0); save.setOnClickListener(v->{settings.setTouchLayout(controls.layout());finish();}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.leftMargin=Ui.dp(this,8); bar.addView(save,lp);
        FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.CENTER_HORIZONTAL); bp.topMargin=Ui.dp(this,72); root.addView(bar,bp); controls.setSelectionListener(this::updateBar); updateBar(null); setContentView(root); hideSystemBars(); }

    private Button add(LinearLayout bar,String label,View.OnClickListener l){ Button b=Ui.secondary(this,label); b.setMinHeight(Ui.dp(this,44)); b.setOnClickListener(l); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.leftMargin=Ui.dp(this,8); bar.addView(b,lp); return b; }
    /**
     * Uses the same 0.5 to 2.5 range as applyLayout; for example, 2.4 × 1.15 = 2.76 becomes 2.5.
     */
    private void resize(float factor){ TouchControls.Control c=controls.selected(); if(c==null)return; c.size=Math.max(.5f,Math.min(2.5f,c.size*factor)); controls.refreshSelected(); updateBar(c); }
    /**
     * Shows the label and size percent, such as "A  ·  115%", and disables resizing when nothing
     * is selected.
     */
    private void updateBar(TouchControls.Control c){ boolean has=c!=null; selectedLabel.setText(has?c.label+"  ·  "+Math.round(c.size*100)+"%":"Drag a control to move it"); smaller.setEnabled(has); larger.setEnabled(has); hide.setEnabled(has&&c.key!=TouchControls.TOGGLE); hide.setText(has&&c.hidden?"Show":"Hide"); }
    @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); out.putString("layout",controls.layout()); }
    /**
     * Swiping from an edge shows the bars briefly without leaving full screen.
     */
    private void hideSystemBars(){ WindowInsetsController c=getWindow().getInsetsController(); if(c==null)return; c.hide(WindowInsets.Type.systemBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); } }
