package com.torrolio.core.graphics;

import com.torrolio.core.graphics.geometry.Base64;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.layout.flow.Layer;
import com.torrolio.core.layout.flow.Page;
import com.torrolio.core.layout.flow.Stroke;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A DrawingBoard holds the content of one page: its entities, the connectors
 * between them, untyped strokes and the current selection, together with the
 * default styles applied to new elements.
 */
public class DrawingBoard
{
    public static enum Tool
    {
        CREATE,
        ERASER,
        HIGHLIGHTER,
        SELECTION;
    }

    public static enum InputMode
    {
        SMART,
        WRITING,
        VIEW,
        EDIT;
    }

    public static enum PageLimit
    {
        UNLIMITED,
        NOTEBOOK
    }
    public float scale = 1, offsetX = 0, offsetY = 0;
    public int textSize = 16;

    // style default
    public Color textColor = Palette.BLACK;
    public Color strokeColor = Palette.BLACK;
    public Color fillColor = Palette.TRANSPARENT;
    public float strokeWidth = 2;
    public int opacity = 100, strokeOpacity = 100;

    public LineStyle penType = LineStyle.SM;

    public PageLimit pageLimit = PageLimit.UNLIMITED;

    private PageList store = new PageList();

    //----------------------- Document Content Start ---------------------
    private InputMode inputMode = InputMode.WRITING;

    private Tool tool = Tool.CREATE;

    private HashMap<String, String> pageFiles = new HashMap<>();
    private HashMap<String, ChangeListener> listeners = new HashMap<>();

    private String name = null; //the unique designator for this content

    /**
     * The content lists are copy-on-write, so every loop below walks a snapshot: adding or
     * removing elements while a loop runs neither throws nor changes what that loop visits.
     */
    private CopyOnWriteArrayList<GraphicalEntity> entities = new CopyOnWriteArrayList<GraphicalEntity>();
    private CopyOnWriteArrayList<GraphicalRelationship> connectors = new CopyOnWriteArrayList<GraphicalRelationship>();

    private CopyOnWriteArrayList<GraphicalEntity> selectedEntities = new CopyOnWriteArrayList<GraphicalEntity>();
    private CopyOnWriteArrayList<GraphicalRelationship> selectedConnectors = new CopyOnWriteArrayList<GraphicalRelationship>();
    private CopyOnWriteArrayList<Stroke> selectedLabels = new CopyOnWriteArrayList<Stroke>();

    /**
     * ConcurrentHashMap rejects null values, which is why the setters below treat a null value as
     * a removal.
     */
    private ConcurrentHashMap<String, PointBatch> attachments = new ConcurrentHashMap<String, PointBatch>();
    private ConcurrentHashMap<String, GraphicalEntity> entityIndex = new ConcurrentHashMap<String, GraphicalEntity>();

    private ConcurrentLinkedQueue<Shape> pendingStrokes = new ConcurrentLinkedQueue<>();

    private Page recorder = new Page();

    private Layer storage; //recorded strokes of this document
    File directory;

    /**
     * Non-empty constructor.  Accepts a unique identifier (DocId).
     *
     * @param docId The unique Document identifier.
     */
    public DrawingBoard(String docId, File homeDir)
    {
        name = docId;
        directory = homeDir;
        this.storage = new Layer(docId, this);
    }

    public PageList getStore()
    {
        return store;
    }

    public InputMode getInputMode()
    {
        return inputMode;
    }

    public void setInputMode(InputMode mode)
    {
        inputMode = mode;
    }

    public Tool getTool()
    {
        return tool;
    }

    public void setTool(Tool tool)
    {
        this.tool = tool;
    }

    /**
     * The board takes the current page's own lists rather than copies, so later edits land
     * directly in that page. The selection lists are not touched.
     */
    public void restore()
    {
        PageList.Page page = store.getCurrentPage();

        // restore shapes / connectors / notes here
        entities = page.shapes;
        connectors = page.relationships;
        storage.setStrokes(page.notes);
    }

    /**
     * Decodes d and writes it to pageId + ".png" in the home directory, then records the absolute
     * path under pageId. The path is recorded even when decoding yields null and nothing is
     * written.
     */
    public void savePage(String pageId, String d)
    {
        File myFile = null;

        // save to file
        myFile = new File(directory, pageId + ".png");
        if(myFile!= null)
            writeFile(myFile, Base64.decode(d));

        pageFiles.put(pageId, myFile.getAbsolutePath());
    }

    /**
     * A null array writes nothing and leaves any existing file as it was. Exceptions end here and
     * never reach the caller.
     */
    private void writeFile(File file, byte[] data)
    {
        FileOutputStream fos = null;
        try
        {
            if(data != null) {
                fos = new FileOutputStream(file);
                fos.write(data);
                fos.flush();
                fos.close();
            }

        }
        catch(Exception ioex)
        {

        }
        finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception closeEx) { }
                fos = null;
            }
        }
    }

    public void addStroke(Shape s)
    {
        pendingStrokes.add(s);
    }

    public ConcurrentLinkedQueue<Shape> getStrokes()
    {
        return pendingStrokes;
    }

    public void removeStroke(Shape s)
    {
        pendingStrokes.remove(s);
    }

    /**
     * strokeColor, fillColor and strokeWidth go to the matching Stylable setters; on
     * GraphicalEntity these set each of its shapes' stroke colour, fill and stroke width.
     */
    public void applyStyle(Stylable stylable)
    {
        stylable.setStrokeColor(strokeColor);
        stylable.setFillColor(fillColor);
        stylable.setStrokeWidth(strokeWidth);
    }

    public void applyLabelStyle(Labeled stylable)
    {
        stylable.getLabel().setColor(textColor);
        stylable.getLabel().getFont().size = textSize;
    }

    /**
     * Constructs a new GraphicalEntity for this store.
     *
     * @param strokes
     *            The shape which will define this entity.
     * @return
     *            The newly instantiated entity.
     */
    public GraphicalEntity createEntity(List<Shape> strokes)
    {
        // strokes must be non-null and non-empty, because the entity constructor rejects null and
        // reads the first shape. The list itself becomes the entity's shape list.
        GraphicalEntity entity = new GraphicalEntity(newEntityId(), strokes);
        entities.add(entity);
        return entity;
    }

    public GraphicalEntity copyEntity(GraphicalEntity entity)
    {
        // The copy gets a fresh id. None of the source's relations come with it, so copy its
        // connectors separately with copyConnector.
        GraphicalEntity newEntity = new GraphicalEntity(newEntityId(), entity);
        entities.add(newEntity);
        return newEntity;
    }

    /**
     * Creates a new entity from the provided strokes and links it as contained
     * within the given container.
     *
     * @param strokes
     *            The shape which will define this entity.
     * @param container
     *            The entity that the new entity should be contained within.
     * @return
     *            The newly instantiated entity.
     */
    public GraphicalEntity createContainer(List<Shape> strokes, GraphicalEntity container)
    {
        ContainedShape entity = new ContainedShape(newEntityId(), strokes);
        // The new entity must be in entities before createLink, which returns null without linking
        // when either end is missing. For the same reason the container must already be on the
        // board.
        entities.add(entity);
        // The link is attached to both entities but is not added to connectors.
        this.createLink(container, entity, RelationType.CONTAINED_WITHIN);

        return entity;
    }

    /**
     * Adds a GraphicalEntity to this store.
     *
     * @param ge
     *            The new entity.
     */
    public void addEntity(GraphicalEntity ge)
    {
        entities.add(ge);
    }

    /**
     * Removes the provided GraphicalEntity from the store, also removing
     * any connectors to/from the entity.
     *
     * @param ge
     *            The entity to be removed.
     */
    public void removeEntity(GraphicalEntity ge)
    {
        for (Relation rel : ge.getRelations())
        {
            rel.detach();
            connectors.remove(rel);
            selectedConnectors.remove(rel);
        }

        entities.remove(ge);
        selectedEntities.remove(ge);
    }

    public Iterable<GraphicalEntity> iterateEntities()
    {
        return Collections.unmodifiableList(entities);
    }

    public void removeEntities(List<GraphicalEntity> toRemove)
    {
        if (toRemove != null)
        {
            // Iterates a copy, so the loop is unaffected when toRemove is one of the lists changed
            // below. A null list does nothing.
            ArrayList<GraphicalEntity> clone = new ArrayList<>();
            clone.addAll(toRemove);

            for (GraphicalEntity e : clone)
            {
                for (Relation rel : e.getRelations())
                {
                    // Only connectors are removed. Plain links from createLink stay attached,
                    // unlike in removeEntity, which detaches every relation.
                    if (rel instanceof GraphicalRelationship)
                        removeConnector((GraphicalRelationship) rel);
                }

                entities.remove(e);
                selectedEntities.remove(e);
            }
        }
    }

    public List<GraphicalEntity> getEntities()
    {
        return entities;
    }

    /**
     * Creates a new Connector from one GraphicalEntity to another.  Will not
     * construct the new connector if either the source or end entity is not
     * contained by the store.
     *
     * @param from
     *            The source entity of the connector.
     * @param to
     *            The destination/target entity of the connector.
     * @return
     *            Returns the newly constructed connector if successful, null otherwise.
     */
    public GraphicalRelationship createConnector(GraphicalEntity from, GraphicalEntity to, RelationType relation, Polyline path)
    {
        GraphicalRelationship newConn = null;

        // Both ends must already be on the board; otherwise null is returned and nothing is
        // attached.
        if (entities.contains(from) && entities.contains(to))
        {
            newConn = new GraphicalRelationship(newConnectorId(), from, to, relation, path);
            connectors.add(newConn);
            newConn.attach();
        }

        return newConn;
    }

    /**
     * Creates a copy of a connector between two the provided entities.
     *
     * @param from
     *            The 'from' entity of the connector.
     * @param to
     *            The 'to' entity of the connector.
     * @param con
     *            The connector to be copied.
     * @return
     *            Returns the copied connector.
     */
    public GraphicalRelationship copyConnector(GraphicalRelationship con, GraphicalEntity from, GraphicalEntity to)
    {
        // Unlike createConnector, this does not check the ends against entities.
        GraphicalRelationship newConnector = new GraphicalRelationship(newConnectorId(), from, to, con);
        connectors.add(newConnector);
        newConnector.attach();

        return newConnector;
    }

    public Relation createLink(GraphicalEntity from, GraphicalEntity to, RelationType relation)
    {
        Relation newLink = null;

        if (entities.contains(from) && entities.contains(to))
        {
            // Links are attached but kept out of connectors, so computeBounds and removeConnector
            // never see them.
            newLink = new Relation(newConnectorId(), from, to, relation);
            newLink.attach();
        }

        return newLink;
    }

    /**
     * Adds an GraphicalRelationship to the store.
     *
     * @param con
     *            The GraphicalRelationship to be added to the store.
     */
    public GraphicalRelationship addConnector(GraphicalRelationship con)
    {
        // There is no membership or duplicate check, so adding the same connector twice lists it
        // twice.
        connectors.add(con);
        con.attach();
        return con;
    }

    /**
     * Removes the given connector from the store.
     *
     * @param con
     *            The connector to be removed.
     */
    public void removeConnector(GraphicalRelationship con)
    {
        con.detach();
        connectors.remove(con);
        selectedConnectors.remove(con);
    }

    /**
     * Removes the provided connectors from the store.
     *
     * @param rmCons
     *            The connectors to be removed from the store.
     */
    public void removeConnectors(List<GraphicalRelationship> rmCons)
    {
        if (rmCons != null)
        {
            // Iterates a copy, so rmCons may be getConnectors() or getSelectedConnectors() itself.
            // A null list does nothing.
            ArrayList<Relation> clone = new ArrayList<>();
            clone.addAll(rmCons);

            for (Relation con : clone)
            {
                con.detach();
                connectors.remove(con);
                selectedConnectors.remove(con);
            }
        }
    }

    /**
     * Returns all the connectors in the store.
     *
     * @return
     *            List of all connectors in the store.
     */
    public List<GraphicalRelationship> getConnectors()
    {
        return connectors;
    }

    /**
     * Clears data from the store.
     */
    public void reset()
    {
        // Attachments, entityIndex, pending strokes, saved page files, listeners and the name
        // survive a reset, and listeners are not notified.
        this.scale = 1f;
        this.offsetX = 0;
        this.offsetY = 0;

        this.connectors.clear();
        this.entities.clear();
        this.selectedEntities.clear();
        this.selectedConnectors.clear();
        this.selectedLabels.clear();
        this.storage.clear();
        this.store.clearAll();
    }

    /**
     * Marks the provided GraphicalEntity as "selected".
     *
     * @param e
     *            The entity to be selected.
     * @return
     *            Returns true if the entity was selected, false if
     *            the entity was not found within the store/page.
     */
    public boolean selectEntity(GraphicalEntity e)
    {
        boolean selected = false;

        // Only board members can be selected. Selecting an entity twice lists it twice, and
        // listeners are told only when something was added.
        if (entities.contains(e))
        {
            selectedEntities.add(e);

            for (ChangeListener listener : listeners.values())
                listener.onChanged();

            selected = true;
        }

        return selected;
    }

    /**
     * Marks the provided group of GraphicalEntity as "selected".
     *
     * @param es
     *            The entities to be selected.
     * @return
     *            Always returns true.
     */
    public boolean selectEntities(List<GraphicalEntity> es)
    {
        // There is no membership check here. Listeners are notified even for an empty list, and a
        // null list throws.
        for (GraphicalEntity e : es)
            selectedEntities.add(e);

        for (ChangeListener listener : listeners.values())
            listener.onChanged();

        return true;
    }

    public boolean selectLabels(List<Stroke> text)
    {
        for (Stroke e : text)
            selectedLabels.add(e);

        for (ChangeListener listener : listeners.values())
            listener.onChanged();

        return true;
    }

    public ConcurrentHashMap<String, PointBatch> getAttachments()
    {
        return attachments;
    }

    public void setAttachment(String resourceId, PointBatch attachment)
    {
        if (attachment == null)
            attachments.remove(resourceId);
        else
            attachments.put(resourceId, attachment);
    }

    public ConcurrentHashMap<String, GraphicalEntity> getEntityIndex()
    {
        return entityIndex;
    }

    public void setEntityIndex(String key, GraphicalEntity entity)
    {
        if (entity == null)
            entityIndex.remove(key);
        else
            entityIndex.put(key, entity);
    }

    public void clearSelection()
    {
        clearSelectedEntities();
        clearSelectedConnectors();
        selectedLabels.clear();

        // Listeners are notified once, after all three lists are emptied. The single-list clear
        // and deselect methods notify no one.
        for (ChangeListener listener : listeners.values())
            listener.onChanged();
    }

    public void deselectEntity(GraphicalEntity e)
    {
        selectedEntities.remove(e);
    }

    public void clearSelectedEntities()
    {
        selectedEntities.clear();
    }

    public List<Stroke> getSelectedLabels()
    {
        return selectedLabels;
    }

    public List<GraphicalEntity> getSelectedEntities()
    {
        return selectedEntities;
    }

    /**
     * Marks the provided GraphicalRelationship as "selected".
     *
     * @param con
     *            The connector to be selected.
     * @return
     *            Returns true if the connector was selected, false if
     *            the connector was not found within the store/page.
     */
    public boolean selectConnector(GraphicalRelationship con)
    {
        boolean selected = false;

        if (connectors.contains(con))
        {
            selectedConnectors.add(con);

            for (ChangeListener listener : listeners.values())
                listener.onChanged();

            selected = true;
        }

        return selected;
    }

    /**
     * Marks the provided group of GraphicalRelationship as "selected".
     *
     * @param cons
     *            The connectors to be selected.
     * @return
     *            Always returns true.
     */
    public boolean selectConnectors(List<GraphicalRelationship> cons)
    {
        for (GraphicalRelationship con : cons)
            selectedConnectors.add(con);

        for (ChangeListener listener : listeners.values())
            listener.onChanged();

        return true;
    }

    /**
     * Removes the provided GraphicalRelationship from the list of "selected" connectors.
     *
     * @param con
     *            The connector to be removed from the list of "selected" connectors.
     */
    public void deselectConnector(GraphicalRelationship con)
    {
        selectedConnectors.remove(con);
    }

    /**
     * Clears all GraphicalRelationships from the list of "selected" connectors.
     */
    public void clearSelectedConnectors()
    {
        selectedConnectors.clear();
    }

    /**
     * Returns all the currently "selected" connectors.
     *
     * @return
     *            All the "selected" connectors.
     */
    public List<GraphicalRelationship> getSelectedConnectors()
    {
        return selectedConnectors;
    }

    /**
     * Returns the layer holding the recorded strokes of the store.
     *
     * @return
     *            The layer of recorded strokes in the store.
     */
    public Layer getStorage()
    {
        return storage;
    }

    /**
     * Example: name "doc1", hashCode 12345, clock 1000 ms and three entities give
     * "doc1.12345.1000.3". The size is read before the new entity is added.
     */
    private String newEntityId()
    {
        String hc = Integer.toString(this.hashCode());
        String sz = Integer.toString(entities.size());
        return (name + "." + hc + "." + System.currentTimeMillis() + "." + sz);
    }

    private String newConnectorId()
    {
        String hc = Integer.toString(this.hashCode());
        String sz = Integer.toString(connectors.size());
        return (name + "." + hc + "." + System.currentTimeMillis() + "." + sz);
    }

    public HashMap<String, ChangeListener> getListeners()
    {
        return listeners;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        // Ids already handed out keep the old name as their prefix.
        this.storage.setName(name);
    }

    public ShapeAnchor findEntityAt(Point p, int radius)
    {
        ShapeAnchor shapeAnchor = null;
        GraphicalEntity entity = null;
        Point anchor = null;

        // Returns the first entity in list order that has an outline point strictly closer than
        // radius, not the closest one over all entities. Returns null when none qualifies.
        for (GraphicalEntity e : entities)
            if ((anchor = e.findPointWithin(p, radius)) != null)
            {
                entity = e;
                break;
            }

        if (entity != null)
            shapeAnchor = new ShapeAnchor(entity, anchor);

        return shapeAnchor;
    }

    /**
     * Attempts to find and return a GraphicalEntity contained by
     * the store which matches the given id.
     *
     * @param entityId
     *            The unique identifier in question.
     * @return
     *            The matching entity, or null if none found.
     */
    public GraphicalEntity findEntityById(String entityId)
    {
        GraphicalEntity found = null;

        if (entityId != null)
        {
            for (GraphicalEntity e : entities)
            {
                if (entityId.equals(e.getId()))
                {
                    found = e;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Locates and returns the GraphicalRelationship which matches the given id, null if not found.
     *
     * @param cid
     *            The id of the GraphicalRelationships in question.
     * @return
     *            The matching GraphicalRelationship, or null if none found.
     */
    public GraphicalRelationship findConnectorById(String cid)
    {
        GraphicalRelationship found = null;

        if (cid != null)
        {
            for (GraphicalRelationship con : connectors)
            {
                if (cid.equals(con.getId()))
                {
                    found = con;
                    break;
                }
            }
        }

        return found;
    }

    //get the bounds containing all entities, connectors and strokes
    public Bounds computeBounds(int margin)
    {
        List<Point> points = new ArrayList<>();

        for (GraphicalEntity e : entities)
        {
            points.addAll(e.getBounds().getPoints());
            if (e.getLabel().getLayout().getBounds() != null)
                points.addAll(e.getLabel().getLayout().getBounds().getPoints());
        }

        for (GraphicalRelationship c : connectors)
        {
            // Curved paths are subdivided so that points along the curve are included, not only
            // the path's own points.
            if (c.getPath().getPath() instanceof Curve)
                points.addAll(Curve.subdivide(c.getPath().getPoints()));
            else
                points.addAll(c.getPath().getPoints());

            if (c.getLabel().getLayout().getBounds() != null)
                points.addAll(c.getLabel().getLayout().getBounds().getPoints());
        }

        for (Stroke s : storage.getStrokes())
        {
            // Strokes contribute their frame rectangle, anchored at left and top.
            points.addAll(new Bounds(s.getMinX(), s.getMinY(), s.getMaxX(), s.getMaxY()).getPoints());
        }

        // Example: points spanning (10,20) to (110,70) with margin 5 give top-left (5,15) and size
        // 110 x 60. Zero width or height, such as a single point, falls through to a 256 x 256 box
        // at the origin.
        if (points.size() > 0)
        {
            Point[] minAndMax = Geometry.getBounds(points);
            float width = minAndMax[1].x - minAndMax[0].x;
            float height = minAndMax[1].y - minAndMax[0].y;

            Point topLeft = minAndMax[0];
            topLeft.movePoint(-margin, -margin);

            if (width > 0 && height > 0)
                return new Bounds(topLeft, width + margin * 2, height + margin * 2);
        }

        return new Bounds(new Point(), 256, 256);
    }

    //get the bounds enclosing the selected objects
    public Bounds computeSelectionBounds(float margin)
    {
        List<Point> points = new ArrayList<>();

        for (GraphicalEntity e : selectedEntities)
        {
            points.addAll(e.getBounds().getPoints());
            if (e.getLabel().getLayout().getBounds() != null)
                points.addAll(e.getLabel().getLayout().getBounds().getPoints());
        }

        for (GraphicalRelationship c : selectedConnectors)
        {
            if (c.getPath().getPath() instanceof Curve)
                points.addAll(Curve.subdivide(c.getPath().getPoints()));
            else
                points.addAll(c.getPath().getPoints());

            if (c.getLabel().getLayout().getBounds() != null)
                points.addAll(c.getLabel().getLayout().getBounds().getPoints());
        }

        for (Stroke s : selectedLabels)
        {
            // Labels are positioned by their centre: a 20 x 10 label at (50,50) starts at (40,45).
            Point p = new Point(s.getCenter().x - s.getWidth()/2, s.getCenter().y - s.getHeight()/2);
            points.addAll(new Bounds(p, s.getWidth(), s.getHeight()).getPoints());
        }

        if (points.size() > 0)
        {
            Point[] minAndMax = Geometry.getBounds(points);
            float width = minAndMax[1].x - minAndMax[0].x;
            float height = minAndMax[1].y - minAndMax[0].y;

            Point topLeft = minAndMax[0];
            topLeft.movePoint(-margin, -margin);

            if (width > 0 && height > 0)
                return new Bounds(topLeft, width + margin * 2, height + margin * 2);
        }

        return new Bounds(new Point(), 256, 256);
    }

    /**
     * Notified by the select methods and by clearSelection after the selection changes.
     */
    public static interface ChangeListener
    {
        void onChanged();
    }
}
