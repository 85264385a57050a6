/*
 * Presenter that connects the motto tile row to a MottoPhraseSource. Each onShow starts loading
 * the phrase lists. When a tile is tapped, it picks a random phrase for that category and passes
 * it to MottoPageListener.
 */
package com.uc.videomaker.business.imagemaker.motto;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

public class ImageMakerMottoPage extends BasePresenter implements ImageMakerMottoContainer.MottoSelectListener {

    private MottoPageListener listener;

    private MottoPhraseSource phraseSource;

    private ImageMakerMottoContainer container;


    public ImageMakerMottoPage(Context context, MottoPageListener listener) {
        super(context);

        this.listener = listener;
        phraseSource = new MottoPhraseSource();

        container = new ImageMakerMottoContainer(context, this);
    }

    @Override
    public void onShow() {
        super.onShow();

        // Runs on every show and replaces all phrase lists each time.
        phraseSource.loadPhrases();

    }

    @Override
    public void onMottoSelected(String type) {

        // An unknown key yields an empty string, which is still passed on to the listener.
        String motto = phraseSource.pickRandomPhrase(type);

        listener.onMottoPicked(motto);
    }

    @Override
    public View getView() {
        return container;
    }


    public interface MottoPageListener {
        void onMottoPicked(String motto);
    }
}
