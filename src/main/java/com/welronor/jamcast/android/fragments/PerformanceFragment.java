/*
 * Settings screen for streaming performance: three seek bars edit the buffer size, prebuffer
 * fraction and bitrate of the PerformanceConfiguration for one network type, and a spinner picks
 * which type (Wifi, 4G or 3G) is being edited. Each seek-bar change updates its label and saves
 * the config at once, so there is no separate save step. config is shared by every listener;
 * refreshConfig pushes its values into the seek bars, whose listeners then write them back. The
 * screen opens on the current network type, treating an unknown type as 3G.
 */
package com.welronor.jamcast.android.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welronor.jamcast.android.Networking;
import com.welronor.jamcast.android.PerformanceConfiguration;
import com.welronor.jamcast.android.R;

import java.util.Arrays;

public class PerformanceFragment extends PreferenceFragment 
{
    /**
     * Bitrates in kbps indexed by the bitrate seek bar's progress; the value 0 is shown as
     * Lossless.
     */
    public static final Integer[] PERFORMANCE_QUAL_VALUES_ARRAY = {64, 96, 128, 192, 256, 320, 0};
    private SeekBar seekBufferSize;
    private TextView lblBufferSize;
    
    private SeekBar seekBitrate;
    private TextView lblBitrate;
    
    private SeekBar seekPrebuffer;
    private TextView lblPrebuffer;
    
    private Spinner spinConnectionType;
    
    private PerformanceConfiguration config;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View root = inflater.inflate(R.layout.buffer_config_dialog, null);
    	
    	seekBufferSize = (SeekBar) root.findViewById(R.id.seek_buffer_size);
    	seekBitrate = (SeekBar) root.findViewById(R.id.seek_audio_qual);
    	seekPrebuffer = (SeekBar) root.findViewById(R.id.seek_prebuffer);
    
        lblBufferSize = (TextView) root.findViewById(R.id.txt_buffer_size_label);
        lblBitrate = (TextView) root.findViewById(R.id.txt_audio_qual_label);
        lblPrebuffer = (TextView) root.findViewById(R.id.txt_prebuffer_label);
        spinConnectionType = (Spinner) root.findViewById(R.id.spin_connection_type);

    	seekBufferSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
                lblBufferSize.setText(getBufferSizeText(progress));
                // The prebuffer label is in MB and depends on the buffer size too, so it is
                // redrawn here as well.
                lblPrebuffer.setText(getPrebufferText(progress, seekPrebuffer.getProgress()));
                int value = progress + 2; // progress 0 corresponds to 2MB
                config.setBufferSize(value);
                saveCurrent();
			}
		});
		seekPrebuffer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
                // Worked example: progress 2 stores (2 * 0.25 + 0.25) * 100 = 75.
                lblPrebuffer.setText(getPrebufferText(seekBufferSize.getProgress(), progress));
                // Each step is 25%, starting at 25%; stored as a percentage
                config.setPrebuffer((int) ((progress * 0.25 + 0.25) * 100));
                saveCurrent();
			}
		});
        seekBitrate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Like buffer size and prebuffer, a bitrate change is saved straight away.
                config.setBitrate(PERFORMANCE_QUAL_VALUES_ARRAY[progress]);
                saveCurrent();
                // Uses the same index into PERFORMANCE_QUAL_VALUES_ARRAY as the stored bitrate.
                lblBitrate.setText(getBitrateText(progress));
            }
        });

        spinConnectionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Matches on the displayed item text, so the mapping depends on these exact
                // strings; any other text leaves config as it was.
                if (parent.getItemAtPosition(position).toString().equals("Wifi"))
                {
                    config = PerformanceConfiguration.get(Networking.NETWORK_TYPE_LAN);
                }
                else if (parent.getItemAtPosition(position).toString().equals("4G"))
                {
                    config = PerformanceConfiguration.get(Networking.NETWORK_TYPE_4G);
                }
                else if (parent.getItemAtPosition(position).toString().equals("3G"))
                {
                    config = PerformanceConfiguration.get(Networking.NETWORK_TYPE_3G);
                }

                // Setting the seek-bar progress fires their change listeners, which write the
                // values back into the newly selected config and save it.
                refreshConfig();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        
        // An unknown network type falls back to the 3G type.
        int type = Networking.NETWORK_TYPE_3G;
        if (Networking.getNetworkType() != Networking.NETWORK_TYPE_UNKNOWN)
        {
            type = Networking.getNetworkType();
        }

        config = PerformanceConfiguration.get(type);

        if (type == Networking.NETWORK_TYPE_LAN)
        {
            // Position 2 is chosen for LAN, 1 for 4G and 0 otherwise; these must line up with the
            // spinner entries' order for the selection listener to load the same config.
            spinConnectionType.setSelection(2);
        }
        else if (type == Networking.NETWORK_TYPE_4G)
        {
            spinConnectionType.setSelection(1);
        }
        else
        {
            spinConnectionType.setSelection(0);
        }

        // Fills the bars now, even though the spinner's selection listener also calls this for the
        // selected type.
        refreshConfig();


    	return root;
    }

    private void saveCurrent()
    {
        // Without a config nothing is saved and the seek-bar values exist only on screen.
        if (config != null)
        {
            config.save();
        }
    }

    private void refreshConfig()
    {
        Networking.debugPrint();

        seekBufferSize.setProgress(config.getBufferSize() - 2); // buffer sizes start at 2MB
        // Inverse of the prebuffer listener: a stored 75 becomes (0.75 - 0.25) / 0.25 = 2.
        seekPrebuffer.setProgress((int) (((double) config.getPrebuffer() / 100 - 0.25) / 0.25));
        // Position of the stored bitrate in PERFORMANCE_QUAL_VALUES_ARRAY, e.g. 192 gives 3.
        seekBitrate.setProgress(Arrays.asList(PERFORMANCE_QUAL_VALUES_ARRAY).indexOf(config.getBitrate()));
        // Labels are rebuilt from the seek bars rather than from config, so they show whatever
        // progress the bars accepted.
        lblBufferSize.setText(getBufferSizeText(seekBufferSize.getProgress()));
        lblBitrate.setText(getBitrateText(seekBitrate.getProgress()));
        lblPrebuffer.setText(getPrebufferText(seekBufferSize.getProgress(), seekPrebuffer.getProgress()));
    }

    private String getPrebufferText(int bufferSizeProgress, int prebufferProgress)
    {
        // Prebuffer in MB is buffer size times fraction, e.g. buffer progress 2 (4MB) with
        // prebuffer progress 1 (50%) gives 4 * 0.5, shown as "2.0MB".
        double value = (bufferSizeProgress + 2) * ((double) prebufferProgress * 0.25 + 0.25);
        return String.format("%sMB", value);
    }
    
    private String getBufferSizeText(int progress)
    {
        // The lower bound is 2MB
        return String.format("%sMB", ((double) progress + 2));
    }

    private String getBitrateText(int progress)
    {
        // Index 6 holds 0 and shows "Lossless"; progress 2 shows "128kbps".
        return PERFORMANCE_QUAL_VALUES_ARRAY[progress] == 0 ? "Lossless" : String.format("%skbps", PERFORMANCE_QUAL_VALUES_ARRAY[progress]);
    }
}
