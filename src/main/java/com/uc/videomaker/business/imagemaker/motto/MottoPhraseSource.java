/*
 * Holds one list of phrase lines per motto category, read from asset files under "motto/" inside a
 * BackgroundTask, and returns a random line for a category key. loadPhrases must have assigned a
 * category's list before pickRandomPhrase reads it, since the fields start null.
 */
package com.uc.videomaker.business.imagemaker.motto;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.files.AssetUtils;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

import java.util.List;
import java.util.Random;

public class MottoPhraseSource {

    private List<String> loveList;

    private List<String> hindiList;

    private List<String> sadList;

    private List<String> friendshipList;

    private List<String> funnyList;

    private List<String> morningList;

    /**
     * Serves the category key "evening".
     */
    private List<String> nightList;

    private List<String> attitudeList;

    /**
     * A single Random, reused for every pick.
     */
    private Random random = new Random();


    MottoPhraseSource() {}

    /**
     * The reads happen in a Runnable handed to BackgroundTask, so this method can return before
     * any list is assigned; each call replaces all eight lists.
     */
    void loadPhrases() {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {


                loveList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/love");


                hindiList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/hindi");

                sadList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/sad");

                friendshipList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/friendship");

                funnyList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/funny");


                morningList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/morning");

                nightList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/night");

                attitudeList = AssetUtils.readAssetLines(
                        VideoMakerApplication.getAppContext(),
                        "motto/attitude");

            }
        }).execute();
    }

    /**
     * Maps the key to its list and returns the entry at a random index from 0 to size - 1; for a
     * list of 5 lines, nextInt(5) gives 0 to 4. Random.nextInt throws IllegalArgumentException on
     * an empty list, and an unassigned list throws NullPointerException.
     */
    String pickRandomPhrase(String type) {
        int index;
        if (type.equals("love")) {

            index = random.nextInt(loveList.size());

            return loveList.get(index);

        } else if (type.equals("hindi")) {

            index = random.nextInt(hindiList.size());

            return hindiList.get(index);
        } else if (type.equals("sad")) {

            index = random.nextInt(sadList.size());

            return sadList.get(index);

        } else if (type.equals("friendship")) {

            index = random.nextInt(friendshipList.size());

            return friendshipList.get(index);

        } else if (type.equals("funny")) {

            index = random.nextInt(funnyList.size());

            return funnyList.get(index);

        } else if (type.equals("morning")) {

            index = random.nextInt(morningList.size());

            return morningList.get(index);

        } else if (type.equals("evening")) {

            // The "evening" key reads from nightList, which is loaded from "motto/night".
            index = random.nextInt(nightList.size());

            return nightList.get(index);

        }
        else if(type.equals("attitude")){

            index=random.nextInt(attitudeList.size());
            return attitudeList.get(index);

        }

        // Returned for any key that matches no category.
        return "";
    }

}
