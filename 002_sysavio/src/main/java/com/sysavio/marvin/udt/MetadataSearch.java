/*
 * Builds a list of 100 DataItem pairs and answers whether a given item's value appears among them.
 * The constructor fills the list with keys "item 0" to "item 99" and values "data 0" to "data 99",
 * and containsKey scans it in order, comparing values with equals.
 */
package com.sysavio.marvin.udt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataSearch {
	List<DataItem> list = new ArrayList<DataItem>();
	/**
	 * A separate object holding the same strings as the first list entry, so a lookup with it
	 * succeeds by value, not by identity.
	 */
	DataItem item = new DataItem("item 0","data 0");
	private void init() {
		for (int i=0;i<100;i++) {
			list.add(new DataItem("item "+i,"data "+i));
		}
	}
	
	public MetadataSearch() {
		init();
	}

	public DataItem getMappedString() {
		return new DataItem("item 0","data 0");
	}
	
	public List<DataItem> getList() {
		return list;
	}
	
	public DataItem getItem() {
		return item;
	}
	
	// matches on the item value, not on the key
	public boolean containsKey(DataItem item) {
		// A null argument, or a null value on either side, makes the comparison throw
		// NullPointerException.
		Iterator<DataItem> it = list.iterator();
		while(it.hasNext()) {
			DataItem i = it.next();
			if(i.getItem().equals(item.getItem())) {
				return true;
			}
		}
		return false;
	}
	
	public static void main(String[] args) {
		MetadataSearch ms = new MetadataSearch();
		MetadataSearch ms1 = new MetadataSearch();
		// Both lines print true: each probe carries value "data 0", which the other instance's
		// list holds at index 0.
		System.out.println(ms.containsKey(ms1.getItem()));
		System.out.println(ms.containsKey(ms1.getMappedString()));
	}
	
	public static class DataItem {
		String key;
		public String item;
		
		public DataItem() {
			
		}
		
		public DataItem(String key, String item) {
			this.key = key;
			this.item = item;
		}
		
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getItem() {
			return item;
		}
		public void setItem(String item) {
			this.item = item;
		}
		
		
	}
}
