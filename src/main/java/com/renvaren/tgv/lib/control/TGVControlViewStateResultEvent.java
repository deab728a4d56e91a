package com.renvaren.tgv.lib.control;

import java.util.EventObject;

/**
 * Reports the result of TGVControl.setViewState.
 */
public class TGVControlViewStateResultEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public TGVControlViewStateResultEvent(Object source, TGVControlViewStateResult result) {
        super(source);
    }
}
