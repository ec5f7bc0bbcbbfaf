/*
 * Provides in-place quicksorts over inclusive index ranges of a Vector, one ordering NameId
 * entries by name and one ordering LongId entries by their long key in either direction, plus a
 * compact integer key built from a Date.
 */
package TortaVia;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

class Sort {
    
    /**
     * Sorts positions lo..hi inclusive, so a whole vector is sorted with lo=0 and hi=size-1. The
     * early return tests the size of the whole vector, not of the range.
     */
    static void sortNameId(Vector v, int lo, int hi) {
	if (v==null || v.size()<2) return;
	int i=lo, j=hi;
        NameId x=(NameId)v.elementAt((lo+hi)/2);   //  partition element
	String s = x.name;
	// The scans stop on elements equal to the pivot, so equal names are swapped and split across
	// both halves. The i<hi and j>lo bounds keep the scans inside the range.
	do {
		while (i<hi && s.compareTo(((NameId)v.elementAt(i)).name)>0)
			i++;
		while (j>lo && s.compareTo(((NameId)v.elementAt(j)).name)<0)
			j--;
		if (i<j) {
			NameId t=(NameId)v.elementAt(i);
			v.setElementAt(v.elementAt(j),i);
			v.setElementAt(t,j);
		}
		if (i<=j) {
			i++; j--;
		}
	} while (i<=j);
	if (lo<j) sortNameId(v,lo,j);    //  recursively sort lower half
	if (i<hi) sortNameId(v,i,hi);   // recursively sort upper half
    }
    
    /**
     * Same partitioning as sortNameId on the long key; descending reverses both scan comparisons,
     * so larger keys end up at lower positions.
     */
    static void sortLongId(Vector v, int lo, int hi, boolean descending) {
	if (v==null || v.size()<2) return;
	int i=lo, j=hi;
        LongId x=(LongId)v.elementAt((lo+hi)/2);   //  partition element
	do {
	    if (descending) {
		while (i<hi && x.key<((LongId)v.elementAt(i)).key)
		    i++;
		while (j>lo && x.key>((LongId)v.elementAt(j)).key) 
		    j--;
	    }
	    else {
		while (i<hi && x.key>((LongId)v.elementAt(i)).key)
		    i++;
		while (j>lo && x.key<((LongId)v.elementAt(j)).key) 
		    j--;
	    }	
	    if (i<j) {
		LongId t=(LongId)v.elementAt(i);
		v.setElementAt(v.elementAt(j),i);
		v.setElementAt(t,j);
	    }
	    if (i<=j) {
		i++; j--;
	    }
        } while (i<=j);
	if (lo<j) sortLongId(v,lo,j,descending);    //  recursively sort lower half
	if (i<hi) sortLongId(v,i,hi,descending);   // recursively sort upper half
    }
    
    /**
     * Combines the year offset from 1970, the zero-based MONTH and the day into one long. For
     * example, a year offset of 2, MONTH 1 and day 3 give 768+32+3=803.
     */
    static long calcDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return 384*(calendar.get(Calendar.YEAR)-1970)
		+32*(calendar.get(Calendar.MONTH))
		+(calendar.get(Calendar.DAY_OF_MONTH));
    }
}
