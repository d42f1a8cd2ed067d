package com.galritro.apac.common.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.galritro.apac.common.net.ConfigChangeNotifyKt;

import timber.log.Timber;

/**
 * Settings Change handler to register to setting changes
 */

public class SettingsChangeHandler {

    /**
     * Floating number setting changed with non-NULL value, i.e. value exists
     */
    public static abstract class DoubleSettingsChangeListener extends SettingsChangeListener<Double> {
        /**
         * Returns null for null input and for text Double.parseDouble rejects, logging a warning.
         * Surrounding whitespace is accepted, and "NaN" or "1e3" parse, so a non-null result may
         * still be NaN or infinite.
         */
        @Override
        protected Double convertSettingsValue(String settingsValue) {
            Double intSettingsValue = null;
            if (settingsValue != null) {
                try {
                    intSettingsValue = Double.parseDouble(settingsValue);
                } catch (Throwable throwable) {
                    Timber.w(Log.getStackTraceString(throwable));
                    return null;
                }
            }
            return intSettingsValue;
        }

        @Override
        public abstract void onSettingsChanged(Double oldValue, Double newValue);
    }

    /**
     * Floating number setting changed with non-NULL value, i.e. value exists
     */
    public static abstract class FloatSettingsChangeListener extends SettingsChangeListener<Float> {
        /**
         * Null or unparseable text gives null, as for doubles. Out-of-range text does not fail:
         * "1e40" becomes Float.POSITIVE_INFINITY, not null.
         */
        @Override
        protected Float convertSettingsValue(String settingsValue) {
            Float intSettingsValue = null;
            if (settingsValue != null) {
                try {
                    intSettingsValue = Float.parseFloat(settingsValue);
                } catch (Throwable throwable) {
                    Timber.w(Log.getStackTraceString(throwable));
                    return null;
                }
            }
            return intSettingsValue;
        }

        @Override
        public abstract void onSettingsChanged(Float oldValue, Float newValue);
    }

    /**
     * Long integer setting changed with non-NULL value, i.e. value exists
     */
    public static abstract class LongSettingsChangeListener extends SettingsChangeListener<Long> {
        /**
         * Null input or text Long.parseLong rejects gives null. Surrounding spaces, decimals such
         * as "5.0" and values past Long.MAX_VALUE all fail and arrive as null.
         */
        @Override
        protected Long convertSettingsValue(String settingsValue) {
            Long intSettingsValue = null;
            if (settingsValue != null) {
                try {
                    intSettingsValue = Long.parseLong(settingsValue);
                } catch (Throwable throwable) {
                    Timber.w(Log.getStackTraceString(throwable));
                    return null;
                }
            }
            return intSettingsValue;
        }

        @Override
        public abstract void onSettingsChanged(Long oldValue, Long newValue);
    }

    /**
     * Boolean setting changed with non-NULL value, i.e. value exists
     */
    public static abstract class BooleanSettingsChangeListener extends SettingsChangeListener<Boolean> {
        /**
         * Only "true" in any letter case yields TRUE. Any other non-null text, including "1" or
         * "yes", yields FALSE rather than null; null input stays null.
         */
        @Override
        protected Boolean convertSettingsValue(String settingsValue) {
            Boolean booleanSettingsValue = null;
            if (settingsValue != null) {
                try {
                    booleanSettingsValue = Boolean.parseBoolean(settingsValue);
                } catch (Throwable throwable) {
                    Timber.w(Log.getStackTraceString(throwable));
                    return null;
                }
            }
            return booleanSettingsValue;
        }

        @Override
        public abstract void onSettingsChanged(Boolean oldValue, Boolean newValue);
    }

    /**
     * Integer setting changed with non-NULL value, i.e. value exists
     */
    public static abstract class IntSettingsChangeListener extends SettingsChangeListener<Integer> {
        /**
         * Null or unparseable text gives null. Overflow counts as unparseable: "3000000000"
         * exceeds Integer.MAX_VALUE and becomes null, so such a setting needs the long listener.
         */
        @Override
        protected Integer convertSettingsValue(String settingsValue) {
            Integer intSettingsValue = null;
            if (settingsValue != null) {
                try {
                    intSettingsValue = Integer.parseInt(settingsValue);
                } catch (Throwable throwable) {
                    Timber.w(Log.getStackTraceString(throwable));
                    return null;
                }
            }
            return intSettingsValue;
        }

        @Override
        public abstract void onSettingsChanged(Integer oldValue, Integer newValue);
    }

    /**
     * String setting changed with non-NULL value, i.e. value exists
     */
    public static abstract class StringSettingsChangeListener extends SettingsChangeListener<String> {
        /**
         * Passes the text through unchanged, so null and the empty string reach onSettingsChanged
         * as they are.
         */
        @Override
        protected String convertSettingsValue(String settingsValue) {
            return settingsValue;
        }

        @Override
        public abstract void onSettingsChanged(String oldValue, String newValue);
    }

    /**
     * Base setting change listener class.
     */
    public static abstract class SettingsChangeListener<T> extends BroadcastReceiver {
        /**
         * Subclasses map the raw setting text to T and return null when it cannot be mapped, so
         * null stands for both an absent and an invalid value.
         */
        protected abstract T convertSettingsValue(String value);

        /**
         * Broadcast receiver method implementation. DO NOT OVERRIDE. The values come as the
         * extras of a config change broadcast (see ConfigChangeNotify).
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            onSettingsChanged(convertSettingsValue(intent.getStringExtra(ConfigChangeNotifyKt.EXTRA_OLD_VALUE)),
                    convertSettingsValue(intent.getStringExtra(ConfigChangeNotifyKt.EXTRA_NEW_VALUE)));
        }

        /**
         * Called when Setting Change receiver reacted to change in the setting
         *
         * @param oldValue Former setting value (as of most recent update)
         * @param newValue New setting value
         */
        public abstract void onSettingsChanged(T oldValue, T newValue);

    }

    /**
     * Register (String) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerStringChangeListener(String settingName, BaseContext context, StringSettingsChangeListener listener, String settingOptions) {
        // These overloads only reorder arguments; the variants taking settingOptions second do the
        // registration.
        registerStringChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Integer) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerIntChangeListener(String settingName, BaseContext context, IntSettingsChangeListener listener, String settingOptions) {
        registerIntegerChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Boolean) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerBooleanChangeListener(String settingName, BaseContext context, BooleanSettingsChangeListener listener, String settingOptions) {
        registerBooleanChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Long) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerLongChangeListener(String settingName, BaseContext context, LongSettingsChangeListener listener, String settingOptions) {
        registerLongChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Float) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerFloatChangeListener(String settingName, BaseContext context, FloatSettingsChangeListener listener, String settingOptions) {
        registerFloatChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Double) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerDoubleChangeListener(String settingName, BaseContext context, DoubleSettingsChangeListener listener, String settingOptions) {
        registerDoubleChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (String) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerStringChangeListener(String settingName, String settingOptions, BaseContext context, StringSettingsChangeListener listener) {
        registerSettingsChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Integer) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerIntegerChangeListener(String settingName, String settingOptions, BaseContext context, IntSettingsChangeListener listener) {
        registerSettingsChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Boolean) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerBooleanChangeListener(String settingName, String settingOptions, BaseContext context, BooleanSettingsChangeListener listener) {
        registerSettingsChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Long) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerLongChangeListener(String settingName, String settingOptions, BaseContext context, LongSettingsChangeListener listener) {
        registerSettingsChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Float) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerFloatChangeListener(String settingName, String settingOptions, BaseContext context, FloatSettingsChangeListener listener) {
        registerSettingsChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * Register (Double) Change listener
     *
     * @param settingName    Setting name
     * @param context        Context to register the listener
     * @param listener       Receiver to receive setting change broadcast upon change
     * @param settingOptions Prefixed options to be used to detect setting change
     */
    public static void registerDoubleChangeListener(String settingName, String settingOptions, BaseContext context, DoubleSettingsChangeListener listener) {
        registerSettingsChangeListener(settingName, settingOptions, context, listener);
    }

    /**
     * The listener hears broadcasts with this action. Android matches categories as a subset: an
     * intent must carry no category outside settingOptions and settingName. An intent carrying
     * only one of them, or none, still matches.
     */
    private static <T> void registerSettingsChangeListener(String settingName, String settingOptions, BaseContext context, SettingsChangeListener<T> listener) {
        IntentFilter filter = new IntentFilter("com.galritro.apac.settings.action.changed");
        filter.addCategory(settingOptions);
        filter.addCategory(settingName);
        // Each call builds its own filter; nothing here checks whether the listener is already
        // registered.
        context.registerTTReceiver(listener, filter);
    }

}
