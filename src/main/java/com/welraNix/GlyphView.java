/*
 * Draws a tracing sheet: a square frame with dashed diagonals and centre lines, the target
 * character in a faded colour, the finished strokes and the stroke in progress. Touch handling
 * lives outside the view: the owner extends currentPath and calls finishStroke, which freezes it
 * into a PathSegment in strokes. onSizeChanged fits the largest square inside the padded area and
 * hands it to layoutGuides, which builds the guide path and paints. onDraw and layoutGuides share
 * lock. setChar should run before the first size change, because the faded character's text bounds
 * are measured in layoutGuides.
 */
package com.welraNix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import java.util.LinkedList;

/**
 * Draws a size-variable character and manages the "stroke" state based on user input.
 */
public class GlyphView extends View {
    public static class PathSegment {
        /**
         * Shared by every instance, so PathSegment construction must stay on one thread.
         */
        private static final Region scratchRegion = new Region();
        /**
         * Spans the whole int range so setPath clips nothing.
         */
        private static final Region clipBounds = new Region(Integer.MIN_VALUE, Integer.MIN_VALUE, 
        		Integer.MAX_VALUE, Integer.MAX_VALUE);
        public final Paint paint;
        public final Path path;
        public final float length;
        public final Rect bounds;

        // used to finish up a stroke; optionally resamples the path into 1px line segments
        public PathSegment(Path path, Paint paint, boolean resample) {
            this.paint = paint;

            final PathMeasure meas = new PathMeasure(path, false);
            length = meas.getLength();

            if (resample) {
                float[] loc = new float[2];
                float[] tan = new float[2];

                this.path = new Path();

                // Samples one point per unit of length: a path 3.5 long yields points at 0, 1, 2
                // and 3, while a zero-length path yields an empty path.
                for (float index = 0.0f; index < length; index += 1.0f) {
                    meas.getPosTan(index, loc, tan);
                    if (index == 0.0f) {
                        this.path.moveTo(loc[0], loc[1]);
                    } else {
                        this.path.lineTo(loc[0], loc[1]);
                    }
                }
            } else {
                this.path = path;
            }

            // compute the bounding rectangle of the path
            scratchRegion.setPath(this.path, clipBounds);
            // Region.setPath rasterizes the path's fill, so bounds is the integer rectangle of the
            // enclosed area and does not include stroke width.
            this.bounds = scratchRegion.getBounds();
        }
    }

    /**
     * Guards the guide geometry and paints so onDraw never reads a half-built layout.
     */
    private final Object lock = new Object();

    // model
    public LinkedList<PathSegment> strokes;
    /**
     * Extended by the owner's touch handler and drawn with the live strokePaint until finishStroke
     * freezes it.
     */
    public Path currentPath;
    public Paint strokePaint;

    // state
    private Path guidePath;
    private Rect glyphBounds;
    private Paint guidePaint;
    private Paint dashPaint;
    private float textBaselineOffset;
    private char character;
    
    public GlyphView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public GlyphView(Context c, AttributeSet attrs, int defaultStyle) {
        super(c, attrs, defaultStyle); 

        this.guidePaint = null;
        this.dashPaint = null;
        this.guidePath = new Path();

        // initialize state/models
        this.textBaselineOffset = 0.0f; 
        this.strokes = new LinkedList<PathSegment>();
        this.currentPath = new Path();

        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setPathEffect(null);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        
        Typeface tf = KoreanMemoUtils.loadTypeface(c);
        if(tf != null) this.strokePaint.setTypeface(tf);
    }
    
    /**
     * The paint is copied so later colour or width changes to strokePaint leave finished strokes
     * as drawn. The segment keeps currentPath itself (no resampling), so a fresh Path replaces it
     * instead of a reset.
     */
    public void finishStroke() {
        // a finished stroke is a the result of a finger movement.
        strokes.add(new PathSegment(this.currentPath, new Paint(strokePaint), false));
        this.currentPath = new Path();
    }
    
    // Lays out the square guide, its guide lines and the faded character inside the given bounds.
    protected void layoutGuides(int[] viewBounds) {
        synchronized (lock) {
            final float density = this.getContext().getResources().getDisplayMetrics().density;
            // 6 dp of inset on every side, e.g. 12 px at density 2.
            final int padding = (int)(6.0f * density);
            this.glyphBounds =  new Rect(viewBounds[0] + padding, viewBounds[1] + padding, 
            		viewBounds[2] - padding, viewBounds[3] - padding);

            this.guidePath = new Path();

            // draw the two diagonals
            this.guidePath.moveTo(glyphBounds.left, glyphBounds.top);
            this.guidePath.lineTo(glyphBounds.right, glyphBounds.bottom);
            this.guidePath.moveTo(glyphBounds.right, glyphBounds.top);
            this.guidePath.lineTo(glyphBounds.left, glyphBounds.bottom);

            // draw vertical and horizontal center lines
            int centerX = (glyphBounds.left + glyphBounds.right) / 2;
            int centerY = (glyphBounds.top + glyphBounds.bottom) / 2;

            this.guidePath.moveTo(centerX, glyphBounds.top);
            this.guidePath.lineTo(centerX, glyphBounds.bottom);
            this.guidePath.moveTo(glyphBounds.right, centerY);
            this.guidePath.lineTo(glyphBounds.left, centerY);

            // paint for the faded character and the guide frame
            this.guidePaint = new Paint(strokePaint);
            this.guidePaint.setColor(getResources().getColor(R.color.unfocused));
            this.guidePaint.setTextAlign(Paint.Align.CENTER);
            // Text size is 90% of the square's width.
            this.guidePaint.setTextSize(glyphBounds.width() * .9f);
            Rect r = new Rect();
            this.guidePaint.getTextBounds(String.valueOf(this.character), 0, 1, r);
            // drawText places the baseline at y, so adding half the glyph height to the square's
            // centre puts the glyph's middle near that centre.
            this.textBaselineOffset = Math.abs(r.height()) * 0.5f;

            // Copied before the 4 dp width is set, so the dashes keep their own 1 dp width. The
            // frame paint inherits the STROKE style from strokePaint, so drawRect draws an
            // outline.
            this.dashPaint = new Paint(guidePaint);
            this.guidePaint.setStrokeWidth(4.0f * density);
            this.guidePaint.setPathEffect(null);
            this.dashPaint.setStyle(Paint.Style.STROKE);
            this.dashPaint.setPathEffect(new DashPathEffect(new float[] { 15.0f * density, 12.0f * density }, 0.0f));
            this.dashPaint.setStrokeWidth(1.0f * density);
        }
    }

    public void clear() {
        this.currentPath.reset();
        this.strokes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        synchronized (lock) {
            canvas.save();
            // glyphBounds lies inside the padded area, so the canvas is shifted by the padding
            // before drawing.
            canvas.translate(getPaddingLeft(), getPaddingTop());

            // dashPaint stays null until the first layoutGuides call.
            if (this.dashPaint != null) {
                // draw the trace guide, if there is one
                canvas.drawRect(glyphBounds, guidePaint);
                canvas.drawPath(guidePath, dashPaint);
            }

            canvas.drawText(String.valueOf(character),  glyphBounds.exactCenterX(), 
            		glyphBounds.exactCenterY() + this.textBaselineOffset, this.guidePaint);
            // Strokes are drawn over the guide and the character in list order, with the current
            // path last, on top.
            for (PathSegment stroke : strokes) {
                canvas.drawPath(stroke.path, stroke.paint);
            }
            canvas.drawPath(this.currentPath, strokePaint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the live paint changes; finished strokes keep the width they were copied with. A
        // 1000 by 800 view gives 40 px.
        strokePaint.setStrokeWidth(Math.min(w, h) / 20.0f);
        
        int[] viewBounds = new int[] { 0, 0, 0, 0 };

        int wmax = w - (getPaddingLeft() + getPaddingRight());
        int hmax = h - (getPaddingTop() + getPaddingBottom());
        int newsize = Math.min(wmax, hmax);

        // Centres the square: for 1000 by 800 with no padding, newsize is 800 and the bounds are
        // 100, 0, 900, 800.
        viewBounds[0] = (wmax - newsize) / 2;
        viewBounds[1] = (hmax - newsize) / 2;
        viewBounds[2] = viewBounds[0] + newsize;
        viewBounds[3] = viewBounds[1] + newsize;

        layoutGuides(viewBounds);
    }

    /**
     * Does not redo layout or invalidate; textBaselineOffset still reflects whichever character
     * was set when layoutGuides last ran.
     */
    public void setChar(char ch) {
        this.character = ch;
    }
}
