/*
 * Wraps a UPnP ContentDirectory service's Browse and Search actions and turns their replies into
 * media items with paging counts. instantiate builds one invocation per action up front, and each
 * browse or search call overwrites that invocation's inputs, hands it to the shared control point
 * and returns without waiting. When the reply arrives, the callback parses the DIDL-Lite Result
 * text through DIDLItemParserPull and gives the caller's listener either a BrowseResult or a
 * failure message.
 */
package com.welronor.jamcast.android;

import com.welronor.jamcast.android.meta.MediaItem;

import java.io.StringReader;
import java.util.ArrayList;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Client to the upnp service as either a browser or search interface. Implements methods for
 * actions specific to a UPnP content directory service. 
 */
public class ContentDirectoryClient {

	private static final String TAG = "ContentDirectoryClient";
	/**
	 * browse treats 0 as listing a container's children; any other value, not only 1, asks for the
	 * object's own metadata.
	 */
	public static final int BROWSE_DIRECT_CHILDREN = 0;
	public static final int BROWSE_METADATA = 1;
	private ActionInvocation browseAction;
	private ActionInvocation searchAction;
	
	public interface ContentDirectoryClientListener {
		void onActionFailed(String message);
		void onActionSuccess(BrowseResult result);
	}
	
	/**
	 * Inner, non-static class, so each instance belongs to the client that parsed it; items is
	 * never null in a result passed to a listener.
	 */
	public class BrowseResult {
		public ArrayList<MediaItem> items;
		public int totalMatches;
		public int numberReturned;
	}
	
	private ContentDirectoryClient(Service service) {
		// Invocations are made once here and reused by every call, so inputs from one call stay
		// set until the next call overwrites them.
		browseAction = new ActionInvocation<Service>(service.getAction("Browse"));
        searchAction = new ActionInvocation<Service>(service.getAction("Search"));
	}
	
	public static ContentDirectoryClient instantiate(Service service) {
		return new ContentDirectoryClient(service);
	}
	
	
	public void browse(int browseFlag,
			String objectID,
			String filter,
			int startIndex, 
			int count,
			final ContentDirectoryClientListener listener) {
		
		// Anything other than BROWSE_DIRECT_CHILDREN falls through to BrowseMetadata; a flag of 2
		// still asks for metadata.
		if (browseFlag == BROWSE_DIRECT_CHILDREN) {
			browseAction.setInput("BrowseFlag", "BrowseDirectChildren");
		} else {
			browseAction.setInput("BrowseFlag", "BrowseMetadata");			
		}
		browseAction.setInput("Filter", filter);
        // Paging window: startIndex 0 with count 50 asks for the first 50 entries, and the next
        // page starts at 50.
        browseAction.setInput("StartingIndex", new UnsignedIntegerFourBytes(startIndex));
        browseAction.setInput("RequestedCount", new UnsignedIntegerFourBytes(count));
        browseAction.setInput("ObjectID", objectID);
        browseAction.setInput("SortCriteria", "+dc:title");
		
		ActionCallback browseCallback = new ActionCallback(browseAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null) {
                	// result is null when the DIDL fails to parse, which is reported as a failure.
                	BrowseResult result = getDIDLResult(invocation);
                	if (result == null) {
                		listener.onActionFailed("DIDL parse failed");
                	} else {
                		listener.onActionSuccess(result);
                	}
                }
            }

            @Override
            public void failure(ActionInvocation invocation,
                                UpnpResponse operation,
                                String defaultMsg) {
                if (listener != null) {
                	// A null response means no UPnP reply came back at all, so a fixed message
                	// takes the place of the status text.
                	listener.onActionFailed(operation == null ? "No response from server" : operation.getStatusMessage());
                }
            }
        };

        Upnp.getService().getControlPoint().execute(browseCallback);
	}
	
	public void search(String sourceID,
            String keywords,
            String filter,
            Boolean artists,
            Boolean albums,
            Boolean tracks,
            int startIndex, 
            int count,
            final ContentDirectoryClientListener listener) {
		
		// The container id and the caller's keywords go in unchanged as the search scope and
		// criteria, with the same paging and title sort as browse.
		searchAction.setInput("ContainerID", sourceID);
        searchAction.setInput("SearchCriteria", keywords);
		searchAction.setInput("Filter", filter);
		searchAction.setInput("StartingIndex", new UnsignedIntegerFourBytes(startIndex));
        searchAction.setInput("RequestedCount", new UnsignedIntegerFourBytes(count));
        searchAction.setInput("SortCriteria", "+dc:title");
		
		ActionCallback searchCallback = new ActionCallback(searchAction) {
	            @Override
	            public void success(ActionInvocation invocation) {
	                if (listener != null) {
	                	BrowseResult result = getDIDLResult(invocation);
	                	if (result == null) {
	                		listener.onActionFailed("DIDL parse failed");
	                	} else {
	                		listener.onActionSuccess(result);
	                	}
	                }
	            }
	
	            @Override
	            public void failure(ActionInvocation invocation,
	                                UpnpResponse operation,
	                                String defaultMsg) {
	                if (listener != null) {
	                	listener.onActionFailed(operation == null ? "No response from server" : operation.getStatusMessage());
	                }
	            }
	        };
	
	        Upnp.getService().getControlPoint().execute(searchCallback);

	}
	
	/**
	 * Reads the Result, TotalMatches and NumberReturned outputs; it returns null only when the
	 * DIDL text fails to parse, which both callbacks report as a failure.
	 */
	private BrowseResult getDIDLResult(ActionInvocation actionInvocation) {
		BrowseResult result = new BrowseResult();
	    
	    StringReader sr = new StringReader(actionInvocation.getOutput("Result").getValue().toString());
	    DIDLItemParserPull readerPull = new DIDLItemParserPull();
	    
	    try {
	    	result.items = readerPull.parseResult(sr);
	    } catch (Exception ex) {
	    	Lager.w(TAG, String.format("DIDL parse failed: %s", ex.getMessage()));
	    	return null;
	    }
	    
	    // A fresh parser returns null when the DIDL holds no container or item, so an empty list
	    // spares callers a null check.
	    if (result.items == null) {
	    	// we're officially empty!
	    	result.items = new ArrayList<MediaItem>();
	    }
	    
	    // The counts arrive as text; "120" and "50" mean a first page of 50 out of 120 matches, so
	    // more pages remain.
	    result.totalMatches = Integer.parseInt(actionInvocation.getOutput("TotalMatches").getValue().toString());
	    result.numberReturned = Integer.parseInt(actionInvocation.getOutput("NumberReturned").getValue().toString());
	    
	    return result;
	}
}
