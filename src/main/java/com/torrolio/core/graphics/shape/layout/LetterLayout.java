/*
 * Builds a letter page, 850 by 1100 units with its top-left corner at the origin. It adds a gray
 * backdrop sized with twenty times the page dimensions, a white page, blue ruled lines and an
 * orange margin line to shapes. It puts four gray border blocks in borders and a "Page 1" label in
 * pages.
 */
package com.torrolio.core.graphics.shape.layout;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;

import java.util.Arrays;

public class LetterLayout extends PageLayout{

	@Override
	public void build() {
		
		float left=0;
		float top=0;
		float right=850;
		float bottom=1100;
		float leading =30;
		float gutterWidth = 90;
		
		Rectangle background = new Rectangle(new Point((right-left)/2, (bottom-top) /2),(right-left) *20,(bottom-top) *20);
		background.setStroke(Color.WHITE);
		background.setFill(Palette.GRAY);
		shapes.add(background);
		
		Rectangle rect = new Rectangle(new Point((right-left)/2, (bottom-top) /2),right-left,bottom-top);
		rect.setStroke(Color.WHITE);
		rect.setFill(Color.WHITE);
		shapes.add(rect);
		
		// 33 lines, 30 units apart, start at y 90, so the last lies at 90 + 32 × 30 = 1050.
		float lineY = 90;
		for(int i =0; i <33; i ++){
			Polyline rulerLine = new Polyline(Arrays.asList(new Point(0,lineY), new Point(right,lineY)));
			rulerLine.setStroke(Palette.BLUE_TRANSLUCENT);
			rulerLine.setStrokeWidth(1.0f);
			shapes.add(rulerLine);
			lineY+= leading;
		}
		
		Polyline gutter = new Polyline(Arrays.asList(new Point(left + gutterWidth,top),new Point(left + gutterWidth,bottom)));
		gutter.setStroke(Palette.ORANGE);
		shapes.add(gutter);	
		

		// Each border block is centered one page width or height from the page center (425, 550):
		// left at x -425, right at 1275, top at y -550, bottom at 1650.
		Rectangle leftRect = new Rectangle(new Point(0-(right-left)/2, (bottom-top) /2),right-left,(bottom-top) *20);
		leftRect.setStroke(Palette.GRAY);
		leftRect.setFill(Palette.GRAY);
		leftRect.setStrokeWidth(1f);
		borders.add(leftRect);

		Rectangle rightRect = new Rectangle(new Point((3*(right-left))/2, (bottom-top) /2),right-left,(bottom-top) *20);
		rightRect.setStroke(Palette.GRAY);
		rightRect.setFill(Palette.GRAY);
		rightRect.setStrokeWidth(1f);
		borders.add(rightRect);
		
		Rectangle topRect = new Rectangle(new Point((right-left)/2, (0-bottom)/2),(right-left) *20,bottom-top);
		topRect.setStroke(Palette.GRAY);
		topRect.setFill(Palette.GRAY);
		topRect.setStrokeWidth(1f);
		borders.add(topRect);
		
		Rectangle bottomRect = new Rectangle(new Point((right-left)/2, (3*(bottom-top)) /2),(right-left) *20,bottom-top);
		bottomRect.setStroke(Palette.GRAY);
		bottomRect.setFill(Palette.GRAY);
		bottomRect.setStrokeWidth(1f);
		borders.add(bottomRect);
		
		Rectangle debugRect = new Rectangle(new Point((right-left)/2, bottom + 50), 200, 100);
		// This label replaces the inherited currentPage, so setPageLabel later rewrites it; its
		// owner sits 50 units below the page bottom and joins no list.
		currentPage = new TextLabel();
		currentPage.setText("Page 1");
		currentPage.setOwner(debugRect);
		pages.add(currentPage);
	}
	
}
