package com.lf.android.javainfo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lf.android.javainfo.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Provides a view with files to be selected.
 * 
 * Fires {@link PropertyChangeEvent} with:
 * <ul>
 * <li>{@link com.lf.android.javainfo.view.FileList#PROP_DIRECTORY_CHANGED DIRECTORY_CHANGED}
 * <li>{@link com.lf.android.javainfo.view.FileList#PROP_SELECTION_CHANGED SELECTION_CHANGED}
 * </ul>
 *
 */
public class FileList extends ListView implements AdapterView.OnItemClickListener
{
  
  /**
   * Property name of the current directory.
   * 
   * Event types:
   *   String, File, File
   * 
   */
  public static final String PROP_DIRECTORY_CHANGED = "DIRECTORY_CHANGED";
  
  /**
   * Property name of a changed file selection.
   * 
   * Event types:
   *   String, File, File
   * 
   */
  public static final String PROP_SELECTION_CHANGED = "SELECTION_CHANGED";

  protected File currentDir = null;

  protected FileArrayAdapter adapter = null;

  /**
   * Marker for the ".." row. It is always compared by identity (==), never by equals, so only this
   * one instance is treated as the parent entry.
   */
  protected File parentDir = new File("..");

  protected Vector<PropertyChangeListener> listeners = null;
  
  public FileList(Context context)
  {
    super(context);
    init();
  }

  public FileList(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public FileList(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    // The view listens to its own item clicks. Replacing this listener stops navigation and
    // selection events.
    super.setOnItemClickListener(this);
  }

  /**
   * Set the current directory.
   */
  public void setDirectory(File dir)
  {
    fill(dir);
  }
  
  /**
   * Get the current directory.
   */
  public File getDirectory()
  {
    return currentDir;
  }

  /**
   * Add a property change listener for this view.
   */
  public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (listeners == null)
    {
      listeners = new Vector<PropertyChangeListener>(0);
    }
    listeners.addElement(listener);
  }

  /**
   * Remove a property change listener.
   */
  public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (listeners == null)
    {
      return;
    }
    listeners.removeElement(listener);
  }

  /**
   * Sets currentDir before listing, so a listing that throws still leaves the new directory
   * current. The change event fires in either case.
   */
  private void fill(File dir)
  {
    File olddir = currentDir;
    currentDir = dir;
    try
    {
      File[] entries = dir.listFiles();
      // listFiles returns null for a non-directory or an I/O error. An empty list is shown then.
      if (entries == null)
      {
        entries = new File[0];
      }

      entries = FileList.sortFilesWindows(entries, true);
      // ".." is only added when a parent exists, so the parent-row branch in onItemClick always
      // gets a non-null getParentFile.
      if (currentDir.getParentFile() != null) // add parent dir where available
      {
        File[] copy = new File[entries.length + 1];
        copy[0] = parentDir;
        // Skips the copy when the directory is empty and the array holds only "..".
        if (copy.length >= 2)
        {
          System.arraycopy(entries, 0, copy, 1, entries.length);
        }
        entries = copy;
      }
      adapter = new FileArrayAdapter(super.getContext(), R.layout.entry,
          entries);
      super.setAdapter(adapter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    firePropertyChanged(PROP_DIRECTORY_CHANGED, olddir, currentDir);
  }

  /**
   * Sort the files, directories first.
   * @param unsorted the files to sort
   * @param nameonly sort by name if true, otherwise by path
   * @return unsorted the same array with sort applied
   */
  public static File[] sortFilesWindows(File[] unsorted, boolean nameonly)
  {
    Vector<File> dirsorter = new Vector<File>(0);
    Vector<File> filesorter = new Vector<File>(0);
    for (File file : unsorted)
    {
      if (file.isDirectory())
      {
        dirsorter.addElement(file);
      }
      else
      {
        filesorter.addElement(file);
      }
    }

    if (nameonly) // sort by name
    {
      // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones.
      Comparator<File> comparator = new Comparator<File>()
      {
        public int compare(File o1, File o2)
        {
          return o1.getName().compareTo(o2.getName());
        }

        public boolean equals(File obj)
        {
          return obj != null;
        }
      };
      Collections.sort(dirsorter, comparator);
      Collections.sort(filesorter, comparator);
    }
    else // sort by path
    {
      // Uses File's natural ordering, which compares whole paths.
      Collections.sort(dirsorter);
      Collections.sort(filesorter);
    }

    // Directories plus files equal the input length, so writing back into the input array never
    // overruns it.
    int index = 0; // resulting array
    for (File file : dirsorter)
    {
      unsorted[index] = file;
      index++;
    }
    for (File file : filesorter)
    {
      unsorted[index] = file;
      index++;
    }
    dirsorter.removeAllElements();
    filesorter.removeAllElements();
    return unsorted;
  }

  private class FileArrayAdapter extends ArrayAdapter<File>
  {
    private int layoutid = -1;

    private File[] entries = null;

    public FileArrayAdapter(Context context, int textviewresourceid, File[] entries)
    {
      super(context, textviewresourceid, entries);
      layoutid = textviewresourceid;
      this.entries = entries;
    }

    @Override
    public File getItem(int i)
    {
      return entries[i];
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent)
    {
      if (convertview == null)
      {
        LayoutInflater vi = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertview = vi.inflate(layoutid, null);
      }
      File entry = entries[position];

      ImageView entryimage = (ImageView) convertview.findViewById(R.id.entry_image);
      if (entry.isDirectory())
      {
        entryimage.setImageResource(R.drawable.folder);
      }
      else if (entry != parentDir)
      {
        entryimage.setImageResource(R.drawable.document);
      }

      TextView entryname = (TextView) convertview.findViewById(R.id.entry_name);
      if (entry == parentDir)
      {
        entryname.setText("..");
      }
      else
      {
        entryname.setText(entry.getName());
      }

      TextView entrydrwx = (TextView) convertview.findViewById(R.id.entry_drwx);
      TextView entrysize = (TextView) convertview.findViewById(R.id.entry_size);
      TextView entrymodified = (TextView) convertview.findViewById(R.id.entry_modified);
      if (entry == parentDir)
      {
        entrydrwx.setText(super.getContext().getString(R.string.javainfo_chooser_parent));
        // Recycled rows may carry the ".." width, so the width is set again for every row.
        entrydrwx.getLayoutParams().width = entryname.getLayoutParams().width;
        entrysize.setText("");
        entrymodified.setText("");
      }
      else
      {
        entrydrwx.setText(getDRWX(entry));
        // Layout widths are in pixels.
        entrydrwx.getLayoutParams().width = 50;
        entrysize.setText(generateShortKB(entry.length()));
        String isodate = null;
        try
        {
          // Two spaces separate the date from the time.
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
          isodate = formatter.format(new Date(entry.lastModified()));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        entrymodified.setText(isodate != null ? isodate : "");
      }
      return convertview;
    }
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The click position indexes the same array the adapter was built from.
    File entry = adapter.getItem(position);
    if (entry == parentDir)
    {
      fill(currentDir.getParentFile());
    }
    else
    {
      if (entry.isDirectory())
      {
        // Entering a directory reuses fill, which fires DIRECTORY_CHANGED.
        fill(new File(entry.getPath()));
      }
      else
      {
        // The old value is null, so each click on a file fires, even on the same file again.
        firePropertyChanged(PROP_SELECTION_CHANGED, null, adapter.getItem(position));
      }
    }
  }

  /**
   * @param file the file to be read.
   * @return a textual representation of the files permissions:
   *   A directory is marked with d at the beginning followed by r, w or - for 
   *   read, write, no access and always an x at the end.
   */
  public static String getDRWX(File file)
  {
    // "x" is appended unconditionally; execute permission is not checked.
    String result = (file.isDirectory() ? "d" : "-") + (file.canRead() ? "r" : "-")
        + (file.canWrite() ? "w" : "-") + "x";
    return result;
  }

  /**
   * @param value the size to be transformed
   * @return a KB representation of the value like 2048 = 2 KB
   */
  public static String generateShortKB(long value)
  {
    // Floors bytes to whole KB. For example, 2048 gives 2 and 1500 gives 1. The cast to int
    // saturates for very large sizes.
    int shortval = (int) Math.floor((double) value / 1024);
    // Only sizes 0 to 1023 floor to 0, and they are shown as "1 KB". Negative values already floor
    // to -1 or lower.
    if (shortval == 0) // if shortval = 0 then put at least 1
    {
      shortval = (value >= 0 ? 1 : -1); // take sign
    }
    return shortval + " KB";
  }

  /**
   * Fire a PropertyChangeListener event.
   * @param prop the property name.
   * @param oldvalue the old value, will be ignored if the property did not really change.
   * @param newvalue the new value, will be ignored if the property did not really change.
   */
  private void firePropertyChanged(String prop, Object oldvalue, Object newvalue)
  {
    // Nothing fires when old and new are equal or both null. For example, refilling the same
    // directory is silent.
    if (listeners == null || equalsNull(oldvalue, newvalue))
    {
      return;
    }
    for (PropertyChangeListener next : listeners)
    {
      next.propertyChange(new PropertyChangeEvent(this, prop, oldvalue, newvalue));
    }
  }
  
  /**
   * Returns true if both objects are equal or null.
   */
  public static boolean equalsNull(Object obj1, Object obj2)
  {
    return (obj1 != null && obj2 != null && obj1.equals(obj2)) || (obj1 == null && obj2 == null);
  }

}
