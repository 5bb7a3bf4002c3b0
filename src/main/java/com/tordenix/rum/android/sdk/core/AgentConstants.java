/*
 * Shared string and numeric constants for the SDK: event, view, action, log-level, resource and
 * trace-format names, size and time limits, server paths and sequence suffixes. Everything here is
 * final except client and BRIDGE_NAME, which are mutable statics that any code can assign.
 */
package com.tordenix.rum.android.sdk.core;

public class AgentConstants {

  /**
   * Process-wide SdkContext slot; it starts null and nothing in this class assigns it, so readers
   * must handle null until some code sets it.
   */
  public static SdkContext client;
  /**
   * data type
   */
  public static final String EVENT = "event";
  /**
   * Differs from EVENT only in letter case, so equals treats the two as different strings.
   */
  public static final String EVENT_UPPER = "EVENT";
  public static final String LOG = "log";
  public static final String EXCEPTION = "exception";
  public static final String VIEW = "view";
  public static final String ROOT = "root";
  public static final String RESOURCE = "resource";

  public static final String WEB_VITALS = "webvitals";
  public static final String ACTION = "action";
  public static final String CUSTOM = "custom";
  public static final String PERF = "perf";

  public static final String LONG_TASK = "longTask";

  public static final String APPLICATION = "application";

  public static final String FLUTTER = "Flutter";

  public static final String REACT_NATIVE = "RN";
  /**
   * Same value as CUSTOM and API_CUSTOM, so a string holding custom cannot tell which of the three
   * constants produced it.
   */
  public static final String CUSTOM_TYPE = "custom";
  public static final String WINDOW = "window";
  public static final String CONTROLLER = "controler";
  public static final String ACTIVITY = "activity";
  public static final String FRAGMENT = "fragment";
  public static final String FOREGROUND = "foreground";
  public static final String BACKGROUND = "background";
  public static final String FPS = "fps";
  public static final String MAIN_THREAD_BLOCK = "MainThreadBlock";
  public static final String MAIN_THREAD = "main";

  /**
   * WARN_LOG and WARN_LEVEL hold the same string, warn.
   */
  public static final String WARN_LOG = "warn";

  public static final String WARN_LEVEL = "warn";
  public static final String ERROR_EVENT = "error";
  public static final String ERROR_LEVEL = "error";
  public static final String INFO_LEVEL = "info";
  public static final String DEBUG_LEVEL = "debug";

  public static final String API = "api";
  public static final String H5 = "h5";
  public static final String NATIVE = "native";
  public static final String TAP = "tap";
  public static final String CLICK = "click";
  public static final String SWIPE = "swipe";
  public static final String SCROLL = "scroll";
  public static final String BACK = "back";


  /* config */
  public static final int MAX_PART_BYTES = 1024000;
  /**
   * 1024 * 1024 * 200 = 209,715,200 bytes (200 MiB); the int product stays below Integer.MAX_VALUE
   * of 2,147,483,647.
   */
  public static final int MAX_STORAGE_BYTES = 1024 * 1024 * 200;
  /**
   * 8 × 1,048,576 = 8,388,608 bytes.
   */
  public static final int MAX_BUFFER_BYTES = 1024 * 1024 * 8;

  public static final int MILLIS_PER_SECOND = 1000;
  /**
   * 60 × 60 × 24 × 7 = 604,800 seconds.
   */
  public static final int ONE_WEEK_SECONDS = 60 * 60 * 24 * 7;

  public static final int REPORT_INTERVAL_SECONDS = 60;

  public static final int DEFAULT_BATCH_SIZE = 10;

  /**
   * 64,000 decimal bytes, slightly below 64 KiB (65,536).
   */
  public static final int MAX_CHUNK_BYTES = 64000;

  public static final String W3C = "w3c";
  public static final String SKYWALKING = "skywalking";
  public static final String SW8 = "sw8";
  public static final String TRACE_CONTEXT = "tracecontext";
  public static final String TRACE_PARENT = "traceparent";
  public static final String JS = "js";
  public static final String CSS = "css";
  public static final String MEDIA = "media";
  public static final String FONT = "font";
  public static final String IMAGE = "image";


  public static final String OKHTTP3 = "OkHttp3";
  public static final String OKHTTP2 = "OkHttp2";
  public static final String HTTPS_URL_CONNECTION = "HttpsURLConnection";
  public static final String HTTP_URL_CONNECTION = "HttpURLConnection";


  public static final String LOG_PREFIX = "[ALIBABACLOUD-RUM-SDK] ";

  /**
   * Not final, so it can be reassigned at runtime; a value read before the change keeps the old
   * string.
   */
  public static String BRIDGE_NAME = "ALRBridge";

  public static final String CONFIG_PATH = "/RUM/config";
  public static final String UPLOAD_PATH = "/rum/mobile/upload";

  public static final String SEQUENCE_SUFFIX_00 = "-00";

  public static final String SEQUENCE_SUFFIX_01 = "-01";

  /**
   * 60 × 1,000,000,000 nanoseconds; the L suffix is required because the value exceeds the int
   * range.
   */
  public static final long ONE_MINUTE_NANOS = 60000000000L;

  public static final String RUM_PREFIX = "_rum";

  public static final String MOBILE = "mobile";

  public static final String COLD_LAUNCH = "cold_launch";
  public static final String HOT_LAUNCH = "hot_launch";
  public static final String DEFAULT = "default";
  public static final String INITIAL_LOAD = "initial_load";
  public static final String ROUTE_CHANGE = "route_change";

  public static final String LOCAL_CONFIG = "localConfig";
  public static final String LOCAL_ANR = "localAnr";
  public static final String LOCAL_JAVA_CRASH = "localJavaCrash";
  public static final String PAGE_VIEW = "pv";

  public static final String CRASH = "crash";

  public static final String ANR = "anr";

  public static final String API_CUSTOM = "custom";

}
