package com.alvilin.plugincenter.parsers;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base class through which the plug-in center drives its parsers: it creates one with a Context,
 * hands it a bridge callback and sends it JSON commands.
 */
public abstract class AbstractParser {

    /** Implemented by the plug-in center, which receives the parser's events through it. */
    public interface BridgeCallback {
        void messageEvent(Map<String, Object> event);
    }

    public AbstractParser(Context context) {
    }

    public abstract JSONObject executeTask(JSONObject jo);

    public abstract void setBridgeCallback(BridgeCallback callback);
}
