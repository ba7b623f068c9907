package com.zenvitec.mazec;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------
public class RHelper {

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Resolves a resource by its "type.name" (e.g. "layout.html_viewer") through the generated R
	 * classes.
	 * @return the resource id, or 0 when R has no such resource
	 */
	public static int getResource(String typeAndName) {
		int dot = typeAndName.indexOf('.');
		try {
			Class<?> type = Class.forName(R.class.getName() + "$" + typeAndName.substring(0, dot));
			return type.getField(typeAndName.substring(dot + 1)).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
