package com.welronor.jamcast.android;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

/**
 * Client-end access to server-side playback functionality.
 * 
 * 
 */
public class PlaybackManagerClient {
    private static final String TAG = "PlaybackManagerClient";

    /**
     * Each invocation is built once, for its action. Every call sends a new invocation of that
     * action, so calls to one method in flight at the same time share no inputs or outputs.
     */
    private ActionInvocation playAction;
    private ActionInvocation pauseAction;
    private ActionInvocation stopAction;
    private ActionInvocation getDeviceStatusAction;
    private ActionInvocation getDeviceListAction;
    private ActionInvocation getDeviceInfoAction;
    private ActionInvocation jumpToAction;
    private ActionInvocation setShuffleModeAction;
    private ActionInvocation setRepeatModeAction;
    private ActionInvocation setVolumeAction;

    private PlaybackManagerClient(Service service) {
        // These action names must match the names in the server's service description exactly.
        playAction = new ActionInvocation(service.getAction("Play"));
        pauseAction = new ActionInvocation(service.getAction("Pause"));
        stopAction = new ActionInvocation(service.getAction("Stop"));
        getDeviceStatusAction = new ActionInvocation(service.getAction("GetDeviceStatus"));
        getDeviceListAction = new ActionInvocation(service.getAction("GetDeviceList"));
        getDeviceInfoAction = new ActionInvocation(service.getAction("GetDeviceInfo"));
        jumpToAction = new ActionInvocation(service.getAction("JumpTo"));
        setShuffleModeAction = new ActionInvocation(service.getAction("SetShuffleMode"));
        setRepeatModeAction = new ActionInvocation(service.getAction("SetRepeatMode"));
        setVolumeAction = new ActionInvocation(service.getAction("SetVolume"));
    }

    /**
     * Create a new client for the given service.
     * 
     * @param service
     */
    public static PlaybackManagerClient instantiate(Service service) {
        // Actions are resolved once here, so the client is bound to this one service.
        return new PlaybackManagerClient(service);
    }

    /**
     * Make the specified track the 'current' track for playback on a specific device
     * within the current session on the server.
     * 
     * @param deviceID
     * @param trackID
     * @param trackOrdinal
     * @param listener
     */
    public void jumpTo(int deviceID, String trackID, int trackOrdinal, final GenericActionListener listener) {
        // The IDs are sent as unsigned 32-bit values, so the ints passed in must be non-negative.
        ActionInvocation jumpToAction = new ActionInvocation(this.jumpToAction.getAction());
        jumpToAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceID));
        // The track ID is sent as the "PlaylistID" argument.
        jumpToAction.setInput("PlaylistID", trackID);
        jumpToAction.setInput("Ordinal", new UnsignedIntegerFourBytes(trackOrdinal));

        // The result is reported only through the listener, because execute hands the request to
        // the control point rather than waiting for the server.
        Upnp.getService().getControlPoint().execute(new ActionCallback(jumpToAction) {

            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // A null operation means no UPnP response came back, so a fixed message is
                // reported. defaultMsg is never passed on.
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }
        });
    }

    /**
     * Get the device list off of the server.
     * 
     * @param listener
     */
    public void getDeviceList(final GetDeviceListListener listener) {
        ActionInvocation getDeviceListAction = new ActionInvocation(this.getDeviceListAction.getAction());
        Upnp.getService().getControlPoint().execute(new ActionCallback(getDeviceListAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null) {
                    // A missing DeviceList value reaches the listener as an empty string, never
                    // null.
                    Object value = invocation.getOutput("DeviceList").getValue();
                    listener.onSuccess((value == null) ? "" : value.toString());
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }

        });
    }

    /**
     * Get device status for a specific device within the current session.
     * 
     * @param deviceId
     * @param listener
     */
    public void getDeviceStatus(int deviceId, final GetDeviceStatusListener listener) {
        ActionInvocation getDeviceStatusAction = new ActionInvocation(this.getDeviceStatusAction.getAction());
        getDeviceStatusAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceId));

        Upnp.getService().getControlPoint().execute(new ActionCallback(getDeviceStatusAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null) {
                    // A missing DeviceStatus value reaches the listener as an empty string.
                    Object value = invocation.getOutput("DeviceStatus").getValue();
                    listener.onSuccess((value == null) ? "" : value.toString());
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }
        });
    }

    /**
     * Get information on the specific list of devices; the list parameter is a list of device IDs, the result will be device objects.
     * 
     * @param list
     * @param listener
     */
    public void getDeviceInfo(String list, final GetDeviceInfoListener listener) {
        // The list is passed through as a single string of device IDs, unparsed.
        ActionInvocation getDeviceInfoAction = new ActionInvocation(this.getDeviceInfoAction.getAction());
        getDeviceInfoAction.setInput("DeviceList", list);

        Upnp.getService().getControlPoint().execute(new ActionCallback(getDeviceInfoAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null) {
                    // A missing DeviceInfo value reaches the listener as an empty string.
                    Object value = invocation.getOutput("DeviceInfo").getValue();
                    listener.onSuccess((value == null) ? "" : value.toString());
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }
        });
    }

    /**
     * Set the desired volume for a specific device within the current session.
     * 
     * @param deviceId
     * @param volume
     * @param listener
     */
    public void setVolume(final int deviceId, int volume, final GenericActionListener listener) {
        ActionInvocation setVolumeAction = new ActionInvocation(this.setVolumeAction.getAction());
        setVolumeAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceId));
        // Volume is sent as an unsigned 16-bit value, so it must be between 0 and 65535.
        setVolumeAction.setInput("Volume", new UnsignedIntegerTwoBytes(volume));

        Upnp.getService().getControlPoint().execute(new ActionCallback(setVolumeAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }
        });
    }

    /**
     * Initiate playback on the specific device within the current session.
     * 
     * @param deviceId
     * @param listener
     */
    public void play(final int deviceId, final GenericActionListener listener) {
        ActionInvocation playAction = new ActionInvocation(this.playAction.getAction());
        playAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceId));

        Upnp.getService().getControlPoint().execute(new ActionCallback(playAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }
        });
    }

    /**
     * Method for pausing playback on a specific device within the current session.
     * 
     * @param deviceId
     * @param listener
     */
    public void pause(int deviceId, final GenericActionListener listener) {
        ActionInvocation pauseAction = new ActionInvocation(this.pauseAction.getAction());
        pauseAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceId));

        Upnp.getService().getControlPoint().execute(new ActionCallback(pauseAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }
        });
    }

    /**
     * Stop playback on a specific device within the current session.
     * 
     * @param deviceId
     * @param listener
     */
    public void stop(int deviceId, final GenericActionListener listener) {
        ActionInvocation stopAction = new ActionInvocation(this.stopAction.getAction());
        stopAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceId));

        Upnp.getService().getControlPoint().execute(new ActionCallback(stopAction) {
            @Override
            public void success(ActionInvocation invocation) {
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (listener != null)
                    listener.onFailure((operation == null) ? "No response from server" : operation
                            .getStatusMessage());
            }
        });
    }

    /**
     * Set whether shuffle mode is on or off.
     *
     * @param deviceId
     * @param shuffleMode
     */
    public void setShuffleMode(int deviceId, final boolean shuffleMode) {
        ActionInvocation setShuffleModeAction = new ActionInvocation(this.setShuffleModeAction.getAction());
        setShuffleModeAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceId));
        // ShuffleMode is sent as a boolean.
        setShuffleModeAction.setInput("ShuffleMode", shuffleMode);

        // Both outcomes are ignored, so the caller learns neither success nor failure.
        Upnp.getService().getControlPoint().execute(new ActionCallback(setShuffleModeAction) {
            @Override
            public void success(ActionInvocation invocation) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /**
     * Set the repeat mode.
     *
     * @param deviceId
     * @param repeatMode
     */
    public void setRepeatMode(int deviceId, final int repeatMode) {
        ActionInvocation setRepeatModeAction = new ActionInvocation(this.setRepeatModeAction.getAction());
        setRepeatModeAction.setInput("DeviceID", new UnsignedIntegerFourBytes(deviceId));
        // Repeat mode is sent as an unsigned 16-bit value, so it must be between 0 and 65535.
        setRepeatModeAction.setInput("RepeatMode", new UnsignedIntegerTwoBytes(repeatMode));

        Upnp.getService().getControlPoint().execute(new ActionCallback(setRepeatModeAction) {
            @Override
            public void success(ActionInvocation invocation) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /**
     * Listener for a playback queue request.
     */
    public interface GetPlaybackQueueListener {
        /**
         * @param orderedPlaylist the server responded with an <i>Ordered Playlist</i>
         */
        void onSuccess(String orderedPlaylist);
        /**
         * The server responded with an error message to the request.
         * @param errorMessage
         */
        void onFailure(String errorMessage);
    }

    /**
     * Listener interface in response to the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#jumpTo(int, String, int, com.welronor.jamcast.android.PlaybackManagerClient.GenericActionListener)}
     * or the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#setVolume(int, int, com.welronor.jamcast.android.PlaybackManagerClient.GenericActionListener)}
     * or the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#play(int, com.welronor.jamcast.android.PlaybackManagerClient.GenericActionListener)}
     * or the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#stop(int, com.welronor.jamcast.android.PlaybackManagerClient.GenericActionListener)}
     * or the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#pause(int, com.welronor.jamcast.android.PlaybackManagerClient.GenericActionListener)}.
     */
    public interface GenericActionListener {
        /** Operation has been successfully performed. */
        void onSuccess();

        /** Operation failed for the expressed reason. */
        void onFailure(String reason);
    }

    /** Listener interface for the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#getDeviceList(com.welronor.jamcast.android.PlaybackManagerClient.GetDeviceListListener)}. */
    public interface GetDeviceListListener {
        /**
         * @param deviceList <i>Device List</i> fragment corresponding to the operation's arguments.
         */
        void onSuccess(String deviceList);
        /**
         * Operation failed for the expressed reason.
         * @param reason
         */
        void onFailure(String reason);
    }

    /** Listener interface for the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#getDeviceInfo(String, com.welronor.jamcast.android.PlaybackManagerClient.GetDeviceInfoListener)}. */
    public interface GetDeviceInfoListener {
        /**
         * @param deviceInfo <i>Device Info</i> fragment corresponding to the operation's arguments.
         */
        void onSuccess(String deviceInfo);
        /**
         * Operation failed for the expressed reason.
         * @param reason
         */
        void onFailure(String reason);
    }

    /** Listener interface for the operation {@link com.welronor.jamcast.android.PlaybackManagerClient#getDeviceStatus(int, com.welronor.jamcast.android.PlaybackManagerClient.GetDeviceStatusListener)}. */
    public interface GetDeviceStatusListener {
        /**
         * @param deviceStatus the device status returned by the server.
         */
        public void onSuccess(String deviceStatus);
        /**
         * Operation failed for the expressed reason.
         * @param reason
         */
        public void onFailure(String reason);
    }

}
