/*
 * Orders files, holder objects or views by the key passed in; each key casts to its own element
 * type, so a list of other objects throws ClassCastException.
 */
package app.webview;

import L.P_2;
import L.E_2;

import android.view.View;

import java.io.File;
import java.util.Comparator;
import java.util.WeakHashMap;

public final class SortComparator implements Comparator {
  public final int sortKey;
  public SortComparator(int sortKey) { this.sortKey = sortKey; }
  @Override public int compare(Object o_1, Object o_2)
   { int result = 0;
     if (sortKey == 0)
     { File file_1 = (File)o_1, file_2 = (File)o_2;
       // Keys 0 and 1 put directories after files and otherwise compare names case-sensitively, so
       // "Zed" sorts before "apple".
       if (file_1.isDirectory() && !file_2.isDirectory()) result = 1; else
       if (!file_1.isDirectory() && file_2.isDirectory()) result = -1; else
                               result = file_1.getName().compareTo(file_2.getName());
       return result; } else
     if (sortKey == 2)
     { f0.m_2 itemHolder_1 = (f0.m_2)o_1;
       f0.m_2 itemHolder_2 = (f0.m_2)o_2;
       // Holders with non-null d come first, then those whose a is true, then higher b. Ties fall
       // to lower c: b values 5 and 3 give 3 - 5 = -2, which puts 5 ahead.
       if ((itemHolder_1.d == null) != (itemHolder_2.d == null)) { if (itemHolder_1.d == null) result = 1; else result = -1; } else
       if (itemHolder_1.a != itemHolder_2.a) { if (!itemHolder_1.a) result = 1; else result = -1; } else
       if ((result = itemHolder_2.b - itemHolder_1.b) == 0)
           result = itemHolder_1.c - itemHolder_2.c;
       return result; } else
    if (sortKey == 1)
    { File file_1 = (File)o_1, file_2 = (File)o_2;
      if (file_1.isDirectory() && !file_2.isDirectory()) result = 1; else
      if (!file_1.isDirectory() && file_2.isDirectory()) result = -1; else
                              result = file_1.getName().compareTo(file_2.getName());
      return result; } else
    if (sortKey == 3) { result = ((View)o_1).getTop() - ((View)o_2).getTop(); /* int android.view.View.getTop() */ } else
    if (sortKey == 4) { result = ((r.f)o_1).g -
              ((r.f)o_2).g; }
    else { WeakHashMap viewMap = P_2.a;
           float f1 = E_2.m((View)o_1);
           float f2 = E_2.m((View)o_2);
           if (f1 > f2) { result = -1; }
           else if (f1 < f2) { result = 1; }
    } return result;
  }
}
