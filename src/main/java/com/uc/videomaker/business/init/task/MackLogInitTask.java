/*
 * Startup task, declared after all_application_init_task, that sets up the log pipeline. It
 * registers build fields in GlobalConfig. It then initialises LogManager with the device utdid and
 * an uploader that posts each log batch through ApiRequest. Finally it schedules an app_launch
 * event one second later. The uploader maps the request's success or failure to the library
 * callback's true or false result.
 */
package com.uc.videomaker.business.init.task;

import android.os.Build;
import android.util.Log;

import com.uc.logger.GlobalConfig;
import com.uc.logger.LogDispatch;
import com.uc.logger.LogManager;
import com.uc.logger.LogSender;
import com.uc.stats.event.TaskEvent;
import com.uc.log.core.thread.ThreadManager;
import com.uc.videomaker.R;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.common.network.ApiListener;
import com.uc.videomaker.common.network.ApiRequest;
import com.uc.videomaker.common.network.ApiUrls;
import com.uc.videomaker.common.network.RequestParams;
import com.uc.videomaker.common.network.StatusApiRequest;
import com.uc.videomaker.common.startup.DependentTask;
import com.uc.videomaker.utils.crypto.AesEncryptor;
import com.uc.videomaker.utils.screen.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 上传 mackLog
 */
public class MackLogInitTask extends DependentTask {

    public MackLogInitTask(String name) {
        super(name);
    }

    @Override
    public List<String> getDependencies() {
        List<String> names = new ArrayList<>();
        names.add("all_application_init_task");
        return names;
    }

    @Override
    public void execute() {
        // Build info is added before LogManager.init and the launch event, so GlobalConfig already
        // holds it when logging starts.
        setBuildInfo();
        initLogSender();
        reportAppLaunch();
    }

    private void setBuildInfo() {
        Map<String, String> buildInfo = new HashMap<>();
        buildInfo.put("source", String.valueOf(0));
        buildInfo.put("build_time", "190525205759");
        buildInfo.put("version_code", String.valueOf(5));
        GlobalConfig.getInstance().addConfig(buildInfo);
    }

    private void initLogSender() {
        // Passed to LogManager.init below. Each upload call starts one request and reports back
        // later through callback, not through a return value.
        LogSender.Uploader cmstLogUploader = new LogSender.Uploader() {
            @Override
            public void upload(String logData, LogSender.UploadCallback callback) {
                // Raw log payloads go to Logcat only in debug builds.
                if (DeviceInfo.debug) {
                    Log.d(MackLogInitTask.class.getSimpleName(), "send_log: " + logData);
                }

                // Every payload gets a freshly built request and parameter set, so the timestamps
                // and session_id differ per upload.
                StatusApiRequest request = (StatusApiRequest) new ApiRequest.ApiRequestBuilder()
                        .setMethod(1)
                        .setUrl(ApiUrls.getLogUrl())
                        .setParams(buildLogParams(logData))
                        .setExtras(null)
                        .setListener(new ApiListener() {
                            @Override
                            public void onSuccess(String data, int next, Map<String, Object> extras) {
                                // Any success reply, whatever its data, next or extras, counts as
                                // a delivered batch.
                                callback.onResult(true);
                            }

                            @Override
                            public void onFailure(int status, Exception e, Map<String, Object> extras) {
                                // Any failure status or exception is reported as false, and
                                // nothing here retries the upload.
                                callback.onResult(false);
                            }
                        })
                        .build();
                request.start();
            }
        };
        LogManager.getInstance().init(VideoMakerApplication.getContext(), DeviceInfo.getUtdid(), cmstLogUploader);
    }

    /**
     * Builds the form fields for one upload: app identity, locale, device ids and the payload
     * itself under logData.
     */
    private static RequestParams buildLogParams(String logData) {
        RequestParams params = new RequestParams();
        // app and sub_app both take the app_name string resource.
        params.put("app", VideoMakerApplication.getContext().getResources().getString(R.string.app_name));
        params.put("sub_app", VideoMakerApplication.getContext().getResources().getString(R.string.app_name));
        // _tm and location_time each read the clock separately, so they can differ by a
        // millisecond or more.
        params.put("_tm", String.valueOf(System.currentTimeMillis()));
        // lang follows the device locale, for example en or fr, while language is fixed just
        // below.
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("language", "en");
        params.put("ver", "0.2.0.0");
        params.put("location_time", String.valueOf(System.currentTimeMillis()));
        params.put("base_st", "");
        params.put("grid", "");
        params.put("country", "");
        params.put("regions", "");
        params.put("clientid", DeviceInfo.getClientId());
        params.put("utdid", DeviceInfo.getUtdid());
        params.put("gid", DeviceInfo.getGaid());
        // ds is the utdid passed through AesEncryptor.encrypt.
        params.put("ds", AesEncryptor.encrypt(DeviceInfo.getUtdid()));
        // session_id is the utdid, an underscore, then the current millis: utdid u1 at time 1000
        // gives u1_1000, so it changes with every upload.
        params.put("session_id", DeviceInfo.getUtdid() + "_" + String.valueOf(System.currentTimeMillis()));
        params.put("package", "com.uc.videomaker");
        params.put("source", "0");
        params.put("logData", logData);
        return params;
    }

    private void reportAppLaunch() {
        //需要 延迟发送log
        ThreadManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                TaskEvent taskEvent = new TaskEvent();
                taskEvent.setModule("app_launch");
                taskEvent.setType("launch");
                taskEvent.setReferPage("0");
                // Resolution is width, x, height; for example, 1080 and 1920 give 1080x1920.
                taskEvent.addExtra("resolution", ScreenUtils.getWidth() + "x" + ScreenUtils.getHeight());
                taskEvent.addExtra("device_model", Build.MODEL);
                taskEvent.addExtra("brand", Build.BRAND);
                LogDispatch.sendLog(taskEvent);
            }
        }, 1000L);
    }
}
