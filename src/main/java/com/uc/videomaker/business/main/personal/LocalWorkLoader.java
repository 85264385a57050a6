/*
 * Scans the media directory for saved works and turns them into records, newest first. Each mp4
 * file becomes a MediaRecord whose width, height and duration are parsed from '_'-separated parts
 * of its name. Each png file becomes a BasicRecord, and every other file is skipped.
 */
package com.uc.videomaker.business.main.personal;

import android.graphics.Point;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.business.main.personal.model.BasicRecord;
import com.uc.videomaker.business.main.personal.model.MediaRecord;
import com.uc.videomaker.business.main.personal.model.PersonalRecord;
import com.uc.videomaker.common.device.PathConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class LocalWorkLoader {

    List<PersonalRecord> loadWorks() {
        // listFiles returns null when the media directory is missing or unreadable, which gives
        // an empty list.
        File[] files = new File(PathConfig.getMediaDir()).listFiles();
        List<PersonalRecord> items = new ArrayList<>();
        if (files == null) {
            return items;
        }

        for (File f : files) {
            PersonalRecord item;
            // The match is on the bare suffix, with no dot, so any name ending in "mp4" counts as
            // a video.
            if (f.getName().endsWith("mp4")){
                item = new MediaRecord();
                Point point = parseResolution(f.getName());
                // The width goes into count and the height into position, which WorkAdapter later
                // passes on to the play screen.
                item.count = point.x;
                item.position = point.y;
                ((MediaRecord) item).title = f.getAbsolutePath();
                ((MediaRecord) item).duration = parseDuration(f.getName());
            }else if (f.getName().endsWith("png")){
                // Image records carry no resolution or duration, only the timestamp and path set
                // below.
                item = new BasicRecord();
            }else {
                continue;
            }
            // The last-modified time is the sort key used below.
            item.timestamp = f.lastModified();
            item.text = f.getAbsolutePath();
            items.add(item);
        }

        // newest first
        Collections.sort(items, new Comparator<PersonalRecord>() {
            @Override
            public int compare(PersonalRecord o1, PersonalRecord o2) {
                return compareByTime(o1, o2);
            }

            public int compareByTime(PersonalRecord o1, PersonalRecord o2) {
                // The longs are compared directly rather than subtracted and cast to int, which
                // could overflow and flip the order.
                return o1.timestamp > o2.timestamp ? -1 : (o1.timestamp < o2.timestamp ? 1 : 0);
            }
        });
        return items;
    }

    // file names look like prefix_WIDTHxHEIGHT_DURATION...
    private Point parseResolution(String name){
        // A name without a second "_" part leaves 0 in both coordinates. A malformed width or
        // height leaves 0 in that coordinate.
        Point point = new Point();
        try{
            // For v_720x1280_15000_1.mp4 the second part is 720x1280, which gives x = 720 and y =
            // 1280.
            String value = name.split("_")[1];
            String[] resolution = value.split("x");
            point.x = Integer.parseInt(resolution[0]);
            point.y = Integer.parseInt(resolution[1]);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }

        return point;
    }

    private long parseDuration(String name){
        try{
            // The third part must be digits alone. In v_720x1280_15000_1.mp4 it is 15000. A
            // missing or non-numeric part falls through to 0, which the item view shows as no
            // duration.
            String value = name.split("_")[2];
            return Long.parseLong(value);

        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }

        return 0;
    }
}
