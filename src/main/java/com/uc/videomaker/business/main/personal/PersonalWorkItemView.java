/*
 * Grid cell for one saved work. A cover image fills the cell, and a small duration badge sits at
 * the bottom left. bindItem is called for each record the adapter shows: the badge is shown only
 * for type 1 records with a positive duration, and the cover is loaded from the record's path
 * through Glide. The same view is reused for different records, so each bind must reset everything
 * an earlier record may have set.
 */
package com.uc.videomaker.business.main.personal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.uc.videomaker.R;
import com.uc.videomaker.business.main.personal.model.MediaRecord;
import com.uc.videomaker.business.main.personal.model.PersonalRecord;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;

import java.util.Locale;

public class PersonalWorkItemView extends FrameLayout {

    private TextView durationView;
    private ImageView coverView;

    public PersonalWorkItemView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        coverView = new ImageView(getContext());
        // The cover fills the cell and is cropped rather than stretched.
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(
                coverView,
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        durationView = new TextView(getContext());
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        durationView.setTextColor(Color.parseColor("#212225"));
        durationView.setGravity(Gravity.CENTER_VERTICAL);

        Drawable drawableLeft = getResources().getDrawable(R.drawable.personal_play_icon);
        // The play icon is sized by hand because setCompoundDrawables uses the bounds as given.
        drawableLeft.setBounds(0, 0, DimenValues.dp12, DimenValues.dp12);
        durationView.setCompoundDrawables(drawableLeft, null, null, null);

        durationView.setCompoundDrawablePadding(DimenValues.dp4);
        // The same color at both ends of the gradient gives a flat fill with rounded corners.
        durationView.setBackground(GradientDrawables.gradientWithCornerRadius(
                new int[]{Color.parseColor("#E6FFFFFF"), Color.parseColor("#E6FFFFFF")},
                DimenValues.dp6
        ));
        durationView.setPadding(DimenValues.dp6, 0, DimenValues.dp6, 0);

        FrameLayout.LayoutParams lpDuration = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                DimenValues.dp24
        );
        // Places the badge at the bottom left, 8dp in from each edge.
        lpDuration.gravity = Gravity.BOTTOM;
        lpDuration.bottomMargin = lpDuration.leftMargin = DimenValues.dp8;
        addView(durationView, lpDuration);
        // Hidden until a bind finds a video with a duration.
        durationView.setVisibility(GONE);
    }

    /**
     * Both steps run on every bind, so a recycled cell shows only the current record.
     */
    void bindItem(PersonalRecord item){
        updateDuration(item);
        loadCover(item);
    }

    // type 1 is a video work, type 0 an image work
    private void updateDuration(PersonalRecord item){
        if (item.type == 1){
            // A type 1 record is cast to MediaRecord here; any other class with type 1 would fail
            // the cast.
            if(((MediaRecord) item).duration > 0) {
                durationView.setVisibility(VISIBLE);
                // The duration is in milliseconds and is shown as two-digit minutes and whole
                // seconds. For example, 12500 shows as 00'12".
                long seconds = ((MediaRecord) item).duration / 1000;
                // Minutes are not capped at 59. For example, 3725 seconds shows as 62'05".
                durationView.setText(String.format(Locale.US, "%02d'%02d\"", seconds / 60, seconds % 60));
            } else {
                durationView.setVisibility(GONE);
            }
        }else if (item.type == 0){
            durationView.setVisibility(GONE);
        }
    }

    private void loadCover(PersonalRecord item){
        // Type 0 loads from text. Every other type is cast to MediaRecord and loads from title,
        // which LocalWorkLoader sets to the same absolute path as text.
        String loader = item.type == 0 ? item.text : ((MediaRecord)item).title;

        // Shows the default cover until loading finishes, and rounds the loaded image's corners by
        // 8dp.
        Glide.with(getContext())
                .load(loader)
                .placeholder(R.drawable.default_cover)
                .apply(
                        RequestOptions.bitmapTransform(
                                new RoundedCorners(DimenValues.dp8)
                        )
                )
                .into(coverView);
    }
}
