package com.torrolio.core.layout.flow;

import com.torrolio.core.graphics.Bounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hit-test result: the matched words plus one bounds entry per line that contributed words.
 */
public class Hit {

	private List<Word> lines = new CopyOnWriteArrayList<Word>();
	private List<Bounds> bounds = new CopyOnWriteArrayList<Bounds>();

	/**
	 * Keeps the given lists as passed.
	 */
	Hit(List<Word> lines, List<Bounds> bounds) {
		this.lines = lines;
		this.bounds = bounds;
	}

	public List<Word> getLines() { return lines; }
	
	public List<Bounds> getBounds() { return bounds; }

}
