/*
 * Takes a snapshot of the bounds of a set of entities and the path points of a set of
 * relationships, sends it, and reapplies it to the matching items on the receiving board. The
 * snapshot constructor copies each item's geometry into a small holder. serialize writes the
 * holders into the "eh" and "rh" arrays, and deserialize rebuilds them. performAction first moves
 * every entity to its stored centre and scales it to its stored size, then gives every
 * relationship its stored points. Items whose id is not found are skipped.
 */
package com.pellevex.smartpaper.action.network;

import com.pellevex.smartpaper.action.EntityState;
import com.pellevex.smartpaper.action.RelationshipState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.json.GeometryJson;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EntityTransformMessage implements INetworkUserAction, NetworkJsonSerializer {

	/**
	 * Filled by the snapshot constructor or by deserialize. The no-arg constructor leaves both
	 * lists null until deserialize runs.
	 */
	List<EntityUnitHolder> entityHolders;
	List<RelationshipUnitHolder> relationshipHolders;

	public EntityTransformMessage() {
		//for serializing
	}

	public EntityTransformMessage(Set<EntityState> entities, Set<RelationshipState> relationships) {
		entityHolders = new ArrayList<EntityTransformMessage.EntityUnitHolder>();
		for(EntityState entityState: entities){
			entityHolders.add(new EntityUnitHolder(entityState.m_entity));
		}

		relationshipHolders = new ArrayList<EntityTransformMessage.RelationshipUnitHolder>();
		for(RelationshipState relationshipState: relationships){
			relationshipHolders.add(new RelationshipUnitHolder(relationshipState.relationship));
		}
	}

	@Override
	public void performAction(DrawingBoard board) {
		for(EntityUnitHolder entityHolder: entityHolders){

			GraphicalEntity ge = board.findEntityById(entityHolder.id);

			if(ge != null){
				// The entity is moved before it is scaled, so its centre already sits on the
				// stored centre that the scale below uses as origin. Example: current centre
				// (10,10) and stored centre (30,10) give translate(20,0).
				Point currentCenter = ge.getBounds().getCenter();
				ge.translate(entityHolder.center.x-currentCenter.x, entityHolder.center.y-currentCenter.y);

				// Width and height are read after the translate.
				float currentWidth = ge.getBounds().getWidth();
				float currentHeight = ge.getBounds().getHeight();


				//scale
				float scaleWidth = currentWidth == 0 ? 1f : entityHolder.width / currentWidth;
				float scaleHeight = currentHeight == 0 ? 1f : entityHolder.height / currentHeight;

				float scaleX = scaleWidth;
				float scaleY = scaleHeight;
				ge.scaleWithoutConnectors(entityHolder.center,scaleX,scaleY);
			}
		}

		// This loop runs after all entities are placed, so the stored points are applied last.
		for(RelationshipUnitHolder relationshipHolder: relationshipHolders){
			GraphicalRelationship gr = board.findConnectorById(relationshipHolder.id);
			if(gr != null){
				// The stored point list replaces the path's points, then the relationship is
				// refreshed.
				gr.getPath().getPath().setPoints(relationshipHolder.m_points);
				gr.refresh();
			}
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		JsonArray entitiesArray = new JsonArray();
		for(EntityUnitHolder item: entityHolders){
			entitiesArray.add(item.serialize());
		}

		JsonArray relationshipsArray = new JsonArray();
		for(RelationshipUnitHolder item: relationshipHolders){
			relationshipsArray.add(item.serialize());
		}


		json.add("eh", entitiesArray);
		json.add("rh", relationshipsArray);

		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		JsonArray entitiesArray = json.get("eh").getAsJsonArray();
		JsonArray relationshipsArray = json.get("rh").getAsJsonArray();

		entityHolders = new ArrayList<EntityUnitHolder>();
		for(JsonElement item: entitiesArray){
			EntityUnitHolder entityUnitHolder = new EntityUnitHolder();
			entityUnitHolder.deserialize(item.getAsJsonObject());
			entityHolders.add(entityUnitHolder);
		}

		relationshipHolders = new ArrayList<EntityTransformMessage.RelationshipUnitHolder>();
		for(JsonElement item: relationshipsArray){
			RelationshipUnitHolder relationshipUnitHolder = new RelationshipUnitHolder();
			relationshipUnitHolder.deserialize(item.getAsJsonObject());
			relationshipHolders.add(relationshipUnitHolder);
		}
	}

	/**
	 * Holds one entity's id, bounds centre, width and height. They travel under "id", "c", "w" and
	 * "h", with the centre as a nested GeometryJson point.
	 */
	public static class EntityUnitHolder{
		String id;
		Point center;
		float width;
		float height;

		public EntityUnitHolder() {
			//for serializing
		}

		public EntityUnitHolder(GraphicalEntity ge) {
			this.id = ge.getId();
			this.center = ge.getBounds().getCenter();
			this.width = ge.getBounds().getWidth();
			this.height = ge.getBounds().getHeight();
		}

		public JsonObject serialize(){
			JsonObject json = new JsonObject();
			json.addProperty("id", id);
			json.add("c", GeometryJson.pointToJson(center));
			json.addProperty("w", width);
			json.addProperty("h", height);
			return json;
		}

		public void deserialize(JsonObject json){
			id = json.get("id").getAsString();
			width = json.get("w").getAsFloat();
			height = json.get("h").getAsFloat();
			center = GeometryJson.jsonToPoint(json.get("c").getAsJsonObject());
		}
	}

	/**
	 * Holds one relationship's id and its path points, under "id" and "points". The list starts
	 * empty, so a new holder has a list even before deserialize.
	 */
	public static class RelationshipUnitHolder{
		String id;
		List<Point> m_points = new ArrayList<Point>();

		public RelationshipUnitHolder() {
			//for serialization
		}

		public RelationshipUnitHolder(GraphicalRelationship relationship) {
			id = relationship.getId();
			m_points = relationship.getPath().getPoints();
		}

		public JsonObject serialize(){
			JsonObject json = new JsonObject();
			json.addProperty("id", id);
			json.add("points", GeometryJson.pointsToJson(m_points));
			return json;
		}

		public void deserialize(JsonObject json){
			id = json.get("id").getAsString();
			m_points = GeometryJson.jsonToPoints(json.get("points").getAsJsonArray());
		}


	}

}
