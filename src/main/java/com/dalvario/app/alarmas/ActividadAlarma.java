/*
 * Shows a ringing alarm above the lock screen with the clock, the alarm's label, an optional
 * subtitle and two buttons at the bottom. onCreate first sets the window to show when locked, turn
 * the screen on and keep it on, and stops back navigation; then showAlarm builds the screen.
 * onNewIntent calls showAlarm again, so a later alarm replaces the running screen's content. While
 * the activity exists, ServicioAlarma.tonePlayerCallback holds an AlarmScreenAction for it, and
 * onDestroy sets it back to null.
 */
package com.dalvario.app.alarmas;

import alarmkit.ActionClickListener;
import alarmkit.Alarm;
import alarmkit.AlarmScreenAction;
import alarmkit.IgnoreBackCallback;
import alarmkit.LockScreenApi27;

import alarmtools.AlarmJson;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import checks.NullChecks;

import compat.BackDispatcherCompat;

import failures.Failures;

import function.Action;

import org.json.JSONObject;

import result.ResultFailure;

/**
 * Full-screen alarm shown over the lock screen, built in code; the alarm comes from the "alarma"
 * extra or else from ServicioAlarma.currentAlarm.
 */
public final class ActividadAlarma extends Activity {
    public static final int INITIAL_VALUE = 0;

    /**
     * Builds a pill-shaped, bold white-text button whose clicks run the given Action through an
     * ActionClickListener; color must be a string Color.parseColor accepts, or it throws
     * IllegalArgumentException.
     */
    public final Button createButton(final String text, final String color, final Action action) {
        final Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text follows the user's font scale.
        button.setTextSize(2, 19.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Removing the state list animator drops the default press elevation, so the flat colored
        // background is drawn as is.
        button.setStateListAnimator(null);
        final GradientDrawable background = new GradientDrawable();
        // The 32dp radius is half of the 64dp height that showAlarm gives both buttons, so each
        // end is a full semicircle.
        background.setCornerRadius(this.dpToPx(32));
        background.setColor(Color.parseColor(color));
        button.setBackground(background);
        button.setOnClickListener(new ActionClickListener(action));
        return button;
    }
    
    /**
     * Unit 1 is COMPLEX_UNIT_DIP and the cast truncates, e.g. 14dp at density 2.625 gives 36.75
     * and becomes 36px.
     */
    public final int dpToPx(final int dp) {
        return (int)TypedValue.applyDimension(1, dp, this.getResources().getDisplayMetrics());
    }
    
    /**
     * Picks the alarm in this order: the JSON in the "alarma" extra, otherwise
     * ServicioAlarma.currentAlarm; if neither yields an alarm, the activity finishes without
     * showing anything.
     */
    public final void showAlarm(final Intent intent) {
        Alarm alarm;
        if (intent != null) {
            final String stringExtra = intent.getStringExtra("alarma");
            if (stringExtra != null) {
                Object o;
                try {
                    // Any exception from the JSON text or from AlarmJson.fromJson becomes a
                    // failure value instead of escaping, so a bad extra still falls back to the
                    // current alarm.
                    o = AlarmJson.fromJson(new JSONObject(stringExtra));
                }
                catch (Throwable e) {
                    o = Failures.createFailure(e);
                }
                if (o instanceof ResultFailure) {
                    alarm = null;
                }
                else {
                    alarm = (Alarm)o;
                }
                // Also covers fromJson returning null, because casting null leaves alarm null.
                if (alarm == null) {
                    alarm = ServicioAlarma.currentAlarm;
                }
            }
            else {
                alarm = ServicioAlarma.currentAlarm;
            }
        }
        else {
            alarm = ServicioAlarma.currentAlarm;
        }
        if (alarm == null) {
            // Returns before the callback is set or any view is built.
            this.finish();
            return;
        }
        // Set before the views are built; onDestroy clears it again.
        ServicioAlarma.tonePlayerCallback = new AlarmScreenAction(this, 0);
        final int dpToPx = this.dpToPx(24);
        final LinearLayout contentView = new LinearLayout(this);
        // Orientation 1 is vertical and gravity 1 is CENTER_HORIZONTAL, so each child is stacked
        // and centered.
        contentView.setOrientation(1);
        contentView.setGravity(1);
        contentView.setBackgroundColor(Color.parseColor("#0B1020"));
        contentView.setPadding(dpToPx, this.dpToPx(96), dpToPx, this.dpToPx(48));
        final TextClock view = new TextClock(this);
        view.setFormat24Hour("HH:mm");
        // Both formats are HH:mm, so the clock shows 24-hour time whatever the system setting is.
        view.setFormat12Hour("HH:mm");
        view.setTextColor(Color.WHITE);
        view.setTextSize(2, 84.0f);
        view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        view.setGravity(Gravity.CENTER);
        contentView.addView(view);
        final TextView textView = this.createTextView("Alarma", 16.0f, "#9AA3B8", false);
        textView.setPadding(0, this.dpToPx(4), 0, this.dpToPx(40));
        contentView.addView(textView);
        final TextView titleView = this.createTextView(alarm.label, 26.0f, "#FFFFFF", true);
        titleView.setMaxLines(2);
        contentView.addView(titleView);
        final String subtitle = alarm.subtitle;
        if (subtitle != null) {
            final TextView subtitleView = this.createTextView(subtitle, 16.0f, "#C9CFDC", false);
            subtitleView.setMaxLines(2);
            subtitleView.setPadding(0, this.dpToPx(6), 0, 0);
            contentView.addView(subtitleView);
        }
        // A zero-size view with weight 1 takes all free height and pushes both buttons to the
        // bottom.
        contentView.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1.0f));
        final Button button = this.createButton("Posponer 5 min", "#252C44", new AlarmScreenAction(this, 1));
        final int dpToPx2 = this.dpToPx(14);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(64));
        // The 14dp margin separates the snooze button from the "Apagar" button, which has no
        // bottom margin.
        layoutParams.bottomMargin = dpToPx2;
        contentView.addView(button, layoutParams);
        final Button button2 = this.createButton("Apagar", "#C60B1E", new AlarmScreenAction(this, 2));
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(64));
        layoutParams2.bottomMargin = 0;
        contentView.addView(button2, layoutParams2);
        // Replaces the whole previous view tree, so a second call through onNewIntent does not
        // stack layouts.
        this.setContentView(contentView);
    }
    
    /**
     * Creates a centered label sized in sp; color is parsed with Color.parseColor and bold only
     * switches the typeface.
     */
    public final TextView createTextView(final String text, final float sizeSp, final String color, final boolean bold) {
        final TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(2, sizeSp);
        view.setGravity(Gravity.CENTER);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // From API 27 the lock-screen behavior goes through LockScreenApi27; older releases use
        // the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenApi27.showWhenLocked(this);
            LockScreenApi27.turnScreenOn(this);
        }
        else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Added on every release, so the screen does not time out while the alarm is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later back navigation goes through the OnBackInvokedDispatcher, so an
            // IgnoreBackCallback is registered there as well as overriding onBackPressed.
            BackDispatcherCompat.register(this.getOnBackInvokedDispatcher(), new IgnoreBackCallback());
        }
        this.showAlarm(this.getIntent());
    }
    
    @Override
    public final void onDestroy() {
        // Cleared first so ServicioAlarma no longer holds an action bound to the destroyed
        // activity.
        ServicioAlarma.tonePlayerCallback = null;
        super.onDestroy();
    }
    
    @Override
    public final void onNewIntent(final Intent intent) {
        NullChecks.checkParameter(intent, "intent");
        super.onNewIntent(intent);
        // Kept as the current intent so later getIntent calls see the newest alarm.
        this.setIntent(intent);
        this.showAlarm(intent);
    }
    
    // Back is ignored while the alarm screen is shown
    @Override
    public final void onBackPressed() {
    }
}
