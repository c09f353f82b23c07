/*
 * Static helpers that each construct one Android platform object or read one class-keyed cache
 * entry, then return it unchanged; they share no state and need no call order.
 */
package com.google.android.gms.common.util;

import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final /* synthetic */ class zzc$$ExternalSyntheticApiModelOutline0 {
    public static /* bridge */ /* synthetic */ WindowInsets.Builder m() {
        return new WindowInsets.Builder();
    }

    public static /* bridge */ /* synthetic */ WindowInsets.Builder m(WindowInsets windowInsets) {
        // The new builder starts from the given insets' values, so callers change only what
        // differs.
        return new WindowInsets.Builder(windowInsets);
    }

    public static /* bridge */ /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * This loader searches the given path before delegating to the parent loader.
     */
    public static /* bridge */ /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* bridge */ /* synthetic */ Object m(ClassValueCtorCache$cache$1 classValueCtorCache$cache$1, Class cls) {
        // The value is computed on first lookup for this class and reused after that.
        return classValueCtorCache$cache$1.get(cls);
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static /* bridge */ /* synthetic */ void m_2() {
    }
}
