package mn.goody.android.arcviewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.compress.archivers.ArchiveEntry;

/** hierarchical adapter from data structure tree to the list view */
public class ArchiveTreeAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArchiveTree mTree; 				// hierarchy of all nodes
	/**
	 * null stands for the top level, whose items are the tree's roots.
	 */
	private ArchiveTree.Node current_node;             	// current Node in the hierarchy we are located in	

	private static final String TAG = "ArchiveTreeAdapter";
	
	private Drawable icon_folder;
	private Drawable icon_img;
	private Drawable icon_web;
	private Drawable icon_packed;
	private Drawable icon_text;
	private Drawable icon_audio;
	
	private String[] ext_img;
	private String[] ext_web;
	private String[] ext_packed;
	private String[] ext_audio;

	
	/** creates a new hierarchical adapter for the given tree */
	public ArchiveTreeAdapter(Context context, ArchiveTree tree) {
		mTree = tree;
		mInflater = LayoutInflater.from(context);
		
		icon_folder = context.getResources().getDrawable(R.drawable.folder);
		icon_img = context.getResources().getDrawable(R.drawable.image_x_generic);
		icon_web = context.getResources().getDrawable(R.drawable.text_html);
		icon_packed = context.getResources().getDrawable(R.drawable.package_x_generic);
		icon_text = context.getResources().getDrawable(R.drawable.text_x_generic);
		icon_audio = context.getResources().getDrawable(R.drawable.audio_x_generic);
		
		ext_img = context.getResources().getStringArray(R.array.fileEndingImage);
		ext_web = context.getResources().getStringArray(R.array.fileEndingWebText);
		ext_packed = context.getResources().getStringArray(R.array.fileEndingPackage);
		ext_audio = context.getResources().getStringArray(R.array.fileEndingAudio);
	}
	
	/** adds an archive entry to the adapters hierarchical tree */
	public void addItem(ArchiveEntry e) {
		mTree.insert(e);
	}

	/** sets the whole tree of this adapter */
	public void setTree(ArchiveTree tree) {
		// current_node is left as is, so it may still point into the previous tree.
		mTree = tree;
	}

	/** sets the current node pointer to a different node */
	public void setCurrentNode(ArchiveTree.Node node) {
		current_node = node;
	}
	
	/** @return the current node pointer */
	public ArchiveTree.Node getCurrentNode() {
		return current_node;
	}

	/** moves upwards in hierarchy, if possible */
	public void goUp() {
		// From a root node this yields null, which is the top level.
		if (current_node != null)
			current_node = current_node.getParent();
	}	

	/** moves to the root directory of our hierarchy */
	public void goRoot() {
		current_node = null;
	}
	
	/** @return the size of the current level */
	public int getCount() {
		// Positions index the children of current_node, or the roots when it is null.
		return ((current_node == null) ? mTree.getRoots().size() : current_node.getChildren().size());
	}

	/** @return the item at the given position of the current level */
	public ArchiveTree.Node getItem(int position) {
		return ((current_node == null) ? mTree.getRoots().get( position) : current_node.getChildren().get( position));
	}
	
	/** @return allways false */ 
	public boolean areAllItemsSelectable() {
		return false;
	}

	/** @return position */
	public long getItemId(int position) {
		// Ids repeat across levels, since each is only a position within the current one.
		return position;
	}
	
	/** 
	 * check if e ends with one of the endings of the given string array
	 * @param e			String e, that should end with some of the given array strings
	 * @param as		String array filled with endings
	 * @return true if one of the strings of as ends the given String, else false
	 */
	private boolean checkEndsWithInStringArray(String e, String[] as) {
		// Case-sensitive suffix match. The first matching ending returns true.
		for(String aEnd : as) 
	    	if (e.endsWith(aEnd))
	    		return true;
			
	    return false;
	}
	
	/** view */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Reuses a recycled row view when the list supplies one.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.entry_view, parent, false);
		} else {
			v = convertView;
		}

		// get elements
		ArchiveTree.Node n = getItem(position);
		// Only the last path segment is shown and matched for the icon. Directories get the folder
		// icon before any suffix test. After that, the image, web, package and audio arrays are
		// tried in that order, and the first hit wins.
		String filename = n.toString();

		// bind filename
		TextView vText = (TextView) v.findViewById(R.id.text);

		// set the name of current archive entry
		vText.setText(filename);
		
		// define the actual icon drawable
		Drawable actual_icon;
		
		// ** choose an icon for this item
		if (n.getReference().isDirectory())
			actual_icon = icon_folder;
		else if (checkEndsWithInStringArray(filename, ext_img))
			actual_icon = icon_img;
		else if (checkEndsWithInStringArray(filename, ext_web))
			actual_icon = icon_web;
		else if (checkEndsWithInStringArray(filename, ext_packed))
			actual_icon = icon_packed;
		else if (checkEndsWithInStringArray(filename, ext_audio))
			actual_icon = icon_audio;
		else
			actual_icon = icon_text;
		
		//bind the icon
		ImageView vIcon = (ImageView) v.findViewById(R.id.icon);
		vIcon.setImageDrawable(actual_icon);
		
		// bind the size
		TextView vSize = (TextView) v.findViewById(R.id.size);
		// Shows the entry's own size, which is empty for zero.
		vSize.setText(n.getSizeString());
		
		return v;
	}

}
