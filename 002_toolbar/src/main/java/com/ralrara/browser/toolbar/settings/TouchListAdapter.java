/*
 * Supplies the rows of the reorder dialog's list, each row holding only an extension id and its
 * drag and drop flags. Views resolve the id to a config through the dialog's
 * getExtensionConfigById, and the edit icon opens an EditExtensionDialog that calls back into
 * rename or delete. Those methods stage changes in the dialog's renamed and deleted lists instead
 * of saving them. The dialog's drag listeners move rows with remove and insert and toggle the
 * shared dragging flag.
 */
package com.ralrara.browser.toolbar.settings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.plugin.PluginHandle;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchListAdapter extends BaseAdapter {
	
	private static final String TAG = TouchListAdapter.class.getName();
	private static final int NOTFOUND = -1;

	private List<TouchListViewItem> list;
	private ExtensionsListDialog extListDial;
	private Drawable originalViewBackground;
	private boolean beingDragged;
	
	private Drawable grabberDrawable;
	private Drawable editButtonDrawable;
	private boolean initialized; 
	
	/**
	 * Row model; isBeingDragged selects the dark highlight and isDropped asks getView to play the
	 * drop animation once.
	 */
	static class TouchListViewItem {
		TouchListViewItem(int id) {
			this.id = id;
		}
		int id;
		boolean isBeingDragged;
		boolean isDropped;
	}
	
	/**
	 * Reads eld.entries, so the dialog must fill them before constructing the adapter; rows start
	 * in that id order.
	 */
	public TouchListAdapter(ExtensionsListDialog eld) {
		MLog.enable();
       
		this.extListDial = eld;
		
		List<Integer> list = Arrays.asList(eld.entries);
       	this.list = new ArrayList<TouchListViewItem>(list.size());
        for (int id : list) {
        	this.list.add(new TouchListViewItem(id));
        }
		grabberDrawable = PluginHandle.instance.resources.getDrawable(R.drawable.grabber);
		editButtonDrawable = PluginHandle.instance.resources.getDrawable(R.drawable.edit);
	}

	public int getCount() {
		return list.size();
	}

	/**
	 * Positions past the end return the last row, so the drag listener's target of getCount()
	 * still resolves to an item.
	 */
	public Object getItem(int position) {
		return position >= list.size() ? list.get(list.size() - 1) : list.get(position);
	}

	
	/**
	 * Returns the list index of the row with this id, or NOTFOUND (-1) when none matches.
	 */
	public int getItemPosition(Integer id) {
		MLog.i(TAG, "getItemPosition: id: ", id);
		int pos = NOTFOUND;
		for (int i = 0; i < list.size(); i++) {
			TouchListViewItem item = list.get(i);
			if (item.id == id) {
				pos = i;
				break;
			}
		}
		return pos;
	}
	
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on each call and fills label, icon and edit icon from the config found by
	 * the row's id.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(PluginHandle.instance.mainActivity);
		View view = li.inflate(PluginHandle.instance.resources.
				getLayout(R.layout.menu_extensions_pref_item), null);
		
		TouchListViewItem item = list.get(position);
		
		final ExtensionConfig extConfig = this.extListDial.getExtensionConfigById(item.id);
		TextView textView = (TextView) view.findViewById(R.id.itemlabel);
		textView.setText(extConfig.getLabel());

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		imageView.setImageDrawable(extConfig.getButtonImage());
		
		ImageView imageEdit = (ImageView) view.findViewById(R.id.editicon);
		imageEdit.setImageDrawable(editButtonDrawable);
		// Only extensions that can be disabled, are user-created or are arbitrary show the edit
		// icon; INVISIBLE keeps its space so rows stay aligned.
		int visibility = isExtensionEditable(extConfig) ? View.VISIBLE : View.INVISIBLE;
		imageEdit.setVisibility(visibility);
		
		imageEdit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				EditExtensionDialog editDial = new EditExtensionDialog(extConfig, TouchListAdapter.this);
				editDial.show();
			}

		});

		final ImageView imageGrabber = (ImageView) view.findViewById(R.id.grabbericon);
		imageGrabber.setImageDrawable(grabberDrawable);
		
		// The background of the first row inflated is kept once and reused to undo the drag
		// highlight on every row.
		if (!this.initialized) {
			this.initialized = true;
			this.originalViewBackground = view.getBackground();
		}
		
		if (item.isBeingDragged) {
			ColorDrawable cd = new ColorDrawable(Color.DKGRAY);
			view.setBackgroundDrawable(cd);
		} else {
			view.setBackgroundDrawable(this.originalViewBackground);
		}
		
		if(item.isDropped) {
			doDroppedAnim(view, item);
		}
		return view;
	}

	/**
	 * Starts the row dark gray and fades it in; the listener restores the saved background when
	 * the animation ends. Clearing isDropped stops the next getView from repeating it.
	 */
	private void doDroppedAnim(final View view, final TouchListViewItem item) {
		
		AnimationListener al = new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
				view.setBackgroundDrawable(originalViewBackground);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {}

			@Override
			public void onAnimationStart(Animation anim) {}
			
		};
		ColorDrawable cd = new ColorDrawable(Color.DKGRAY);
		view.setBackgroundDrawable(cd);
		
        AnimationHelper.doFadeInAnimation(view, al);
        
        item.isDropped = false;
	}

	public void remove(Object object) {
		list.remove(object);
	}

	public void insert(Object object, int position) {
		this.list.add(position, (TouchListViewItem) object);
	}
	
	/**
	 * Only the first rename of an id stores origLabel, so later renames keep the pre-dialog label
	 * for reverting; the new label is set in memory and shown at once.
	 */
	public void rename(Integer id, String origLabel, String newLabelText) {
		int pos = getItemPosition(id);
		if ( pos != NOTFOUND) {
			RenamedExtensionConfig rec = getRenamedExtensionConfigById(id);
			ExtensionConfig extConfig = null;
			if (rec == null) { // no previous rename done for this, so create
				extConfig = extListDial.getExtensionConfigById(id);
				rec = new RenamedExtensionConfig(extConfig, origLabel);
				this.extListDial.renamedExtConfigs.add(rec);
			} else {
				extConfig = rec.getExtConfig();
			}		
			extConfig.setLabel(newLabelText);
			notifyDataSetChanged();
		}else {
			MLog.e(TAG, "Invalid position for attempted rename: '", origLabel, "'");
		}
	}
	
	/**
	 * Drops the row, stages the config for deletion on save and removes it from the dialog's
	 * working list, so it is neither persisted nor reordered. The config is looked up before that
	 * removal because the lookup searches the same list.
	 */
	public void delete(Integer id) {
		int pos = getItemPosition(id);
		if ( pos != NOTFOUND) {
			remove(list.get(pos));
			notifyDataSetChanged();
			ExtensionConfig ext = extListDial.getExtensionConfigById(id);
			this.extListDial.deletedExtConfigs.add(ext);
			this.extListDial.extensionConfigs.remove(ext);
		}else {
			MLog.e(TAG, "Invalid position for attempted delete of id: '", id, "'");
		}
	}

	private boolean isExtensionEditable(ExtensionConfig extConfig) {
		return (extConfig.isCanDisable()) || extConfig.isUserCreated() ||
				 extConfig.isArbitrary();
	}
	
	private RenamedExtensionConfig getRenamedExtensionConfigById(int id) {
		RenamedExtensionConfig retVal = null;
		for (RenamedExtensionConfig rec : this.extListDial.renamedExtConfigs) {
			ExtensionConfig extConfig = rec.getExtConfig();
			if (extConfig.getId() == id) {
				retVal = rec;
				break;
			}
		}
		return retVal;
	}
	
	
	/**
	 * Shared with the dialog's drag listeners: set on the first drag callback, cleared on drop or
	 * when the last row is dragged to the end.
	 */
	public void setBeingDragged(boolean beingDragged) {
		this.beingDragged = beingDragged;
	}

	public boolean isBeingDragged() {
		return this.beingDragged;
	}
}
