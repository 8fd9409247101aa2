/*
 * Reads palettes from the raw XML resource color_palette with a DOM parser and stores each one in
 * the public palettes map under its name attribute. loadPalettes parses the whole stream first. It
 * then hands each palette element to parseGroups, which turns its direct group children, and their
 * direct color children, into lists of Color.
 */
package com.pellevex.smartpaper.palette;

import android.content.Context;

import com.pellevex.smartpaper.R;
import com.torrolio.core.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PaletteLoader
{
	private Context context;
	/**
	 * Keyed by palette name and never cleared, so a second load replaces same-named entries and
	 * keeps the rest.
	 */
	public Map<String, PaletteData> palettes = new HashMap<String, PaletteData>();

	public PaletteLoader(Context context)
	{
		this.context = context;
	}

	public void loadPalettes()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream in = context.getResources().openRawResource(R.raw.color_palette);
			Document doc;
			// The stream is closed even if parsing throws; every caught exception arises before
			// the loop, so a failed load adds no palettes.
			try
			{
				doc = builder.parse(in);
			}
			finally
			{
				in.close();
			}

			NodeList paletteNodes = doc.getElementsByTagName("palette");
			for (int i = 0; i < paletteNodes.getLength(); i++)
			{
				Node node = paletteNodes.item(i);
				String name = node.getAttributes().getNamedItem("name").getNodeValue();
				PaletteData palette = new PaletteData(name, parseGroups(node));
				// A later palette with the same name replaces the earlier one.
				palettes.put(name, palette);
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public ArrayList<ArrayList<Color>> parseGroups(Node node)
	{
		ArrayList<ArrayList<Color>> groups = new ArrayList<ArrayList<Color>>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{ // Load groups
			Node child = children.item(i);
			// Name checks skip text nodes such as whitespace between elements; a group with no
			// color children is still added as an empty list.
			if (child.getNodeName().equals("group"))
			{
				ArrayList<Color> group = new ArrayList<Color>();
				NodeList colorNodes = child.getChildNodes();
				for (int j = 0; j < colorNodes.getLength(); j++)
				{ // Load colorNodes
					Node colorNode = colorNodes.item(j);
					if (colorNode != null && colorNode.getNodeName().equals("color"))
					{
						group.add(Color.parse(colorNode.getTextContent()));
					}
				}
				groups.add(group);
			}
		}
		return groups;
	}
}
