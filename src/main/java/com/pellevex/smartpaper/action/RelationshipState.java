/*
 * Snapshot of a relationship's path points, copied when the snapshot is built, that can later be
 * written back to the path, after which the relationship is refreshed.
 */
package com.pellevex.smartpaper.action;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.GraphicalRelationship;

import java.util.List;

public class RelationshipState {
	public GraphicalRelationship relationship;
	public List<Point> points;
	
	public RelationshipState(GraphicalRelationship r){
		relationship = r;
		points = Point.clonePoints( r.getPath().getPoints() );
	}
	
	public void restoreState(){
		relationship.getPath().getPath().setPoints(points);
		relationship.refresh();
	}
}
