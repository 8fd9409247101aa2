package com.torrolio.core.graphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Relations are grouped in lists keyed by their type, with duplicates kept out per list.
 */
public class NamedElement {
	private String name = null;
	private String label = null;
	private HashMap<RelationType,ArrayList<Relation>> relations = new HashMap<RelationType,ArrayList<Relation>>();
	
	/**
	 * Construct a new NamedElement.
	 * @param elementName is the name of the NamedElement.
	 */
	public NamedElement( String elementName ) {
		name = elementName;
	}
	
	/**
	 * Get the elements of relations of the specified type whose parent is this element.
	 * Only PARENT_CHILD and CONTAINED_WITHIN are supported; other types yield an empty set.
	 */
	public Set<NamedElement> getSources( RelationType type ) {
		// Compares the parent by identity. The element itself is removed, so it never lists itself
		// as a source.
		Set<NamedElement> sources = new HashSet<NamedElement>();
		
		if( type == RelationType.PARENT_CHILD || type == RelationType.CONTAINED_WITHIN ) {
			ArrayList<Relation> typeRelations = relations.get( type );
			if( typeRelations != null ) {
				for( Relation relation : typeRelations ) {
					if( relation.getParent() == this ) {
						sources.addAll( relation.getElements() );
					}
				}
			}
			sources.remove( this );
		}
		
		return sources;
	}
	
	/**
	 * Get the parents of relations of the specified type held by this element.
	 * Only PARENT_CHILD and CONTAINED_WITHIN are supported; other types yield an empty set.
	 */
	public Set<NamedElement> getTargets( RelationType type ) {
		// Also collects the parent of relations this element heads, which is itself; remove(this)
		// drops that.
		Set<NamedElement> targets = new HashSet<NamedElement>();
		
		if( type == RelationType.PARENT_CHILD || type == RelationType.CONTAINED_WITHIN ) {
			ArrayList<Relation> typeRelations = relations.get( type );
			if( typeRelations != null ) {
				for( Relation relation : typeRelations ) {
					NamedElement relationParent = relation.getParent();
					if( relationParent != null ) {
						targets.add( relationParent );
					}
				}
			}
			targets.remove( this );
		}
		
		return targets;
	}
	
	/**
	 * @return All relationships for this element.
	 */
	public Set<Relation> getRelations() {
		// Returns a fresh set, so changing it does not alter this element's relations.
		Set<Relation> relationSet = new HashSet<Relation>();
		
		// For all types
		for( ArrayList<Relation> typeRelations : relations.values() ) {
			relationSet.addAll( typeRelations );
		}
		
		return relationSet;
	}
	
	/**
	 * Adds a Relation to this element.
	 */
	public void addRelation( Relation relation ) {
		// The list for a type is created on first use. A relation equal to one already held is
		// ignored.
		if( relations.containsKey( relation.getType() ) ) {
			ArrayList<Relation> list = relations.get( relation.getType() );
			if( !list.contains( relation ) ) list.add( relation );
		} else {
			ArrayList<Relation> list = new ArrayList<Relation>(); 
			list.add( relation );
			relations.put( relation.getType(), list );  
		}
	}
	
	/**
	 * An unknown type or absent relation is a no-op. Only this element's map changes.
	 */
	public void removeRelation( Relation relation ) {
		if( relations.containsKey( relation.getType() ) ) {
			relations.get( relation.getType() ).remove( relation );
		}
	}
	
	public String getId() {
		return name;
	}
}
