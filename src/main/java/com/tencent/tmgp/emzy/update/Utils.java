/*
 * Resolves resource ids from names like "R.array.backimage" by reflection over a generated R class
 * and its nested classes.
 */
package com.tencent.tmgp.emzy.update;

public class Utils {
	private static Class getNestedClass(Class rootClass, String name) {
		Class[] classes = rootClass.getClasses();

		for (int j = 0; j < classes.length; j++) {
			if (classes[j].getName().endsWith("$" + name)) {
				return classes[j];
			}
		}

		return null;
	}

	public static int getResourceId(Class rootClass, String resname) {
		Class parent = rootClass;
		// Example: "R.array.backimage" splits into R, array and backimage; index 0 is skipped,
		// array selects the nested class, and backimage names the static int field. Reflection
		// failures return 0.
		String[] path = resname.split("\\.");
        int returnId = 0;
		
		for(int i = 1; i < path.length -1; i++){
			parent = getNestedClass(parent, path[i]);
		}
		
		try {
			returnId = parent.getField(path[path.length - 1]).getInt(null);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return returnId;
	}
}
