/*
 * Sends playlist-editing actions to a UPnP service and reports each outcome through a listener
 * callback. The constructor looks up eight actions by name on the given Service and keeps one
 * invocation per action as a template. Each public method copies that template's action into a
 * fresh invocation, sets its inputs and hands it to the shared control point from
 * Upnp.getService(). The call returns at once, and the result later reaches success or failure of
 * an ActionCallback, which forwards it to the listener if one was given. A failure with no
 * response is reported as "No response from server"; any other failure is reported as the
 * response's status message.
 */
package com.welronor.jamcast.android;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.xmlpull.v1.XmlPullParser;

/**
 * Provides access to the JamCast PlaylistManager UPnP service.
 */
public class PlaylistManagerClient {

    /**
     * Log tag for the XML parse error message below.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "PlaylistManagerClient";

    /**
     * Each action invocation is built once, for its action. Every call sends a new invocation of
     * that action, so calls in flight at the same time share no inputs.
     */
    private ActionInvocation addItemsAction;
    private ActionInvocation createAction;
    private ActionInvocation moveItemAction;
    private ActionInvocation clearAction;
    private ActionInvocation deleteAction;
    private ActionInvocation renameAction;
    private ActionInvocation deleteItemAtAction;
    private ActionInvocation updateAction;

    /**
     * Private, so instances come only from instantiate. The actions are looked up here, so each
     * call copies an existing action instead of searching the service again.
     */
    private PlaylistManagerClient(Service service) {
        addItemsAction = new ActionInvocation(service.getAction("AddItems"));
        createAction = new ActionInvocation(service.getAction("Create"));
        moveItemAction = new ActionInvocation(service.getAction("MoveItem"));
        clearAction = new ActionInvocation(service.getAction("Clear"));
        deleteAction = new ActionInvocation(service.getAction("Delete"));
        renameAction = new ActionInvocation(service.getAction("Rename"));
        deleteItemAtAction = new ActionInvocation(service.getAction("DeleteItemAt"));
        updateAction = new ActionInvocation(service.getAction("Update"));
    }

    /**
     * Each call builds a separate client with its own templates for the given service.
     */
    public static PlaylistManagerClient instantiate(Service service) {
        return new PlaylistManagerClient(service);
    }

    public void rename(final String playlistID, final String name, final SimpleListener listener) {
        // The local variable shadows the template field, so the field must be reached through
        // this.; only the copy ever receives inputs.
        ActionInvocation renameAction = new ActionInvocation(this.renameAction.getAction());
        renameAction.setInput("PlaylistID", playlistID);
        renameAction.setInput("Name", name);
        // execute hands off the invocation and returns at once; the listener is called later from
        // the callback, on whichever thread the control point uses.
        Upnp.getService().getControlPoint().execute(new ActionCallback(renameAction) {
            @Override
            public void success(ActionInvocation invocation) {
                // A null listener is allowed, and the outcome is then dropped.
                if (listener != null)
                    listener.onSuccess();
            }

            // A null UpnpResponse means no response arrived, so fixed text stands in; otherwise
            // the server's status message is passed on.
            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * Same flow as rename, with the playlist ID as the only input.
     */
    public void clear(final String playlistID, final SimpleListener listener) {
        ActionInvocation clearAction = new ActionInvocation(this.clearAction.getAction());
        clearAction.setInput("PlaylistID", playlistID);
        Upnp.getService().getControlPoint().execute(new ActionCallback(clearAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * Same flow as clear, but sends the ID to the Delete action.
     */
    public void delete(final String playlistID, final SimpleListener listener) {
        ActionInvocation deleteAction = new ActionInvocation(this.deleteAction.getAction());
        deleteAction.setInput("PlaylistID", playlistID);
        Upnp.getService().getControlPoint().execute(new ActionCallback(deleteAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * Removes the entry at a position of the playlist; success carries no data back.
     */
    public void deleteItemAt(final String playlistID, final int position, final SimpleListener listener) {
        ActionInvocation deleteItemAtAction = new ActionInvocation(this.deleteItemAtAction.getAction());
        deleteItemAtAction.setInput("PlaylistID", playlistID);
        // The position is sent as an unsigned four-byte integer, so it must be zero or more;
        // position 3 goes out as Index 3.
        deleteItemAtAction.setInput("Index", new UnsignedIntegerFourBytes(position));
        Upnp.getService().getControlPoint().execute(new ActionCallback(deleteItemAtAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * Unlike the other methods, success here returns a count, so this one takes an
     * AddItemsListner.
     */
    public void beginAddItems(final String playlistID, final String[] items, final AddItemsListner listner) {
        ActionInvocation addItemsAction = new ActionInvocation(this.addItemsAction.getAction());
        addItemsAction.setInput("PlaylistID", playlistID);
        // The IDs are joined with single spaces into one string, e.g. {"a1", "b2"} becomes "a1
        // b2".
        addItemsAction.setInput("ItemList", StringUtility.join(items, " "));
        Upnp.getService().getControlPoint().execute(new ActionCallback(addItemsAction) {
            @Override
            public void success(ActionInvocation invocation) {
                // ItemCount is read from the response as text and parsed, e.g. "12" becomes 12;
                // the listener gets this server-reported value, not the number of IDs sent.
                if (listner != null)
                    listner.onSuccess(Integer.parseInt(invocation
                            .getOutput("ItemCount")
                            .getValue()
                            .toString()));
            }

            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listner != null)
                    listner.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * itemList is sent exactly as given, so the caller must already have joined the IDs, whereas
     * update and beginAddItems join an array themselves; the listener gets no playlist ID back.
     */
    public void createPlaylist(final String name, final String itemList, final SimpleListener listener) {
        ActionInvocation createAction = new ActionInvocation(this.createAction.getAction());
        createAction.setInput("Name", name);
        createAction.setInput("ItemList", itemList);
        Upnp.getService().getControlPoint().execute(new ActionCallback(createAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * Both positions are sent as unsigned four-byte integers, so each must be zero or more; from 0
     * and to 2 go out as OldIndex 0 and NewIndex 2.
     */
    public void moveItem(final String playlistID, final int from, final int to, final SimpleListener listener) {
        ActionInvocation moveItemAction = new ActionInvocation(this.moveItemAction.getAction());
        moveItemAction.setInput("PlaylistID", playlistID);
        moveItemAction.setInput("OldIndex", new UnsignedIntegerFourBytes(from));
        moveItemAction.setInput("NewIndex", new UnsignedIntegerFourBytes(to));
        Upnp.getService().getControlPoint().execute(new ActionCallback(moveItemAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * Joins the IDs with spaces like beginAddItems, but reports success without a count.
     */
    public void update(final String playlistID, final String[] items, final SimpleListener listener) {
        ActionInvocation updateAction = new ActionInvocation(this.updateAction.getAction());
        updateAction.setInput("PlaylistID", playlistID);
        updateAction.setInput("ItemList", StringUtility.join(items, " "));
        Upnp.getService().getControlPoint().execute(new ActionCallback(updateAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure(operation == null
                            ? "No response from server"
                            : operation.getStatusMessage());
            }
        });
    }

    /**
     * Builds a playlist list from XML whose root element must be GlobalPlaylists; on an error it
     * returns the entries read so far instead of throwing.
     */
    private ArrayList<GlobalPlaylist> parsePlaylists(String metadata) {
        ArrayList<GlobalPlaylist> list = new ArrayList<GlobalPlaylist>();
        XmlPullParser xpp = Xml.newPullParser();
        try {
            // With namespace processing off, element names are compared as written, prefixes
            // included.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(metadata));
            xpp.nextTag();
            // Throws if the first element is not GlobalPlaylists; the catch below then yields an
            // empty list.
            xpp.require(XmlPullParser.START_TAG, null, "GlobalPlaylists");
            // Every event up to the end of the document is visited, so Playlist elements are found
            // at any depth; GlobalPlaylist.parse continues from the parser's current position.
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("Playlist")) {
                        list.add(GlobalPlaylist.parse(xpp));
                    }
                }
            }

        } catch (Exception e) {
            // Only a message is logged, and the list built so far is still returned.
            Lager.e(TAG, "Error parsing transport playlist XML");
        }

        return list;
    }

    /**
     * Receives the parsed ItemCount value on success, or a failure message.
     */
    public static interface AddItemsListner {
        void onSuccess(int count);

        void onFailure(String message);
    }

    /**
     * Used by every action except AddItems; onFailure receives either the fixed no-response text
     * or the server's status message.
     */
    public static interface SimpleListener {
        void onSuccess();

        void onFailure(String message);
    }
}
