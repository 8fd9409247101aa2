/*
 * Links two diagram elements under a name and a RelationType. attach registers the relation with
 * each non-null element and detach removes it again, so the two calls should be paired.
 */
package com.torrolio.core.graphics;

import java.util.ArrayList;

/**
 * A relationship between two or more diagram elements.
 *
 */
public class Relation
{
	private String name;
	private ArrayList<NamedElement> elements = new ArrayList<>();
	private RelationType type;
	private String label;

	public Relation(String newName, NamedElement element1, NamedElement element2, RelationType newType)
	{
		label = null;
		name = newName;
		type = RelationType.OTHER;
		// Both arguments are stored even when null, so the list starts with exactly two entries.
		elements = new ArrayList<>();
		elements.add(element1);
		elements.add(element2);
		type = newType;
	}
	
	public int getElementCount() {
		return elements.size();
	}

	public ArrayList<NamedElement> getElements() {
		return elements;
	}
	
	public NamedElement getParent()
	{
		NamedElement parent = null;
		// Only containment and parent-child relations have a parent, and it is the first element
		// passed to the constructor.
		if (elements != null && elements.size() >= 2 && (type == RelationType.PARENT_CHILD || type == RelationType.CONTAINED_WITHIN))
		{
			parent = elements.get(0);
		}
		return parent;
	}

	public RelationType getType() {
		return type;
	}

	public void attach()
	{
		for (NamedElement ne : elements)
		{			
			if (ne != null)
			{
				ne.addRelation(this);
			}
		}
	}

	public void detach()
	{
		for (NamedElement ne : elements)
		{
			if (ne != null)
			{
				ne.removeRelation(this);
			}
		}
	}
	
	public String getId()
	{
		return name;
	}
	
}
