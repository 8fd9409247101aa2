/*
 * Holds a named palette as ordered groups of colors; getColors flattens the groups, in order and
 * keeping duplicates, into a new list on each call.
 */
package com.pellevex.smartpaper.palette;

import com.torrolio.core.graphics.Color;

import java.util.ArrayList;

public class PaletteData
{
	public String name;
	public ArrayList<ArrayList<Color>> groups;

	public PaletteData(String name, ArrayList<ArrayList<Color>> groups)
	{
		this.name = name;
		this.groups = groups;
	}
	
	public ArrayList<Color> getColors()
	{
		ArrayList<Color> colors = new ArrayList<Color>();
		for (ArrayList<Color> group : groups)
		{
			colors.addAll(group);
		}
		return colors;
	}
}
