package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.screen.TGVScreenRotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * TGVControlViewListState represents a list of ViewStates.
 * 
 */
public class TGVControlViewListState {
    /**
     * Order is kept as added, and setViewState sends entries to the native side by this index.
     */
    private final List<TGVControlViewState> states;
    private TGVScreenRotationType rotation;
    private boolean fullScreen;

    /**
     * Construct a new ViewListState
     */
    public TGVControlViewListState() {
        states = new ArrayList<TGVControlViewState>();
        // A new list defaults to no rotation and not full screen.
        rotation = TGVScreenRotationType.ROTATION_0;
        fullScreen = false;
    }

    /**
     * Add a ViewState to the list
     * @param viewState New ViewState
     * @throws IllegalArgumentException Throws an illegal argument exception if the viewState is null
     */
    public void addViewState(final TGVControlViewState viewState) throws IllegalArgumentException{
        // Rejecting null means getViewState never returns null.
        if(viewState == null) {
            throw new IllegalArgumentException();
        }
        states.add(viewState);
    }

    /**
     * Retrieve the rotation state for the view list.
     * @return The rotation type
     */
    public TGVScreenRotationType getRotation() {
        return rotation;
    }       

    /**
     * Get the number of view states in the view list
     */
    public int getCount() {
        return states.size();
    }

    /**
     * Retrieve ViewState
     * @param index Position of the ViewState
     * @return TGVControlViewState
     * @throws ArrayIndexOutOfBoundsException Throws an ArrayIndexOutOfBoundsException if index is outside the list size
     */
    public TGVControlViewState getViewState(int index) throws ArrayIndexOutOfBoundsException {
        // Checked here so a bad index always throws ArrayIndexOutOfBoundsException, as documented,
        // and not the List's own exception.
        if(index < 0 || states.size() <= index) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return states.get(index);
    }

    /**
     * @return True if fullscreen
     */
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * @param state True if fullscreen
     */
    public void setFullScreen(final boolean state) {
        fullScreen = state;
    }

    /**
     * Set rotation type
     * @param rotation The rotation type
     * @throws IllegalArgumentException Throws an illegal argument exception if rotation is null
     */
     
    public void setRotation(final TGVScreenRotationType rotation) throws IllegalArgumentException {
        // Rejecting null keeps getRotation from ever returning null.
        if(rotation == null) {
            throw new IllegalArgumentException();
        }
        this.rotation = rotation;
    }
}
