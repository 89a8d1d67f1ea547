/*
 * Stores one grid of character-cell rectangles per unit as a Morphia entity keyed by the unit ID,
 * so saving again replaces that unit's earlier layout.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.awt.Rectangle;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class CharacterCellLayout {

	@Id
	String unitID;
	
	@Embedded
	Rectangle[][] characterCells;
	
	public void save() {
		Datastore datastore = SolarNetServer.getMorphiaDS();
		datastore.save(this);
	}
	
	public static CharacterCellLayout get(String id) {
		Datastore datastore = SolarNetServer.getMorphiaDS();
		Query<CharacterCellLayout> query = datastore.createQuery(CharacterCellLayout.class);
		// With the nearest read preference a secondary may answer, so a layout saved just before
		// may not be returned yet.
		query.useReadPreference(ReadPreference.nearest());
		query.filter("_id =", id);
		return query.get();
	}
}
