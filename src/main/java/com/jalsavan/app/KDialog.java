/*
 * Builds themed dialogs on a plain Dialog and makes themed text fields. The Builder only stores
 * the parts it is given; show() then stacks on one card whichever are set, in fixed order: title,
 * message, item list, custom view, button row. Clicking an item or a button always dismisses the
 * dialog first and then calls its listener with the item index, or with -1 for the positive button
 * and -2 for the negative one. The window is made transparent and sized from the screen width, and
 * it gets a fixed height only for lists of more than five items.
 */
package com.jalsavan.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Themed dialog builder and text field. */
final class KDialog {
    private KDialog() {}

    /**
     * The setters only store values; nothing is built until show().
     */
    static final class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positive;
        private CharSequence negative;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private View view;

        Builder(Context context) { this.context = context; }

        Builder setTitle(CharSequence value) { title = value; return this; }
        Builder setMessage(CharSequence value) { message = value; return this; }
        Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
            items = values; itemListener = listener; return this;
        }
        Builder setView(View value) { view = value; return this; }
        Builder setPositiveButton(CharSequence value, DialogInterface.OnClickListener listener) {
            positive = value; positiveListener = listener; return this;
        }
        Builder setNegativeButton(CharSequence value, DialogInterface.OnClickListener listener) {
            negative = value; negativeListener = listener; return this;
        }

        /**
         * Each call builds and shows a new Dialog from the current fields, so one builder can show
         * several.
         */
        Dialog show() {
            Dialog dialog = new Dialog(context);
            // The standard title bar is removed because the title is drawn inside the card.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(Theme.sheet(context, 22));
            card.setPadding(dp(20), dp(18), dp(20), dp(14));

            if (title != null) {
                TextView heading = new TextView(context);
                heading.setText(title);
                heading.setTextColor(0xFFF4ECE4);
                heading.setTypeface(Theme.SANS_BOLD);
                heading.setTextSize(18);
                card.addView(heading);
            }

            if (message != null) {
                TextView text = new TextView(context);
                text.setText(message);
                text.setTextColor(0xFFA99D94);
                text.setTypeface(Theme.SANS);
                text.setTextSize(14);
                text.setLineSpacing(0, 1.2f);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(10);
                card.addView(text, params);
            }

            if (items != null) {
                LinearLayout list = new LinearLayout(context);
                list.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < items.length; i++) {
                    TextView row = new TextView(context);
                    row.setText(items[i]);
                    row.setTextColor(0xFFE9DED5);
                    row.setTypeface(Theme.SANS_MEDIUM);
                    row.setTextSize(15);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(12), 0, dp(12), 0);
                    row.setMinHeight(dp(46));
                    row.setBackground(rowBackground());
                    final int index = i;
                    // Dismisses before the listener runs, so a listener that opens another dialog
                    // does so after this one is gone.
                    row.setOnClickListener(clicked -> {
                        dialog.dismiss();
                        if (itemListener != null) itemListener.onClick(dialog, index);
                    });
                    list.addView(row, new LinearLayout.LayoutParams(-1, -2));
                }
                ScrollView scroll = new ScrollView(context);
                scroll.setVerticalScrollBarEnabled(false);
                scroll.addView(list);
                // Zero height with weight 1 makes the list take the card's leftover height and
                // scroll inside it, so a long list does not push the buttons off the card.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1);
                // Without a title the list starts at the card's top padding.
                params.topMargin = dp(title == null ? 0 : 10);
                card.addView(scroll, params);
            }

            if (view != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1);
                params.topMargin = dp(14);
                // A view can have only one parent, so it is detached from any earlier parent
                // first; adding it as is would throw IllegalStateException.
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
                ScrollView scroll = new ScrollView(context);
                scroll.setVerticalScrollBarEnabled(false);
                // Lets a short custom view stretch to the scroll view's height.
                scroll.setFillViewport(true);
                scroll.addView(view, new FrameLayout.LayoutParams(-1, -2));
                card.addView(scroll, params);
            }

            if (positive != null || negative != null) {
                LinearLayout buttons = new LinearLayout(context);
                // Buttons sit at the end of the row; the negative button is added first, so it
                // appears before the positive one.
                buttons.setGravity(Gravity.END);
                if (negative != null)
                    buttons.addView(button(dialog, negative, false, negativeListener, -2));
                if (positive != null) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(-2, dp(42));
                    params.leftMargin = dp(10);
                    // -1 is DialogInterface.BUTTON_POSITIVE.
                    buttons.addView(button(dialog, positive, true, positiveListener, -1), params);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(18);
                card.addView(buttons, params);
            }

            FrameLayout root = new FrameLayout(context);
            root.addView(card, new FrameLayout.LayoutParams(-1, -2));
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves only the card's own background visible.
                window.setBackgroundDrawable(new ColorDrawable(0x00000000));
                window.setDimAmount(0.62f);
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                // The dialog is 440 dp wide or 90% of the screen width, whichever is smaller: on a
                // 400 dp wide screen that is 360 dp.
                int width = Math.min(dp(440), (int) (screenWidth * 0.90f));
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                // Lists of more than five items get a fixed height of 86% of the screen, which
                // gives the weighted list room to fill and scroll.
                if (items != null && items.length > 5) {
                    window.setLayout(Math.min(dp(440), (int) (screenWidth * 0.90f)),
                            (int) (screenHeight * 0.86f));
                }
                if (view != null) {
                    // Any custom view, not only a text field, asks for the soft keyboard to be
                    // shown.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
            dialog.show();
            return dialog;
        }

        /**
         * which is the value passed to the listener after the dialog is dismissed.
         */
        private View button(Dialog dialog, CharSequence label, boolean primary,
                            DialogInterface.OnClickListener listener, int which) {
            TextView button = new TextView(context);
            button.setText(label);
            button.setTypeface(Theme.SANS_BOLD);
            button.setTextSize(14);
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(18), 0, dp(18), 0);
            button.setMinHeight(dp(42));
            button.setTextColor(primary ? 0xFF140A03 : 0xFFE9DED5);
            button.setBackground(primary ? Theme.fireChamfer(context) : Theme.chip(context));
            button.setOnClickListener(clicked -> {
                dialog.dismiss();
                if (listener != null) listener.onClick(dialog, which);
            });
            return button;
        }

        private Drawable rowBackground() {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_pressed },
                    Theme.segmentOn(context));
            // The empty state set matches every state, so it must be added after the pressed
            // state: StateListDrawable uses the first state that matches.
            drawable.addState(new int[0], new ColorDrawable(0));
            return drawable;
        }

        /**
         * Converts through Theme.dp and rounds to whole pixels.
         */
        private int dp(int value) {
            return Math.round(Theme.dp(context, value));
        }
    }

    /** Themed single-line text field. */
    static EditText input(Context context, String hint) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        // Plain text input with the first letter of each sentence capitalized.
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setHint(hint);
        field.setTextColor(0xFFF4ECE4);
        field.setHintTextColor(0xFF6E645C);
        field.setTypeface(Theme.SANS_MEDIUM);
        field.setTextSize(15);
        // 12 dp side padding, with no vertical padding; the 46 dp minimum height below gives the
        // field its height.
        int horizontal = Math.round(Theme.dp(context, 12));
        field.setPadding(horizontal, 0, horizontal, 0);
        field.setMinHeight(Math.round(Theme.dp(context, 46)));
        field.setBackground(Theme.display(context));
        return field;
    }
}
