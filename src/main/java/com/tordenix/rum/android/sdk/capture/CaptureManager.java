package com.tordenix.rum.android.sdk.capture;

import androidx.annotation.Keep;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.ConfigListener;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.custom.CustomCrashCapture;
import com.tordenix.rum.android.sdk.custom.CustomEventCapture;
import com.tordenix.rum.android.sdk.custom.CustomLogCapture;
import com.tordenix.rum.android.sdk.fragment.FragmentCaptureService;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.memory.CaptureMemoryService;
import com.tordenix.rum.android.sdk.network.CaptureNetStateService;
import com.tordenix.rum.android.sdk.network.CaptureNetworkService;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.okhttp3.OkHttp3CaptureService;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.capture.CaptureTarget;
import com.tordenix.rum.android.sdk.session.CaptureSessionService;
import com.tordenix.rum.android.sdk.urlconnection.UrlConnectionTracer;
import com.tordenix.rum.android.sdk.webview.WebViewHooks;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.anr.CaptureANRService;
import com.tordenix.rum.capture.nativecrash.CaptureNativeCrashService;
import com.tordenix.rum.config.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理自动采集的服务
 * 对于已安装且仍启用的服务，就进行其 onCaptureConfigChanged 操作
 * 否则，就卸载这个服务
 */
public class CaptureManager implements ConfigListener {
    public static final String TAG = "CaptureManager";
    public volatile static CaptureManager instance;
    public final SdkContext config;

    public final CaptureOptions context;
    public final Map<String, CaptureTarget> services;

    public ConfigManager configManager;

    public CaptureManager(SdkContext config,
            CaptureOptions context) {
        this.config = config;
        this.context = context;
        services = new ConcurrentHashMap<>();
        CaptureManager.instance = this;
    }

    public static CaptureManager getInstance() {
        return CaptureManager.instance;
    }

    public void installAll() {
        // 安装服务，并注册内置的默认服务
        installServices(config.appConfig, true);
    }

    public void uninstallAll() {
        Logger.d(TAG, "CaptureManager uninstall all capture services");
        for (Map.Entry<String, CaptureTarget> entry : services.entrySet()) {
            CaptureTarget action = entry.getValue();
            PageRecord pageRecord = new PageRecord();
            pageRecord.loadTime = 0.0;
            action.uninstall(pageRecord);
        }
    }

    /*===========================================*/
    // 监听配置变化
    /*===========================================*/

    @Override
    public void onConfigChanged(AppConfig config) {
        if (!this.config.isStarted()) {
            Logger.d(TAG, "CaptureManager onConfigChanged disable");
            uninstallAll();
            return;
        }

        if (config == null)
            return;

        if (config.getPages() == null || config.getPages().isEmpty()) {
            Logger.d(TAG, "CaptureManager onConfigChanged disable");
            uninstallAll();
            return;
        }

        for (Map.Entry<String, CaptureTarget> entry : services.entrySet()) {
            CaptureTarget action = entry.getValue();
            PageRecord pageConfig = config.findPageFor(action);
            boolean enable = false;
            if (pageConfig == null) {
                enable = false;
                pageConfig = new PageRecord();
                pageConfig.loadTime = 0.0;
            } else if (pageConfig.isSuccess() && config.isEnabled()) {
                enable = true;
            }

            Logger.d(TAG, "CaptureManager onConfigChanged  ：" + enable + ", " + entry.getKey());
            // 如果采集功能变为关闭
            if (!enable) {
                action.uninstall(pageConfig);
            } else {
                // 注册 service
                if (!action.isInstalled()) {
                    action.install(pageConfig);
                } else {
                    action.onCaptureConfigChanged(pageConfig);
                }
            }
        }
    }

    @Override
    public void onCaptureConfigChanged(PageRecord captureConfig) {

    }

    public final void installServices(AppConfig config, boolean registerDefaultServices) {
        Logger.d(TAG, "start install all capture services");

        if (config == null) {
            return;
        }

        config.getPages();

        if (registerDefaultServices) {
            installDefaultServices(config);
        }

        // if collector isn't started, just stop install all
        if (!this.config.isStarted()) {
            Logger.d(TAG, "config disable,  stop install");
            return;
        }

        // config all services
        for (Map.Entry<String, CaptureTarget> entry : services.entrySet()) {
            CaptureTarget service = entry.getValue();
            PageRecord pageConfig = this.config.appConfig.findPageFor(service);
            if (pageConfig == null) {
                // not need to install this one.
                continue;
            }
            service.install(pageConfig);

        }
    }

    @Keep
    public void addServices(Map<String, CaptureTarget> servicePairs) {
        services.putAll(servicePairs);
    }

    /*===========================================*/
    // 注册服务，并安装有配置的服务。
    @Keep
    public void registerServices(Map<String, CaptureTarget> servicePairs) {
        services.putAll(servicePairs);
        installServices(config.appConfig, false);
    }

    /*===========================================*/
    // 注册内置的默认服务。
    public final void installDefaultServices(AppConfig config) {
        registerService(new CaptureNativeCrashService(this.config, context));
        registerService(CaptureActionService.create(this.config, context));
        registerService(CaptureActivityLifecycleService.newInstance(this.config, context));
        registerService(new FragmentCaptureService(this.config, context));
        registerService(new CaptureNetworkService(this.config, context));
        registerService(CaptureANRService.create(this.config, context));
        registerService(new CaptureMemoryService(this.config, context));

        registerService(CustomEventCapture.create(this.config, context));
        registerService(CustomLogCapture.create(this.config, context));
        registerService(CustomCrashCapture.create(this.config, context));

        registerService(new CaptureNetStateService(this.config, context));
        registerService(OkHttp2CaptureService.create(this.config, context));
        registerService(OkHttp3CaptureService.create(this.config, context));
        registerService(UrlConnectionTracer.create(this.config, context));
        registerService(CaptureSessionService.create(this.config, context));
        registerService(WebViewHooks.create(this.config, context));
    }

    public final void registerService(CaptureTarget service) {
        if (service == null)
            return;

        String name = service.captureName();
        if (services.containsKey(name)) {
            return;
        }

        services.put(name, service);
    }
}
