/*
 * Adapter for a horizontal list of image paths that Glide loads into 78x72dp ImageSelectItemView
 * cells. A tap that ClickUtils does not mark as a fast repeat asks PermissionsManager for storage
 * permissions. When granted, it reports analytics and passes the position and path to the
 * ItemSelectListener; when denied, nothing happens. setItems replaces the whole list and redraws
 * every cell.
 */
package com.uc.videomaker.business.template.selectimg;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.view.ClickUtils;
import com.uc.videomaker.utils.permission.PermissionGroups;
import com.uc.videomaker.utils.permission.PermissionListener;
import com.uc.videomaker.utils.permission.PermissionsManager;

import java.util.ArrayList;
import java.util.List;

class ImageSelectAdapter extends RecyclerView.Adapter {

    /**
     * Filled by copying in setItems, so later changes to the caller's list are not seen until
     * setItems runs again.
     */
    private List<String> items;
    private ItemSelectListener listener;

    ImageSelectAdapter(ItemSelectListener listener) {
        this.listener = listener;
        items = new ArrayList<>();
    }

    void setItems(List<String> avatars) {
        items.clear();
        items.addAll(avatars);
        // Redraws every cell, which rebinds each click listener with the new positions.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageSelectItemView itemView = new ImageSelectItemView(parent.getContext());
        // Fixed cell size; the image inside is 70dp wide, leaving horizontal room around it.
        itemView.setLayoutParams(new ViewGroup.LayoutParams(DimenValues.dp78, DimenValues.dp72));
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // holder.itemView is always an ImageSelectItemView, since onCreateViewHolder creates only
        // those.
        Glide.with(holder.itemView.getContext())
                .load(items.get(position))
                .into(((ImageSelectItemView) holder.itemView).imageView);

        // A new listener is set on each bind and captures this bind's position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // The item's context is cast to Activity, so the list must live in an Activity's
                // view tree.
                PermissionsManager
                        .getInstance()
                        .requestPermissions(
                                (Activity) holder.itemView.getContext(),
                                PermissionGroups.STORAGE_PERMISSIONS,
                                new PermissionListener() {
                                    @Override
                                    public void onGranted() {
                                        TemplateAnalytics.reportTypeIdSaved(
                                                TemplatePresenter.classifyName,
                                                TemplatePresenter.templateName);
                                        // The path is read from items when permission is granted,
                                        // not when the tap happened.
                                        listener.onImageSelected(position, items.get(position));
                                    }

                                    @Override
                                    public void onDenied(String[] permissions) {

                                    }
                                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // items is assigned in the constructor and never reassigned.
        return items == null ? 0 : items.size();
    }

    interface ItemSelectListener {
        void onImageSelected(int position, String imagePath);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        ItemViewHolder(View view) {
            super(view);
        }
    }
}
