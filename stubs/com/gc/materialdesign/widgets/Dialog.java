/*
 * Stand-in for com.gc.materialdesign.widgets.Dialog (library com.github.navasmdc:MaterialDesign, not to be had
 * here): a dialog with a title, a scrolling message (which may be null or long) and an accept button. Accept
 * dismisses the dialog unless setOnAcceptButtonClickListener gives it another action.
 */
package com.gc.materialdesign.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;

public class Dialog extends android.app.Dialog {

    private final ButtonFlat mButtonAccept;

    public Dialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad / 2);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(titleView);

        // The message takes what height is left, so a long one scrolls and the button stays in view.
        ScrollView scroll = new ScrollView(context);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(0, pad, 0, pad);
        scroll.addView(messageView);
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        mButtonAccept = new ButtonFlat(context, null);
        mButtonAccept.setText("Accept");
        setOnAcceptButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        layout.addView(mButtonAccept, params);
        setContentView(layout);
    }

    public ButtonFlat getButtonAccept() {
        return mButtonAccept;
    }

    /** Replaces the accept button's action (by default it dismisses the dialog). */
    public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
        mButtonAccept.setOnClickListener(listener);
    }
}
