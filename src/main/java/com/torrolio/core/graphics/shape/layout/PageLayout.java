/*
 * Holds the shapes, border shapes and page labels that build fills in, and the label that
 * setPageLabel rewrites. The getters return the live lists.
 */
package com.torrolio.core.graphics.shape.layout;

import com.torrolio.core.graphics.PageLimits;
import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.graphics.shape.Shape;

import java.util.ArrayList;
import java.util.List;

public abstract class PageLayout {
	protected List<Shape> shapes = new ArrayList<Shape>();
	protected List<Shape> borders = new ArrayList<Shape>();
	protected List<TextLabel> pages = new ArrayList<TextLabel>();
	protected TextLabel currentPage = new TextLabel();
	public List<Shape> getShapes(){
		return this.shapes;
	}
	
	public List<Shape> getBorders(){
		return this.borders;
	}
	
	public List<TextLabel> getPages(){
		return this.pages;
	}
	
	public abstract void build();
	
	public void setPageLabel(int n){
		// For n 2 and PageLimits.maxPages 5 this gives "Page 2/5".
		currentPage.setText("Page "+n + "/"+PageLimits.maxPages);
	}
}
