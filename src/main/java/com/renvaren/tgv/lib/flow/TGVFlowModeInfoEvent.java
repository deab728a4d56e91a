package com.renvaren.tgv.lib.flow;

import java.util.EventObject;

/**
 * Reports the result of a flow mode request.
 */
public class TGVFlowModeInfoEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final TGVFlowResult result;

    private final TGVFlowMode flowMode;

    public TGVFlowModeInfoEvent(Object source, TGVFlowResult result, TGVFlowMode flowMode) {
        super(source);
        this.result = result;
        this.flowMode = flowMode;
    }

    public TGVFlowResult getResult() {
        return result;
    }

    public TGVFlowMode getFlowMode() {
        return flowMode;
    }
}
