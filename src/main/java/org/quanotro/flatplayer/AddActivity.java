/*
 * Lets the user browse device storage and pick audio files, then returns their URIs to the
 * activity that started it. Browsing starts at a list of storage volumes. Tapping a directory
 * replaces the list with its sorted contents, and a stack records parents for the back button.
 * Tapping a file toggles it in a checked list that each FilesAdapter shares by reference, so
 * update() after a change redraws the highlights. The checked list is kept across directory
 * changes, so picks from several folders are returned together when OK calls finishWithResult().
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class AddActivity extends Activity {
	private ListView mFileList;
	private ImageButton mOkBtn;
	private ImageButton mBackBtn;
	private ImageButton mCheckAllBtn;
	private ImageButton mUncheckAllBtn;
	private FilesAdapter mCurrentAdapter;
	private PlayerFile[] mCurrentFiles;
	/**
	 * ComparableList makes contains and remove compare by the elements' equals. Insertion order
	 * here becomes the order of the returned URIs.
	 */
	private List<PlayerFile> mCheckedFiles = new ComparableList<PlayerFile>();
	/**
	 * Holds directories to return to. The storage-volume list is never pushed, so an empty stack
	 * means back shows the root list.
	 */
	private Stack<PlayerFile> mHistory = new Stack<PlayerFile>();
	/**
	 * True while the shown list is the storage-volume list. Only setFiles changes it, and only
	 * when a listing succeeds.
	 */
	private boolean mIsRoot = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);
		
		mFileList = (ListView) findViewById(R.id.filelist);
		mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position indexes mCurrentFiles directly. This works because setFiles
				// builds the adapter from that same array.
				onSelectFile( mCurrentFiles[position] );
			}
		});

		mOkBtn = (ImageButton) findViewById(R.id.okBtn);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		
		mBackBtn = (ImageButton) findViewById(R.id.backBtn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackBtn();
			}
		});
		
		mCheckAllBtn = (ImageButton) findViewById(R.id.checkAllBtn);
		mCheckAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckAllBtn();
			}
		});
		
		mUncheckAllBtn  = (ImageButton) findViewById(R.id.uncheckAllBtn);
		mUncheckAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUncheckAll();
			}
		});

		// setup
		setRootDirectory();
		
		// check help
		HelpDialog help = new HelpDialog(this);
		help.requestAddScreenHelp();
	}
	
	/**
	 * Adds each audio file in the current directory that is not already checked and skips
	 * directories. The contains check keeps duplicates out of the result.
	 */
	private void onCheckAllBtn() {
		for( PlayerFile f : mCurrentFiles ) {
			if( isMusicFile( f ) && !mCheckedFiles.contains( f ) ) {
				mCheckedFiles.add( f );
			}
		}
		mCurrentAdapter.update();
	}
	
	private void onUncheckAll() {
		for( PlayerFile f : mCurrentFiles ) {
			if( isMusicFile( f ) ) {
				mCheckedFiles.remove( f );
			}
		}
		mCurrentAdapter.update();
	}
	

	
	/**
	 * Copies the checked URIs, in order, into a String array under "SELECTED_URIS". With nothing
	 * checked, an empty array is still returned with RESULT_OK.
	 */
	public void finishWithResult() {
		Intent intent = new Intent();
		int index = 0;
		String[] uris = new String[mCheckedFiles.size()];
		for( PlayerFile f : mCheckedFiles ) {
			uris[index++] = f.getUri().toString();
		}
		intent.putExtra("SELECTED_URIS", uris);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void onSelectFile(PlayerFile file) {
		boolean ok = true;
		// The flag is read before setDirectory because setFiles overwrites mIsRoot. For example,
		// opening /sdcard from root pushes nothing, and opening /sdcard/Music then pushes /sdcard.
		// Back pops /sdcard, and a second back with an empty stack shows root.
		boolean isRoot = mIsRoot;
		if( file.isDirectory() ) {
			// History is pushed only after a successful listing, so a directory that fails to open
			// leaves both the stack and the view unchanged.
			ok = setDirectory( file );
			if( ok && !isRoot ) {
				mHistory.push(file.getParentFile());
			}
		} else {
			if (mCheckedFiles.contains(file)) {
				mCheckedFiles.remove(file);
			} else {
				mCheckedFiles.add(file);
			}
			mCurrentAdapter.update();
		}
	}
	
	private void onBackBtn() {
		if(mHistory.isEmpty() ) {
			setRootDirectory();
		} else {
			// The popped entry is consumed even if it can no longer be listed; in that case the
			// current list stays on screen.
			setDirectory(mHistory.pop());
		}
	}
	
	/**
	 * Builds the root list from the EXTERNAL_STORAGE and SECONDARY_STORAGE environment variables
	 * under localized labels. An unset or empty variable adds no entry, so the list can hold zero,
	 * one or two drives.
	 */
	private void setRootDirectory() {
		class StorageInfo {
			String name;
			String path;
			StorageInfo(String n, String p) {name = n; path = p;}
			PlayerFile createFile() {
				return (path != null && !path.isEmpty()) ? new PlayerFile(path, name) : null;
			}
		}
		StorageInfo[] storages = new StorageInfo[] {
				new StorageInfo(getString(R.string.internal_storage), System.getenv("EXTERNAL_STORAGE")) ,
				new StorageInfo(getString(R.string.external_storage), System.getenv("SECONDARY_STORAGE")) ,
		};

		List<PlayerFile> files = new ArrayList<PlayerFile>();
		for( StorageInfo storageInfo : storages ) {
			PlayerFile file = storageInfo.createFile();
			if( file != null ) {
				files.add(file);
			}
		}
		setFiles(files.toArray(new PlayerFile[files.size()]), true);
	}
	
	private boolean setDirectory(PlayerFile dir) {
		boolean success = false;
		if( dir != null && dir.isDirectory() && dir.exists() ) {
			PlayerFile[] files = dir.listFiles();
			success = setFiles(files, false);
		}
		return success;
	}
	
	/**
	 * A null array, as from a listFiles failure, shows a toast and keeps the previous list and
	 * mIsRoot. Otherwise the array is sorted in place, filtered and given a fresh adapter.
	 */
	private boolean setFiles(PlayerFile[] files, boolean isRoot) {
		boolean success = true;
		if( files == null ) {
			Toast.makeText(this, R.string.cant_open_directory, Toast.LENGTH_LONG).show();
			success = false;
		} else {
			Arrays.sort(files); // PlayerFile implements Comparable
			mCurrentFiles = filterMusicFiles(files);
			mCurrentAdapter = new FilesAdapter(this, mCurrentFiles, mCheckedFiles, isRoot);
			mFileList.setAdapter(mCurrentAdapter);
			mIsRoot = isRoot;
		}
		return success;
	}
	
	/**
	 * Two passes put all directories first, then the audio files, each group in the sorted order.
	 * Every other file is dropped.
	 */
	private PlayerFile[] filterMusicFiles(PlayerFile[] currentFiles) {
		List<PlayerFile> musicFiles = new ArrayList<PlayerFile>();
		
		for( PlayerFile f : currentFiles ) {
			if( f.isDirectory() ) {
				musicFiles.add(f);
			}
		}
		
		for( PlayerFile f : currentFiles ) {
			if( !f.isDirectory() && isMusicFile(f) ) {
				musicFiles.add(f);
			}
		}
		
		return musicFiles.toArray( new PlayerFile[musicFiles.size()] );
	}
	
	private boolean isMusicFile(PlayerFile file) {
		// Zero-length files never count as audio. The extension is the lowercased text after the
		// last '.', so "Song.MP3" matches "mp3".
		if( !file.isDirectory() && file.length() > 0 ) {
			String validExtensions[] = new String[] { "mp3", "wma", "wav", "aac" , "flac", "ogg" };
			String ext = file.getAbsolutePath().substring( file.getAbsolutePath().lastIndexOf('.') + 1 ).toLowerCase();
			for( String validExtension : validExtensions ) {
				if( ext.equals(validExtension) ) {
					return true;
				}
			}
		} 
		return false;
	}


}
