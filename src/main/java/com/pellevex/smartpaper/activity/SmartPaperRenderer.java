/*
 * Draws a drawing-board scene with OpenGL ES 2.0, both to the GLSurfaceView each frame and into
 * offscreen framebuffers for PNG export and for a textured page preview. onSurfaceChanged builds
 * the projection and view matrices and the GridLines object, so it has to run before onDrawFrame;
 * each frame then copies pan and zoom from the shared DrawingCanvas, puts the resulting MVP matrix
 * into drawState.coords and hands every visible shape to a renderer taken from the AdapterFactory.
 * Renderers are reused until the zoom's sample level changes, which forces a rebuild. exportPage
 * splits large areas into tiles, renders each with renderOffscreenToFile and merges them, and
 * renderToPng reads the framebuffer back in row bands. The offscreen passes change shared values
 * (drawState.coords and scale, DrawDefaults.featherWidth, the font manager's dpiScale,
 * lastZoomLevel) and restore or re-derive them before the next screen frame.
 */
package com.pellevex.smartpaper.activity;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Environment;
import android.util.Log;

import com.pellevex.smartpaper.storage.ExportSettings;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.util.ImageTileMerger;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.PageList;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.PointBatch;
import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.graphics.geometry.IntersectionUtil;
import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.ArrowShape;
import com.torrolio.core.graphics.shape.extra.GridLayer;
import com.torrolio.core.graphics.shape.layout.LetterLayout;
import com.torrolio.core.graphics.shape.layout.PageLayout;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.scene.Scene;
import com.torrolio.scene.adapter.AdapterFactory;
import com.torrolio.scene.adapter.SceneParam;
import com.torrolio.engine.gl.GlErrors;
import com.torrolio.path.DrawDefaults;
import com.torrolio.path.PathLayer;
import com.torrolio.a.d.line.GridLines;
import com.torrolio.a.texture.FileImageLibrary;
import com.torrolio.a.texture.TextureCache;
import com.torrolio.a.texture.TextureEntry;
import com.torrolio.a.texture.TextureLibrary;
import com.torrolio.engine.texture.TextureUtil;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SmartPaperRenderer implements GLSurfaceView.Renderer {
	/**
	 * Path layers that drainPending iterates and that drawAllLayers draws straight onto drawState
	 * at the end of each pass; the concurrent queue's iterator is weakly consistent, so iterating
	 * never throws if the queue changes at the same time.
	 */
	private ConcurrentLinkedQueue<PathLayer> pendingItems = new ConcurrentLinkedQueue<PathLayer>();
	/**
	 * Shared board state that supplies pan, scale, input mode, page limit and all content;
	 * onSurfaceChanged writes the surface size and the view size in scene units back into it.
	 */
	private DrawingCanvas state;
	/**
	 * Projection and view are set in onSurfaceChanged, and the model, model-view and MVP matrices
	 * are rebuilt every frame; the offscreen passes use local arrays, so these stay valid for the
	 * next screen frame.
	 */
	float[] projectionMatrix = new float[16];
	float[] viewMatrix = new float[16];
	float[] modelMatrix = new float[16];
	float[] modelViewMatrix = new float[16];
	float[] mvpMatrix = new float[16];
	/**
	 * Reset to 0 at the start of every exportPage.
	 */
	int tileOffsetX = 0;
	int tileOffsetY = 0;
	/**
	 * Sample level from customSampleSize that the cached renderers were last built for; -1 matches
	 * no level, so the next unmodified frame rebuilds them.
	 */
	int lastZoomLevel = -1;
	/**
	 * Per-frame copies of state.scale, state.offsetX and state.offsetY, taken once at the start of
	 * onDrawFrame so every layer in a frame uses the same values.
	 */
	float zoom = 1.0f;
	float panX = 0.0f;
	float panY = 0.0f;
	/**
	 * Projection times view with an identity model, computed in onSurfaceChanged.
	 */
	float[] finalMatrix = new float[16];
	private Context context;
	int surfaceHeight = 0;
	int surfaceWidth = 0;
	int hintWidth = 0, hintHeight = 0;
	/**
	 * Volatile, so a write from one thread is seen by the GL thread without locking.
	 */
	public volatile float offsetX = 0.0f;
	public volatile float offsetY = 0.0f;
	public volatile float offsetZ = 0.0f;
	/**
	 * Created in onSurfaceChanged with the pixel size of the surface and used by every frame
	 * outside NOTEBOOK mode.
	 */
	GridLines gridLines;
	/**
	 * Scene that renderers draw with; coords holds the current MVP matrix and the font manager
	 * comes from the board state.
	 */
	private Scene drawState;
	private SceneParam drawStateWrapper;
	/**
	 * Grid lines and labels rebuilt in onDrawFrame when the view leaves the area they were built
	 * for.
	 */
	private GridLayer gridLayer;
	private TextureCache textureStore;
	private AdapterFactory drawableCache = new AdapterFactory();
	/**
	 * Letter-sized page layout built once in the constructor and drawn only when pageLimit is
	 * NOTEBOOK.
	 */
	private PageLayout notebookShapes;
	/**
	 * Quad textured with the "cache_page" entry, set by createCachePage and cleared by
	 * releaseCachePage; onDrawFrame draws it whenever it is not null.
	 */
	Shape cachePageShape;
	/**
	 * Corners of an 850 by 1100 page in scene units; setPageRotation moves the two right-hand
	 * points and createCachePage resets all four.
	 */
	Point topLeft = new Point(0, 0), bottomRight = new Point(850f, 1100f);
	Point topRight = new Point(850f, 0f), bottomLeft = new Point(0f, 1100f);

	/**
	 * Wires the scene, the texture cache (an asset library loaded here plus a file library in the
	 * app cache directory) and the renderer factory, which gets the cache as its styles so
	 * renderers can look textures up by label.
	 */
	public SmartPaperRenderer(Context context, DrawingCanvas state) {
		this.context = context;
		this.state = state;

		this.drawState = new Scene();
		this.drawState.setFontManager(state.fontManager);
		this.drawStateWrapper = new SceneParam(this.drawState);
		TextureLibrary textureLibrary = new TextureLibrary(context);
		textureLibrary.loadTextures();
		File cacheDir = context.getCacheDir();
		FileImageLibrary fileLibrary = new FileImageLibrary(cacheDir);
		textureStore = new TextureCache(context);
		textureStore.setFileLibrary(fileLibrary);
		textureStore.setTextureLibrary(textureLibrary);
		drawableCache.setStyles(textureStore);
		gridLayer = new GridLayer();
		notebookShapes = new LetterLayout();
		notebookShapes.build();
	}

	public TextureCache getTextureStore() {
		return this.textureStore;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Runs for every new GL context; the scene is updated first and any GL error is logged
		// before pending layers are handled.
		drawState.update();
		GlErrors.check("ERROR after shader initialization");
		drainPending();
		GlErrors.check("ERROR after reloading graphic");
		Log.e(this.getClass().getSimpleName(), "surface created");
	}

	/**
	 * Synchronized, so two callers never walk the pending queue at the same time through this
	 * method.
	 */
	public synchronized void drainPending() {
		for (PathLayer shapeLayer : this.pendingItems) {
		}
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// Pan and zoom are read once here; the rest of the frame uses only these copies.
		panX = state.offsetX;
		panY = state.offsetY;
		zoom = state.scale;
		// Set when the sample level changes; every draw helper then recreates its renderer instead
		// of reusing it.
		boolean invalid = false;

		// Draw background color
		GLES20.glStencilMask(0xFFFFFFFF);
		GLES20.glClearColor(Color.WHITE.red, Color.WHITE.green,
				Color.WHITE.blue, Color.WHITE.alpha);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// The all-ones stencil mask set just above matters here, because glClear only resets the
		// stencil bits the mask lets through.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT
				| GLES20.GL_STENCIL_BUFFER_BIT);
		GLES20.glLineWidth(3);

		// The mask is set again and the stencil ops are KEEP with func ALWAYS, so plain draws
		// leave the stencil buffer as cleared.
		GLES20.glStencilMask(0xFFFFFFFF);
		GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);

		GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0xFFFFFFFF);
		// -----------------------------------------
		// draw the grid overlay
		// -----------------------------------------
		Matrix.setIdentityM(modelMatrix, 0);
		// Scale is applied before translate, so a point p ends at zoom * (p + shift); the grid
		// shift is pan modulo the cell size, which in Java keeps the sign of pan and stays within
		// one cell, so the repeating pattern moves with the content without growing.
		Matrix.scaleM(modelMatrix, 0, zoom, zoom, 0);
		Matrix.translateM(modelMatrix, 0, panX % GridLines.cellSize, panY
				% GridLines.cellSize, 0);
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		float[] gridOverlay = new float[16];
		Matrix.multiplyMM(gridOverlay, 0, projectionMatrix, 0, modelViewMatrix,
				0);

		// Outside WRITING mode the grid draws all of its lines; in WRITING mode it gets
		// setDrawAll(false).
		if (state.getInputMode().equals(DrawingBoard.InputMode.WRITING)) {
			gridLines.setDrawAll(false);
		} else {
			gridLines.setDrawAll(true);
		}
		drawState.coords = gridOverlay;

		// In NOTEBOOK mode the page layout supplies the background, so the grid overlay is
		// skipped.
		if (state.pageLimit != DrawingBoard.PageLimit.NOTEBOOK)
			gridLines.draw(drawState);

		Matrix.setIdentityM(modelMatrix, 0);

		float[] matrix = { 1, -4, 0, 0, // col 1
				0, 1, 0, 0, // col 2
				0, 0, 1, 0, // col 3
				0, 0, 0, 1 }; // col 4

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.scaleM(modelMatrix, 0, zoom, zoom, 0);
		// Content matrix: x maps to zoom * (x + panX) view units, for example zoom 2, panX -100
		// and x 150 give 100.
		Matrix.translateM(modelMatrix, 0, panX, panY, 0);
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
		drawState.coords = mvpMatrix;

		// customSampleSize buckets the zoom into levels, for example zoom 1.5 gives 2 and zoom 3
		// gives 4.
		int zoomLevel = customSampleSize(zoom);
		// While state.modified is set, a level change is not recorded. lastZoomLevel keeps its old
		// value, so the rebuild happens on the first frame after modification ends. The feather width
		// is then 0.6 / zoom, for example 0.3 at zoom 2.
		if (zoomLevel != lastZoomLevel && !state.modified) {
			// a new sample size invalidates all cached renderers; the
			// feather width compensates for the scaling effect
			DrawDefaults.featherWidth = 0.6f / zoom;
			lastZoomLevel = zoomLevel;
			invalid = true;
		}
		// The scene scale matches the zoom used in the matrix, since both come from state.scale.
		drawState.setScale(state.scale);

		// The grid is rebuilt only when the board is not being modified and the current view
		// rectangle no longer intersects the built grid; the old line and label renderers are
		// released first so their buffers are not left behind.
		if (!state.modified
				&& !this.gridLayer.intersects(panX, panY, zoom, state.viewWidth, state.viewHeight)) {
			List<Polyline> lines = gridLayer.getLines();
			List<TextLabel> letters = gridLayer.getLabels();
			for (Polyline line : lines)
				releaseBuffer(line.getRepainter());
			for (TextLabel letter : letters)
				releaseBuffer(letter.getRenderer());
			this.gridLayer.buildGrid(panX, panY, zoom, state.viewWidth, state.viewHeight);
		}
		// NOTEBOOK mode draws the page shapes here; other modes draw the grid layer's lines and
		// then its labels.
		if (state.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
			if (notebookShapes != null) {
				for (Shape shape : this.notebookShapes.getShapes()) {
					this.drawShape(shape, invalid);
				}
			}
		} else {
			if (gridLayer.getLines() != null) {
				for (Shape shape : gridLayer.getLines()) {
					this.drawShape(shape, invalid);
				}
			}
			if (gridLayer.getLabels() != null) {
				for (TextLabel letter : gridLayer.getLabels()) {
					this.drawStroke(letter, invalid);
				}
			}
		}
		// The view rectangle is passed in scene units (viewWidth and viewHeight come from
		// onSurfaceChanged) so drawAllLayers can skip strokes outside it.
		drawAllLayers(panX, panY, zoom, state.viewWidth, state.viewHeight, invalid);
		// Page borders and page labels are passed with invalid set to true, so their renderers are
		// recreated every frame whatever the sample level.
		if (state.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
			if (notebookShapes != null) {
				for (Shape shape : this.notebookShapes.getBorders()) {
					this.drawShape(shape, true);
				}
				for (TextLabel p : this.notebookShapes.getPages()) {
					this.drawStroke(p, true);
				}
			}

		}
		// The rotated preview page is likewise rebuilt on every frame it exists.
		if (this.cachePageShape != null) {
			this.drawShape(this.cachePageShape, true);
		}
		// Image items are drawn in every mode; the back items below are drawn only in NOTEBOOK
		// mode and only while enabled.
		List<AnchorController> imageLayers = state.getItems();
		if (imageLayers != null) {
			for (AnchorController imageLayer : imageLayers) {
				drawShape(imageLayer.getShape(), invalid);
			}
		}

		if (state.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
			List<AnchorController> frameLayers = state.getBackItems();
			for (AnchorController imageLayer : frameLayers) {
				if (imageLayer.isEnabled()) {
					drawShape(imageLayer.getShape(), invalid);
				}
			}
		}

		// Draw paper items
		for (PointBatch repainter : state.getAttachments().values())
			drawShape(repainter.source, invalid);

		// draw streams
		for (GraphicalEntity stream : state.getEntityIndex().values()) {
			// Each entity contributes its shapes and then its label.
			drawShapes(stream.getShapes(), invalid);
			drawStroke(stream.getLabel(), invalid);
		}

		// The stroke being drawn and strokes not yet stored are passed after the stored content.
		Polyline selected = state.getCurrentStroke();
		if (selected != null) {
			this.drawShape(selected, invalid);
		}
		for (Shape shape : state.getPendingStrokes()) {
			drawShape(shape, invalid);
		}

		// Draw strokes
		for (Shape shape : state.shapeMap.values()) {
			// Unlike drawShape, this helper calls begin() on the renderer right after setTarget.
			drawShapeAndRelease(shape, invalid);
		}

		GlErrors.check("ERROR after render");
	}

	/**
	 * Draws a list with one shared invalid flag; an empty list draws nothing.
	 */
	private void drawShapes(List<Shape> shapes, boolean invalid) {
		for (Shape shape : shapes) {
			this.drawShape(shape, invalid);
		}
	}

	/**
	 * Reuses the shape's renderer when it reports isDone and no rebuild is forced; otherwise
	 * begin() is called on the old one (the same call releaseBuffer makes) and the factory creates
	 * a new one. A shape with no renderer always gets a new one, and whatever renderer results is
	 * bound to the scene wrapper.
	 */
	private void drawShape(Shape shape, boolean invalid) {
		StrokeListener repainter = null;
		repainter = shape.getRepainter();
		if (repainter == null) {
			repainter = drawableCache.createDelegate(shape);
		} else {
			if (repainter.isDone() && !invalid) {
				// renderer is still valid, nothing to rebuild
			} else {
				// unlink the renderer and carefully release buffer
				repainter.begin();
				repainter = drawableCache.createDelegate(shape);
			}
		}
		repainter.setTarget(drawStateWrapper);
	}

	/**
	 * Same as drawShape, plus a hide flag that wins over invalid: when hide is set a shape without
	 * a renderer is skipped and one with a renderer keeps it, even at a level change. Callers pass
	 * state.modified, so while the board is being modified no stroke renderer is created or
	 * rebuilt.
	 */
	private void drawShapeIfVisible(Shape shape, boolean invalid, boolean hide) {
		StrokeListener repainter = null;
		repainter = shape.getRepainter();
		if (repainter == null) {
			if (hide)
				return;
			else
				repainter = drawableCache.createDelegate(shape);
		} else {
			if (hide) {
				// keep the existing renderer while hidden
			} else if (repainter.isDone() && !invalid) {
				// renderer is still valid, nothing to rebuild
			} else {
				// unlink the renderer and carefully release buffer
				repainter.begin();
				repainter = drawableCache.createDelegate(shape);
			}
		}
		repainter.setTarget(drawStateWrapper);
	}

	/**
	 * Gets or rebuilds the renderer like drawShape, then binds it and calls begin() on it, so
	 * every frame ends with the call releaseBuffer makes.
	 */
	private void drawShapeAndRelease(Shape shape, boolean invalid) {
		StrokeListener repainter = null;
		repainter = shape.getRepainter();
		if (repainter == null) {
			repainter = drawableCache.createDelegate(shape);
		} else {
			if (repainter.isDone() && !invalid) {
				// renderer is still valid, nothing to rebuild
			} else {
				// unlink the renderer and carefully release buffer
				repainter.begin();
				repainter = drawableCache.createDelegate(shape);
			}
		}
		repainter.setTarget(drawStateWrapper);
		repainter.begin();
	}

	/**
	 * The label counterpart of drawShape: it reads getRenderer and builds through createCanvas,
	 * with the same reuse and rebuild rule.
	 */
	private void drawStroke(TextLabel stroke, boolean invalid) {
		StrokeListener repainter = null;
		repainter = stroke.getRenderer();
		if (repainter == null) {
			repainter = drawableCache.createCanvas(stroke);
		} else {
			if (repainter.isDone() && !invalid) {
				// renderer is still valid, nothing to rebuild
			} else {
				// unlink the renderer and carefully release buffer
				repainter.begin();
				repainter = drawableCache.createCanvas(stroke);
			}
		}
		repainter.setTarget(drawStateWrapper);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, final int width, final int height) {
		GLES20.glViewport(0, 0, width, height);
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		float ratio = width / DrawingCanvas.scaleFactor;
		float vertical = height / DrawingCanvas.scaleFactor;
		Matrix.orthoM(projectionMatrix, 0, 0, ratio, vertical, 0, 0f, 10f);
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(finalMatrix, 0, projectionMatrix, 0, modelViewMatrix,
				0);

		this.state.width = width;
		this.state.height = height;
		// The view size in scene units is stored in viewWidth and viewHeight, which onDrawFrame passes as
		// the width and height for the grid's visibility test.
		this.state.viewWidth = ratio;
		this.state.viewHeight = vertical;

		// A new GridLines is built for each size change because its size is taken from the pixel
		// dimensions.
		this.gridLines = new GridLines(width, height, 4.0f,
				Palette.BLUE_TRANSLUCENT);
		gridLines.setWidth(1.0f);

		// After this log, lastZoomLevel is set to -1, which customSampleSize never returns, so the
		// next unmodified frame rebuilds every renderer for the new surface.
		Log.e(this.getClass().getSimpleName(), "surface changed w:" + width
				+ " h: " + height);
		// mark all labels as invalid with this level
		lastZoomLevel = -1;

		// switch to default scale factor for proper view dimensions
		this.drawState.fontManager.dpiScale = DrawingCanvas.scaleFactor;
		// Reloads the water brush texture through the cache each time the surface changes.
		textureStore.loadWaterBrush();
	}

	/**
	 * Renders the content into an offscreen buffer and writes it to a PNG
	 * file. The surface resource must be active.
	 */
	public void renderOffscreenToFile(File file, float translateX,
			float translateY, int scaleWidth, int scaleHeight, float zoom,
			ArrowShape clip) {
		// Builds a framebuffer with an RGB565 color renderbuffer and an 8-bit stencil renderbuffer
		// of the target size, draws the notebook page and all layers with invalid forced, writes
		// the result to the file, then deletes the objects and rebinds framebuffer 0 and the
		// screen viewport. It must run on the thread that owns the GL context.
		int[] fBuff = new int[1];
		int[] rBuff = new int[1];
		int[] sBuff = new int[1];
		int[] tex = new int[1];

		GLES20.glGenFramebuffers(1, fBuff, 0);
		GLES20.glGenRenderbuffers(1, sBuff, 0);
		GLES20.glGenRenderbuffers(1, tex, 0);
		GLES20.glGenRenderbuffers(1, rBuff, 0);

		// ----------------------------------------------
		float[] projectionMatrix = new float[16];
		// The projection here is scaleWidth by scaleHeight with top 0, so one scene unit is one
		// pixel at zoom 1 and y grows downward as on screen.
		float[] viewMatrix = new float[16];
		float[] modelMatrix = new float[16];
		float[] modelViewMatrix = new float[16];
		float[] mvpMatrix = new float[16];
		// ----------------------------------------------
		Matrix.orthoM(projectionMatrix, 0, 0, scaleWidth, scaleHeight, 0, 0, 10);
		// View Matrix
		Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
		// Model Matrix
		Matrix.setIdentityM(modelMatrix, 0);
		// Same order as the screen: x maps to zoom * (x + translateX), so exportPage shifts
		// translate by pixels / zoom per tile.
		Matrix.scaleM(modelMatrix, 0, zoom, zoom, 0);
		drawState.setScale(zoom);
		Matrix.translateM(modelMatrix, 0, translateX, translateY, 0);
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
		drawState.coords = mvpMatrix;
		//
		// bind the frame buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fBuff[0]);
		// bind the color render buffer
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rBuff[0]);
		// The color buffer is RGB565; glReadPixels with RGBA and unsigned bytes in copyPixelRows
		// converts it to 8 bits per channel on readback.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGB565,
				scaleWidth, scaleHeight);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, rBuff[0]);
		// bind the stencil render buffer
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, sBuff[0]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
				GLES20.GL_STENCIL_INDEX8, scaleWidth, scaleHeight);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER,
				sBuff[0]);

		// An incomplete framebuffer is only logged; drawing and the readback still run.
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.e("Renderer", "FRAME NOT READY");
		}
		GLES20.glViewport(0, 0, scaleWidth, scaleHeight);

		// -----------------------------------------------------
		// clear off screen buffer
		// -----------------------------------------------------
		GLES20.glClearColor(Color.WHITE.red, Color.WHITE.green,
				Color.WHITE.blue, Color.WHITE.alpha);
		// Only 8 stencil bits exist here, so a 0xFF mask is enough for the clear to reset them
		// all.
		GLES20.glStencilMask(0xFF);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT
				| GLES20.GL_STENCIL_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_DITHER);
		// Set up drawer parameters
		GLES20.glLineWidth(3);
		// The feather width and, at the end, lastZoomLevel are left at the export zoom's values. The
		// next screen frame rebuilds renderers and resets the feather width only if its sample level
		// differs from the export level.
		DrawDefaults.featherWidth = 0.6f / zoom;

		// draw strokes
		drawState.fontManager.dpiScale = 1.0f;
		// The scene scale, dpiScale 1 and the offscreen matrix make text and stroke widths follow
		// the export zoom rather than the screen.
		drawState.setScale(zoom);
		drawState.coords = mvpMatrix;

		// Notebook page shapes are forced to rebuild so they pick up the export scale.
		if (state.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
			if (notebookShapes != null) {
				for (Shape shape : this.notebookShapes.getShapes()) {
					this.drawShape(shape, true);
				}
			}
		}
		// draw shapes
		drawAllLayers(translateX, translateY, zoom, scaleWidth, scaleHeight,
				true);
		// The readback uses whatever framebuffer is bound, so it has to run before framebuffer 0
		// is rebound below.
		renderToPng(translateX, translateY, scaleWidth, scaleHeight, file);
		// ----------------------------------------------------
		// end
		// ----------------------------------------------------
		GLES20.glDeleteFramebuffers(1, fBuff, 0);
		// The attachments are deleted along with the framebuffer; the buffers hold nothing once
		// the PNG is written.
		GLES20.glDeleteRenderbuffers(1, sBuff, 0);
		GLES20.glDeleteRenderbuffers(1, rBuff, 0);
		GLES20.glDeleteRenderbuffers(1, tex, 0);
		//
		// place back the default buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		//
		// Set the viewport to the screen size
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
		// remember the sample size used for the offscreen pass
		lastZoomLevel = customSampleSize(zoom);
		// switch to default scale factor for proper view dimensions
		this.drawState.fontManager.dpiScale = DrawingCanvas.scaleFactor;
		// From here on the screen viewport and dpiScale are back, and lastZoomLevel holds the
		// export level.
		Log.e("Renderer", "end offscreen rendering");
	}

	/**
	 * Action 0 builds the cached page, 1 rotates it and any other value releases it. Action 1
	 * dereferences cachePageShape, so a page must have been created first.
	 */
	public void handleAction(int action, int pageIndex, float pageRotation) {
		// Any action other than 0 or 1, including negative values, releases the cached page.
		switch (action) {
		case 0:
			// render the page into a texture
			createCachePage(pageIndex, pageRotation);
			break;
		case 1:
			// rotate current active page
			setPageRotation(pageRotation);
			break;
		default:
			// cancel and release resources
			releaseCachePage();
			break;

		}
	}

	/**
	 * Use this notebook page for rendering
	 * 
	 * @param pageNum
	 */
	public void selectNotebookPage(int pageNum) {
		// Switches the page label the notebook layout shows.
		this.notebookShapes.setPageLabel(pageNum);
	}

	/**
	 * Renders one stored page at zoom 1 into an 850 by 1100 texture, registers it under
	 * "cache_page" (the same label the quad's template names) and builds the quad from the four
	 * corner points. The corners are reset first because setPageRotation changes topRight and
	 * bottomRight in place, and cachePageShape is assigned before setPageRotation, which reads it.
	 * pageIndex must be a valid index into the page list.
	 */
	private void createCachePage(int pageIndex, float pageRotation) {
		int width = 850;
		int height = 1100;
		topLeft = new Point(0, 0);
		topRight = new Point(850f, 0f);
		bottomLeft = new Point(0f, 1100f);
		bottomRight = new Point(850f, 1100f);
		float zoomLevel = 1f;
		PageList pages = state.getStore();
		PageList.Page page = pages.pages.get(pageIndex);
		int resourceId = renderToTexture(page, 0, 0, width, height, zoomLevel);
		this.textureStore.register("cache_page", resourceId);
		ShapeTemplate template = new ShapeTemplate();
		template.label = "cache_page";
		this.cachePageShape = new ArrowShape(template, Arrays.asList(new Point[] {
				this.topLeft, this.topRight, this.bottomRight, this.bottomLeft }));
		this.cachePageShape.setStrokeWidth(10);
		this.setPageRotation(pageRotation);
	}

	/**
	 * The right edge is moved to x = cos(angle) * 850 and lifted by sin(angle) * 425, while the
	 * left corners stay put; at 60 degrees topRight becomes about (425, -368.1) and bottomRight
	 * about (425, 731.9), and at 0 degrees the page is 850 by 1100 again. invalidate makes the
	 * quad pick up the new corners.
	 */
	private void setPageRotation(float rotation) {
		float radians = (float) Math.toRadians(rotation);
		float steep = 850;
		float xc = (float) Math.cos(radians) * steep;
		float yc = (float) Math.sin(radians) * steep * 0.5f;
		topRight.x = xc;
		topRight.y = -yc;
		//
		bottomRight.x = xc;
		bottomRight.y = 1100 - yc;
		cachePageShape.invalidate();
	}

	/**
	 * With no cached page, only the texture lookup runs and a missing entry skips deletion; the
	 * field is cleared in every case.
	 */
	private void releaseCachePage() {
		if (this.cachePageShape != null)
			releaseBuffer(this.cachePageShape.getRepainter());
		TextureEntry entry = textureStore.remove("cache_page");
		if (entry != null)
			TextureUtil.deleteTexture(entry.id);
		this.cachePageShape = null;
	}

	/**
	 * Renders one page's entities, visible notes and relationships into a new RGB texture with a
	 * stencil renderbuffer, then deletes the framebuffer and renderbuffers but keeps the texture
	 * and returns its id; releaseCachePage later deletes it through the texture store. Existing
	 * renderers are reused because invalid is false here.
	 */
	public int renderToTexture(PageList.Page page, float translateX,
			float translateY, int scaleWidth, int scaleHeight, float zoom) {
		int[] fBuff = new int[1];
		int[] rBuff = new int[1];
		int[] sBuff = new int[1];
		int[] tex = new int[1];

		// ---------------------------------------------------------
		// render the content to an off screen texture
		// ---------------------------------------------------------
		GLES20.glGenFramebuffers(1, fBuff, 0);
		GLES20.glGenRenderbuffers(1, rBuff, 0);
		GLES20.glGenRenderbuffers(1, sBuff, 0);

		float[] projectionMatrix = new float[16];
		float[] viewMatrix = new float[16];
		float[] modelMatrix = new float[16];
		float[] modelViewMatrix = new float[16];
		float[] mvpMatrix = new float[16];
		// ----------------------------------------------
		Matrix.orthoM(projectionMatrix, 0, 0, scaleWidth, 0, scaleHeight, 0, 10);
		// View Matrix
		Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
		// Model Matrix
		Matrix.setIdentityM(modelMatrix, 0);
		// The projection just above has bottom 0 and top scaleHeight, the reverse of the screen,
		// so scene y 0 lands on texture row 0, the first row of the texture's data.
		Matrix.scaleM(modelMatrix, 0, zoom, zoom, 0);
		drawState.setScale(zoom);
		Matrix.translateM(modelMatrix, 0, translateX, translateY, 0);
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
		drawState.coords = mvpMatrix;

		// create a texture object
		GLES20.glGenTextures(1, tex, 0);

		// Bind our texture so we can use it
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);

		// Set some texturing parameters for linear filtering
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		// Clamp-to-edge wrapping and linear filtering keep the sampled page from repeating or
		// blocking at its edges when the quad is stretched.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);

		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		// allocate the texture memory
		int texWidth = scaleWidth;
		int texHeight = scaleHeight;
		// Passing null allocates storage for the texture without uploading pixels; the clear below
		// fills it with white.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texWidth,
				texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
		// Attach texture FBO color attachment
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fBuff[0]);
		// The texture becomes the color target, so everything drawn below goes into it.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0);
		// Attach render buffer to stencil attachment
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rBuff[0]);
		// Stencil storage is sized to the texture so the framebuffer dimensions match.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
				GLES20.GL_STENCIL_INDEX8, texWidth, texHeight);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER,
				rBuff[0]);
		// we are done, reset
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		//
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// As in the file export, an incomplete framebuffer is only logged.
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.e("Renderer", "FRAME NOT READY");
		}
		GLES20.glViewport(0, 0, scaleWidth, scaleHeight);

		// -----------------------------------------------------
		// clear off screen buffer
		// -----------------------------------------------------
		GLES20.glClearColor(Color.WHITE.red, Color.WHITE.green,
				Color.WHITE.blue, Color.WHITE.alpha);
		GLES20.glStencilMask(0xFF);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT
				| GLES20.GL_STENCIL_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_DITHER);
		// Set up drawer parameters
		GLES20.glLineWidth(3);
		DrawDefaults.featherWidth = 0.6f / zoom;

		// draw strokes
		drawState.fontManager.dpiScale = 1.0f;
		drawState.setScale(zoom);
		drawState.coords = mvpMatrix;

		if (state.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
			if (notebookShapes != null) {
				for (Shape shape : this.notebookShapes.getShapes()) {
					this.drawShape(shape, true);
				}
			}
		}
		// draw shapes
		for (GraphicalEntity stream : page.shapes) {
			drawShapes(stream.getShapes(), false);
			drawStroke(stream.getLabel(), false);
		}
		// Draw strokes
		for (Stroke stroke : page.notes) {
			if (IntersectionUtil.rectIntersectsShape(translateX,
					translateY, zoom, scaleWidth, scaleHeight, stroke)) {
				// Only notes inside the page rectangle are drawn, and while the board is being
				// modified notes without a renderer are left out of the texture.
				drawShapeIfVisible(stroke, false, this.state.modified);
			}
		}
		// draw streams
		for (GraphicalRelationship stream : page.relationships) {
			drawShapes(stream.getShapes(), false);
			drawShape(stream.getPath(), false);
			drawStroke(stream.getLabel(), false);
		}
		// ----------------------------------------------------
		// end
		// ----------------------------------------------------
		GLES20.glDeleteFramebuffers(1, fBuff, 0);
		GLES20.glDeleteRenderbuffers(1, rBuff, 0);
		GLES20.glDeleteRenderbuffers(1, sBuff, 0);
		// place back the default buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// Unbinding the renderbuffer and texture leaves no offscreen object bound for the screen
		// frame.
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		//
		// Set the viewport to the screen size
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
		// remember the sample size used for the offscreen pass
		lastZoomLevel = customSampleSize(zoom);
		// switch to default scale factor for proper view dimensions
		this.drawState.fontManager.dpiScale = DrawingCanvas.scaleFactor;
		Log.e("Renderer", "end offscreen rendering");
		return tex[0];
	}

	/**
	 * Writes an 8-bit RGBA PNG of the bound framebuffer, reading bands of 512 rows, or 256 when
	 * the image is wider than 512 pixels. Bands run from the top of the GL image, whose row 0 is
	 * the bottom, down to row 0, so rows reach the PNG writer in top-to-bottom order. For width
	 * 850 and height 1100 the bands start at rows 844, 588, 332 and 76 with 256 rows each, then 76
	 * rows from row 0, 1100 in all.
	 */
	public Bitmap renderToPng(float translateX, float translateY,
			int scaleWidth, int scaleHeight, File file) {
		//
		int height = scaleHeight;
		int width = scaleWidth;
		int seg = 512;
		ImageInfo pngInfo = new ImageInfo(width, scaleHeight, /* bits per samples */8, true);
		// open PNG writer
		PngWriter pngWriter = new PngWriter(file, pngInfo, true);
		// One line object is refilled for every row that copyPixelRows writes.
		ImageLineInt ill = new ImageLineInt(pngInfo);
		if (width > 512)
			seg = 256;
		// rows are read in segments from the top of the image downwards
		int segStart = height - seg;
		// An image no taller than one band starts at row 0 with its full height, so the loop is
		// skipped and the final copy reads it all.
		int segRows;
		if (segStart < 0) {
			segStart = 0;
			segRows = height;
		} else {
			segRows = seg;
		}
		// The last band may be shorter than seg; it is read after the loop because the loop stops
		// as soon as segStart reaches 0.
		while (segStart > 0) {
			copyPixelRows(pngWriter, ill, 0, segStart, width, segRows, height);
			if (segStart - seg < 0) {
				segRows = segStart;
				segStart = 0;
			} else {
				segStart = segStart - seg;
				segRows = seg;
			}
		}
		//
		if (segRows > 0)
			copyPixelRows(pngWriter, ill, 0, segStart, width, segRows, height);

		pngWriter.end();
		return null;
	}

	/**
	 * Works out the pixel size, zoom and translate for either the current screen view or a width
	 * by height area around (centerx, centery), then renders one PNG or a grid of tiles merged
	 * into settings.file. For an area, the translate is the negated top-left corner, for example
	 * centerx 500 and width 400 give origX -300, so x 300 lands on the left edge.
	 */
	public void exportPage(ExportSettings settings, int centerx, int centery,
			int width, int height, boolean current, float zoomLevel,
			boolean wResources, boolean extra) {
		int groupsX = 1;
		int groupsY = 1;
		int origX;
		int origY;
		int pixelWidth;
		int pixelHeight;
		float aspectRatio;
		tileOffsetX = 0;
		tileOffsetY = 0;
		if (current) {
			zoomLevel = state.scale;
			pixelWidth = this.surfaceWidth;
			pixelHeight = this.surfaceHeight;
			aspectRatio = this.state.scale;
			origX = (int) this.state.offsetX;
			origY = (int) this.state.offsetY;
		}

		else {
			// export the requested area around its center
			pixelWidth = (int) (width * zoomLevel);
			// The pixel size is the area size times the zoom, truncated to whole pixels.
			pixelHeight = (int) (height * zoomLevel);
			aspectRatio = 1f * zoomLevel;
			origY = -(centery - height / 2);
			origX = -(centerx - width / 2);
		}

		// tiles are at most 768 pixels in each dimension
		if (pixelWidth > 768.0) {
			// Tiles stay at most 768 pixels, and the size is rounded up to a multiple of the tile
			// count so every tile has equal width; 2000 pixels gives 3 tiles, 2000 % 3 = 2, so the
			// width becomes 2001 and each tile 667.
			groupsX = (int) Math.ceil(pixelWidth / 768.0);
			int mod = pixelWidth % groupsX;
			if (mod > 0)
				pixelWidth = pixelWidth + (groupsX - mod);
		}

		if (pixelHeight > 768.0) {
			groupsY = (int) Math.ceil(pixelHeight / 768.0);
			int mod = pixelHeight % groupsY;
			if (mod > 0)
				pixelHeight = pixelHeight + (groupsY - mod);
		}
		// Tiles are used when either dimension needs more than one group.
		if (groupsX > 1 || groupsY > 1) {
			Log.i("MyGLRenderer", String.format(
					"create multiple png %d %d %d %d", origX, origY,
					pixelWidth, pixelHeight));
			// break the content into segments
			int cellW = pixelWidth / groupsX;
			// Integer division is exact here because both sizes were rounded up to multiples of
			// the group counts.
			int cellH = pixelHeight / groupsY;
			float actOffsetY = origY, actOffsetX = origX;
			int segCounter = 0;
			ArrayList<File> segments = new ArrayList<File>();
			int g = 0;
			while (g < groupsY) {
				for (int seg = 0; seg < groupsX; seg++) {
					// we are moving down row by row. For every row
					// we move back and provide enough tiles in horizontal
					// dimension
					Log.i("MyGLRenderer", String.format(
							"render temp%d.png %f %f %d %d", segCounter,
							actOffsetX, actOffsetY, cellW, cellH));
					// Tiles go to the app cache directory with a running counter, in row-major
					// order, which is the order the merger receives them in.
					File segFile = new File(context.getCacheDir(), "itemp"
							+ segCounter + ".png");
					this.renderOffscreenToFile(segFile, actOffsetX, actOffsetY,
							cellW, cellH, aspectRatio, null);
					segCounter++;
					segments.add(segFile);
					// Moving one tile right shifts the translate by the tile width divided by the
					// zoom, because the offscreen matrix multiplies the shifted point by the zoom;
					// 667 pixels at zoom 2 is 333.5 scene units.
					actOffsetX = actOffsetX - cellW * 1 / zoomLevel;
				}
				// row finished
				// rewind the offsets
				actOffsetX = origX;
				//
				actOffsetY = actOffsetY - cellH * 1 / zoomLevel;
				//
				// increment segment
				g += 1;
			}
			//
			// tiles are generated, join them into the output file
			//
			resolveOutputFile(settings);

			// Tiles are merged with groupsX tiles per row, matching the order they were rendered
			// in.
			if (settings.file != null && segments.size() > 0) {
				Log.i("MyGLRenderer", String.format(
						"tiling files %s.png %d %d %d %d", settings.title,
						groupsX, groupsY, cellW, cellH));
				ImageTileMerger.mergeTiles(segments, settings.file, groupsX);
			}
		} else {
			Log.i("MyGLRenderer", String.format(
					"create single png %d %d %d %d %f", origX,
					origY, pixelWidth, pixelHeight, aspectRatio));
			// A single image is rendered directly into the output file at the full pixel size.
			resolveOutputFile(settings);
			if (settings.file != null)
				renderOffscreenToFile(settings.file, origX, origY, pixelWidth,
						pixelHeight, aspectRatio, null);
		}

		// When requested, the media scanner indexes the finished file; its callback only logs the
		// path and uri.
		if (settings.file != null && wResources) {

			MediaScannerConnection.scanFile(context, new String[] {
					settings.file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});
		}
	}

	/**
	 * Only fills in settings.file when it is null: exports with images go to the app cache
	 * directory, others to an app subfolder of the public Pictures directory. The storage state is
	 * only logged, so the path is set even when the media is not writable.
	 */
	public void resolveOutputFile(ExportSettings settings) {
		if (settings.file == null) {
			if (settings.includeImages) {
				settings.file = new File(context.getCacheDir(), settings.title);
			} else {
				String state = Environment.getExternalStorageState();

				boolean mExternalStorageAvailable = false;
				boolean mExternalStorageWriteable = false;
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// We can read and write the media
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can only read the media
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				} else {
					// we can neither read nor write
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}

				if ((!mExternalStorageAvailable) || (!mExternalStorageWriteable)) {
					Log.e("External", "not writeable");
				} else {
					Log.i("External", "writeable");
				}
				String dir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ File.separator + "pellevex";
				File dirPath = new File(dir);
				if (!dirPath.exists() || !dirPath.isDirectory()) {
					dirPath.mkdirs();
				}
				// The title is used as the file name as given, with no extension added.
				settings.file = new File(dir, settings.title);
			}
		}

	}

	/**
	 * Reads segRows rows starting at GL row segStart into an int buffer and writes them to the
	 * PNG, reading each band from its top row down.
	 */
	private void copyPixelRows(PngWriter pngw, ImageLineInt ill, int lineStart,
			int segStart, int width, int segRows, int segHeight) {

		// One int per RGBA pixel, sized to the band.
		IntBuffer imageIntBuffer = IntBuffer.allocate(width * segRows);
		GLES20.glReadPixels(lineStart, segStart, width, segRows, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, imageIntBuffer);

		// write scan lines, flipped vertically and with red and blue swapped
		for (int h = 0; h < segRows; h++) {
			int inline = 0;
			for (int w = 0; w < width; w++) {
				// GL rows count up from the bottom, so the first row written is the band's last in
				// the buffer.
				int pixel = imageIntBuffer.get((segRows - h - 1) * width + w);
				// Keeps bits 8 to 15 and 24 to 31 and swaps the low byte with bits 16 to 23; for
				// example 0x80C0A010 becomes 0x8010A0C0. The mask after the right shift drops the
				// sign bits that >> brings in.
				int c = pixel & (~0xFF00FF);
				int r = (pixel << 16) & 0xFF0000;
				int b = (pixel >> 16) & 0xFF;
				c = c | r | b;
				ImageLineHelper.setPixelRGBA8(ill, inline, c);
				inline++;
			}
			// The target PNG row counts from the image top; for the band at 844 with 256 rows in a
			// 1100-row image it runs 0 to 255, and for the band at 0 with 76 rows it runs 1024 to
			// 1099.
			pngw.writeRow(ill, segHeight - segRows - segStart + h);
		}
	}

	/**
	 * Draws entities, strokes inside the given view rectangle, connectors, pending path layers and
	 * the board's stroke list, in that order, passing invalid to each helper.
	 */
	private void drawAllLayers(float centerX, float centerY, float scale,
			float width, float height, boolean invalid) {
		for (GraphicalEntity stream : state.getEntities()) {
			drawShapes(stream.getShapes(), invalid);
			drawStroke(stream.getLabel(), invalid);
		}
		// Draw strokes; only the visible ones keep their renderers
		for (Stroke stroke : state.getStorage().getStrokes()) {
			// Strokes inside the view use drawShapeIfVisible with state.modified as the hide flag;
			// strokes outside get begin() on their renderer only when invalid, so a level change
			// does not rebuild what is out of view.
			if (IntersectionUtil.rectIntersectsShape(centerX, centerY, scale,
					width, height, stroke)) {
				drawShapeIfVisible(stroke, invalid, this.state.modified);
			} else if (invalid && stroke.getRepainter() != null) {
				stroke.getRepainter().begin();
			}
		}
		// draw streams
		for (GraphicalRelationship stream : state.getConnectors()) {
			drawShapes(stream.getShapes(), invalid);
			drawShape(stream.getPath(), invalid);
			drawStroke(stream.getLabel(), invalid);
		}
		//
		// draw outstanding layers for dynamic drawing
		//
		for (PathLayer shape : this.pendingItems) {
			// Pending layers draw directly with the scene instead of going through the renderer
			// factory.
			shape.draw(drawState);
		}
		for (Shape shape : state.getStrokes()) {
			drawShape(shape, invalid);
		}
	}

	/**
	 * Accepts null, so callers can pass a shape's renderer without checking it first.
	 */
	public void releaseBuffer(StrokeListener repainter) {
		if (repainter != null) {
			repainter.begin();
		}
	}

	// sample size of the cached renderers for a zoom factor
	private int customSampleSize(float zoom) {
		// Thresholds are strict, so zoom 1.2 gives 1 and 1.21 gives 2; above 7 the level is 8,
		// above 4.3 it is 6 and above 2.3 it is 4.
		return zoom > 7.0F ? 8 : zoom > 4.3 ? 6 : zoom > 2.3 ? 4 : zoom > 1.2 ? 2 : 1;
	}

}
