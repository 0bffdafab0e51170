/*
 * Shows a dialog listing the toolbar extensions so the user can reorder them by dragging, and
 * stages renames and deletions made from each row until Save is pressed. The constructor snapshots
 * the configs and their ids, then builds the TouchListAdapter, which reads those ids, and show()
 * wires the drag and drop listeners to a TouchListView. During the session, drops rewrite
 * positions in place and queue analytics records, while the adapter fills the renamed and deleted
 * lists. Save applies renames, deletions, persistence and the re-sort in that order; Cancel or
 * back only reverts labels.
 */
package com.ralrara.browser.toolbar.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigHelper;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.plugin.PluginHandle;
import com.ralrara.browser.toolbar.settings.TouchListAdapter.TouchListViewItem;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.TouchListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ExtensionsListDialog {

	private static final String TAG = ExtensionsListDialog.class.getName();
	
	/**
	 * Working copy of the extension configs; drops change positions here and the adapter removes
	 * deleted entries, so on save it holds only the surviving configs.
	 */
	ArrayList<ExtensionConfig> extensionConfigs;
	/**
	 * Configs removed in this session, deleted for real only when Save is pressed.
	 */
	ArrayList<ExtensionConfig> deletedExtConfigs; 
	/**
	 * One record per renamed config holding its label from before the dialog opened, used both to
	 * apply and to revert renames.
	 */
	ArrayList<RenamedExtensionConfig> renamedExtConfigs;
	/**
	 * One analytics parameter map per drop that changed a row's index, logged only on save.
	 */
	private ArrayList<HashMap<String, String>> moveEventParams;
	private TouchListAdapter adapter;
	
	public ExtensionsListDialog() {
		extensionConfigs = MenuExtensionAdapter.getInstance().getAllExtensionsConfigs();
		entries = new Integer[extensionConfigs.size()];
		for (int i = 0; i < extensionConfigs.size(); i++) {
			entries[i] = new Integer(extensionConfigs.get(i).getId());
		}
		this.moveEventParams = new ArrayList<HashMap<String, String>>();
		this.deletedExtConfigs = new ArrayList<ExtensionConfig>();
		this.renamedExtConfigs = new ArrayList<RenamedExtensionConfig>();
		// Must run after entries is filled, because the adapter builds its rows from those ids.
		adapter = new TouchListAdapter(this);
		MLog.enable(TAG);
	}
	
	/**
	 * Ends a drag: clears the highlight, flags the row so the adapter plays its drop animation
	 * once, and when the index changed moves the row and records the move.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		
		@Override
		public void drop(int from, int to) {
			TouchListViewItem item = (TouchListViewItem) adapter.getItem(from);
			item.isBeingDragged = false;
			item.isDropped = true;
			adapter.setBeingDragged(false);
			
		    if (from != to) {
		    	
		    	ExtensionConfig extConfig = getExtensionConfigById(item.id);
		    	// Update the list manager 
		    	interchangePositions(from, to);
		    	
		        // The row is moved only after interchangePositions, which reads rows at their
		        // pre-move indexes.
		        adapter.remove(item);
		        adapter.insert(item, to);
		        
		        HashMap<String, String> params = new HashMap<String, String>();
		        params.put("from", String.valueOf(from));
		        params.put("to", String.valueOf(to));
		        params.put("id", String.valueOf(extConfig.getId()));
		        params.put("source", String.valueOf(extConfig.getSource()));
		        // A URL is recorded only for user-created or arbitrary extensions.
		        if (extConfig.isUserCreated()||extConfig.isArbitrary()) {
		        	params.put("url", extConfig.getUrl());
		        }
		        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		        moveEventParams.add(params);
		        
		    }
		    // Runs even when from equals to, so the cleared highlight and drop flag are redrawn.
		    adapter.notifyDataSetChanged();
		}
	};
	
    /**
     * The first callback of a drag marks the row and the adapter as dragging and repaints; later
     * callbacks only act on a target at or past the end of the list.
     */
    private TouchListView.DragListener onDrag = new TouchListView.DragListener() {
		
		@Override
		public void drag(int from, int to) {
			TouchListViewItem item = (TouchListViewItem) adapter.getItem(from);
			if (!adapter.isBeingDragged()) {
				adapter.setBeingDragged(true);
				item.isBeingDragged = true;
				adapter.notifyDataSetChanged();
			}else {
				// A target equal to the count while the last row itself is dragged ends the drag
				// highlight, since that row cannot move further down.
				if (adapter.getCount() == to) {
					if (from == adapter.getCount() - 1) {
						TouchListViewItem lastItem = (TouchListViewItem) adapter.getItem(from);
						lastItem.isBeingDragged = false;
						adapter.setBeingDragged(false);
			    		adapter.notifyDataSetChanged();
					}
				}
				// Any other row dragged past the end is dropped at once onto the last index; e.g.
				// with 5 rows, drag(1, 5) becomes drop(1, 4).
				if ((to >= adapter.getCount()) && (from < adapter.getCount() - 1)) {
					onDrop.drop(from, adapter.getCount() - 1);
				}
			}
		}
	};
    
	/**
	 * Builds the view from the plugin's resources, adds a TouchListView below the title filling
	 * the parent, attaches the adapter and listeners, then shows and returns the dialog. Save
	 * calls saveChanges, while Cancel and a back-key cancel both call restoreOriginalLabels.
	 */
	public AlertDialog show() {
		MLog.i(TAG, "Starting ExtensionsListDialog");
		Drawable grabberDrawable = PluginHandle.instance.resources
				.getDrawable(R.drawable.grabber);

		LayoutInflater li = LayoutInflater
				.from(PluginHandle.instance.mainActivity);
		MLog.i(TAG, "Inflating ExtensionsListDialog");
		View extView = li.inflate(PluginHandle.instance.resources
				.getLayout(R.layout.menu_extensions_preference), null);

		ImageView img = (ImageView) extView.findViewById(R.id.mygrabber);
		img.setImageDrawable(grabberDrawable);

		TextView tv = (TextView) extView.findViewById(R.id.prompt1);
		tv.setText(PluginHandle.instance.resources
				.getString(R.string.moveprompt1));

		tv = (TextView) extView.findViewById(R.id.prompt2);
		tv.setText(PluginHandle.instance.resources
				.getString(R.string.moveprompt2));

		MLog.i(TAG, "Creating TouchListView 'list'");
		// R.id.grabbericon is the grabber view id inside each row's layout.
		TouchListView list = new TouchListView(
				PluginHandle.instance.mainActivity, R.id.grabbericon);
		ViewGroup vg = (RelativeLayout) extView;

		LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		params.addRule(RelativeLayout.BELOW, R.id.title);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		list.setDrawSelectorOnTop(false);

		vg.addView(list, params);

		list.setAdapter(adapter);
		list.setDropListener(onDrop);
		list.setDragListener(onDrag);
		// Before Honeycomb the list's cache color hint is set to black; from Honeycomb on the
		// dialog forces the inverse background instead.
		if (DeviceInfoUtil.getOsVersionNumber() < Build.VERSION_CODES.HONEYCOMB) {
			list.setCacheColorHint(Color.BLACK);
		}
		AlertDialog dialog = new AlertDialog.Builder(
				PluginHandle.instance.mainActivity)				
				.setTitle(
						PluginHandle.instance.resources
								.getString(R.string.menubar_settings_title))
				.setView(extView)
				.setInverseBackgroundForced((DeviceInfoUtil
						.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB))
				.setPositiveButton(
						PluginHandle.instance.resources.getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								saveChanges();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						restoreOriginalLabels();
						
					}
				})
				.setNegativeButton(
						PluginHandle.instance.resources
								.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								restoreOriginalLabels();
							}
						}).create();

		MLog.i(TAG, "Showing move dialog");
		dialog.show();
		return dialog;
	}

	/**
	 * Applies the session: renames first, then deletions, then persists each remaining config,
	 * sorts them by position and hands the ordered list to MenuExtensionAdapter, and only then
	 * logs the queued moves. Deleted configs were already taken out of extensionConfigs, so they
	 * are neither persisted nor re-arranged.
	 */
	private void saveChanges() {
		if (entries != null) {
			MenuExtensionAdapter adapter = MenuExtensionAdapter.getInstance();
			for (RenamedExtensionConfig rext : renamedExtConfigs) {
				ExtensionConfig extConfig = rext.getExtConfig();
				renameExtensionConfig(adapter, extConfig);
			}
			for (ExtensionConfig extConfig : deletedExtConfigs) {
				deleteExtensionConfig(adapter, extConfig);	
			}
			for (ExtensionConfig extConfig : extensionConfigs) {
				extConfig.persist();
			}
			Collections.sort(extensionConfigs, new PositionComparator());
			adapter.reArrangeAllExtensions(extensionConfigs);
			for (HashMap<String, String> param : moveEventParams) {
				AnalyticsProvider.getProvider().logEvent("EXTENSION_MOVED", param);
			}
		}
	}

		
	private void deleteExtensionConfig(MenuExtensionAdapter adapter, ExtensionConfig extConfig) {
		// The button position is read from MenuExtensionAdapter before the helper deletes the
		// config.
		int pos = adapter.getButtonPosition(extConfig);
		ExtensionConfigHelper extHelper = new ExtensionConfigHelper(extConfig);
		extHelper.deleteExtensionConfigAndLog(pos);
	}
	
	/**
	 * Passes a null argument, the current date formatted with the localized simple_date_format
	 * pattern, and that string's hashCode to the helper; the new label itself was already set on
	 * the config by the adapter.
	 */
	private void renameExtensionConfig(MenuExtensionAdapter adapter, ExtensionConfig extConfig) {
		final SimpleDateFormat sdf = new SimpleDateFormat(
				PluginHandle.instance.resources
						.getString(R.string.simple_date_format));
		String date = sdf.format(new Date());
		int hash = date.hashCode();
		new ExtensionConfigHelper(extConfig).renameExtensionConfigLabel(null, date, hash);
	}

	
	/**
	 * Linear search of the working list by id; returns null when no config has that id, including
	 * one already deleted in this session.
	 */
	ExtensionConfig getExtensionConfigById(int id) {
		ExtensionConfig retVal = null;
		for (ExtensionConfig extConfig : extensionConfigs) {
			if (extConfig.getId()==id) {
				retVal = extConfig;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Labels were changed only in memory, so resetting each renamed config to its stored original
	 * undoes every rename of the session.
	 */
	private void restoreOriginalLabels() {
		for (RenamedExtensionConfig rec : renamedExtConfigs) {
			ExtensionConfig extConfig = rec.getExtConfig();
			extConfig.setLabel(rec.getOrigLabel());
		}
	}
	
	/**
	 * Gives the dragged config the position value of the config at the target index and shifts
	 * each config in between one slot toward from, before the adapter rows move. The target's
	 * value is saved first because the loop overwrites it, and each step copies from a neighbour
	 * not yet overwritten. Example with positions 0 to 4, from 1, to 3: index 3 takes 2, index 2
	 * takes 1, index 1 takes the saved 3.
	 */
	private void interchangePositions(int from, int to) {
		TouchListViewItem item = (TouchListViewItem) adapter.getItem(to);
		int tmpPos = getExtensionConfigById(item.id).getPosition();

    	if (from > to) {
    		for (int i= to; i < from; i++) {
    			changePosition(i, i+1);
    		}
    	}else {
    		int i = to;
    		while (i > from) {
    			changePosition(i, i-1);
    			i--;
    		}
    	}
    	item = (TouchListViewItem) adapter.getItem(from);
		getExtensionConfigById(item.id).setPosition(tmpPos);
	}
	
	/**
	 * Copies the position value of the config at row j onto the config at row i; i and j are
	 * adapter indexes, not positions.
	 */
	private void changePosition(int i, int j) {
		TouchListViewItem item = (TouchListViewItem) adapter.getItem(i);
		TouchListViewItem othrItem = (TouchListViewItem) adapter.getItem(j);
		int newPos = getExtensionConfigById(othrItem.id).getPosition();
		getExtensionConfigById(item.id).setPosition(newPos);
	}
	
	/**
	 * Extension ids in their initial order, filled by the constructor before the adapter reads
	 * them.
	 */
	Integer[] entries;

	/**
	 * Orders configs by ascending position, comparing rather than subtracting so no int overflow
	 * can occur.
	 */
	class PositionComparator implements Comparator<ExtensionConfig> {
		@Override
		public int compare(ExtensionConfig object1, ExtensionConfig object2) {
			return (object1.getPosition() == object2.getPosition() ? 0 : 
				(object1.getPosition() < object2.getPosition() ? -1 : 1));
		}
	}
	
}
