/*
 * RecyclerView adapter for the personal page's grid of works. PersonalView hands it each new list
 * through setWorks. Every position gets a PersonalWorkItemView of fixed height, bound to its
 * record, whose tap opens the play screen with that record's data.
 */
package com.uc.videomaker.business.main.personal;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.business.main.personal.model.PersonalRecord;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.navigation.ActivityLauncher;

import java.util.ArrayList;
import java.util.List;

public class WorkAdapter extends RecyclerView.Adapter {

    private List<PersonalRecord> works;

    WorkAdapter(){
        // Starts with an empty list so getItemCount works before the first setWorks.
        works = new ArrayList<>();
    }

    public void setWorks(List<PersonalRecord> works) {
        // Keeps the caller's list object itself and redraws every item.
        this.works = works;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return works.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PersonalWorkItemView workItem = new PersonalWorkItemView(parent.getContext());
        // Every cell is full column width and 240dp tall, regardless of the work's own resolution.
        workItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DimenValues.dp240
        ));
        return new WorkViewHolder(workItem);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final PersonalRecord record = works.get(position);
        ((PersonalWorkItemView)holder.itemView).bindItem(record);

        // The listener is set again on each bind, so a recycled cell opens the record it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the type, the width and height that LocalWorkLoader stored in count and
                // position, and the file path.
                ActivityLauncher.openWorkPlay(holder.itemView.getContext(), record.type, record.count, record.position, record.text);
            }
        });
    }

    private class WorkViewHolder extends RecyclerView.ViewHolder {

        WorkViewHolder(View itemView) {
            super(itemView);
        }
    }
}
