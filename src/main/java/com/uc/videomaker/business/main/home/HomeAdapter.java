/*
 * Turns the home feed's cards into RecyclerView rows. getItemViewType reads each card's mType, and
 * onCreateViewHolder uses that type to build a full-width status entrance, recommend or bottom
 * view. onBindViewHolder then looks up the same card by position and wires its clicks. Category
 * taps leave through CardClickListener, while the status entrance row runs its own permission
 * request and navigation.
 */
package com.uc.videomaker.business.main.home;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.base.holder.ItemProvider;
import com.uc.videomaker.business.main.home.bean.BaseCard;
import com.uc.videomaker.business.main.home.bean.RecommendCard;
import com.uc.videomaker.business.main.home.item.BottomItem;
import com.uc.videomaker.business.main.home.item.RecommendItem;
import com.uc.videomaker.business.main.home.item.StatusEntranceItem;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.common.ui.ItemViewHolder;
import com.uc.videomaker.utils.permission.PermissionGroups;
import com.uc.videomaker.utils.permission.PermissionListener;
import com.uc.videomaker.utils.permission.PermissionsManager;

public class HomeAdapter extends RecyclerView.Adapter {

    /**
     * Card source read live on every call; the adapter caches no positions or size of its own.
     */
    private ItemProvider<BaseCard> source;
    private CardClickListener listener;

    HomeAdapter(ItemProvider<BaseCard> source, CardClickListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case BaseCard.TYPE_STATUS_ENTRANCE:
                StatusEntranceItem statusEntranceItem = new StatusEntranceItem(parent.getContext());
                statusEntranceItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(statusEntranceItem);
                break;
            case BaseCard.TYPE_RECOMMEND:
                RecommendItem recommendItem = new RecommendItem(parent.getContext());
                recommendItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(recommendItem);
                break;
            case BaseCard.TYPE_BOTTOM:
                BottomItem bottomItem = new BottomItem(parent.getContext());
                bottomItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.dp64));
                holder = new ItemViewHolder(bottomItem);
                break;
            default:
                throw new RuntimeException("view type invalid");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        BaseCard card = source.getItem(position);
        switch (card.mType) {
            case BaseCard.TYPE_STATUS_ENTRANCE:
                // The click listener is replaced on every bind. The context is cast to Activity,
                // so this row needs an Activity context. Image selection opens only after the
                // storage permissions are granted, and a denial does nothing.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionsManager.getInstance().requestPermissions(
                                (Activity) holder.itemView.getContext(),
                                PermissionGroups.STORAGE_PERMISSIONS,
                                new PermissionListener() {
                                    @Override
                                    public void onGranted() {
                                        ActivityLauncher.openImageSelect(holder.itemView.getContext());
                                    }

                                    @Override
                                    public void onDenied(String[] deniedPermissions) {

                                    }
                                }
                        );
                    }
                });
                break;
            case BaseCard.TYPE_RECOMMEND:
                RecommendItem recommendItem = (RecommendItem) holder.itemView;
                final RecommendCard recommendCard = (RecommendCard) card;
                recommendItem.bind(recommendCard);
                // The card is captured as final, so a tap reports the category name of the card
                // bound at this moment.
                recommendItem.setHintClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCategoryClick(recommendCard.mClassifyName);
                    }
                });
                break;
            // The end row has no data or clicks to bind.
            case BaseCard.TYPE_BOTTOM:
                break;
            default:
                throw new RuntimeException("card type invalid");
        }
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    @Override
    public int getItemViewType(int position) {
        return source.getItem(position).mType;
    }

    /**
     * Lets the owner react when a recommend row's hint is tapped.
     */
    public interface CardClickListener {
        void onCategoryClick(String classify);
    }
}
