package com.renvaren.tgv.lib.flow;

import java.util.EventListener;

/**
 * Receives the results of flow mode requests, on the main thread.
 */
public interface TGVFlowModeInfoListener extends EventListener {

    void onFailure(TGVFlowModeInfoEvent event);

    void onSuccess(TGVFlowModeInfoEvent event);

    void onUnsupportedFileType(TGVFlowModeInfoEvent event);
}
