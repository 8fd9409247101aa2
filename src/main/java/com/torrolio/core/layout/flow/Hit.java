/*
 * Query result from Block: the matched words and one Bounds per contributing line. The given lists
 * are kept by reference, not copied.
 */
package com.torrolio.core.layout.flow;

import com.torrolio.core.graphics.Bounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Hit {

	private List<Word> words = new CopyOnWriteArrayList<Word>();
	private List<Bounds> bounds = new CopyOnWriteArrayList<Bounds>();

	Hit(List<Word> words, List<Bounds> bounds) {
		this.words = words;
		this.bounds = bounds;
	}

	public List<Word> getWords() { return words; }
	
	public List<Bounds> getBounds() { return bounds; }

}
