/*
 * Shows a non-cancelable dialog that lists the source names of an InputConfig, with the current
 * image name preselected, and writes the picked name back to that config. newInstance stores the
 * config in a static field before the fragment exists. onCreate takes the target fragment as the
 * change listener, and onCreateDialog builds the list. A row click updates the config, notifies
 * the listener and closes the dialog.
 */
package com.torlemex.musicbox.SourceConfigure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.R;

import java.util.ArrayList;

public class SourceConfigDialogFragment extends DialogFragment {

	/**
	 * Static, so every instance shares it and the most recent newInstance call sets it.
	 */
	private static InputConfig configSource;
	private OnSourceChangedListener listener;
	/**
	 * Index of the current image name among the sources; stays 0 when none matches.
	 */
	private int selectedIndex = 0;

	public interface OnSourceChangedListener {
		void onSourceChanged();
	}

	public static SourceConfigDialogFragment newInstance(InputConfig source) {
		configSource = source;
		return new SourceConfigDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		try{
			// The target fragment must implement the listener; a null target passes the cast and
			// leaves listener null.
			listener = (OnSourceChangedListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().
				inflate(R.layout.ext_source_config_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(getString(R.string.title_source_configure_img_dialog));
		builder.setView(view);
		String cancel = getString(R.string.cancel);
		builder.setCancelable(false).setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					} });
		final AlertDialog alertDialog = builder.create();
		final ArrayList<SourceEntry> sourceEntries = new ArrayList<>();
		String curSource = configSource.getImgName();
		String sources[] = configSource.getSources();
		for (int i = 0; i < sources.length; i++) {
			// If a name appears twice, the later index wins, e.g. a match at 1 and at 4 gives 4.
			if (sources[i].equals(curSource)) { selectedIndex = i; }
			sourceEntries.add(new SourceEntry(sources[i]));
		}
		SourceConfigAdapter adapter = new SourceConfigAdapter(view.getContext(),
				R.layout.ext_source_config_dialog_list_item, sourceEntries, selectedIndex);
		final ListView listView = view.findViewById(R.id.sourceConfigDialog_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int first = listView.getFirstVisiblePosition();
				int last = listView.getLastVisiblePosition();
				final int _MIN_ = first;
				final int _MAX_ = last;
				// The old row is unchecked only while it is on screen, e.g. with rows 3 to 8
				// visible and selectedIndex 1, nothing is unchecked here.
				if ((selectedIndex >= _MIN_) && (selectedIndex <= _MAX_)) {
					listView.setItemChecked(selectedIndex, false);
				}
				listView.setItemChecked(position, true);
				// store the chosen image name in the config
				selectedIndex = position;
				String[] sources = configSource.getSources();
				// The sources are read again and indexed by the clicked position, which relies on
				// them being in the same order the list was built from.
				configSource.setImgName(sources[selectedIndex]);
				listener.onSourceChanged();
				alertDialog.cancel();
			}
		});
		builder.setView(listView);
		// Scrolls so the preselected row sits 50 pixels below the list's top edge.
		listView.setSelectionFromTop(selectedIndex, 50);
		return alertDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
