/*
 * Abstract dialog that lists the current server's user-persisted playlists plus a final "New
 * playlist..." row and hands the tap to the subclass: playlistSelected for a playlist,
 * createNewPlaylist for that last row. Children of the server's playlists container that aren't
 * PlaylistContainer are logged and skipped, and playlists not persisted by the user are left out.
 * With no current server it shows a toast, dismisses itself and returns the base dialog.
 */
package com.welronor.jamcast.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.PlaylistContainer;

import java.util.ArrayList;

public abstract class PlaylistPickerDialogFragment extends DialogFragment
{
    private static final String TAG = "PlaylistPickerDialogFragment";

    public PlaylistPickerDialogFragment()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Keeps this fragment instance across activity re-creation.
        setRetainInstance(true);

        final ArrayList<Object> items = new ArrayList<Object>();

        if (ConnectionContext.getCurrentServer() == null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), "No connection", Toast.LENGTH_SHORT).show();
                }
            });

            dismiss();
            // A dialog must still be returned, so the base one is given while the dismiss already
            // requested takes effect.
            return super.onCreateDialog(savedInstanceState);
        }

        MediaContainer playlists = ConnectionContext.getCurrentServer().getPlaylistsContainer();
        for (int i = 0; i < playlists.getChildCount(); i++)
        {
            if (!(playlists.getChildAt(i) instanceof PlaylistContainer))
            {
                Lager.w(TAG, String.format("container %s is not a playlist! possible channel plugin misbehavior...", playlists.getChildAt(i).getTitle()));
                continue;
            }
            PlaylistContainer container = (PlaylistContainer) playlists.getChildAt(i);
            if (container.getIsUserPersisted())
            {
                items.add(container);
            }
        }

        // Added last so it is always the final row; the click handler treats any item that isn't a
        // playlist as this entry.
        items.add("New playlist...");

        final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
                getActivity(), android.R.layout.select_dialog_item, items);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.playlist_picker_dialog, null);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The list is shown in a plain Dialog styled with R.style.Dialog, and the list's click
        // handler dismisses this dialog itself.
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // items backs the adapter in the same order, so the position maps straight to the
                // clicked object.
                Object item = items.get(position);
                if (item instanceof PlaylistContainer)
                {
                    playlistSelected((PlaylistContainer) item);
                }
                else
                {
                    createNewPlaylist();
                }

                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        // The content fills the dialog's width and wraps the list's height.
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return dialog;
    }

    public abstract void createNewPlaylist();

    public abstract void playlistSelected(PlaylistContainer playlist);

}
