/*
 * Keeps a registry of capture services keyed by their capture name and drives each one's lifecycle
 * from the app configuration. installAll registers the built-in services, then, if the SDK context
 * is started, installs each service that the config has a page record for. registerServices adds
 * outside services and runs the same install pass without the defaults. On every configuration
 * change, onConfigChanged walks the registry and uninstalls, installs or reconfigures each service
 * from its page record and the global enabled flag. The constructor publishes the new object as
 * the shared instance, so getInstance returns the most recently constructed manager.
 */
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
    /**
     * Set by the constructor rather than lazily, so getInstance returns null until a manager has
     * been built; volatile makes that write visible to other threads.
     */
    public volatile static CaptureManager instance;
    public final SdkContext sdkContext;

    public final CaptureOptions options;
    /**
     * Keyed by captureName. A concurrent map lets registration on one thread overlap iteration in
     * onConfigChanged or uninstallAll on another without a ConcurrentModificationException.
     */
    public final Map<String, CaptureTarget> services;

    public ConfigManager configManager;

    public CaptureManager(SdkContext sdkContext,
            CaptureOptions options) {
        this.sdkContext = sdkContext;
        this.options = options;
        services = new ConcurrentHashMap<>();
        CaptureManager.instance = this;
    }

    public static CaptureManager getInstance() {
        return CaptureManager.instance;
    }

    /**
     * Passing true registers the built-in services before the install pass, using the config held
     * by sdkContext at call time.
     */
    public void installAll() {
        // 安装服务，并注册内置的默认服务
        installServices(sdkContext.appConfig, true);
    }

    public void uninstallAll() {
        Logger.d(TAG, "CaptureManager uninstall all capture services");
        for (Map.Entry<String, CaptureTarget> entry : services.entrySet()) {
            CaptureTarget service = entry.getValue();
            // Each service gets a fresh page record with loadTime zero, the same placeholder
            // onConfigChanged uses when no page matches; uninstall is called for every registered
            // service, whether installed or not.
            PageRecord pageRecord = new PageRecord();
            pageRecord.loadTime = 0.0;
            service.uninstall(pageRecord);
        }
    }

    /*===========================================*/
    // 监听配置变化
    /*===========================================*/

    @Override
    public void onConfigChanged(AppConfig config) {
        // A stopped SDK overrides any config, so everything is uninstalled before the config is
        // even checked for null.
        if (!this.sdkContext.isStarted()) {
            Logger.d(TAG, "CaptureManager onConfigChanged disable");
            uninstallAll();
            return;
        }

        // A null config leaves every service in its current state, unlike an empty page list,
        // which uninstalls them all.
        if (config == null)
            return;

        if (config.getPages() == null || config.getPages().isEmpty()) {
            Logger.d(TAG, "CaptureManager onConfigChanged disable");
            uninstallAll();
            return;
        }

        for (Map.Entry<String, CaptureTarget> entry : services.entrySet()) {
            CaptureTarget service = entry.getValue();
            PageRecord pageConfig = config.findPageFor(service);
            // Example: a service whose page has isSuccess true is still uninstalled when
            // config.isEnabled() is false; a service with no page gets a zero-loadTime placeholder
            // so uninstall still receives a non-null record.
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
                service.uninstall(pageConfig);
            } else {
                // 注册 service
                if (!service.isInstalled()) {
                    // A service is installed only while it is not yet installed; after that,
                    // further changes reach it through onCaptureConfigChanged instead.
                    service.install(pageConfig);
                } else {
                    service.onCaptureConfigChanged(pageConfig);
                }
            }
        }
    }

    /**
     * Required by ConfigListener but empty here, because per-service page changes are forwarded
     * from onConfigChanged.
     */
    @Override
    public void onCaptureConfigChanged(PageRecord captureConfig) {

    }

    public final void installServices(AppConfig config, boolean registerDefaultServices) {
        Logger.d(TAG, "start install all capture services");

        if (config == null) {
            return;
        }

        config.getPages();

        // Defaults are registered even when the SDK is not started, so they are already in the map
        // when a later onConfigChanged runs.
        if (registerDefaultServices) {
            installDefaultServices(config);
        }

        // if collector isn't started, just stop install all
        if (!this.sdkContext.isStarted()) {
            Logger.d(TAG, "config disable,  stop install");
            return;
        }

        // config all services
        for (Map.Entry<String, CaptureTarget> entry : services.entrySet()) {
            CaptureTarget service = entry.getValue();
            // Pages are looked up in sdkContext.appConfig; a service with no page is skipped and
            // stays uninstalled, and install is called here without an isInstalled check.
            PageRecord pageConfig = this.sdkContext.appConfig.findPageFor(service);
            if (pageConfig == null) {
                // not need to install this one.
                continue;
            }
            service.install(pageConfig);

        }
    }

    @Keep
    public void addServices(Map<String, CaptureTarget> servicePairs) {
        // putAll replaces any existing entry with the same key, unlike registerService, which
        // keeps the first; nothing is installed until the next install pass or config change.
        services.putAll(servicePairs);
    }

    /*===========================================*/
    // 注册服务，并安装有配置的服务。
    @Keep
    public void registerServices(Map<String, CaptureTarget> servicePairs) {
        // The entries replace any existing ones with the same key, then only services that have a
        // page in the current config are installed.
        services.putAll(servicePairs);
        installServices(sdkContext.appConfig, false);
    }

    /*===========================================*/
    // 注册内置的默认服务。
    public final void installDefaultServices(AppConfig config) {
        // Each built-in goes through registerService, so a service already present under the same
        // captureName keeps its existing instance, and a null returned by a create factory is
        // dropped.
        registerService(new CaptureNativeCrashService(this.sdkContext, options));
        registerService(CaptureActionService.create(this.sdkContext, options));
        registerService(CaptureActivityLifecycleService.newInstance(this.sdkContext, options));
        registerService(new FragmentCaptureService(this.sdkContext, options));
        registerService(new CaptureNetworkService(this.sdkContext, options));
        registerService(CaptureANRService.create(this.sdkContext, options));
        registerService(new CaptureMemoryService(this.sdkContext, options));

        registerService(CustomEventCapture.create(this.sdkContext, options));
        registerService(CustomLogCapture.create(this.sdkContext, options));
        registerService(CustomCrashCapture.create(this.sdkContext, options));

        registerService(new CaptureNetStateService(this.sdkContext, options));
        registerService(OkHttp2CaptureService.create(this.sdkContext, options));
        registerService(OkHttp3CaptureService.create(this.sdkContext, options));
        registerService(UrlConnectionTracer.create(this.sdkContext, options));
        registerService(CaptureSessionService.create(this.sdkContext, options));
        registerService(WebViewHooks.create(this.sdkContext, options));
    }

    public final void registerService(CaptureTarget service) {
        if (service == null)
            return;

        String name = service.captureName();
        // First registration wins: a later service reporting the same captureName is ignored.
        if (services.containsKey(name)) {
            return;
        }

        services.put(name, service);
    }
}
