/*
 * Shows a renderer's external inputs as a selectable grid and lets the user switch to an input or
 * open that input's configuration. On start, setRenderer attaches the product and external-source
 * proxies. A background thread fetches the source description, and applyExtSources then rebuilds
 * the grid on the UI thread. onTrackChanged reads the current selection from the product proxy and
 * checks the matching cell. Tapping a cell sends the new position to the proxy, switches the
 * player and shows the now-playing tab. A long press opens the configure screen. Scroll position
 * and selected index are kept in a bundle across recreation.
 */
package com.torlemex.musicbox.SourceSelect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.Config.PrxConfig;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.SourceConfigure.SourceConfigureFragment;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ExtSourceProxyImpl;
import com.torlemex.musicbox.proxies.ProxyStatusSource;
import com.torlemex.musicbox.proxies.TrackInfoSource;

import java.util.ArrayList;

public class SourceSelectFragment2 extends DialogHostFragment implements 
	TrackInfoSource.TrackListener, ProxyStatusSource.ProxyStatusListener {

	private static final String logTag="SourceSelectFragment";
	/**
	 * Proxy positions are port numbers shifted by this amount. For example, port 3 is sent as
	 * position 5, and a reported id of 5 is looked up as port 3.
	 */
	private static final int idOffset=2;

	private TrackInfoSource selectionProxy;
	private UpnpControlPoint renderer=null;
	private ExtSourceProxyImpl extSourceProxy;
	private GridView sourceListView;
	private ArrayList<InputConfig> sourceItems;
	private PrxConfig sourceList=null;
	private int selectedIndex;
	private long selectedItemId=-1;
	private int visibleTop, visibleIndex;
	
	private TabsPagerAdapter fragmentNavigator;
	private MainActivity mainActivity;

	/**
	 * Records the index only on activation. Focus is moved to or off the grid before the check
	 * state changes.
	 */
	private void setItemSelected(GridView view, int position, boolean activate) {
		Log.v(logTag, "Position: "+position+" Sel: "+activate);
		if(activate) {
			selectedIndex = position;
			view.requestFocus();
		} else {
			view.clearFocus();
		}
		view.setItemChecked(position, activate);
	}
	
	private void setupListView(final View rootView) {
		
		int i;

		// Inputs of type INTERNAL are skipped, so adapter positions do not equal input ids.
		// Lookups therefore go through the port via the adapter's item ids.
		if(sourceItems==null)
			sourceItems=new ArrayList<InputConfig>();
		else
			sourceItems.clear();
		if(sourceList!=null) {
			for(i = 0; i < sourceList.getNextInputId(); i++) {
				InputConfig inp;
				inp=sourceList.getInput(i);
				if(inp.getPortType()!=InputConfig.PortType.INTERNAL)
					sourceItems.add(inp);
			}
		}
		final InputImageAdapter adapter = new InputImageAdapter(rootView.getContext(),
				R.layout.ext_source_select_list_item, sourceItems);
				
		sourceListView = (GridView)rootView.findViewById(R.id.input_listview);
		sourceListView.setAdapter(adapter);
		sourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSourceItemClick(adapter, view, position);
			}
		});
		sourceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v(logTag, "Long click for position: "+position);
				InputConfig item = adapter.getItem(position);
				// The configure screen is told whether this input is the currently checked one.
				Boolean selected = sourceListView.isItemChecked(position);
				showSourceConfigure(item.getPort(), selected);
				return true;
			}
		});
	}
	
	/**
	 * describeState may block, so it runs off the UI thread. The result comes back to the UI
	 * thread through fetchExtSourceNames.
	 */
	private void refreshExtSourcesAsync(final boolean forced) {
		Log.i(logTag, "updateExtSources "+forced);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				fetchExtSourceNames(forced);
			}
		});
		thread.start();
	}

	private void selectItemById(final long id) {
		
		InputImageAdapter adapter = (InputImageAdapter)sourceListView.getAdapter();
		// Converts the proxy id back to a port before searching. When no item matches, the
		// position passed on is -1.
		int position = adapter.indexOfItemId((int)id-idOffset);
		updateSelection(sourceListView, position);
		selectedItemId = id;
	}
	
	private void fetchExtSourceNames(boolean forced)
	{
		String extSourceNames = null;
		if(extSourceProxy!=null) {
			extSourceNames = extSourceProxy.describeState(forced);
		}
		// Copied into a final local so the UI-thread runnable can capture it.
		final String names = extSourceNames;
		
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				applyExtSources(names);
			}
		});
	}
	private void onSourceItemClick(final InputImageAdapter adapter, View view, final int position) {
		int top, index;
		
		try {
			// The first visible position and its top offset are saved so the scroll can be
			// restored later. Any failure here is logged and does not stop the click.
			index=sourceListView.getFirstVisiblePosition();
			View v = sourceListView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			visibleIndex = index;
			visibleTop = top;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		setSavedState(getSavedState());
		// Tapping the input that is already selected sends nothing.
		if(selectedIndex == position)
			return;
		int sel=adapter.getItem(position).getPort();
		if(selectionProxy!=null)
			selectionProxy.setPosition(sel+idOffset);
		if(renderer!=null) {
			UpnpControlPoint.UpnpDevice rend = renderer.getExtSourceRenderer(); 
			if(rend!=null) {
				// Makes the renderer that carries the external sources the active player.
				renderer.setPlayer(rend.getUdn(), rend.getFriendlyName());
			}
		}
        if(mainActivity!=null) {
        	// The Handler is created on the UI thread that delivers the click. The now-playing tab
        	// is shown 100 ms later.
        	new android.os.Handler().postDelayed(
        	    new Runnable() {
        	        public void run() {
        	        	mainActivity.showNowPlayingTab();
        	        }
        	    },
        	100);
        }
	}
	private void updateSelection(GridView listView, int position) {
		
		int selected = selectedIndex;
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		
		// The previous selection is unchecked only when it is within the visible range. The new
		// position is always checked.
		if(selected>=first && selected<=last)
			setItemSelected(listView, selected, false);
		setItemSelected(listView, position, true);
	}

	public void applyExtSources(String extSourceNames)
	{
		Log.i(logTag, "UpdateExtSources: prxExtSource: "+extSourceProxy);

		// Replaces any earlier configuration. A null description leaves this configuration empty,
		// clears the grid and clears the selection.
		sourceList=new PrxConfig();
		InputImageAdapter adapter = (InputImageAdapter)sourceListView.getAdapter();
		if(extSourceNames!=null) {
			adapter.clear();
			sourceList.loadConfig(extSourceNames);
			for(int i = 0; i < sourceList.getNextInputId(); i++) {
				InputConfig inp;
				inp=sourceList.getInput(i);
				if(inp.getPortType()!=InputConfig.PortType.INTERNAL)
					adapter.add(inp);
			}

		} else {
			selectItemById(-1);
			adapter.clear();
		}
		adapter.notifyDataSetChanged();
		
		// Recalculate for new adapter
		this.onTrackChanged();
	}

	@Override
	public void onStatusChanged() {
		Log.i(logTag, "onExtSourceUpdated");
		this.refreshExtSourcesAsync(false);
	}
	
	@Override
	public void onTrackChanged() {
		Log.i(logTag, "onSourceUpdated");
		if(selectionProxy!=null)
		{
			// The value read here is treated as the proxy id of the selected input and converted
			// back to a port by selectItemById.
			final long index = selectionProxy.getDuration();
			Log.i(logTag, "index "+index);
			final Activity activity=getActivity();
			if(activity!=null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						selectItemById(index);
					}
				});
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.v(logTag, "onCreate: "+this+" bundle "+savedInstanceState);
		if(savedInstanceState!=null) {
			// Each restored value falls back to a default when its key is missing: -1 for the
			// indices and 0 for the top offset.
			visibleIndex = savedInstanceState.getInt("MediaSearchList_visibleIndex", -1);
			visibleTop = savedInstanceState.getInt("MediaSearchList_visibleTop", 0);
			Log.v(logTag, "VisibleIndex: "+visibleIndex+", VisibleTop: "+visibleTop);
			selectedIndex = savedInstanceState.getInt("ExtSource_selected", -1);
			Log.v(logTag, "selected: "+selectedIndex);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.ext_source_select_list, container, false);

		Log.v(logTag, "**onCreateView**");
		// The host activity must be a MainActivity. setupListView runs before sourceList is
		// assigned here, so on first creation the grid starts empty.
		mainActivity = (MainActivity)getActivity();
		fragmentNavigator = mainActivity.getTabAdapter();
		setupListView(rootView);
		renderer = mainActivity.getUpnpMediaManager();
		sourceList=new PrxConfig();
		return rootView;
	}

	@Override
	public void onDestroy() {
	
		Log.v(logTag, "onDestroy: "+this);
		super.onDestroy();
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		setSavedState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		
		Log.v(logTag, "onStart: "+this);
		super.onStart();
		OpenHomeStack root = OpenHomeStack.peekInstance(); 
		// Replaces the renderer taken in onCreateView with the control point of the current
		// OpenHome stack, then attaches its external-source renderer.
		renderer = root.getControlPoint();
		this.setRenderer(renderer.getExtSourceRenderer());
	}
	
	@Override
	public void onStop() {
		
		Log.v	(logTag, "onStop: "+this);
		super.onStop();
		try {
			int top, index;
			index=sourceListView.getFirstVisiblePosition();
			View v = sourceListView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			visibleIndex = index;
			visibleTop = top;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(extSourceProxy!=null)
			extSourceProxy.setStatusListener(null);
		// setStateListener takes the listener to remove.
		if(selectionProxy!=null)
			selectionProxy.setStateListener(this);
	}

	public void showSourceConfigure(int portNum, boolean isSelected) {
		
		// A configure fragment is created only when none exists with this id. It goes on the
		// parent wrapper's back stack when there is one, and otherwise replaces the fragment in
		// tab 0.
		SourceConfigureFragment sourceConfig = (SourceConfigureFragment)getFragmentManager().findFragmentById(R.id.sourceConfig);
		if(sourceConfig == null) {
			sourceConfig = new SourceConfigureFragment();
			Bundle args = new Bundle();
			args.putInt("portIndex", portNum);
			args.putBoolean("isSelected", isSelected);
			sourceConfig.setArguments(args);
			Fragment parent = getParentFragment();
			if(parent!=null && parent instanceof ParentFragmentWrapper) {
				String title = getString(R.string.title_activity_source_configure);
				((ParentFragmentWrapper)parent).addChildFragmentToBackStack(sourceConfig, title);
			} else {
				if(fragmentNavigator.setNewTabFragment(0, sourceConfig, null))
					fragmentNavigator.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void setSavedState(Bundle savedInstanceState) {
		// A null bundle is ignored. Otherwise the scroll index, the top offset and the selected
		// index are stored under the same keys that onCreate reads.
		if(savedInstanceState==null)
			return;
		
		savedInstanceState.putInt("MediaSearchList_visibleIndex", visibleIndex);
		savedInstanceState.putInt("MediaSearchList_visibleTop", visibleTop);
		savedInstanceState.putInt("ExtSource_selected", selectedIndex);
		super.setSavedState(savedInstanceState);
	}
	
	public void setRenderer(UpnpControlPoint.RendererDevice dev) {
		
		Log.v(logTag, "Set Renderer: "+(dev!=null ? dev.getFriendlyName() : "none"));
		// A null device leaves the current proxies and listeners unchanged.
		if(dev==null)
			return;
		
		// A version of 0 or less means the device lacks that service, so the matching proxy is
		// cleared.
		if(dev.getProductVersion()>0) {
			selectionProxy = dev.getProductProxy();
			selectionProxy.setTrackListener(this);
		} else
			selectionProxy = null; 
		if(dev.getExtSourceVersion()>0) {
			extSourceProxy = dev.getExtSourceProxy();
			extSourceProxy.setStatusListener(this);
		} else {
			extSourceProxy = null;
		}
		// Applies the current selection right away, then forces a fresh fetch of the source list.
		onTrackChanged();
		refreshExtSourcesAsync(true);
	}
	
	public static SourceSelectFragment2 newInstance() {
	
		return new SourceSelectFragment2();
	}	
}
