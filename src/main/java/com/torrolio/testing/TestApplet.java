/*
 * Interactive AWT harness that feeds mouse strokes to a StrokeHandler and paints the drawing it
 * holds. init builds the handler from a template directory, fills the controls and registers the
 * applet as its own action and mouse listener. Mouse press, drag and release go to onPointerDown,
 * onPointerDrag and onPointerUp, and a click toggles selection. Buttons either call the handler at
 * once or park text or strokes in fields that the next paint hands over, since the text needs font
 * metrics from a Graphics. paint then draws the handler's current strokes, entities with labels
 * and notes, selected entities, connectors and selected connectors.
 */
package com.torrolio.testing;

import com.pellevex.smartpaper.StrokeHandler;
import com.torrolio.core.json.TemplateReader;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Circle;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Rectangle;
import com.torrolio.core.graphics.geometry.ShapeLists;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.layout.flow.Hit;
import com.torrolio.core.layout.flow.Line;
import com.torrolio.core.layout.flow.Page;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.layout.flow.Word;
import com.torrolio.core.layout.flow.Zone;
import com.torrolio.core.layout.text.TextFlow;
import com.torrolio.core.layout.text.TextItem;
import com.torrolio.core.layout.text.TextMetrics;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Test harness for StrokeHandler.
 */
public class TestApplet extends Applet implements ActionListener, MouseListener, MouseMotionListener {
	/**
	 * Created in init; every event handler and paint dereference it, so none of them may run
	 * before init.
	 */
	StrokeHandler m_whiteBoardStateMachine = null;

	/**
	 * Serves both as the field's placeholder text and as the value that marks "no name entered" in
	 * actionPerformed.
	 */
	final static String DEFAULT_USER_DEFINED_STRING = "Type name here...";
	private static final long serialVersionUID = 1L;

	/**
	 * Text waiting to be applied on the next paint; null means nothing is pending, and paint sets
	 * it back to null after use.
	 */
	String m_textInput = null;

	/**
	 * Built lazily from the first Graphics that paint gets while text is pending, then reused, so
	 * later text is measured with that first font.
	 */
	TextMetrics m_font = null;

	/**
	 * Strokes waiting to be handed to the handler on the next paint; null means nothing is
	 * pending.
	 */
	ArrayList<Stroke> m_handWrittenText = null;

	@Override
	public void init() {
		System.out.println("Initializing...");
		String appName = "testuser";
		File templateDir =new File("/home/testuser/dev/TorroLio/Mainline/Core/gestures/testuser");		
		m_whiteBoardStateMachine = new StrokeHandler(appName, templateDir);
		m_whiteBoardStateMachine.setHighlightMode(true);
		// defaultColor is already set here because field initializers run before init is called.
		for (int q = 0; q < lineColors.length; q++) {
			lineColors[q] = defaultColor;
		}
		// Copies the handler's template names into the Choice control that the Add-existing-type
		// button reads from.
		String[] standardNames = m_whiteBoardStateMachine.getTemplateNames().toArray(new String[]{});
		for (int q = 0; q < standardNames.length; q++) {
			this.standardNames.add(standardNames[q]);
		}

		setLayout(new BorderLayout());
		Panel panel1 = new Panel();
		panel1.setLayout(new BorderLayout());
		panel1.add(caption, "Center");
		caption.setBackground(Color.YELLOW);
		clearCanvas.setLabel("Clear");
		clearCanvas.addActionListener(this);
		panel1.add(clearCanvas, "East");
		add(panel1, "North");

		Panel panel2 = new Panel();
		// Six rows, one for each of the option panels added below.
		panel2.setLayout(new GridLayout(6, 1));

		Panel panel2b = new Panel();
		panel2b.setLayout(new FlowLayout());
		panel2b.add(new Label("Template options:"));
		panel2b.add(directionalTemplate);
		panel2b.add(scalableTemplate);
		panel2b.add(rotatableTemplate);
		panel2b.add(idealTemplate);
		panel2.add(panel2b);

		Panel panel2c = new Panel();
		panel2c.setLayout(new FlowLayout());
		panel2c.add(new Label("Add as example of existing type:"));
		panel2c.add(this.standardNames);
		addStandard.setLabel("Add");
		addStandard.setEnabled(true);
		addStandard.addActionListener(this);
		panel2c.add(addStandard);
		panel2.add(panel2c);

		Panel panel2d = new Panel();
		panel2d.setLayout(new FlowLayout());
		panel2d.add(new Label("Add as example of custom type:"));
		this.userDefinedName.setText(DEFAULT_USER_DEFINED_STRING);
		panel2d.add(this.userDefinedName);
		addUserDefined.setLabel("Add");
		addUserDefined.setEnabled(true);
		addUserDefined.addActionListener(this);
		panel2d.add(addUserDefined);
		panel2.add(panel2d);

		Panel panel2e = new Panel();
		panel2e.setLayout(new FlowLayout());
		panel2e.add(new Label("Delete last detected template:"));
		deleteDetectedTemplate.setLabel("Delete");
		deleteDetectedTemplate.addActionListener(this);
		panel2e.add(deleteDetectedTemplate);
		panel2e.add(permanentlyDeleteTemplate);
		panel2.add(panel2e);

		Panel panel2f = new Panel();
		panel2f.setLayout(new FlowLayout());
		panel2f.add(new Label("Enter text"));
		shapeTextInput.setText("This is a test string. As you can see, it conforms to the shape of the containing shape. This is useful for the notepad feature as well.");
		panel2f.add(shapeTextInput);
		addShapeText.setLabel("Add Text");
		addShapeText.addActionListener(this);
		panel2f.add(addShapeText);
		panel2.add(panel2f);

		Panel panel2g = new Panel();
		panel2g.setLayout(new FlowLayout());
		panel2g.add(new Label("Convert box to stroke textbox"));
		createStrokeTextBoxNumLines.setText("10");
		panel2g.add(createStrokeTextBoxNumLines);
		createStrokeTextBox.setLabel("MatchedStroke textbox");
		createStrokeTextBox.addActionListener(this);
		panel2g.add(createStrokeTextBox);
		addStrokesToTextBox.setLabel("Add strokes");
		addStrokesToTextBox.addActionListener(this);
		panel2g.add(addStrokesToTextBox);
		panel2.add(panel2g);

		add(panel2, "South");

		resize(1200, 850);
		offScreen = createImage(getSize().width, getSize().height);

		// Listeners are added last, so no mouse event reaches the handler before the controls and
		// handler are ready.
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Dispatches on the identity of the source component; every branch ends with the single
		// repaint at the bottom.
		if (event.getSource() == clearCanvas) {
			clearCanvas();
			// The canvas strokes and caption are cleared before the handler is reset.
			m_whiteBoardStateMachine.reset();
		} else if (event.getSource() == deleteDetectedTemplate) {
			m_whiteBoardStateMachine.removeRecognizedTemplate(permanentlyDeleteTemplate.getState());
			caption.setText("Last recognized gesture cleared from memory.");
		} else if (event.getSource() == addStandard) {
			// The four checkbox states are read at click time and passed along as template
			// options.
			boolean directional = directionalTemplate.getState();
			boolean scalable = scalableTemplate.getState();
			boolean rotatable = rotatableTemplate.getState();
			boolean ideal = idealTemplate.getState();
			String presetName = this.standardNames.getSelectedItem();
			m_whiteBoardStateMachine.loadTemplates(presetName, directional, scalable, rotatable, ideal);
			caption.setText("Gesture added as additional version of " + presetName);
		} else if (event.getSource() == addUserDefined) {
			String typedName = userDefinedName.getText();
			// Only the exact placeholder text is rejected; any other text, including an empty
			// field, is passed on as the name.
			if (typedName.equals(DEFAULT_USER_DEFINED_STRING)) {
				caption.setText("You must enter a name for the gesture");
			} else {
				boolean directional = directionalTemplate.getState();
				boolean scalable = scalableTemplate.getState();
				boolean rotatable = rotatableTemplate.getState();
				boolean ideal = idealTemplate.getState();
				m_whiteBoardStateMachine.loadTemplates(typedName, directional, scalable, rotatable, ideal);
				caption.setText("Gesture added with name " + typedName);
				// Restores the placeholder so the same name cannot be submitted again by a second
				// click without retyping.
				userDefinedName.setText(DEFAULT_USER_DEFINED_STRING);
			}
		} else if (event.getSource() == addShapeText) {
			// Only stores the text; it reaches the handler on the next paint, where font metrics
			// are available.
			m_textInput = shapeTextInput.getText();
		} else if (event.getSource() == createStrokeTextBox) {
			// parseInt throws NumberFormatException on non-numeric text, which ends the handler
			// before the repaint.
			int lines = Integer.parseInt(createStrokeTextBoxNumLines.getText());
			System.out.println("Creating stroke textbox with " + lines + " lines.");
			// Loads strokes from a fixed JSON file; like typed text they are applied on the next
			// paint.
			m_handWrittenText = TemplateReader.loadShapes(new File("/home/testuser/dev/TorroLio/Mainline/Core/gestures/testuser/sample_writing_4.json"));
		} else if (event.getSource() == addStrokesToTextBox) {
			System.out.println("Adding pending lines to text box.");
			ArrayList<Stroke> strokes = new ArrayList<Stroke>();
			// Each captured shape's points become one Stroke; the conversion must finish before
			// clearStrokes empties the list it reads.
			for (com.torrolio.core.graphics.Shape shape : m_whiteBoardStateMachine.getStrokes()) {
				strokes.add(new Stroke(shape.getPoints()));
			}			
			m_whiteBoardStateMachine.clearStrokes();
			m_handWrittenText = strokes;
		}
		repaint();
	}

	private void clearCanvas() {
		m_whiteBoardStateMachine.clearStrokes();
		caption.setText("");
		// Re-enables both Add buttons along with clearing the strokes and caption.
		addUserDefined.setEnabled(true);
		addStandard.setEnabled(true);
		repaint();
	}

	Image offScreen;

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		com.torrolio.core.graphics.Point appPoint = new com.torrolio.core.graphics.Point(event.getX(), event.getY());
		m_whiteBoardStateMachine.toggleSelectionAt(appPoint);
		repaint();
	}

	/**
	 * Overloads rather than overrides Component.update(Graphics); it repaints and marks the mouse
	 * event as consumed.
	 */
	public void update(MouseEvent event) {
		repaint();
		event.consume();
	}

	@Override
	public void mousePressed(MouseEvent event) {
		com.torrolio.core.graphics.Point appPoint = new com.torrolio.core.graphics.Point(event.getX(), event.getY());
		m_whiteBoardStateMachine.onPointerDown(appPoint);
		// Shows the size of getStrokes plus one as the number of the stroke being captured.
		caption.setText("Capturing stroke: " + (m_whiteBoardStateMachine.getStrokes().size() + 1));
		update(event);
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		com.torrolio.core.graphics.Point appPoint = new com.torrolio.core.graphics.Point(event.getX(), event.getY());
		m_whiteBoardStateMachine.onPointerDrag(appPoint);
		update(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		com.torrolio.core.graphics.Point appPoint = new com.torrolio.core.graphics.Point(event.getX(), event.getY());
		m_whiteBoardStateMachine.onPointerUp(appPoint);
		// After the pointer is lifted the caption shows whatever result message the handler now
		// reports.
		caption.setText(m_whiteBoardStateMachine.getResultMessage());
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		// Pending text and strokes are applied before any drawing, so this paint already shows
		// their effect.
		if (m_textInput != null) {
			if (m_font == null) {
				m_font = new DisplayTextFont_Swing(g);
			}
			m_whiteBoardStateMachine.setShapeText(this.m_textInput, m_font);
			m_textInput = null;
		}
		if (m_handWrittenText != null) {
			m_whiteBoardStateMachine.setShapeEntries(this.m_handWrittenText);
			m_handWrittenText = null;
		}
		// The handler's current strokes are drawn in magenta, set apart from the black entities
		// drawn next.
		g.setColor(new Color(255, 0, 255));
		drawGesture(g, ShapeLists.copyCollection(m_whiteBoardStateMachine.getStrokes()));
		g.setColor(new Color(0, 0, 0));
		for (GraphicalEntity eshape : m_whiteBoardStateMachine.getDrawing().getEntities()) {
			drawGesture(g, eshape.getShapes());
			TextFlow entries = eshape.getEntityLabel();
			if (entries != null) {
				for (TextItem entry : entries.getTextItems()) {
					// Each label item is drawn at its rounded left and top coordinates.
					g.drawString(entry.getText(), entry.getRoundedLeft(), entry.getRoundedTop());
				}
			}
			Page page = eshape.getNote();
			if (page != null) {
				for (Line line : page.getLines()) {
					for (Word word : line.getWords()) {
						// A fresh random color per word on every paint, so word colors change with
						// each repaint.
						g.setColor(new Color((int) (Math.random() * 255), (int) (Math.random() * 255), (int) (Math.random() * 255)));
						drawHandWrittenText(g, word.getStrokes());
					}
					Zone zone = line.getZone();
					// Three horizontal guides from x = 5 to x = 700 mark each line's zone center,
					// start and end.
					g.drawLine(5, zone.center, 700, zone.center);
					g.drawLine(5, zone.start, 700, zone.start);
					g.drawLine(5, zone.end, 700, zone.end);
				}
				Hit hit = page.getSelection();
				if (hit != null) {
					// Yellow with alpha 128 lets the strokes under each selection bound show
					// through the fill.
					g.setColor(new Color(255, 255, 0, 128));
					for (Bounds bounds : hit.getBounds()) {
						g.fillRect((int) bounds.getMinX(), (int) bounds.getMinY(), (int) bounds.getSpanX(), (int) bounds.getHeight());
					}
					// Selected words are redrawn in black on top of the highlight.
					for (Word word : hit.getWords()) {
						g.setColor(new Color(0, 0, 0));
						drawHandWrittenText(g, word.getStrokes());
					}
				}
				// Resets the color so the next entity does not inherit the last word's random
				// color.
				g.setColor(new Color(0, 0, 0));
			}
		}
		// Selected entities are drawn a second time in red over their black copy, with their
		// points marked.
		for (GraphicalEntity eshape : m_whiteBoardStateMachine.getDrawing().getSelectedEntities()) {
			g.setColor(new Color(255, 0, 0));
			drawGesture(g, eshape.getShapes());
			drawSnapPoints(g, eshape.getPoints());
		}
		g.setColor(new Color(0, 0, 0));
		for (GraphicalRelationship relationship : m_whiteBoardStateMachine.getDrawing().getConnectors()) {
			// Wraps the single path in a list so drawGesture can draw it.
			ArrayList<Shape> path = new ArrayList<>();
			path.add(relationship.getPath());
			drawGesture(g, path);
		}
		for (GraphicalRelationship relationship : m_whiteBoardStateMachine.getDrawing().getSelectedConnectors()) {
			// Selected connectors are redrawn in blue with snap points at each point of their
			// path.
			g.setColor(new Color(0, 0, 255));
			ArrayList<Shape> path = new ArrayList<>();
			path.add(relationship.getPath());
			drawGesture(g, path);
			drawSnapPoints(g, relationship.getPath().getPoints());
		}
	}

	/**
	 * Draws each stroke as a polyline through consecutive points: three points give two segments,
	 * and a stroke with fewer than two points draws nothing.
	 */
	private void drawHandWrittenText(Graphics g, List<Stroke> handWrittenTextStrokes) {
		for (Stroke hws : handWrittenTextStrokes) {
			ArrayList<Point> points = hws.getPoints();
			int len = points.size();
			if (len >= 2) {
				for (int q = 0; q < len - 1; q++) {
					Point p0 = points.get(q);
					Point p1 = points.get(q + 1);
					g.drawLine(p0.getX_Int(), p0.getY_Int(), p1.getX_Int(), p1.getY_Int());
				}
			}
		}
	}

	/**
	 * Only Rectangle and Circle shapes are drawn; any other shape type is skipped without error.
	 */
	private void drawGesture(Graphics g, Collection<Shape> gesture) {
		for (Shape stroke : gesture) {
			if (stroke instanceof Rectangle) {
				// A rectangle is drawn as a polyline through its points in order, one segment per
				// consecutive pair.
				ArrayList<Point> points = ((Rectangle) stroke).getPoints();
				int len = points.size();
				if (len >= 2) {
					for (int q = 0; q < len - 1; q++) {
						Point p0 = points.get(q);
						Point p1 = points.get(q + 1);
						g.drawLine(p0.getX_Int(), p0.getY_Int(), p1.getX_Int(), p1.getY_Int());
					}
				}
			} else if (stroke instanceof Circle) {
				Point center = stroke.getCenter();
				int rx = ((Circle) stroke).getRoundedRadiusX();
				int ry = ((Circle) stroke).getRoundedRadiusY();
				// The oval's box starts at the center minus each radius; center (100, 80) with rx
				// 20 and ry 10 gives drawOval(80, 70, 40, 20).
				g.drawOval(center.getX_Int() - rx, center.getY_Int() - ry, 2 * rx, 2 * ry);
			}
		}
	}

	/**
	 * Marks each point with a 10-pixel white disk outlined in black, centred by offsetting 5
	 * pixels; the color is left black afterwards.
	 */
	private void drawSnapPoints(Graphics g, List<Point> points) {
		for (Point point : points) {
			g.setColor(new Color(255, 255, 255));
			g.fillOval(point.getX_Int() - 5, point.getY_Int() - 5, 10, 10);
			g.setColor(new Color(0, 0, 0));
			g.drawOval(point.getX_Int() - 5, point.getY_Int() - 5, 10, 10);
		}
	}

	/**
	 * Controls are built when the applet is constructed, so init can configure and place them.
	 */
	Label caption = new Label();
	Button clearCanvas = new Button();
	Button deleteDetectedTemplate = new Button();
	Button addUserDefined = new Button();
	Button addStandard = new Button();
	TextField userDefinedName = new TextField();
	Choice standardNames = new Choice();
	Checkbox idealTemplate = new Checkbox("Ideal");
	Checkbox scalableTemplate = new Checkbox("Scalable");
	Checkbox rotatableTemplate = new Checkbox("Rotatable");
	Checkbox directionalTemplate = new Checkbox("Directional");
	Checkbox permanentlyDeleteTemplate = new Checkbox("Permanently");
	TextField shapeTextInput = new TextField();
	Button addShapeText = new Button();
	TextField createStrokeTextBoxNumLines = new TextField();
	Button createStrokeTextBox = new Button();
	Button addStrokesToTextBox = new Button();
	String name = "";

	Color[] lineColors = new Color[30];

	Color defaultColor = new Color(0, 0, 0);
}
