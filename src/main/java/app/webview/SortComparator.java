/*
 * Orders files, holder objects or views by the key passed in; each key casts to its own element
 * type, so a list of other objects throws ClassCastException.
 */
package app.webview;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GapWorker;

import android.view.View;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator {
  public final int sortKey;
  public SortComparator(int sortKey) { this.sortKey = sortKey; }
  @Override public int compare(Object first, Object second)
   { int result = 0;
     if (sortKey == 0)
     { File firstFile = (File)first, secondFile = (File)second;
       // Keys 0 and 1 put directories after files and otherwise compare names case-sensitively, so
       // "Zed" sorts before "apple".
       if (firstFile.isDirectory() && !secondFile.isDirectory()) result = 1; else
       if (!firstFile.isDirectory() && secondFile.isDirectory()) result = -1; else
                               result = firstFile.getName().compareTo(secondFile.getName());
       return result; } else
     if (sortKey == 2)
     { GapWorker.Task firstTask = (GapWorker.Task)first;
       GapWorker.Task secondTask = (GapWorker.Task)second;
       // Tasks with a view come first, then immediate ones, then higher viewVelocity. Ties fall
       // to lower distanceToItem: velocities 5 and 3 give 3 - 5 = -2, which puts 5 ahead.
       if ((firstTask.view == null) != (secondTask.view == null)) { if (firstTask.view == null) result = 1; else result = -1; } else
       if (firstTask.immediate != secondTask.immediate) { if (!firstTask.immediate) result = 1; else result = -1; } else
       if ((result = secondTask.viewVelocity - firstTask.viewVelocity) == 0)
           result = firstTask.distanceToItem - secondTask.distanceToItem;
       return result; } else
    if (sortKey == 1)
    { File firstFile = (File)first, secondFile = (File)second;
      if (firstFile.isDirectory() && !secondFile.isDirectory()) result = 1; else
      if (!firstFile.isDirectory() && secondFile.isDirectory()) result = -1; else
                              result = firstFile.getName().compareTo(secondFile.getName());
      return result; } else
    if (sortKey == 3) { result = ((View)first).getTop() - ((View)second).getTop(); /* int android.view.View.getTop() */ } else
    if (sortKey == 4) { result = ((r.f)first).g -
              ((r.f)second).g; }
    else { float f1 = ViewCompat.getZ((View)first);
           float f2 = ViewCompat.getZ((View)second);
           if (f1 > f2) { result = -1; }
           else if (f1 < f2) { result = 1; }
    } return result;
  }
}
