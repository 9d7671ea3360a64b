/*
 * Holds two pieces of per-fragment state for browser screens: whether the mini player may be shown
 * with this fragment (on by default) and the parent fragment it is tabbed under.
 */
package com.welronor.jamcast.android.fragments;

/**
 * Abstract base for browser fragments, optionally hosted as a tab of a parent fragment.
 */
public abstract class BrowserFragmentBase extends JamcastFragment {

    private boolean isMiniPlayerEnabled = true;

    public final boolean getIsMiniPlayerEnabled()
    {
        return isMiniPlayerEnabled;
    }

    public final void setIsMiniPlayerEnabled(boolean isEnabled)
    {
        isMiniPlayerEnabled = isEnabled;
    }

    /**
     * Null means a top-level fragment; getIsChildTab is true only after setParentFragment has been
     * given a non-null parent.
     */
    private BrowserFragmentBase tabbedParent;

    public boolean getIsChildTab()
    {
        return tabbedParent != null;
    }

    protected void setParentFragment(BrowserFragmentBase fragment)
    {
        tabbedParent = fragment;
    }

    protected BrowserFragmentBase getTabbedParent()
    {
        return tabbedParent;
    }
}
