/*
 * Feeds a ListView with one row per file, highlighting rows whose file is in the checked list. The
 * array and the checked list are the caller's own objects. The caller changes the list, then calls
 * update() so every visible row is rebuilt with its current state.
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class FilesAdapter extends BaseAdapter {
	private final Activity mActivity;
	private final PlayerFile[] mFiles;
	/**
	 * The same list the activity changes; the adapter reads it on every getView.
	 */
	List<PlayerFile> mCheckedFiles;
	private boolean isRoot;

	public FilesAdapter(Activity activity, PlayerFile[] files, List<PlayerFile> checkedFiles, boolean root) {
		mActivity = activity;
		mFiles = files;
		mCheckedFiles = checkedFiles;
		isRoot = root;
	}

	@Override
	public int getCount() {
		return mFiles.length;
	}

	@Override
	public Object getItem(int position) {
		return mFiles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlayerFile file = mFiles[position];
		// A new row is inflated on every call and convertView is ignored. This lets each row
		// switch between the selected and normal layouts as the checked state changes.
		View rowView = mActivity.getLayoutInflater().inflate(
				mCheckedFiles.contains(file) ? R.layout.filelist_element_selected
						: R.layout.filelist_element, null);

		ImageView filelistIcon = (ImageView) rowView
				.findViewById(R.id.filelistIcon);
		TextView filelistText = (TextView) rowView
				.findViewById(R.id.filelistText);

		// Directories in the root list get the drive icon, other directories get the folder icon,
		// and all files get the file icon.
		filelistIcon.setImageResource(file.isDirectory() ? (isRoot ? R.drawable.drive : R.drawable.folder) : R.drawable.file);
		filelistText.setText(file.getName());

		return rowView;
	}
	
	public void update() {
		notifyDataSetChanged();
	}
}
