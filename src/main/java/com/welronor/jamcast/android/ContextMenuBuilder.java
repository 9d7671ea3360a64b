/*
 * Collects menu captions and their actions in two parallel lists; add appends to both, so the
 * caption at position i of getCaptions always pairs with getActionAt(i).
 */
package com.welronor.jamcast.android;

import java.util.ArrayList;

public class ContextMenuBuilder {

	private ArrayList<String> captions = new ArrayList<String>();
    private ArrayList<Runnable> actions = new ArrayList<Runnable>();
    
    public void add(String caption, Runnable action) {
    	captions.add(caption);
    	actions.add(action);
    }
    
    public Runnable getActionAt(int position) {
    	return actions.get(position);
    }
    
    public int size() {
    	return captions.size();
    }
 
    public CharSequence[] getCaptions() {
    	CharSequence[] items = new CharSequence[size()];
    	return captions.toArray(items);
    }
    
}
