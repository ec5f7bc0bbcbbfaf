/*
 * Keeps spending categories in a record store plus a name-ordered index, the parent's category
 * table, which maps positions 0, 1, 2 and on, as Short keys, to name and record id pairs.
 * Categories are stored as byte records through toByteArray and fromByteArray, with the id
 * supplied by the record store rather than the bytes. The constructor opens the store and fills it
 * with a default list when it holds no records. Saving a new category adds both the record and its
 * sorted index entry, and compressCategories renumbers every record and rebuilds the index.
 */
package TortaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// - - - - - - - - - - 
// 	 CategoryStore
// - - - - - - - - - -

public class CategoryStore {

	
	RecordStore rs = null;
	
	TortaVia parent = null;
	
	/**
	 * This shares the object with the parent's category table, so index changes made here are seen
	 * there.
	 */
	Hashtable ht = null;
	
	public CategoryStore(TortaVia P) {
		parent =  P;	
		ht = parent.categoryHt;
		openCategoryStore();
		// An unopened store also reports 0, but then each default save returns early without
		// adding anything.
		if (getNumCategories() == 0) setUpCategories();
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.openCategoryStore
	// . . . . . . . . . . . . . . . . . . 
	void openCategoryStore() {	
		try 
		{							
			// On failure rs stays null, and most methods then return early or return 0.
			rs = RecordStore.openRecordStore("Categories", "FreEPOC", "JabpLite");
		} catch (RecordStoreException rse) {
			System.err.println(rse + " cs1");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.closeCategoryStore
	// . . . . . . . . . . . . . . . . . . 
	void closeCategoryStore() {
		if (rs == null) return;
		try 
		{
			rs.closeRecordStore();
		} 
		catch (RecordStoreException rse) 
		{
			System.err.println(rse + " cs2");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.getNumCategories
	// . . . . . . . . . . . . . . . . . . 
	int getNumCategories() {
		if (rs == null) return 0;		
		int numC = 0;
		try 
		{
			numC = rs.getNumRecords();
		} 
		catch (RecordStoreException rse) 
		{
			System.err.println(rse + " cs3");
		}
		return numC;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.getCategories
	// . . . . . . . . . . . . . . . . . . 
	// Returns a RecordEnumeration that can be used to get the list of 
	// all Categories.
	
	RecordEnumeration getCategories() {
	
		if (rs == null) return null;
		
		RecordEnumeration re = null;

		try 
		{			
			// Gives every record, unfiltered and in the platform's order, as a snapshot.
			re = rs.enumerateRecords(null,null,false);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " cs6");
			return null;		}
		return re;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.toByteArray
	// . . . . . . . . . . . . . . . . . . 
	byte[] toByteArray(Category C) {
	// Convert a Category object to byte[] for storage.

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(os);
		try {
			// The layout is name, description, open, current, and fromByteArray must read in this
			// same order; the id is not part of the bytes.
			ds.writeUTF(C.name);// Text
			ds.writeUTF(C.description);
			ds.writeInt(C.open);// Ints
			ds.writeInt(C.current);
			ds.close();
		} catch (IOException ie) 
		{
		}
		return os.toByteArray();
	}
		// . . . . . . . . . . . . . . . . . . 
		// 		CategoryStore.fromByteArray
		// . . . . . . . . . . . . . . . . . .
		Category fromByteArray(byte[] b) {

		Category C = new Category();
		
		try {
			// On short input the fields already read are kept and the rest stay at the Category
			// defaults.
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(b));	
			C.name = ds.readUTF();
			C.description = ds.readUTF();
			C.open = ds.readInt();
			C.current = ds.readInt();
			ds.close();
		} catch (IOException ie) {
			System.err.println(ie + " cs4a");
		}
			return C;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.getCategory
	// . . . . . . . . . . . . . . . . . . 
	// Reads from storage a Category for given id.
	// Note: the id is set to the passed id, not that in the record.

	Category getCategory(int id) {
				
		Category C = new Category();
		
		try {
			// If the read fails, the default Category is returned, still carrying the requested
			// id.
			C = fromByteArray(rs.getRecord(id));
		} catch (RecordStoreException rse) {
			System.err.println(rse + " cs4");
		}
		C.id = id;
		return C;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.getCategoryFromIndex
	// . . . . . . . . . . . . . . . . . . 
	// Reads from the store the Category with the given index.

	Category getCategoryFromIndex(int index) {
				
		// Positions run from 0 to size-1; any other index finds no entry.
		int idC = ((NameId) ht.get(new Short((short)index))).id;
		
		Category C = getCategory(idC);
		
		return C;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.getCategoryFromName
	// . . . . . . . . . . . . . . . . . . 
	// Reads from the store the category with the given name.

	Category getCategoryFromName(String name) {
		// The hashtable holds the names ordered.
		int numC = getNumCategories();
		// The scan is bounded by the record count, so the index and the store must hold the same
		// number of entries.
		for (short i = 0;i < numC; i++) if (((NameId)(ht.get(new Short(i)))).name.equals(name)) {
			int idC = ((NameId)(ht.get(new Short(i)))).id;
			return getCategory(idC);
		}
		// No category has this name, so create and save a new one for it.
		Category C = new Category();
		// An unknown name becomes a new saved category with default fields.
		C.name = name;
		C.id = saveNewCategory(C);
		return C;
	}		
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.deleteCategory
	// . . . . . . . . . . . . . . . . . . 
	// Deletes a single Category for given id.
	void deleteCategory(Category C) {
		
		if (rs == null) return;
		
		try {
			// This removes the record only; its index entry stays until deleteIndex is called with
			// its position.
			rs.deleteRecord(C.id);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " cs5");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.saveNewCategory
	// . . . . . . . . . . . . . . . . . . 
	// Saves a new Category.
	int saveNewCategory(Category C) {

		if (rs == null) return 0;
		
		try {
			// We have to put it into a byte array to store it
			C.id = rs.getNextRecordID();
			byte[] b = toByteArray(C);
			rs.addRecord(b, 0, b.length);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " cs7");
			// 0 means no record was added, since valid record ids start at 1; the index is not
			// touched.
			return 0;
		}
		addIndex(C);
		return C.id;
	}	
	// . . . . . . . . . . . . . . . . . . 
	// 		CategoryStore.saveExistingCategory
	// . . . . . . . . . . . . . . . . . .  
	// Updates the database with the given (altered) Category
	void saveExistingCategory(Category C) {

		if (rs == null) return;
		
		   // Id 0 means the category was never saved, so there is nothing to overwrite.
		   if (C.id == 0) {
			   System.out.println("Id error in saveExistingCategory()");
			   return;
		   }
		   try {
			  // we have to put it into a byte array to store it
			 byte[] b = toByteArray(C);
			 rs.setRecord(C.id, b, 0,b.length);
		   } catch (RecordStoreException rse) {
			  System.err.println(rse + " cs7a");
		   }
	}
	// . . . . . . . . . . . . . . . . . . 
	//    CategoryStore.lookUpId
	// . . . . . . . . . . . . . . . . . .  
	int lookUpId(Category C) {

		C.id = 0;
		int s = ht.size();
		// The match is exact and case-sensitive; C.id stays 0 when nothing matches.
		for (int i = 0; i < s; i++) {
			if (((NameId) ht.get(new Short((short)i))).name.equals(C.name)) {
			C.id =  ((NameId) ht.get(new Short((short)i))).id;
			break;
			}
		}
		return C.id;
	}
	
	// . . . . . . . . . . . . . . . . . . 
	//    CategoryStore.lookUpIndex
	// . . . . . . . . . . . . . . . . . .  
	int lookUpIndex(Category A) {
				 
		// 0 is returned both for a match at position 0 and when no name matches.
		int ind = 0;
		int s = ht.size();
		for (int i = 0; i < s; i++) if (((NameId) ht.get(new Short((short)i))).name.equals(A.name)) {
			ind = i;
			break;
		}
		return ind;
	}
	
	// . . . . . . . . . . . . . . . . . . 
	//    CategoryStore.deleteIndex
	// . . . . . . . . . . . . . . . . . .  
	void deleteIndex(int index) { // Using index reference for simplicity
		int s = ht.size();
		// For example, with size 4, deleting 1 moves entries 2 and 3 to 1 and 2, and key 3 is
		// removed.
		for (int i = index; i < s - 1; i++) {
			NameId ni = (NameId) ht.get(new Short((short)(i + 1)));
			ht.put(new Short((short)i), ni);
		}
		
		ht.remove(new Short((short)(s - 1)));
		return;
	}
	
	// . . . . . . . . . . . . . . . . . . 
	//    CategoryStore.addIndex
	// . . . . . . . . . . . . . . . . . .  
	void addIndex(Category A) { // Using index reference for simplicity
		int s = ht.size();
		int ind = s;
		NameId ni = null;
		// The scan stops at the first stored name that sorts after the new one by compareTo; an
		// equal name does not stop it, so a duplicate goes after its twin, and with no later name
		// ind stays s.
		for (int i = 0; i < s; i++) {
			ni =  (NameId) ht.get(new Short((short)i));
			if (A.name.compareTo(ni.name) < 0) {ind = i; break;}		
		}
		if (ind < s) {
			// Entries move up from the top so that each is copied before it is overwritten; for
			// example, adding Gifts to Food, Travel puts Gifts at 1 and moves Travel to 2.
			for (int i = s - 1; i >= ind; i--) {
				ni = (NameId) ht.get(new Short((short)i));
				ht.put(new Short((short)(i + 1)), ni);
			}
		}
		ni = new NameId(A.name, A.id);
		ht.put(new Short((short)ind), ni);
		return;
	}
	
	// . . . . . . . . . . . . . . . . . . 
	// 	 CategoryStore.setUpCategories
	// . . . . . . . . . . . . . . . . . .
	// Creates the default set of categories.
	void setUpCategories() {
		
		// One Category object is reused: each saveNewCategory call sets its id, adds a record and
		// indexes the current name, and because the names are already in order each lands at the
		// end of the index.
		Category C = new Category();
		C.name = "Bills";
		saveNewCategory(C);
		C.name = "Car Expenses";
		saveNewCategory(C);
		C.name = "Entertainment";
		saveNewCategory(C);
		C.name = "Food";
		saveNewCategory(C);
		C.name = "Gifts";
		saveNewCategory(C);
		C.name = "Holiday Expenses";
		saveNewCategory(C);
		C.name = "Household";
		saveNewCategory(C);
		C.name = "Insurance";
		saveNewCategory(C);
		C.name = "Mortgage";
		saveNewCategory(C);
		C.name = "Salary";
		saveNewCategory(C);
		C.name = "Travel";
		saveNewCategory(C);
	}
	
		
	// - - - - - - - - - - - - - - - - 
	// 	CategoryStore.compressCategories
	// - - - - - - - - - - - - - - - - 
	
	void compressCategories() {			
		RecordStore tempRS = null;
		try {
			// Records go to a temporary store so that the category store can be deleted and
			// recreated, with its ids starting again.
			tempRS = RecordStore.openRecordStore("Temp",true);
			RecordEnumeration re = getCategories();
			while (re.hasNextElement()) {
				byte[] b = re.nextRecord();
				tempRS.addRecord(b, 0, b.length);
			}
			re.destroy();
			closeCategoryStore();
			RecordStore.deleteRecordStore("Categories");
			// Creating then closing with the one-name form makes the store exist before
			// openCategoryStore reopens it.
			RecordStore.openRecordStore("Categories", true).closeRecordStore();
			openCategoryStore();// Now empty
			re = tempRS.enumerateRecords(null,null,false);
			while (re.hasNextElement()) {
				byte[] b = re.nextRecord();
				// Each copied record gets a new id, so the earlier ids no longer match.
				rs.addRecord(b, 0, b.length);
			}
			re.destroy();
			tempRS.closeRecordStore();
			RecordStore.deleteRecordStore("Temp");
			tempRS = null;
			
			// And now put the Categories to the new Hashtable
			parent.categoryHt = new Hashtable();
			ht = parent.categoryHt;
			re = getCategories();
			while (re.hasNextElement()) {addIndex(getCategory(re.nextRecordId()));}
			re.destroy();
			re = null;
		} catch (RecordStoreException rse) {
			System.err.println(rse + " cs8");
			// Cleans up the temporary store when it was opened; the category store is left as it
			// stood when the failure happened.
			try {
				if (tempRS != null) {
					tempRS.closeRecordStore();
					RecordStore.deleteRecordStore("Temp");
				}
			} catch (RecordStoreException e) {
				System.err.println(e + " cs8a");
			}
		}
	}
}
	
// - - - - - - - - - - - - - - - - - - - - - - - 
// 			End of CategoryStore Class
// - - - - - - - - - - - - - - - - - - - - - - -
