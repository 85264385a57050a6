/*
 * Creates the shared common dialog and fills its views from a DialogConfig. bindConfig looks up
 * views by the ids of R.layout.common_dialog, so the dialog must come from createDialog, or use
 * that layout, before binding. Binding runs in a fixed order: background, title, content, buttons,
 * listeners, then cancel behaviour. Each view is either shown and filled or set to GONE.
 */
package com.uc.videomaker.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;

public class DialogHelper {
    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.DialogTransparent);
        // The title feature has to be requested before setContentView, which is why this line
        // comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_dialog);

        return dialog;
    }

    /**
     * Call this before showing the dialog. Binding again with another config overwrites visibility
     * and texts, but listeners that are null in the new config leave the old ones in place.
     */
    public static void bindConfig(Dialog dialog, DialogConfig config) {
        bindBackground(dialog, config);
        bindTitle(dialog, config);
        bindContent(dialog, config);
        bindButtons(dialog, config);
        bindListeners(dialog, config);
        bindCancelable(dialog, config);
    }

    private static void bindBackground(Dialog dialog, DialogConfig config) {
        ImageView bg = dialog.findViewById(R.id.common_dialog_bg);
        if (config.isBgImageShown()) {
            bg.setVisibility(View.VISIBLE);

            // With the flag on and an empty URL, the image view is visible but nothing is loaded
            // into it. Glide loads the image asynchronously.
            if (!TextUtils.isEmpty(config.getBgImageUrl())) {
                Glide.with(dialog.getContext())
                        .load(config.getBgImageUrl())
                        .into(bg);
            }
        } else {
            bg.setVisibility(View.GONE);
        }

        // The rounded content background is applied whether or not the background image is shown.
        applyContentBackground(dialog);
    }

    private static void bindTitle(Dialog dialog, DialogConfig config) {
        TextView title = dialog.findViewById(R.id.common_dialog_title);
        if (config.isTitleShown()) {
            title.setVisibility(View.VISIBLE);
            title.setText(config.getTitle());
        } else {
            title.setVisibility(View.GONE);
        }
    }

    private static void bindContent(Dialog dialog, DialogConfig config) {
        TextView content = dialog.findViewById(R.id.common_dialog_content);
        if (config.isContentShown()) {
            content.setVisibility(View.VISIBLE);
            content.setText(config.getContent());
        } else {
            content.setVisibility(View.GONE);
        }
    }

    private static void bindButtons(Dialog dialog, DialogConfig config) {
        // Yes button.
        TextView yesButton = dialog.findViewById(R.id.first_line_yes_button);
        if (config.isYesButtonShown()) {
            yesButton.setVisibility( View.VISIBLE);
            // Only the yes button gets a drawn background: a two-colour gradient with 20dp
            // corners.
            yesButton.setBackgroundDrawable(GradientDrawables.gradientWithCornerRadius(
                    new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")},
                    DimenValues.dp20));
            yesButton.setText(config.getYesButtonText());
            // Sizes are applied in pixels, not sp. For example, a configured 42 gives 42px text,
            // and the sentinel leaves the layout's size.
            if (config.getYesTextSize() != Integer.MAX_VALUE) {
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.getYesTextSize());
            }

            if (config.getYesTextColor() != Integer.MAX_VALUE) {
                yesButton.setTextColor(config.getYesTextColor());
            }
            // The listener is passed as is, even when null.
            yesButton.setOnClickListener(config.getYesClickListener());
        } else {
            yesButton.setVisibility(View.GONE);
        }

        // No button.
        TextView noButton = dialog.findViewById(R.id.first_line_no_button);
        if (config.isNoButtonShown()) {
            noButton.setVisibility(View.VISIBLE);
            noButton.setText(config.getNoButtonText());
            if (config.getNoTextSize() != Integer.MAX_VALUE) {
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.getNoTextSize());
            }

            if (config.getNoTextColor() != Integer.MAX_VALUE) {
                noButton.setTextColor(config.getNoTextColor());
            }
            noButton.setOnClickListener(config.getNoClickListener());
        } else {
            noButton.setVisibility(View.GONE);
        }

        // Second no button.
        TextView secondNoButton = dialog.findViewById(R.id.second_line_no_button);
        if (config.isSecondNoButtonShown()) {
            secondNoButton.setVisibility(View.VISIBLE);
            secondNoButton.setText(config.getSecondNoButtonText());
            if (config.getSecondTextSize() != Integer.MAX_VALUE) {
                secondNoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.getSecondTextSize());
            }

            if (config.getSecondTextColor() != Integer.MAX_VALUE) {
                secondNoButton.setTextColor(config.getSecondTextColor());
            }
            secondNoButton.setOnClickListener(config.getSecondClickListener());
        } else {
            secondNoButton.setVisibility(View.GONE);
        }
    }

    private static void bindListeners(Dialog dialog, DialogConfig config) {
        // Each listener is set only when non-null, so a listener already on the dialog is never
        // cleared here.
        if (config.getShowListener() != null) {
            dialog.setOnShowListener(config.getShowListener());
        }

        if (config.getDismissListener() != null) {
            dialog.setOnDismissListener(config.getDismissListener());
        }

        if (config.getCancelListener() != null) {
            dialog.setOnCancelListener(config.getCancelListener());
        }

        if (config.getKeyListener() != null) {
            dialog.setOnKeyListener(config.getKeyListener());
        }
    }

    private static void bindCancelable(Dialog dialog, DialogConfig config) {
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so it gets true only
        // when the dialog is cancelable.
        dialog.setCancelable(config.isCancelable());
        // For example, cancelable false with cancelOnTouchOutside true gives false here, so the
        // dialog stays non-cancelable.
        dialog.setCanceledOnTouchOutside(config.isCancelable() && config.isCancelOnTouchOutside());
    }

    /**
     * Gives the content layout a plain white background with 12dp rounded corners by passing the
     * same colour twice.
     */
    private static void applyContentBackground(Dialog dialog) {
        dialog.findViewById(R.id.common_dialog_content_layout).setBackgroundDrawable(
                GradientDrawables.gradientWithCornerRadius(
                        new int[]{Color.WHITE, Color.WHITE}, DimenValues.dp12));
    }
}
