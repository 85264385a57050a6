/*
 * Reports template-screen events to Firebase Analytics. Each method with a body builds a fresh
 * Bundle and stores a numeric action code as a string. It adds whichever template type, id or
 * metric it was given, then logs the Bundle under the one event name template, so the action code
 * is the only thing that tells reports apart. All values, including numbers and flags, are sent as
 * strings.
 */
package com.uc.videomaker.business.template2;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.uc.videomaker.base.VideoMakerApplication;

public class TemplateAnalytics {
    public static void reportTemplateNoop(String tem_type, String tem_id, String action) {
    }

    public static void reportTemplateNoopPair(String tem_type, String tem_id) {
    }

    /**
     * Type-only report with action 1; tem_type is sent as given, with no check for null or empty.
     */
    public static void reportTypeSelected(String tem_type) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "1");
        bundle.putString("tem_type", tem_type);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Id-only counterpart of reportTypeSelected, under action 2.
     */
    public static void reportIdSelected(String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "2");
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Same shape as reportTypeSelected but with action 3, so the two differ only by their action
     * value.
     */
    public static void reportTypeShown(String tem_type) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "3");
        bundle.putString("tem_type", tem_type);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 4, again carrying only tem_type.
     */
    public static void reportTypeClicked(String tem_type) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "4");
        bundle.putString("tem_type", tem_type);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Carries no template fields at all, only action 5.
     */
    public static void reportTemplateOpened() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "5");
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 28 falls well outside the otherwise small range of codes; it is sent verbatim as the
     * string 28.
     */
    public static void reportIdDetail(String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "28");
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 10; duration is sent as its decimal string, so 2500 becomes 2500, with no unit
     * conversion.
     */
    public static void reportDownloadSuccess(String tem_id, long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "10");
        bundle.putString("tem_id", tem_id);
        bundle.putString("download_duration", String.valueOf(duration));
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 8 adds the failure reason as download_fail, next to the same duration field used on
     * success.
     */
    public static void reportDownloadFailure(String tem_id, long duration, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "8");
        bundle.putString("tem_id", tem_id);
        bundle.putString("download_duration", String.valueOf(duration));
        bundle.putString("download_fail", reason);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 9 marks the start; the codes for start, failure and success are 9, 8 and 10, not in
     * call order.
     */
    public static void reportDownloadStart(String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "9");
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * The type-and-id reports below share one shape and differ only in action code, which is 11
     * here.
     */
    public static void reportTypeIdApplied(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "11");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 12, with the same type-and-id fields as reportTypeIdApplied.
     */
    public static void reportTypeIdEdited(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "12");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 13, with tem_type and tem_id.
     */
    public static void reportTypeIdSaved(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "13");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 14, with the same two fields.
     */
    public static void reportTypeIdShared(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "14");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Hidden uses 16 while cancelled below uses 15, so the codes do not follow method order.
     */
    public static void reportTypeIdHidden(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "16");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    public static void reportTypeIdCancelled(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "15");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 17; each flag becomes 1 for true or 0 for false, so move true and size false send
     * change_move 1 and change_size 0.
     */
    public static void reportChangeMoveSize(String tem_type, String tem_id, boolean move, boolean size) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "17");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        bundle.putString("change_move", move ? "1" : "0");
        bundle.putString("change_size", size ? "1" : "0");
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 18, with tem_type and tem_id.
     */
    public static void reportTypeIdPreview(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "18");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 19 sends counts and times as decimal strings; export_time_millis goes out under the
     * shorter key export_time, so 3400 becomes 3400.
     */
    public static void reportExport(String tem_type, String tem_id, int photo_num, long export_time_millis, long video_duration) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "19");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        bundle.putString("photo_num", String.valueOf(photo_num));
        bundle.putString("video_duration", String.valueOf(video_duration));
        bundle.putString("export_time", String.valueOf(export_time_millis));
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }

    /**
     * Action 20 with type and id only, unlike the detailed export report above.
     */
    public static void reportTypeIdExported(String tem_type, String tem_id) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "20");
        bundle.putString("tem_type", tem_type);
        bundle.putString("tem_id", tem_id);
        FirebaseAnalytics.getInstance(VideoMakerApplication.getContext()).logEvent("template", bundle);
    }
}
