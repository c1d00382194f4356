package ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import exception.PathNotFoundException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import me.mill.vmuz.R;

/*Class for choise files dialog*/
public final class FileDialog {
	/*List entry for parent directory*/
	private static final String PARENT_DIR = "/";

	/*event of file choise*/
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    /*event of directory choise*/
    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }

    /*preferences*/
    private boolean _selectDirectoryOption;
    private String _fileEndsWith;
    private String _selectButtonText;
    
    private File _currentPath;
    
    /*file listener list*/
    private ListenerList<FileSelectedListener> _fileListenerList =  new ListenerList<FileSelectedListener>();
    /*directory listener list*/
    private ListenerList<DirectorySelectedListener> _dirListenerList =  new ListenerList<DirectorySelectedListener>();
    
    /*view*/
    private final Activity _activity;    
    /*file list for choise*/
    private String[] _fileList;
    
    /*instance of log tag*/
    private final String TAG = getClass().getName();

    /*Construct FileDialog.
	 *@param activity - activity associated with Dialog
	 *@param initialPath - initial path, external storage is used if it doesn't exist
	 *@throws PathNotFoundException - if file list of the path can't be read
	 * */
    public FileDialog(Activity activity, File initialPath) throws PathNotFoundException 
    {
        _activity = activity;
        _selectButtonText = "Select directory";
               
        // A missing initial path is replaced by the external storage root; an unreadable one still
        // throws from loadFileList.
        if (!initialPath.exists())
        {
        	initialPath = Environment.getExternalStorageDirectory();
        }
      
        // The first listing is built here with _selectDirectoryOption false and a null
        // _fileEndsWith, so only directories appear; the filter setters list it again.
        loadFileList(initialPath);
    }
    
    /*set select button text*/
    public void setSelectButtonText(CharSequence selectButtonText) {
		_selectButtonText = selectButtonText.toString();
	}

    /*add file selected listener*/
    public void addFileListener(FileSelectedListener listener)
    {
        _fileListenerList.add(listener);
    }
    
    /*remove file listener*/
    public void removeFileListener(FileSelectedListener listener)
    {
    	_fileListenerList.remove(listener);
    }
    
    /*set select directory option*/
    public void setSelectDirectoryOption(boolean selectDirectoryOption) throws PathNotFoundException
    {
        // The current directory is listed again with the new filter.
        _selectDirectoryOption = selectDirectoryOption;
        loadFileList(_currentPath);
    }

    /*add directory selected listener*/
    public void addDirectoryListener(DirectorySelectedListener listener)
    {
        _dirListenerList.add(listener);
    }
    
    /*remove directory listener*/
    public void removeDirectoryListener(DirectorySelectedListener listener)
    {
        _dirListenerList.remove(listener);
    }
    
    /*show choise file dialog*/
    public void show() 
    {
        createFileDialog().show();
    }

    /*create choise file dialog*/
    private Dialog createFileDialog() 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
       
        builder.setTitle(_currentPath.getPath());
        if (_selectDirectoryOption) {
            builder.setPositiveButton(_selectButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Selects the directory currently shown, not a list entry.
                    Log.d(TAG, _currentPath.getPath());
                    fireDirectorySelectedEvent(_currentPath);
                }
            });
        }
      
        builder.setItems(_fileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String fileChosen = _fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                // Opening a directory rebuilds the list and shows a fresh dialog titled with the
                // new path. If the listing fails, a toast is shown instead.
                if (chosenFile.isDirectory()) {
                	try
                	{
                		loadFileList(chosenFile);
                		// The old dialog is closed before show() builds the new one.
                		dialog.cancel();
                        dialog.dismiss();
                        show();
                	}
                	catch (PathNotFoundException e) {
                		Toast.makeText(_activity.getApplicationContext(), _activity.getString(R.string.directory_open_error), 
                        		Toast.LENGTH_SHORT).show();
                	}
                }
                else fireFileSelectedEvent(chosenFile);
            }
        });
        
        return builder.show();
    }
   
    
	/*fire file selected event*/
	private void fireFileSelectedEvent(final File file)
    {
		_fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
            public void fireEvent(FileSelectedListener listener)
            {
            	listener.fileSelected(file);
            }
        });
    }
	
	/*fire directory selected event*/
	private void fireDirectorySelectedEvent(final File directory)
    {
		_dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
            public void fireEvent(DirectorySelectedListener listener)
            {
            	listener.directorySelected(directory);
            }
        });
    }

    /*!Load file list on path.
     * @param path - initial path
     * @throws PathNotFoundException - file list of the path can't be read
     * */
    private void loadFileList(File path) throws PathNotFoundException
    {
        List<String> r = new ArrayList<String>();
        // A path that does not exist yields an empty list, not an exception.
        if (path.exists()) {
            // The filesystem root has no parent, so it gets no "/" entry.
            if (path.getParentFile() != null) r.add(PARENT_DIR);
           
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Unreadable entries are hidden from the list.
                    if (!sel.canRead()) 
                    	return false;
                    if (_selectDirectoryOption) {
                        return sel.isDirectory();
                    }
                    else {
                        // Case-insensitive suffix match. For example, suffix ".MP3" is stored as
                        // ".mp3" and matches "Song.Mp3". With no suffix set, only directories
                        // pass.
                        boolean endsWith = _fileEndsWith != null? filename.toLowerCase().endsWith(_fileEndsWith) : false;
                        return endsWith || sel.isDirectory();                    
                    }
                }
            };
            
            String[] names = path.list(filter);
            // File.list returns null when the path is not a directory or cannot be read.
            if (names == null) throw new PathNotFoundException("returned NULL on path.fileList()");
            
            for (String file : names) {
                r.add(file);
            }
        }
        
        // The parent entry comes first; the other entries keep the order File.list returned. The
        // path becomes current only once it is listed, so a failed listing keeps the old one.
        _currentPath = path;
        _fileList = r.toArray(new String[]{});
    }
    
    /*!Get chosen file.
     * @param fileChosen - name of file
     * @return file with specified name on current directory
     * */
    private File getChosenFile(String fileChosen)
    {
        // The parent entry is only listed when a parent exists, so this does not return null for a
        // listed entry.
        if (fileChosen.equals(PARENT_DIR)) return _currentPath.getParentFile();
        else return new File(_currentPath, fileChosen);
    }
    
    /*!Set ends with files.
     * @param fileEndsWith - ends with string
     * */
    public void setFileEndsWith(String fileEndsWith) throws PathNotFoundException
    {
        // Lowercased once here so the filter compares lowercase with lowercase. The current
        // directory is listed again with the new filter.
        _fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
        loadFileList(_currentPath);
    }
}
