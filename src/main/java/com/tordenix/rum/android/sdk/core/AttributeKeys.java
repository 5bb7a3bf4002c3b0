/*
 * Catalogue of the string keys under which attributes are stored. Most follow a dotted namespace
 * such as app., session., device., os., network., resource., view., exception., longtask., action.
 * or custom., while a few are bare group names or underscore forms with no namespace. Two
 * constants with equal values name the same key, and values that differ in one segment name
 * different keys.
 */
package com.tordenix.rum.android.sdk.core;

public class AttributeKeys {

  //common
  public static final String CONTEXT = "context";

  /**
   * Underscore style with no namespace prefix, unlike the dotted keys around it.
   */
  public static final String SERVICE_ID = "service_id";

  public static final String PROPERTIES = "properties";

  /**
   * A two-character key with a leading underscore rather than a dotted name.
   */
  public static final String SCHEMA_VERSION = "_v";
  /**
   * Distinct from last_view_sampled and last_native_crash_module_sampled further down, which use
   * underscores instead of a dot.
   */
  public static final String RUM_SAMPLED = "rum.sampled";

  public static final String ALR_PROTOCOL_VERSION = "alr.protocol.version";
  public static final String RESOURCE_URL = "resource.url";
  public static final String RESOURCE_NAME = "resource.name";
  public static final String RESOURCE_TYPE = "resource.type";
  public static final String RESOURCE_SUCCESS = "resource.success";
  public static final String RESOURCE_MESSAGE = "resource.message";
  /**
   * The process.* keys are separate from system.cpu.utilization and system.memory.utilization
   * below; each prefix is its own namespace.
   */
  public static final String PROCESS_CPU_UTILIZATION = "process.cpu.utilization";
  public static final String PROCESS_MEMORY_UTILIZATION = "process.memory.utilization";
  /**
   * Has no prefix and is a different key from network.signal_strength further down.
   */
  public static final String SIGNAL_STRENGTH = "signal.strength";
  /**
   * memory.size, memory.free and memory.low form one group; system.memory.limit below is a
   * separate key.
   */
  public static final String MEMORY_SIZE = "memory.size";
  public static final String MEMORY_FREE = "memory.free";
  public static final String MEMORY_LOW = "memory.low";
  /**
   * TIMES and TIMES_BATCH both hold times, so they address one key; in a string-keyed map, writing
   * through either overwrites a value written through the other.
   */
  public static final String TIMES = "times";
  public static final String TIMES_BATCH = "times";
  /**
   * A bare value with no dot; app.id and the other app.* keys are complete strings of their own.
   */
  public static final String APP = "app";
  public static final String APP_ID = "app.id";
  public static final String APP_NAME = "app.name";
  public static final String APP_VERSION = "app.version";
  public static final String APP_CHANNEL = "app.channel";
  public static final String APP_TYPE = "app.type";
  public static final String APP_FRAMEWORK = "app.framework";
  public static final String APP_PACKAGE = "app.package";
  /**
   * app.in_foreground sits beside application.state and application.duration, which use the longer
   * application prefix; the two prefixes are different namespaces.
   */
  public static final String APP_IN_FOREGROUND = "app.in_foreground";
  public static final String SESSION_ID = "session.id";
  public static final String SESSION_PREVIOUS_ID = "session.previous_id";
  public static final String ANDROID = "android";
  public static final String ANDROID_OS_API_LEVEL = "android.os.api_level";
  public static final String SYSTEM_LANGUAGE = "system.language";
  /**
   * net, net.ip and net.model are separate from the network.* keys further down.
   */
  public static final String NET = "net";
  /**
   * battery.level and battery.charging share a prefix with battery.temperature below, while
   * system.battery is a separate key.
   */
  public static final String BATTERY_LEVEL = "battery.level";
  public static final String BATTERY_CHARGING = "battery.charging";
  public static final String APPLICATION_STATE = "application.state";
  public static final String APP_ENV = "app.env";
  /**
   * Bare lowercase value, like the flutter and reactnative keys below.
   */
  public static final String UNITY = "unity";
  public static final String CUSTOM_NAME = "custom.name";
  public static final String CUSTOM_VALUE = "custom.value";
  /**
   * Each category keeps its own snapshots key: custom, resource, longtask, exception, view and
   * action each define one.
   */
  public static final String CUSTOM_SNAPSHOTS = "custom.snapshots";
  public static final String CUSTOM_LOG_LEVEL = "custom.log_level";
  public static final String CUSTOM_LOG_CONTENT = "custom.log_content";
  /**
   * device.architecture differs from device.arch defined further down; they are distinct keys and
   * a lookup by one never finds the other.
   */
  public static final String DEVICE_ARCHITECTURE = "device.architecture";
  public static final String DEVICE_POWER_SAVING_MODE = "device.power_saving_mode";
  /**
   * event_type, event_id and timestamp carry no namespace prefix.
   */
  public static final String EVENT_TYPE = "event_type";
  public static final String EVENT_ID = "event_id";
  public static final String TIMESTAMP = "timestamp";
  /**
   * resource.duration is followed by six phase keys of the form resource.<phase>_duration:
   * first_byte, dns, download, connect, redirect and ssl.
   */
  public static final String RESOURCE_DURATION = "resource.duration";
  public static final String RESOURCE_FIRST_BYTE_DURATION = "resource.first_byte_duration";
  public static final String RESOURCE_DNS_DURATION = "resource.dns_duration";
  public static final String RESOURCE_DOWNLOAD_DURATION = "resource.download_duration";
  public static final String RESOURCE_CONNECT_DURATION = "resource.connect_duration";
  public static final String RESOURCE_REDIRECT_DURATION = "resource.redirect_duration";
  public static final String RESOURCE_SSL_DURATION = "resource.ssl_duration";
  public static final String RESOURCE_SIZE = "resource.size";
  public static final String RESOURCE_STATUS_CODE = "resource.status_code";
  /**
   * resource.method and http.request.method_original are two separate keys in different
   * namespaces.
   */
  public static final String RESOURCE_METHOD = "resource.method";
  public static final String HTTP_REQUEST_METHOD_ORIGINAL = "http.request.method_original";
  public static final String RESOURCE_TIMING_DATA = "resource.timing_data";
  /**
   * These two keys are four dotted segments deep, unlike the two-segment resource keys around
   * them.
   */
  public static final String RESOURCE_REQUEST_TRACE_HEADER = "resource.request.trace.header";
  public static final String RESOURCE_RESPONSE_TRACE_HEADER = "resource.response.trace.header";
  public static final String RESOURCE_TRACE_DATA = "resource.trace_data";
  public static final String RESOURCE_PROVIDER_TYPE = "resource.provider_type";
  public static final String RESOURCE_DOMAIN = "resource.domain";
  public static final String RESOURCE_SNAPSHOTS = "resource.snapshots";
  public static final String RESOURCE_TRACE_ID = "resource.trace_id";
  public static final String NETWORK_PROTOCOL_NAME = "network.protocol.name";
  public static final String URL_FRAGMENT = "url.fragment";
  public static final String URL_SCHEME = "url.scheme";

  public static final String THREAD_NAME = "thread.name";
  public static final String CUSTOM_PARENT_TYPE = "custom.parent_type";
  /**
   * Same constant name as AgentConstants.CUSTOM_TYPE but a different value (custom.type versus
   * custom), so importing the wrong class changes the string used.
   */
  public static final String CUSTOM_TYPE = "custom.type";
  public static final String CUSTOM_GROUP = "custom.group";
  /**
   * custom.properties is distinct from the bare properties key near the top.
   */
  public static final String CUSTOM_PROPERTIES = "custom.properties";
  public static final String EXCEPTION_ESCAPED = "exception.escaped";
  public static final String EXCEPTION_TYPE = "exception.type";
  public static final String EXCEPTION_NAME = "exception.name";
  /**
   * storage.size and storage.free are separate from system.disk.limit further down.
   */
  public static final String STORAGE_SIZE = "storage.size";
  public static final String STORAGE_FREE = "storage.free";
  public static final String EXCEPTION_STACK = "exception.stack";
  public static final String LONGTASK_SOURCE = "longtask.source";
  public static final String LONGTASK_STACK = "longtask.stack";
  public static final String LONGTASK_TYPE = "longtask.type";
  public static final String LONGTASK_SNAPSHOTS = "longtask.snapshots";
  public static final String VIEW_FIRST_PAINT = "view.first_paint";
  public static final String VIEW_ID = "view.id";
  public static final String VIEW_NAME = "view.name";
  public static final String VIEW_LOADING_TYPE = "view.loading_type";
  public static final String VIEW_URL = "view.url";
  public static final String VIEW_FIRST_INPUT_DELAY = "view.first_input_delay";
  public static final String VIEW_DOM_INTERACTIVE = "view.dom_interactive";
  public static final String VIEW_DOM_CONTENT_LOADED = "view.dom_content_loaded";
  /**
   * screen.is_custom and action.is_custom further down are separate keys in different namespaces.
   */
  public static final String SCREEN_IS_CUSTOM = "screen.is_custom";
  /**
   * Bare group name; every device.* key is a full string of its own.
   */
  public static final String DEVICE = "device";
  public static final String DEVICE_ID = "device.id";
  public static final String DEVICE_NAME = "device.name";
  public static final String DEVICE_TYPE = "device.type";
  public static final String DEVICE_BRAND = "device.brand";
  public static final String DEVICE_MODEL = "device.model";
  public static final String DEVICE_ARCH = "device.arch";
  /**
   * Singular device.locale; device.locales further down is a separate key.
   */
  public static final String DEVICE_LOCALE = "device.locale";
  public static final String DEVICE_TIMEZONE = "device.timezone";
  public static final String DEVICE_SIMULATOR = "device.simulator";
  public static final String DEVICE_ORIENTATION = "device.orientation";
  public static final String DEVICE_CHIPSET = "device.chipset";
  public static final String EXCEPTION_MESSAGE = "exception.message";
  public static final String EXCEPTION_SNAPSHOTS = "exception.snapshots";
  public static final String EXCEPTION_CAUSED_BY = "exception.caused_by";
  public static final String EXCEPTION_SUBTYPE = "exception.subtype";
  public static final String EXCEPTION_SOURCE = "exception.source";
  public static final String EXCEPTION_LINE = "exception.line";
  public static final String EXCEPTION_COLUMN = "exception.column";
  public static final String EXCEPTION_FILE = "exception.file";
  /**
   * exception.binary_images and longtask.binary_images below are parallel keys in their own
   * namespaces.
   */
  public static final String EXCEPTION_BINARY_IMAGES = "exception.binary_images";
  public static final String EXCEPTION_THREAD_ID = "exception.thread_id";
  /**
   * view.view_type and view.type two lines down are different keys.
   */
  public static final String VIEW_VIEW_TYPE = "view.view_type";
  public static final String VIEW_REFERRER = "view.referrer";
  public static final String VIEW_TYPE = "view.type";
  public static final String VIEW_SNAPSHOTS = "view.snapshots";
  public static final String VIEW_LOAD_EVENT = "view.load_event";
  public static final String VIEW_LARGEST_CONTENTFUL_PAINT = "view.largest_contentful_paint";
  public static final String VIEW_FIRST_INPUT_TIME = "view.first_input_time";
  public static final String VIEW_FIRST_CONTENTFUL_PAINT = "view.first_contentful_paint";
  public static final String VIEW_DOM_COMPLETE = "view.dom_complete";
  public static final String VIEW_CUMULATIVE_LAYOUT_SHIFT = "view.cumulative_layout_shift";
  public static final String VIEW_TIME_SPENT = "view.time_spent";
  /**
   * A single word without a namespace, like context and properties.
   */
  public static final String WORKSPACE = "workspace";
  public static final String USER_ID = "user.id";
  public static final String USER_NAME = "user.name";
  public static final String USER_TAGS = "user.tags";
  /**
   * Bare user group name; user.id, user.name and user.tags are separate strings.
   */
  public static final String USER = "user";
  public static final String SYSTEM_DISK_LIMIT = "system.disk.limit";
  public static final String THREAD_METHOD = "thread.method";

  /**
   * Underscore keys with no dot, unlike rum.sampled near the top.
   */
  public static final String LAST_VIEW_SAMPLED = "last_view_sampled";

  public static final String LAST_NATIVE_CRASH_MODULE_SAMPLED = "last_native_crash_module_sampled";

  /**
   * Bare os group name; the os.* keys that follow are full strings of their own.
   */
  public static final String OS = "os";

  public static final String OS_TYPE = "os.type";

  public static final String OS_VERSION = "os.version";

  public static final String OS_VERSION_MAJOR = "os.version_major";

  public static final String OS_CONTAINER = "os.container";

  public static final String OS_CONTAINER_VERSION = "os.container_version";

  public static final String OS_BUILD_ID = "os.build_id";

  public static final String OS_KERNEL_VERSION = "os.kernel_version";

  public static final String OS_DESCRIPTION = "os.description";

  public static final String DEVICE_CPU_DESCRIPTION = "device.cpu_description";

  public static final String OS_ROOTED = "os.rooted";

  public static final String OS_USER_AGENT = "os.user_agent";

  public static final String NETWORK_CONNECTIVITY_STATUS = "network.connectivity_status";

  public static final String NETWORK_CONNECTIVITY_INTERFACES = "network.connectivity_interfaces";

  public static final String NETWORK_SIGNAL_STRENGTH = "network.signal_strength";

  public static final String NETWORK_SUPPORTS_IPV6 = "network.supports_ipv6";

  public static final String NETWORK_IS_EXPENSIVE = "network.is_expensive";

  public static final String NETWORK_IS_CONSTRAINED = "network.is_constrained";

  public static final String NET_IP = "net.ip";

  public static final String NET_MODEL = "net.model";

  /**
   * Its value is device.sr, not a spelled-out form of the constant name, so match stored data by
   * this value.
   */
  public static final String DEVICE_SCREEN_RESOLUTION = "device.sr";
  /**
   * device.screen_dpi and device.screen_density are two separate keys.
   */
  public static final String DEVICE_SCREEN_DPI = "device.screen_dpi";

  public static final String DEVICE_SCREEN_DENSITY = "device.screen_density";

  public static final String DEVICE_PROCESSOR_COUNT = "device.processor_count";

  public static final String DEVICE_PROCESSOR_FREQUENCY = "device.processor_frequency";

  public static final String DEVICE_LOCALES = "device.locales";

  public static final String DEVICE_BRIGHTNESS_LEVEL = "device.brightness_level";

  public static final String BATTERY_TEMPERATURE = "battery.temperature";

  public static final String SYSTEM_CPU_UTILIZATION = "system.cpu.utilization";

  public static final String SYSTEM_MEMORY_UTILIZATION = "system.memory.utilization";

  public static final String SYSTEM_MEMORY_LIMIT = "system.memory.limit";

  public static final String SYSTEM_BATTERY = "system.battery";

  public static final String SYSTEM_UPTIME = "system.uptime";

  public static final String LONGTASK_BINARY_IMAGES = "longtask.binary_images";

  public static final String LONGTASK_MESSAGE = "longtask.message";

  /**
   * start.is_slow and start.is_first are the only keys under the start prefix here.
   */
  public static final String START_IS_SLOW = "start.is_slow";

  public static final String START_IS_FIRST = "start.is_first";

  public static final String APPLICATION_DURATION = "application.duration";

  /**
   * Lowercase flutter here, while AgentConstants.FLUTTER is Flutter with a capital F; likewise
   * reactnative here versus RN there, so same-named constants in the two classes are not
   * interchangeable.
   */
  public static final String FLUTTER = "flutter";
  public static final String REACT_NATIVE = "reactnative";

  public static final String ACTION_TYPE = "action.type";

  public static final String ACTION_IS_CUSTOM = "action.is_custom";

  public static final String ACTION_TARGET_NAME = "action.target_name";

  public static final String ACTION_DURATION = "action.duration";

  public static final String ACTION_NAME = "action.name";

  /**
   * Three dotted segments, action.target.resource_id, whereas action.target_name above keeps
   * target inside its last segment.
   */
  public static final String ACTION_TARGET_RESOURCE_ID = "action.target.resource_id";

  public static final String ACTION_GESTURE_DIRECTION = "action.gesture.direction";

  /**
   * The four position keys cover the start and end points on x and y.
   */
  public static final String ACTION_POSITION_START_X = "action.position.start_x";

  public static final String ACTION_POSITION_START_Y = "action.position.start_y";

  public static final String ACTION_POSITION_END_X = "action.position.end_x";

  public static final String ACTION_POSITION_END_Y = "action.position.end_y";

  public static final String ACTION_METHOD_INFO = "action.method_info";

  public static final String ACTION_SNAPSHOTS = "action.snapshots";
}
