/*
 * Lets the user browse an archive handed in by an intent, open single entries in other apps, and
 * extract a folder or the whole archive to storage. Every read goes through openArchiveStream,
 * which opens a new sequential stream on the content URI. Loading, opening one entry and
 * extracting therefore each rescan the archive from its start. The loading and extraction threads
 * report back only through the two Handlers, which run on the main thread and update the adapter,
 * dialogs and toasts. The tree built at load time feeds the adapter, and the adapter's current
 * node decides what an extract covers.
 */
package mn.goody.android.arcviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class ArchiveViewer extends ListActivity {
	static final String TAG = "GoodyArcViewer";

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	static final int EXTRACT_DIALOG = 0;
	static final int LOAD_PROGRESS_DIALOG = 1;
	static final int EXTRACT_PROGRESS_DIALOG = 2;
	
	/**
	 * Used both for stream buffering and for the copy buffers.
	 */
	static final int IO_BUFFER_SIZE = 16 * 1024;
	
	private Uri contentUri;
	private String mimeType;
	
	/**
	 * Set from the extract dialog and shown in the success message.
	 */
	private String extract_path = "/sdcard";
	private String selectedEntryFullName = "";
	private String selectedEntryName = "";
	/**
	 * Assigned only when onCreateDialog builds EXTRACT_PROGRESS_DIALOG, so it is null until that
	 * dialog has been shown once.
	 */
	private ProgressDialog extractProgressDialog;
	/**
	 * Denominator for extraction percentages: the byte size of the chosen folder, or of the whole
	 * archive.
	 */
	private long progressSize = 0L;
	/**
	 * Sum of entry sizes, computed by the loading thread.
	 */
	private long archiveSize;
	
	/**
	 * Temp files handed to viewer apps; onDestroy deletes them.
	 */
	private Vector<File> _tmpFiles = new Vector<File>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        AdManager.setTestDevices(new String[] { "emulator" });
        
        // The spinner stays up until loadCompletedHandler receives the loading thread's message.
        showDialog(LOAD_PROGRESS_DIALOG);
        
        contentUri = getIntent().getData();
        // If no type can be resolved, the type set explicitly on the intent is tried instead.
        mimeType = getIntent().resolveType(this);
        if(mimeType == null)
        	mimeType = getIntent().getType();
       
        Log.d(TAG, "Content Uri: " + contentUri);
        Log.d(TAG, "MIME: " + mimeType);
        
        tree = new ArchiveTree();
		treeAdapter = new ArchiveTreeAdapter(this, tree);
		treeAdapter.setCurrentNode(null);
		setListAdapter(treeAdapter);
        
        // Reading the archive can be slow, so it runs off the main thread.
        LoadArchiveThread thread = new LoadArchiveThread();
        thread.start();
    }
   
    /**
     * Runs on the main thread, so it may touch the dialog and the adapter that the loading thread
     * must not.
     */
    final Handler loadCompletedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissDialog(LOAD_PROGRESS_DIALOG);	
			
			// Let's notify Adapter that we have finished to populate tree and therefore data changed
			treeAdapter.setTree(tree);
			treeAdapter.notifyDataSetChanged();
			
			// If we have a message show it with Toast
			String result = msg.getData().getString("result");
			if(result != null && result.length() > 0) {
				toast(result);
			}
		}
	};
	
    
    /**
     * Picks a reader by substring match on the MIME type. It returns null when the type is null,
     * matches no case, or opening fails. Each call returns a new stream positioned before the
     * first entry, which the caller must close.
     */
    private ArchiveInputStream openArchiveStream() {
    	ArchiveInputStream archiveStream = null;

    	if(mimeType == null) 
			return null;
    	
        try {
	        if(mimeType.contains("application/zip"))
	    		archiveStream = new ZipArchiveInputStream(new BufferedInputStream(ArchiveViewer.this.getContentResolver().openInputStream(contentUri), IO_BUFFER_SIZE));
	    	else if(mimeType.contains("application/x-tar") || mimeType.contains("application/tar")) 
	    		archiveStream = new TarArchiveInputStream(new BufferedInputStream(ArchiveViewer.this.getContentResolver().openInputStream(contentUri), IO_BUFFER_SIZE));
	    	else if(mimeType.contains("application/x-gzip") || mimeType.contains("application/x-compressed") || mimeType.contains("application/gzip") || mimeType.contains("application/x-gtar-compressed")) 
	    		archiveStream = new TarArchiveInputStream(
	    				new GzipCompressorInputStream(
	    				new BufferedInputStream(ArchiveViewer.this.getContentResolver().openInputStream(contentUri), IO_BUFFER_SIZE)));
	    	else if(mimeType.contains("application/java-archive") || mimeType.contains("application/x-jar"))
	    		archiveStream = new JarArchiveInputStream(new BufferedInputStream(ArchiveViewer.this.getContentResolver().openInputStream(contentUri), IO_BUFFER_SIZE));
        } catch(Exception e) {
        	e.printStackTrace();
        }

        return archiveStream;
    }
    
    
    /**
     * Orders directories before files, then by name, so a directory "z/" sorts before a file
     * "a.txt". Two entries of the same kind and name compare as 0, so a TreeSet keeps only one of
     * them.
     */
    public class ArchiveEntryComparator implements Comparator<ArchiveEntry> {
    	public int compare(ArchiveEntry e1, ArchiveEntry e2) {
    		if(e1.isDirectory() && !e2.isDirectory())
    			return -1;
    		else if(!e1.isDirectory() && e2.isDirectory()) 
    			return 1;
    		else
    			return e1.getName().compareTo(e2.getName());
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	ArchiveTree.Node selNode = treeAdapter.getItem(position);
    	
    	// A directory opens in the list. A file is extracted to a temp file and offered to other
    	// apps.
    	if(selNode.getReference().isDirectory()) {
    		treeAdapter.setCurrentNode(selNode);
    		treeAdapter.notifyDataSetChanged();
    	} else {
    		File temp_file = null;
    		try {
    			// extractFile returns null after it has toasted its own error. Only
    			// createTempFile's IOException reaches the catch below.
    			temp_file = extractFile(selNode.getReference(), File.createTempFile("arcviewer", null));
    		} catch(IOException e) {
    			toast(e.getMessage());
    		}
    		
    		if(temp_file != null) {
    			// Remember this file so it gets deleted when the activity is destroyed
    			_tmpFiles.add(temp_file);
    			
    			try {
	    			Intent intent = new Intent();
	    			intent.setAction(android.content.Intent.ACTION_VIEW);
	    			intent.setData(Uri.fromFile(temp_file));
	    			// The MIME type comes from the entry's extension and may be null.
	    			intent.setDataAndType(Uri.fromFile(temp_file), MimeType.getInstance().getType(selNode.getReference().getName()));
	    			startActivity(intent);
    			} catch(ActivityNotFoundException e) {
    				toast(getString(R.string.no_activity_found_for_file));
    			}
    		}
    	}
    }  

    private ArchiveTree tree;
    private ArchiveTreeAdapter treeAdapter;
    
    /**
     * Both buttons change the adapter's current node, then refresh the list.
     */
    public void btn_up_click(View v) {
    	if(treeAdapter != null) {
    		treeAdapter.goUp();
    		treeAdapter.notifyDataSetChanged();
    	}
    }
    
    public void btn_root_click(View v) {
    	if(treeAdapter != null) {
    		treeAdapter.goRoot();
    		treeAdapter.notifyDataSetChanged();
    	}
    }
    
    public void btn_extract_click(View v) {
        showDialog(EXTRACT_DIALOG);     
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
	    	case EXTRACT_DIALOG:
	    		LayoutInflater factory = LayoutInflater.from(this);
	            final View viewExtractDialog = factory.inflate(R.layout.extract_dialog, null);
	            final EditText editDestFolder = (EditText) viewExtractDialog.findViewById(R.id.to_folder);
	            // Default destination, shown for the user to edit.
	            editDestFolder.setText("/sdcard");
	            final String extracting = getString(R.string.extract_progress_text);
	            
	            dlg = new AlertDialog.Builder(ArchiveViewer.this)
		            .setTitle(R.string.extract_dlg_title)
		            .setView(viewExtractDialog)
		            .setPositiveButton(R.string.extract_button, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	extract_path = editDestFolder.getText().toString();
		                	
		                	File target = new File(extract_path);
		                	// mkdirs also returns false when the folder already exists, so success
		                	// is judged by exists().
		                	target.mkdirs();
		                	if(!target.exists()) {
		                		toast(getString(R.string.directory_creation_failed));
		                	} else {
			            		// showDialog must come first: on first use it creates the dialog
			            		// and sets extractProgressDialog, which the next lines use.
			            		showDialog(EXTRACT_PROGRESS_DIALOG);
			            		extractProgressDialog.setProgress(0);
			            		
			            		// With a current node, only entries whose names start with that
			            		// node's name are extracted, and the node's size drives the
			            		// percentage.
			            		if(treeAdapter.getCurrentNode() != null) {
			            			selectedEntryFullName = treeAdapter.getCurrentNode().getReference().getName();
			            			extractProgressDialog.setMessage(extracting + " '" + treeAdapter.getCurrentNode().getNodeName() + "'");
			            			progressSize = treeAdapter.getCurrentNode().getNodeSize();
			            		} else {
			            			// An empty prefix matches every entry, so the whole archive is
			            			// extracted.
			            			selectedEntryFullName = "";
			            			progressSize = archiveSize;
			            			extractProgressDialog.setMessage(extracting + "...");
			            		}
			                	
			                	// The thread gets its own new stream and reports through handler.
			                	ExtractThread thread = new ExtractThread(handler, openArchiveStream(), selectedEntryFullName, target);
		                		thread.start();
		                	}
		                }
		            })
		            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                }
		            })
		            .create();
	    		break;
	    	case LOAD_PROGRESS_DIALOG:
	    		dlg = new ProgressDialog(this);
	    		((ProgressDialog) dlg).setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		((ProgressDialog) dlg).setMessage(getString(R.string.loading));
	    		break;
	    	case EXTRACT_PROGRESS_DIALOG:
	    		// Kept in a field so the extract button and handler can update it.
	    		extractProgressDialog = new ProgressDialog(this);
	    		extractProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    		extractProgressDialog.setMessage(getString(R.string.extract_progress_text));
	    		extractProgressDialog.setMax(100);
	    		dlg = extractProgressDialog;
	    		break;
        }
        return dlg;
    }

    
    /**
     * Scans the entire archive and writes the data of every entry with the same name into target.
     * On an error target is deleted, the archive error is toasted and null is returned.
     */
    private File extractFile(ArchiveEntry entry, File target) {
    	ArchiveInputStream archiveStream = null;
    	BufferedOutputStream out = null;
    	try {
	    	archiveStream = openArchiveStream();
	    	ArchiveEntry e;
	    	byte[] buffer = new byte[IO_BUFFER_SIZE];
	    	// The whole archive is scanned. If several entries have the same name, the last one's
	    	// data ends up in target.
	    	while((e = archiveStream.getNextEntry())!=null) {
				if(e.getName().equals(entry.getName())) {
					out = new BufferedOutputStream(new FileOutputStream(target), IO_BUFFER_SIZE);
					int size;
					while(true) {
						size = archiveStream.read(buffer, 0, buffer.length);
						if (size == -1)
							break;
						out.write(buffer, 0, size);
					} 
					out.flush();
					out.close();
				}
	    	}
	    	
    	} catch(Exception ex) {
    		Log.e(TAG, ex.toString());
    		target.delete();
    		toast(getString(R.string.archive_error));
    		return null;
    	} finally {
    		// These closes are wrapped, so a stream that was never opened or a failing close is
    		// ignored.
    		try { out.close(); } catch(Exception e) {}
    		try { archiveStream.close(); } catch(Exception e) {}
    	}
    	// If no entry matched, target is returned as the empty temp file.
    	return target;
    }
    
    public void toast(String info) {
    	Toast toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
    	toast.show();
    }

    /**
     * Copies every entry under one name prefix into a target folder, sending percentage updates
     * and one final message to mHandler.
     */
    private class ExtractThread extends Thread {
    	Handler mHandler;
    	String entry;
    	ArchiveInputStream archiveStream;
    	File target;
    	
    	ExtractThread(Handler h, ArchiveInputStream in, String e, File f) {
    		mHandler = h;
    		entry = e;
    		archiveStream = in;
    		target = f;
    	}
    	
    	/**
    	 * Compares canonical paths. With base /sdcard/out, the path /sdcard/out/a/b is inside, and
    	 * base itself counts as inside.
    	 */
    	private boolean isInsideFolder(File base, File file) throws IOException {
    		String basePath = base.getCanonicalPath();
    		String filePath = file.getCanonicalPath();
    		if(filePath.equals(basePath))
    			return true;
    		// The appended separator stops /sdcard/outside/x from matching base /sdcard/out.
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		return filePath.startsWith(prefix);
    	}
        
        public void run() {
        	if(archiveStream!=null) {
        		Message final_msg = mHandler.obtainMessage();
        		Bundle b = new Bundle();
        		BufferedOutputStream out = null;
        		
	        	try {
		        	ArchiveEntry e; 
		        	byte[] buffer = new byte[IO_BUFFER_SIZE];
		        	// Total bytes written so far, used for progress reporting
		        	long current_size = 0;
		        	
		        	while((e = archiveStream.getNextEntry())!=null) {
						if(e.getName().startsWith(entry)) {
							
							// The prefix is cut off the name. With prefix "docs/", the entry
							// "docs/a/b.txt" goes to target/a/b.txt, and "docs/" itself maps to
							// target.
							File dest_file = new File(target, e.getName().substring(entry.length()));
							// Entries whose names resolve outside target, for example through
							// "..", are logged and skipped.
							if(!isInsideFolder(target, dest_file)) {
								Log.w(TAG, "Skipping entry outside of destination folder: " + e.getName());
								continue;
							}
							if(e.isDirectory()) {
								dest_file.mkdirs();
								continue;
							}
							
							// Archives need not hold an entry for each folder.
							dest_file.getParentFile().mkdirs();
							out = new BufferedOutputStream(new FileOutputStream(dest_file), IO_BUFFER_SIZE);
							int size;
							while(true) {
								size = archiveStream.read(buffer, 0, buffer.length);
								
								if (size == -1)
									break;
								
								out.write(buffer, 0, size);
								// Only bytes written for matching files count toward progress.
								current_size += size;
							}
							
							out.flush();
							out.close();
							
		            		// The guard avoids dividing by zero. For example, 4096 bytes written
		            		// of 16384 gives 100*4096/16384 = 25.
		            		if(progressSize > 0) {
		            			Message msg = mHandler.obtainMessage();
		            			Bundle bundle = new Bundle();
								bundle.putInt("progress", (int)(100L*current_size/progressSize));
								msg.setData(bundle);
								mHandler.sendMessage(msg);
							}
						}
		        	}		
		        	
		        	// Progress 100 makes handler close the dialog and toast this text.
		        	b.putString("msg", getString(R.string.extraction_success, extract_path));
	            	b.putInt("progress", 100);
	            	final_msg.setData(b);
	            	
	        	} catch(IOException ioException) {
	        		ioException.printStackTrace();
	        		
	        		b.putString("msg", ioException.getMessage());
	            	b.putInt("progress", 100);
	            	final_msg.setData(b);
	        	} finally {
	        		try { out.close(); } catch(Exception e) {}
	        		try { archiveStream.close(); } catch(Exception e) {}
	        		
	            	// Sent from finally, so it goes out on success and on IOException alike.
	            	mHandler.sendMessage(final_msg);
	            }
        	}
        }
        
    }
    
    /**
     * Created on the main thread, so progress from ExtractThread is applied there.
     */
    final Handler handler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		int progress = msg.getData().getInt("progress");    		
            extractProgressDialog.setProgress(progress);
            // A progress of 100 or more closes the dialog and toasts any non-empty message.
            if(progress>=100) {
            	dismissDialog(EXTRACT_PROGRESS_DIALOG);
            	
            	String s = msg.getData().getString("msg");
            	if(s!=null && s.length()>0)
            		toast(s);
            }
        }
    };
    
    
    private class LoadArchiveThread extends Thread {
        public void run() {
        	String result_msg = "";
        	
        	try {
        		// MIME types are loaded here, before any entry can be opened. If loading fails,
        		// the error is only logged.
        		MimeType.getInstance().addMimeTypeFile(getResources().openRawResource(R.raw.mime));
        	} catch(Throwable ex) {
        		Log.e(TAG, "Cannot load mime types", ex);
        	}
        	
        	ArchiveInputStream archiveStream = openArchiveStream();
        	
        	// Reading the whole archive checks that it is valid, and the TreeSet sorts the
        	// entries.
        	if(archiveStream != null) {
        		// Reads whole file to check is it valid archive and it helps to sort archive entries by using TreeSet
        		archiveSize = 0;
        		TreeSet<ArchiveEntry> treeSet = new TreeSet<ArchiveEntry>(new ArchiveEntryComparator());
        		
	        	try {
		        	ArchiveEntry e;
		        	
		        	while((e = archiveStream.getNextEntry())!=null) {
		        		treeSet.add(e);
		        		// This total becomes progressSize when no folder is selected.
		        		archiveSize += e.getSize();
		        	}
		        	
				} catch(IOException ioException) {
					ioException.printStackTrace();
				} finally {
					if(archiveStream != null)
						try { archiveStream.close(); } catch(Exception e) {}
				}
	        	
	        	// Entries go into a new tree in comparator order, directories first; the handler
	        	// hands it to the adapter on the main thread, so the list never sees it half built.
	        	tree = new ArchiveTree();
	        	for(Iterator<ArchiveEntry> it = treeSet.iterator(); it.hasNext(); tree.insert(it.next()));
        	} else {
        		// A null stream means the type was unknown or the archive could not be opened.
        		result_msg = getString(R.string.invalid_archive);
        	}
        	
        	// Sent in every case, so the spinner is always dismissed.
        	Message final_msg = loadCompletedHandler.obtainMessage();
        	Bundle b = new Bundle();
        	b.putString("result", result_msg);
        	final_msg.setData(b);
        	loadCompletedHandler.sendMessage(final_msg);
        }
    }
    
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "ON DESTROY");
    	
    	// Delete all temp files 
    	for(Enumeration<File> e = _tmpFiles.elements(); e.hasMoreElements(); ) {
    		File file = e.nextElement();
    		try {
    			file.delete();
    		} catch(Throwable th) {}
    	}
    	super.onDestroy();
    } 
}
