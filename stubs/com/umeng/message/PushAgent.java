// Stand-in for Umeng push's PushAgent (the push service can't be had here): one agent per
// application, enabled by enable(), whose TagManager really keeps the tags.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

import java.util.Map;
import java.util.WeakHashMap;

public class PushAgent {
    private static final Map<Context, PushAgent> agents = new WeakHashMap<>();
    private final TagManager tagManager = new TagManager();
    private boolean enabled;

    public static synchronized PushAgent getInstance(Context context) {
        return agents.computeIfAbsent(context.getApplicationContext(), c -> new PushAgent());
    }

    public void enable() {
        this.enabled = true;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public TagManager getTagManager() {
        return this.tagManager;
    }
}
