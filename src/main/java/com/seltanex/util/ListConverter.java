/*
 * Copies between fixed arrays and ArrayLists for Object, OidObject, int and String, with one
 * nested class per element type and a fixedToList and listToFixed pair in each. Every method
 * builds a new container and copies element by element, so later changes to one side's structure
 * don't reach the other. The elements themselves are the same references, not clones.
 */
package com.seltanex.util;

import com.seltanex.net.OidObject;

import java.util.ArrayList;

public class ListConverter {
	public static class ConvertObject {
		public static ArrayList<Object> fixedToList(Object[] objs) {
			ArrayList<Object> o = new ArrayList<Object>();
			int i;
			for(i=0;i<objs.length;i++) {
				o.add(objs[i]);
			}
			return o;
		}
		public static Object[] listToFixed(ArrayList<Object> objs) {
			Object[] o = new Object[objs.size()];
			int i;
			for(i=0;i<objs.size();i++) {
				o[i] = objs.get(i);
			}
			return o;
		}
	}
	public static class ConvertOidObject {
		public static ArrayList<OidObject> fixedToList(OidObject[] objs) {
			ArrayList<OidObject> o = new ArrayList<OidObject>();
			int i;
			for(i=0;i<objs.length;i++) {
				o.add(objs[i]);
			}
			return o;
		}
		public static OidObject[] listToFixed(ArrayList<OidObject> objs) {
			OidObject[] o = new OidObject[objs.size()];
			int i;
			for(i=0;i<objs.size();i++) {
				o[i] = objs.get(i);
			}
			return o;
		}		
	}
	public static class ConvertInteger {
		/**
		 * Each int is autoboxed into an Integer as it is added.
		 */
		public static ArrayList<Integer> fixedToList(int[] ints) {
			ArrayList<Integer> l = new ArrayList<Integer>();
			int i;
			for(i=0;i<ints.length;i++) {
				l.add(ints[i]);
			}
			return l;			
		}
		public static int[] listToFixed(ArrayList<Integer> ints) {
			int[] l = new int[ints.size()];
			int i;
			for(i=0;i<l.length;i++) {
				// Unboxing each Integer means a null element throws NullPointerException here.
				l[i] = ints.get(i).intValue();
			}
			return l;			
		}
	}
	public static class ConvertString {
		public static ArrayList<String> fixedToList(String[] strings) {
			ArrayList<String> l = new ArrayList<String>();
			int i;
			for(i=0;i<strings.length;i++) {
				l.add(strings[i]);
			}
			return l;
		}
		public static String[] listToFixed(ArrayList<String> strings) {
			String[] l = new String[strings.size()];
			int i;
			for(i=0;i<l.length;i++) {
				l[i] = strings.get(i);
			}
			return l;			
		}		
	}
}
