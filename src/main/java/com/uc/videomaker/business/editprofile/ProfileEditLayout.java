/*
 * Builds the profile editor screen in code as a vertical stack: a title bar with back, title and
 * Save, then an avatar, a label, a nickname field and a hint box. The nickname field is prefilled
 * from UserNick. Clicks go only to the ProfileEditListener passed at construction. Save hands it
 * the field's current text, and back asks it to close.
 */
package com.uc.videomaker.business.editprofile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.device.UserNick;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;

class ProfileEditLayout extends LinearLayout {

    /**
     * Assigned only in the constructor, before setupViews, so the click handlers created there
     * always find it set.
     */
    private ProfileEditListener listener;
    /**
     * Set in addNicknameInput, after the Save button is built. Save reads it only on a click,
     * which can come only after setupViews has finished, so it is non-null by then.
     */
    private EditText nicknameInput;

    public ProfileEditLayout(Context context, ProfileEditListener listener) {
        super(context);
        this.listener = listener;
        setupViews();
    }

    /**
     * The order of these calls is the top-to-bottom order on screen: title bar, avatar, label,
     * input, hint.
     */
    private void setupViews() {
        setOrientation(VERTICAL);
        addTitleBar();
        addAvatar();
        addNicknameLabel();
        addNicknameInput();
        addHint();
    }

    private void addTitleBar() {
        // A FrameLayout lets the three title bar children overlap. Each is placed only by its own
        // gravity and margins, not by its order.
        FrameLayout titleBarLayout = new FrameLayout(getContext());
        LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DimenValues.dp52
        );
        addView(titleBarLayout, titleBarLayoutParams);

        // left
        addBackButton(titleBarLayout);

        // title
        addTitle(titleBarLayout);

        // right
        addSaveButton(titleBarLayout);
    }

    private void addBackButton(FrameLayout titleBarLayout) {
        ImageView backView = new ImageView(getContext());
        backView.setImageResource(R.drawable.title_back_black);
        FrameLayout.LayoutParams backViewParams = new FrameLayout.LayoutParams(
                DimenValues.dp32,
                DimenValues.dp32
        );
        // Vertically centred in the bar and inset from the left edge.
        backViewParams.gravity = Gravity.CENTER_VERTICAL;
        backViewParams.leftMargin = DimenValues.dp16;
        titleBarLayout.addView(backView, backViewParams);
        // Back only asks the listener to close. Nothing typed is saved.
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });
    }

    private void addTitle(FrameLayout titleBarLayout) {
        TextView titleView = new TextView(getContext());
        titleView.setText("Edit Profile");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.parseColor("#212225"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams titleViewParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // CENTER keeps the title in the middle of the whole bar, whatever the widths of the
        // buttons on either side.
        titleViewParams.gravity = Gravity.CENTER;
        titleBarLayout.addView(titleView, titleViewParams);
    }

    private void addSaveButton(FrameLayout titleBarLayout) {
        TextView saveView = new TextView(getContext());
        saveView.setText("Save");
        saveView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        saveView.setTextColor(Color.WHITE);
        saveView.setGravity(Gravity.CENTER);
        saveView.setBackground(GradientDrawables.gradientWithCornerRadius(
                new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")},
                DimenValues.dp16
        ));
        FrameLayout.LayoutParams saveViewParams = new FrameLayout.LayoutParams(
                DimenValues.dp72,
                DimenValues.dp32
        );
        // END with CENTER_VERTICAL pins Save to the right edge, with the same inset as the back
        // button has on the left.
        saveViewParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        saveViewParams.rightMargin = DimenValues.dp16;
        titleBarLayout.addView(saveView, saveViewParams);
        saveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so whatever is in the field is passed, including
                // an empty string. Nothing is trimmed or checked here.
                listener.onSave(nicknameInput.getText().toString());
            }
        });
    }

    private void addAvatar() {
        ImageView avatarView = new ImageView(getContext());
        avatarView.setImageResource(R.drawable.default_avatar);
        LinearLayout.LayoutParams avatarViewParams = new LinearLayout.LayoutParams(
                DimenValues.dp64,
                DimenValues.dp64
        );
        avatarViewParams.topMargin = DimenValues.dp14;
        avatarViewParams.leftMargin = DimenValues.dp16;
        // The bottom margin makes the gap between the avatar and the Nickname label.
        avatarViewParams.bottomMargin = DimenValues.dp32;
        addView(avatarView, avatarViewParams);
    }

    private void addNicknameLabel() {
        TextView nicknameLabelView = new TextView(getContext());
        nicknameLabelView.setText("Nickname");
        nicknameLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        nicknameLabelView.setTextColor(Color.parseColor("#909092"));
        LinearLayout.LayoutParams nicknameLabelViewParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        nicknameLabelViewParams.leftMargin = DimenValues.dp16;
        addView(nicknameLabelView, nicknameLabelViewParams);
    }

    private void addNicknameInput() {
        nicknameInput = new EditText(getContext());
        // A null background removes the EditText's default underline, so only the bold text shows.
        nicknameInput.setBackground(null);
        // Prefilled with the stored nickname, so pressing Save without edits writes the same value
        // back.
        nicknameInput.setText(UserNick.getUserNick());
        nicknameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nicknameInput.setTextColor(Color.parseColor("#212225"));
        nicknameInput.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams nicknameInputParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // The left inset matches the label's left margin, so the input text lines up under the
        // label.
        nicknameInputParams.leftMargin = nicknameInputParams.rightMargin = DimenValues.dp16;
        nicknameInputParams.topMargin = DimenValues.dp8;
        addView(nicknameInput, nicknameInputParams);
    }

    private void addHint() {
        TextView hintView = new TextView(getContext());
        hintView.setText("The name will be userd for your work");
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        hintView.setTextColor(Color.parseColor("#909092"));
        hintView.setPadding(DimenValues.dp12, 0, 0, 0);
        hintView.setGravity(Gravity.CENTER_VERTICAL);
        // Both gradient stops are the same colour, so the result is a solid fill with rounded
        // corners.
        hintView.setBackground(GradientDrawables.gradientWithCornerRadius(
                new int[]{Color.parseColor("#F1F2F5"), Color.parseColor("#F1F2F5")},
                DimenValues.dp10));
        LinearLayout.LayoutParams hintViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                DimenValues.dp40
        );
        hintViewParams.leftMargin = hintViewParams.rightMargin = DimenValues.dp16;
        hintViewParams.topMargin = DimenValues.dp8;
        addView(hintView, hintViewParams);
    }

    /**
     * Implemented by ProfileEditContent. onSave gets the raw field text, and onClose is used both
     * by the back button and after a save.
     */
    interface ProfileEditListener {
        void onSave(String name);

        void onClose();
    }
}
