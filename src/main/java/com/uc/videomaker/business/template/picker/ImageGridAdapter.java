/*
 * Adapter for the image picker grid that shows a list of image path strings as fixed-size square
 * thumbnails loaded with Glide. The item at each position is its path, and the item id is the
 * position.
 */
package com.uc.videomaker.business.template.picker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择面板网格列表适配器
 */
class ImageGridAdapter extends BaseAdapter {
    private List<String> images = new ArrayList<String>();

    void setImages(List<String> images) {
        // The caller's list is kept, not copied, so later changes to it appear only after another
        // notify; a null list would make getCount throw.
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across setImages calls.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder vh;

        if (v == null) {
            // 创建
            ImageView imageView = new ImageView(parent.getContext());
            // Each cell is a dp118 square with a centre crop; the holder is stored under a
            // resource-id tag key.
            imageView.setLayoutParams(new AbsListView.LayoutParams(DimenValues.dp118, DimenValues.dp118));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            vh = new ViewHolder();
            vh.imageView = imageView;
            imageView.setTag(R.id.local_image_item_id, vh);

            v = imageView;
        } else {
            // 重用
            vh = (ViewHolder) v.getTag(R.id.local_image_item_id);
        }

        // 刷新
        String image = (String) getItem(position);
        // The path is loaded again on every bind, and Glide's into() replaces any earlier request
        // on a reused ImageView.
        Glide.with(parent.getContext()).load(image).into(vh.imageView);
        return v;
    }

    private class ViewHolder {
        ImageView imageView;
    }
}
