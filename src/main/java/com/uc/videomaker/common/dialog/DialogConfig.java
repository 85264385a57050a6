/*
 * Describes a common dialog for DialogHelper to render: visibility flags, texts, button styling,
 * listeners and cancel behaviour. Callers fill a Builder with chained setters, and build copies
 * its values into a new DialogConfig. The package-private getters read those values. For text
 * sizes and colours, the Builder uses Integer.MAX_VALUE to mean unset, and DialogHelper then keeps
 * the layout's own styling.
 */
package com.uc.videomaker.common.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

public class DialogConfig {
    /**
     * These field defaults are always overwritten by the constructor, which copies the builder's
     * values.
     */
    private boolean bgImageShown = false;
    private String bgImageUrl = "";
    private boolean titleShown = false;
    private String title = "";
    /**
     * Each shown flag decides whether DialogHelper reads the paired text at all. When a flag is
     * false the view is GONE and its text is ignored.
     */
    private boolean contentShown = false;
    private String content = "";
    private boolean yesButtonShown = false;
    private String yesButtonText = "";
    /**
     * Plain int fields start at 0, but after construction they hold the builder's value, which is
     * Integer.MAX_VALUE unless it was set.
     */
    private int yesTextSize;
    private int yesTextColor;
    private View.OnClickListener yesClickListener;
    private boolean noButtonShown = false;
    private String noButtonText = "";
    private int noTextSize;
    private int noTextColor;
    private View.OnClickListener noClickListener;
    /**
     * The second no button is a third button, and DialogHelper looks it up under its own id.
     */
    private boolean secondNoButtonShown = false;
    private String secondNoButtonText = "";
    private int secondTextSize;
    private int secondTextColor;
    private View.OnClickListener secondClickListener;
    /**
     * Listeners stay null unless set, and DialogHelper installs only the non-null ones.
     */
    private DialogInterface.OnShowListener showListener ;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnKeyListener keyListener;
    private boolean cancelable;
    private boolean cancelOnTouchOutside;

    /**
     * Copies every builder field by value or reference. Later builder changes do not reach this
     * config, but listener objects are shared with the builder.
     */
    DialogConfig(Builder builder) {
        bgImageShown = builder.bgImageShown;
        bgImageUrl = builder.bgImageUrl;
        titleShown = builder.titleShown;
        title = builder.title;
        contentShown = builder.contentShown;
        content = builder.content;
        yesButtonShown = builder.yesButtonShown;
        yesButtonText = builder.yesButtonText;
        yesTextSize = builder.yesTextSize;
        yesTextColor = builder.yesTextColor;
        yesClickListener = builder.yesClickListener;
        noButtonShown = builder.noButtonShown;
        noButtonText = builder.noButtonText;
        noTextSize = builder.noTextSize;
        noTextColor = builder.noTextColor;
        noClickListener = builder.noClickListener;
        secondNoButtonShown = builder.secondNoButtonShown;
        secondNoButtonText = builder.secondNoButtonText;
        secondTextSize = builder.secondTextSize;
        secondTextColor = builder.secondTextColor;
        secondClickListener = builder.secondClickListener;
        showListener = builder.showListener;
        cancelListener = builder.cancelListener;
        dismissListener = builder.dismissListener;
        keyListener = builder.keyListener;
        cancelable = builder.cancelable;
        cancelOnTouchOutside = builder.cancelOnTouchOutside;
    }

    /**
     * The getters are package-private and exist for DialogHelper in the same package.
     */
    boolean isBgImageShown() {
        return bgImageShown;
    }

    String getBgImageUrl() {
        return bgImageUrl;
    }

    boolean isTitleShown() {
        return titleShown;
    }

    String getTitle() {
        return title;
    }

    boolean isContentShown() {
        return contentShown;
    }

    String getContent() {
        return content;
    }

    boolean isYesButtonShown() {
        return yesButtonShown;
    }

    String getYesButtonText() {
        return yesButtonText;
    }

    int getYesTextSize() {
        return yesTextSize;
    }

    int getYesTextColor() {
        return yesTextColor;
    }

    View.OnClickListener getYesClickListener() {
        return yesClickListener;
    }

    boolean isNoButtonShown() {
        return noButtonShown;
    }

    String getNoButtonText() {
        return noButtonText;
    }

    int getNoTextSize() {
        return noTextSize;
    }

    int getNoTextColor() {
        return noTextColor;
    }

    View.OnClickListener getNoClickListener() {
        return noClickListener;
    }

    boolean isSecondNoButtonShown() {
        return secondNoButtonShown;
    }

    String getSecondNoButtonText() {
        return secondNoButtonText;
    }

    int getSecondTextSize() {
        return secondTextSize;
    }

    int getSecondTextColor() {
        return secondTextColor;
    }

    View.OnClickListener getSecondClickListener() {
        return secondClickListener;
    }

    DialogInterface.OnShowListener getShowListener() {
        return showListener;
    }

    DialogInterface.OnDismissListener getDismissListener() {
        return dismissListener;
    }

    DialogInterface.OnCancelListener getCancelListener() {
        return cancelListener;
    }

    DialogInterface.OnKeyListener getKeyListener() {
        return keyListener;
    }

    boolean isCancelable() {
        return cancelable;
    }

    boolean isCancelOnTouchOutside() {
        return cancelOnTouchOutside;
    }

    /**
     * Summarises only the visibility flags and cancel settings. Texts, styling, listeners and the
     * second no button are left out.
     */
    @Override
    public String toString() {
        return "[common dialog config\n"
                + " , bg image show " + bgImageShown
                + ", title show " + titleShown
                + ", content show " + contentShown
                + ", yes button show " + yesButtonShown
                + ", no button show " + noButtonShown
                + ", is cancelable " + cancelable
                + ", is cancel touch outside " + cancelOnTouchOutside;
    }

    /**
     * Each setter returns the builder so that calls can be chained. Anything not set keeps the
     * defaults declared here.
     */
    public static class Builder {
        private boolean bgImageShown = false;
        private String bgImageUrl = "";
        private boolean titleShown = false;
        private String title = "";
        private boolean contentShown = false;
        private String content = "";
        private boolean yesButtonShown = false;
        private String yesButtonText = "";
        /**
         * Integer.MAX_VALUE marks an unset size or colour. DialogHelper applies a value only when
         * it differs, so 0x7FFFFFFF itself cannot be chosen.
         */
        private int yesTextSize = Integer.MAX_VALUE;
        private int yesTextColor = Integer.MAX_VALUE;
        private View.OnClickListener yesClickListener;
        private boolean noButtonShown = false;
        private String noButtonText = "";
        private int noTextSize = Integer.MAX_VALUE;
        private int noTextColor = Integer.MAX_VALUE;
        private View.OnClickListener noClickListener;
        private boolean secondNoButtonShown = false;
        private String secondNoButtonText = "";
        private int secondTextSize = Integer.MAX_VALUE;
        private int secondTextColor = Integer.MAX_VALUE;
        private View.OnClickListener secondClickListener;
        private DialogInterface.OnShowListener showListener ;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnKeyListener keyListener;
        /**
         * Both default to true, so a built dialog closes on back and on an outside tap unless
         * these are turned off.
         */
        private boolean cancelable = true;
        private boolean cancelOnTouchOutside = true;

        public Builder setBgImageShown(boolean shown) {
            bgImageShown = shown;
            return this;
        }

        public Builder setTitleShown(boolean shown) {
            titleShown = shown;
            return this;
        }

        public Builder setContentShown(boolean shown) {
            contentShown = shown;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setYesButtonShown(boolean shown) {
            yesButtonShown = shown;
            return this;
        }

        public Builder setYesButtonText(String yesButtonText) {
            // Null or empty text is ignored and the previous value kept. Initially that value is
            // "", so passing "" cannot clear text set earlier.
            if (!TextUtils.isEmpty(yesButtonText)) {
                this.yesButtonText = yesButtonText;
            }

            return this;
        }

        public Builder setYesClickListener(View.OnClickListener listener) {
            yesClickListener = listener;
            return this;
        }

        public Builder setNoButtonShown(boolean shown) {
            noButtonShown = shown;
            return this;
        }

        public Builder setNoButtonText(String noButtonText) {
            // Works the same as the yes text: null or empty input keeps the current value.
            if (!TextUtils.isEmpty(noButtonText)) {
                this.noButtonText = noButtonText;
            }

            return this;
        }

        public Builder setNoClickListener(View.OnClickListener listener) {
            noClickListener = listener;
            return this;
        }

        public Builder setShowListener(DialogInterface.OnShowListener showListener) {
            this.showListener = showListener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
            this.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so one builder can produce several
         * configs.
         */
        public DialogConfig build() {
            return new DialogConfig(this);
        }
    }
}
