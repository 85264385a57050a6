/*
 * Full-screen text editor on a dark background, with a back icon, a confirm icon and a centred
 * EditText. showEditor stores the target index, fills the field either as a hint or as text, then
 * focuses it and shows the keyboard 100 ms later. Each icon hides the keyboard first and calls the
 * listener 100 ms after the click. Confirm passes back the stored index together with the field's
 * text at that moment. Touches on the container itself are all consumed.
 */
package com.uc.videomaker.business.imagemaker.edit;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.view.ClickUtils;
import com.uc.videomaker.utils.view.KeyboardUtils;

public class ImageMakerEditContainer extends FrameLayout {

    /**
     * Set by showEditor and echoed back unchanged in onConfirm.
     */
    private int targetIndex;

    private EditText inputField;

    private EditContainerListener listener;

    public ImageMakerEditContainer(
            Context context,
            EditContainerListener listener) {

        super(context);
        this.listener = listener;

        initViews();
    }

    void showEditor(int targetIndex, String editStr, boolean isHint) {
        // Clearing first means hint mode never shows leftover text from an earlier edit, which
        // would hide the hint.
        inputField.setText("");

        this.targetIndex = targetIndex;
        if (isHint) {
            inputField.setHint(editStr);
        } else {
            inputField.setText(editStr);
        }

        // Focus and keyboard are requested 100 ms later through postDelayed, on the UI thread.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                inputField.requestFocus();
                KeyboardUtils.show(inputField);
            }
        }, 100);


    }

    private void initViews() {

        setBackgroundColor(Color.parseColor("#191B25"));

        // Lets the container itself take focus in touch mode.
        setFocusable(true);
        setFocusableInTouchMode(true);


        final ImageView back = new ImageView(getContext());

        back.setImageResource(R.drawable.title_back);

        LayoutParams lpBack = new LayoutParams(
                DimenValues.dp24,
                DimenValues.dp24);


        lpBack.topMargin = DimenValues.dp16;

        lpBack.leftMargin = DimenValues.dp16;

        addView(back, lpBack);

        // Widens the 24dp icon's touch target by dp24.
        ClickUtils.expandTouchArea(back, DimenValues.dp24);

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                KeyboardUtils.hide(inputField, getContext());
                // The listener runs 100 ms after the keyboard is asked to hide.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBack();

                    }
                }, 100);


            }
        });


        final ImageView correct = new ImageView(getContext());

        correct.setImageResource(R.drawable.input_confirm);

        LayoutParams lpOk = new LayoutParams(
                DimenValues.dp24,
                DimenValues.dp24);

        lpOk.gravity = Gravity.END;

        lpOk.topMargin = DimenValues.dp16;
        lpOk.rightMargin = DimenValues.dp16;


        addView(correct, lpOk);

        ClickUtils.expandTouchArea(correct, DimenValues.dp24);


        correct.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hide(inputField, getContext());
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The text is read when the delayed runnable runs, not at click time.
                        listener.onConfirm(targetIndex, inputField.getText().toString());
                    }
                }, 100);

            }
        });

        inputField = new EditText(getContext());

        inputField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);


        inputField.setTextColor(Color.WHITE);

        inputField.setGravity(Gravity.CENTER_HORIZONTAL);

        // A null background removes the EditText's default underline.
        inputField.setBackground(null);

        inputField.setHintTextColor(Color.parseColor("#B3FFFFFF"));


        LayoutParams lpMar = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        // Two margins added together place the field well below the icon row.
        lpMar.topMargin = DimenValues.dp127 + DimenValues.dp56;

        lpMar.leftMargin = lpMar.rightMargin = DimenValues.dp40;

        addView(inputField, lpMar);


        // Returning true consumes every touch on the container, so nothing reaches views beneath
        // it; the keyboard hides on ACTION_UP only when the field has text.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!TextUtils.isEmpty(inputField.getText().toString())) {
                        KeyboardUtils.hide(inputField, getContext());
                    }
                }
                return true;
            }
        });
    }


    /**
     * Implemented by the owner to close the editor or accept the edited text for the given index.
     */
    public interface EditContainerListener {

        void onBack();

        void onConfirm(int index, String text);
    }
}
