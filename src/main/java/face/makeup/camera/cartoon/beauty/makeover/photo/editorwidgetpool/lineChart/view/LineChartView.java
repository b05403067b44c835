/*
 * Maps chart-unit values to pixels by placing the current viewport over a plot rectangle, which is
 * the view's padding plus the chart padding, minus the room the axis labels take. onDraw draws the
 * axes first, then each line clipped to a slightly larger plot rectangle. When selection is on, a
 * touch that ends near a point in x goes through findNearest and selectValue, which stores the
 * indices in the single selectedValue and tells the listener. setLineChartData and refreshChart
 * refit both viewports to the data unless calculation is turned off. The two inner renderers read
 * the view's data, viewport and selection directly, so they only make sense through their owning
 * view.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.Axis;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.AxisValue;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.Line;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.LineChartData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.PointValue;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.SelectedValue;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.ValueShape;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.Viewport;

import java.util.List;

/**
 * Draws a LineChartData: the left and bottom axes with their labels, then each line (optionally
 * filled below and with its points and value labels) inside the current viewport. With value
 * selection enabled, tapping near a point selects it and tells the listener; the selected point is
 * drawn larger. When viewport calculation is on, the viewport follows the data's bounds.
 */
public class LineChartView extends View {
    /**
     * A tap counts only within this many dp horizontally of a point's pixel x; it is turned into
     * pixels each time a search runs.
     */
    private static final float TOUCH_SLOP_DP = 24.0F;
    /**
     * Used only when the parent leaves the width unspecified.
     */
    private static final float DEFAULT_WIDTH_DP = 320.0F;
    private static final float DEFAULT_HEIGHT_DP = 160.0F;

    private LineChartData data = new LineChartData();
    /**
     * Until data is set, x runs from 0 to 1 and y from 0 to 100; the constructor arguments are in
     * the order left, top, right, bottom.
     */
    private final Viewport maximumViewport = new Viewport(0, 100, 1, 0);
    private final Viewport currentViewport = new Viewport(0, 100, 1, 0);
    /**
     * The one selection object; getSelectedValue hands out this same instance and set copies
     * values into it, so it is never replaced.
     */
    private final SelectedValue selectedValue = new SelectedValue();
    private LineChartOnValueSelectListener listener;
    private boolean viewportCalculationEnabled = true;
    private boolean valueSelectionEnabled;
    private boolean zoomEnabled;
    private boolean scrollEnabled;
    /**
     * In pixels, already converted from dp by setChartPadding; added on top of the View's own
     * padding.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Can be replaced; the axes renderer cannot.
     */
    private ChartRenderer chartRenderer = new ChartRenderer();
    private final AxesRenderer axesRenderer = new AxesRenderer();

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ---- data and settings ----------------------------------------------------------------------

    public LineChartData getLineChartData() {
        return this.data;
    }

    public void setLineChartData(LineChartData data) {
        // Clears the selection because the old indices may not fit the new lines.
        this.data = data == null ? new LineChartData() : data;
        this.selectedValue.clear();
        if (this.viewportCalculationEnabled) {
            // With calculation off, the previous viewports stay as they were.
            this.calculateViewport();
        }
        this.invalidate();
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener listener) {
        this.listener = listener;
    }

    public void setViewportCalculationEnabled(boolean enabled) {
        // Has no effect until the next setLineChartData or refreshChart, since the viewport is not
        // recomputed here.
        this.viewportCalculationEnabled = enabled;
    }

    public void setValueSelectionEnabled(boolean enabled) {
        this.valueSelectionEnabled = enabled;
        // Turning selection off clears it and redraws, but the listener is not told.
        if (!enabled) {
            this.selectedValue.clear();
            this.invalidate();
        }
    }

    public boolean isValueSelectionEnabled() {
        return this.valueSelectionEnabled;
    }

    /**
     * Zoom and scroll gestures are not offered; the flags are kept for callers that read them.
     */
    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return this.zoomEnabled;
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return this.scrollEnabled;
    }

    /**
     * Extra space (dp) around the plot, inside the view's own padding.
     */
    public void setChartPadding(int left, int top, int right, int bottom) {
        // Each side is rounded to whole pixels by dp().
        this.paddingLeft = this.dp(left);
        this.paddingTop = this.dp(top);
        this.paddingRight = this.dp(right);
        this.paddingBottom = this.dp(bottom);
        this.invalidate();
    }

    public ChartRenderer getChartRenderer() {
        return this.chartRenderer;
    }

    public void setChartRenderer(ChartRenderer renderer) {
        // Null becomes a new default renderer, so onDraw always has one.
        this.chartRenderer = renderer == null ? new ChartRenderer() : renderer;
        this.invalidate();
    }

    public AxesRenderer getAxesRenderer() {
        return this.axesRenderer;
    }

    public Viewport getMaximumViewport() {
        // Returns a copy, so changing it has no effect without setMaximumViewport.
        return new Viewport(this.maximumViewport);
    }

    public void setMaximumViewport(Viewport viewport) {
        // Copies the four fields; the caller's object is not kept. The pixel mapping reads only
        // currentViewport.
        this.maximumViewport.set(viewport.left, viewport.top, viewport.right, viewport.bottom);
        this.invalidate();
    }

    public Viewport getCurrentViewport() {
        return new Viewport(this.currentViewport);
    }

    public void setCurrentViewport(Viewport viewport) {
        // The next refit from setLineChartData or refreshChart overwrites this while viewport
        // calculation is on.
        this.currentViewport.set(viewport.left, viewport.top, viewport.right, viewport.bottom);
        this.invalidate();
    }

    /**
     * Redraws after the data's values or colours were changed in place.
     */
    public void refreshChart() {
        if (this.viewportCalculationEnabled) {
            this.calculateViewport();
        }
        this.invalidate();
    }

    /**
     * Selects the point and tells the listener, as a tap on it would.
     */
    public void selectValue(SelectedValue value) {
        // The point is looked up from the stored selection after setSelectValue has checked it, so
        // an out-of-range or null value ends up as onValueDeselected.
        this.setSelectValue(value);
        if (this.listener != null) {
            PointValue point = this.pointAt(this.selectedValue);
            if (point != null) {
                this.listener.onValueSelected(this.selectedValue.getLineIndex(), this.selectedValue.getPointIndex(), point);
            } else {
                this.listener.onValueDeselected();
            }
        }
    }

    /**
     * Selects the point without telling the listener.
     */
    public void setSelectValue(SelectedValue value) {
        // A value pointing outside the data clears the selection rather than keeping the old one.
        if (value == null || this.pointAt(value) == null) {
            this.selectedValue.clear();
        } else {
            // Copies the fields, so later changes to the argument do not move the selection.
            this.selectedValue.set(value);
        }
        this.invalidate();
    }

    public SelectedValue getSelectedValue() {
        return this.selectedValue;
    }

    private PointValue pointAt(SelectedValue value) {
        // isSet rejects negative indices, including the cleared state; only the upper bound of the
        // line index needs checking here, and the point index is checked below.
        if (value == null || !value.isSet() || value.getLineIndex() >= this.data.getLines().size()) {
            return null;
        }
        List<PointValue> points = this.data.getLines().get(value.getLineIndex()).getValues();
        return value.getPointIndex() < points.size() ? points.get(value.getPointIndex()) : null;
    }

    private void calculateViewport() {
        // Starting from the extreme floats lets the first point set all four bounds; with no
        // points at all, left stays above right.
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (Line line : this.data.getLines()) {
            for (PointValue p : line.getValues()) {
                left = Math.min(left, p.getX());
                right = Math.max(right, p.getX());
                bottom = Math.min(bottom, p.getY());
                top = Math.max(top, p.getY());
            }
        }
        // No points: both viewports are left unchanged.
        if (left > right) {
            return;
        }
        // All points share one x, for example x = 3, which gives 3 to 4 so the width is never
        // zero; y is widened the same way.
        if (left == right) {
            right = left + 1;
        }
        if (bottom == top) {
            top = bottom + 1;
        }
        // Both viewports get the exact data bounds with no margin, so the extreme points land on
        // the plot edges; onDraw's clip is widened so they stay visible.
        this.maximumViewport.set(left, top, right, bottom);
        this.currentViewport.set(left, top, right, bottom);
    }

    // ---- geometry ----------------------------------------------------------------------------------

    private int dp(float value) {
        // Rounded to whole pixels: 24 dp on a density-2.0 screen gives 48.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, this.getResources().getDisplayMetrics()));
    }

    private float sp(float value) {
        // Not rounded, and it follows the user's text size setting as well as the density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, this.getResources().getDisplayMetrics());
    }

    private float plotLeft() {
        // Depends on the widest left-axis label, which is measured again on every call.
        return this.getPaddingLeft() + this.paddingLeft + this.axesRenderer.leftAxisWidth();
    }

    private float plotRight() {
        return this.getWidth() - this.getPaddingRight() - this.paddingRight;
    }

    private float plotTop() {
        return this.getPaddingTop() + this.paddingTop;
    }

    private float plotBottom() {
        // The bottom axis labels sit between this edge and the view's bottom padding.
        return this.getHeight() - this.getPaddingBottom() - this.paddingBottom - this.axesRenderer.bottomAxisHeight();
    }

    float toPixelX(float x) {
        float width = this.currentViewport.width();
        // A zero width puts every point in the middle. Example: viewport left 0, width 10, x = 2.5
        // gives 0.25; with the plot from 100 to 500 px that is 200 px.
        float fraction = width == 0 ? 0.5F : (x - this.currentViewport.left) / width;
        return this.plotLeft() + fraction * (this.plotRight() - this.plotLeft());
    }

    float toPixelY(float y) {
        float height = this.currentViewport.height();
        float fraction = height == 0 ? 0.5F : (y - this.currentViewport.bottom) / height;
        // Flipped because screen y grows downward. Example: viewport bottom 0, top 100, y = 25,
        // plot top 20 and bottom 220: 220 − 0.25 × 200 = 170 px.
        return this.plotBottom() - fraction * (this.plotBottom() - this.plotTop());
    }

    // ---- drawing and touch -----------------------------------------------------------------------

    /**
     * Takes the width offered and, unless its layout gives one, a chart's height of its own
     * (DEFAULT_HEIGHT_DP), so the views after it keep their room.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under both EXACTLY and AT_MOST the full offered width is taken.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? this.dp(DEFAULT_WIDTH_DP) : MeasureSpec.getSize(widthMeasureSpec);
        // resolveSize keeps 160 dp unless the spec is EXACTLY, or AT_MOST with a smaller limit.
        this.setMeasuredDimension(width, resolveSize(this.dp(DEFAULT_HEIGHT_DP), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn when the plot has no room, for example before layout when the width is
        // 0, or when padding and axes fill the view.
        if (this.plotRight() <= this.plotLeft() || this.plotBottom() <= this.plotTop()) {
            return;
        }
        // The axes are drawn before the clip so that their labels outside the plot are not cut
        // off.
        this.axesRenderer.draw(canvas);
        int save = canvas.save();
        // The clip reaches 8 dp past the sides and bottom and 16 dp above the top, which leaves
        // room for points and value labels on the edge points.
        canvas.clipRect(this.plotLeft() - this.dp(8), this.plotTop() - this.dp(16), this.plotRight() + this.dp(8), this.plotBottom() + this.dp(8));
        this.chartRenderer.draw(canvas);
        // Restores the clip saved above, so anything drawn after this is not clipped.
        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With selection off, the default View touch handling applies.
        if (!this.valueSelectionEnabled) {
            return super.onTouchEvent(event);
        }
        // Only the lifting finger selects; returning true for every event (below) keeps the rest
        // of the gesture coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            SelectedValue hit = this.findNearest(event.getX(), event.getY());
            if (hit != null) {
                this.selectValue(hit);
            } else {
                // A tap away from every point clears the selection and tells the listener, even
                // when nothing was selected.
                this.selectedValue.clear();
                this.invalidate();
                if (this.listener != null) {
                    this.listener.onValueDeselected();
                }
            }
            // Lets click listeners and accessibility services see the tap as a click.
            this.performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private SelectedValue findNearest(float x, float y) {
        // Starts at the slop in pixels. Because the test uses <=, ties go to the later point: with
        // points at 100 and 140 px and a tap at 120 px, both are 20 px away and the second one
        // wins.
        float best = this.dp(TOUCH_SLOP_DP);
        SelectedValue hit = null;
        List<Line> lines = this.data.getLines();
        for (int l = 0; l < lines.size(); ++l) {
            List<PointValue> points = lines.get(l).getValues();
            for (int p = 0; p < points.size(); ++p) {
                // Points are picked by column, so a tap anywhere above or below a point counts.
                float distance = Math.abs(this.toPixelX(points.get(p).getX()) - x);
                if (distance <= best) {
                    best = distance;
                    hit = new SelectedValue(l, p, SelectedValue.SelectedValueType.LINE);
                }
            }
        }
        // Null when no point lies within the slop.
        return hit;
    }

    /**
     * Draws the lines, their areas, points and value labels.
     */
    public class ChartRenderer {
        /**
         * The paints are reused across frames; each line sets colour, width and style on them
         * before use.
         */
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * For each line, the area is painted first, then the stroke, then the points, so points
         * sit on top of their own line.
         */
        void draw(Canvas canvas) {
            List<Line> lines = LineChartView.this.data.getLines();
            for (int l = 0; l < lines.size(); ++l) {
                Line line = lines.get(l);
                List<PointValue> points = line.getValues();
                // Empty lines are skipped. A single point makes a path with only moveTo, which
                // strokes nothing, but its point is still drawn.
                if (points.isEmpty()) {
                    continue;
                }
                Path path = this.buildPath(line);
                if (line.isFilled()) {
                    // Draws on a copy so the stroked path stays open. The area runs from the last
                    // point straight down to plotBottom, across to the first point's x, and closes
                    // back up to the first point.
                    Path area = new Path(path);
                    area.lineTo(LineChartView.this.toPixelX(points.get(points.size() - 1).getX()), LineChartView.this.plotBottom());
                    area.lineTo(LineChartView.this.toPixelX(points.get(0).getX()), LineChartView.this.plotBottom());
                    area.close();
                    this.areaPaint.setStyle(Paint.Style.FILL);
                    this.areaPaint.setColor(line.getAreaColor());
                    // Set after setColor, so it replaces the alpha of areaColor.
                    this.areaPaint.setAlpha(line.getAreaTransparency());
                    canvas.drawPath(area, this.areaPaint);
                }
                this.linePaint.setStyle(Paint.Style.STROKE);
                // Converted to rounded pixels; for example, 3 dp on a density-2.0 screen is 6 px.
                this.linePaint.setStrokeWidth(LineChartView.this.dp(line.getStrokeWidth()));
                this.linePaint.setColor(line.getColor());
                canvas.drawPath(path, this.linePaint);
                for (int p = 0; p < points.size(); ++p) {
                    // The cleared selection holds Integer.MIN_VALUE indices, so it never matches.
                    boolean selected = LineChartView.this.selectedValue.getLineIndex() == l && LineChartView.this.selectedValue.getPointIndex() == p;
                    this.drawPoint(canvas, line, points.get(p), selected);
                }
            }
        }

        private Path buildPath(Line line) {
            Path path = new Path();
            List<PointValue> points = line.getValues();
            // Read only when i > 0, after the previous pass has stored that point's pixels.
            float prevX = 0;
            float prevY = 0;
            for (int i = 0; i < points.size(); ++i) {
                float x = LineChartView.this.toPixelX(points.get(i).getX());
                float y = LineChartView.this.toPixelY(points.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (line.isCubic()) {
                    // The first control point keeps the previous y and the second takes the new y,
                    // so the curve is flat at each point. Example: from (100, 200) to (200, 100)
                    // the control points are (150, 200) and (150, 100).
                    float midX = (prevX + x) / 2;
                    path.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
            return path;
        }

        private void drawPoint(Canvas canvas, Line line, PointValue point, boolean selected) {
            float x = LineChartView.this.toPixelX(point.getX());
            float y = LineChartView.this.toPixelY(point.getY());
            // A selected point grows by half: 6 dp at density 2.0 is 12 px, or 18 px when
            // selected.
            float radius = LineChartView.this.dp(line.getPointRadius()) * (selected ? 1.5F : 1.0F);
            // A selected point is drawn even when the line hides its points.
            if (line.hasPoints() || selected) {
                this.pointPaint.setStyle(Paint.Style.FILL);
                this.pointPaint.setColor(line.getPointColor());
                // The square spans 2 × radius per side and the diamond's tips lie radius away from
                // the centre.
                if (line.getShape() == ValueShape.SQUARE) {
                    canvas.drawRect(x - radius, y - radius, x + radius, y + radius, this.pointPaint);
                } else if (line.getShape() == ValueShape.DIAMOND) {
                    Path diamond = new Path();
                    diamond.moveTo(x, y - radius);
                    diamond.lineTo(x + radius, y);
                    diamond.lineTo(x, y + radius);
                    diamond.lineTo(x - radius, y);
                    diamond.close();
                    canvas.drawPath(diamond, this.pointPaint);
                } else {
                    canvas.drawCircle(x, y, radius, this.pointPaint);
                }
                if (selected) {
                    this.pointPaint.setColor(Color.WHITE);
                    // A white dot of half the radius marks the selection on top of any shape.
                    canvas.drawCircle(x, y, radius / 2, this.pointPaint);
                }
            }
            if (line.hasLabels()) {
                this.labelPaint.setColor(line.getColor());
                this.labelPaint.setTextSize(LineChartView.this.sp(9));
                this.labelPaint.setTextAlign(Paint.Align.CENTER);
                // Rounds y to the nearest integer (2.5 gives 3) and draws it 2 dp above the top
                // edge of the point, using the larger radius when the point is selected.
                canvas.drawText(String.valueOf(Math.round(point.getY())), x, y - radius - LineChartView.this.dp(2), this.labelPaint);
            }
        }
    }

    /**
     * Draws the bottom and left axes; the label of the selected x position is drawn bold.
     */
    public class AxesRenderer {
        /**
         * Measuring uses its own paint because plotLeft and plotBottom, and so leftAxisWidth and
         * bottomAxisHeight, are called inside draw while textPaint is set up for the labels.
         */
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Changed only through setSelectedIndex; touch selection in this view does not update it.
         */
        private int selectedIndex = -1;

        /**
         * Index (into the bottom axis' values) of the label to highlight; -1 for none.
         */
        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            // Redraws so the bold label moves at once.
            LineChartView.this.invalidate();
        }

        public int getSelectedIndex() {
            return this.selectedIndex;
        }

        float leftAxisWidth() {
            Axis axis = LineChartView.this.data.getAxisYLeft();
            if (axis == null) {
                return 0;
            }
            // Measured with the axis text size so the reserved width matches the drawn labels.
            this.measurePaint.setTextSize(LineChartView.this.sp(axis.getTextSize()));
            float width = 0;
            for (AxisValue value : axis.getValues()) {
                width = Math.max(width, this.measurePaint.measureText(this.label(axis, value)));
            }
            // The widest label plus a 4 dp gap, which matches the 4 dp right margin used when the
            // labels are drawn; a 30 px label at density 2.0 reserves 38 px.
            return width + LineChartView.this.dp(4);
        }

        float bottomAxisHeight() {
            Axis axis = LineChartView.this.data.getAxisXBottom();
            if (axis == null) {
                return 0;
            }
            this.measurePaint.setTextSize(LineChartView.this.sp(axis.getTextSize()));
            // One line of label text plus a 4 dp gap.
            return this.measurePaint.getFontSpacing() + LineChartView.this.dp(4);
        }

        private String label(Axis axis, AxisValue value) {
            // Without a label the float value is shown, so 5 prints as "5.0". A positive limit
            // cuts the text: "Monday" with 3 gives "Mon"; 0 or less means no limit.
            String label = value.getLabel() != null ? value.getLabel() : String.valueOf(value.getValue());
            if (axis.getMaxLabelChars() > 0 && label.length() > axis.getMaxLabelChars()) {
                label = label.substring(0, axis.getMaxLabelChars());
            }
            return label;
        }

        void draw(Canvas canvas) {
            LineChartView view = LineChartView.this;
            Axis bottom = view.data.getAxisXBottom();
            if (bottom != null) {
                this.linePaint.setColor(bottom.getLineColor());
                this.linePaint.setStrokeWidth(view.dp(1));
                canvas.drawLine(view.plotLeft(), view.plotBottom(), view.plotRight(), view.plotBottom(), this.linePaint);
                this.textPaint.setTextSize(view.sp(bottom.getTextSize()));
                this.textPaint.setColor(bottom.getTextColor());
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                // ascent() is negative, so subtracting it puts the top of the text 2 dp below the
                // axis line.
                float baseline = view.plotBottom() + view.dp(2) - this.textPaint.ascent();
                List<AxisValue> values = bottom.getValues();
                for (int i = 0; i < values.size(); ++i) {
                    // Only the label at selectedIndex is bold; resetting the flag after the loop
                    // keeps the left axis labels regular.
                    this.textPaint.setFakeBoldText(i == this.selectedIndex);
                    // Each label is centred on the pixel x of its value and is not clipped.
                    canvas.drawText(this.label(bottom, values.get(i)), view.toPixelX(values.get(i).getValue()), baseline, this.textPaint);
                }
                this.textPaint.setFakeBoldText(false);
            }
            Axis left = view.data.getAxisYLeft();
            if (left != null) {
                this.linePaint.setColor(left.getLineColor());
                this.linePaint.setStrokeWidth(view.dp(1));
                // The y axis line runs along plotLeft from the top of the plot to its bottom.
                canvas.drawLine(view.plotLeft(), view.plotTop(), view.plotLeft(), view.plotBottom(), this.linePaint);
                this.textPaint.setTextSize(view.sp(left.getTextSize()));
                this.textPaint.setColor(left.getTextColor());
                // Right-aligned so each label ends 4 dp left of the axis line, inside the width
                // that leftAxisWidth reserved.
                this.textPaint.setTextAlign(Paint.Align.RIGHT);
                // Centres the text on the value's y: (ascent + descent) / 2 is the text's middle
                // relative to the baseline. With ascent −20 and descent 5 the offset is 7.5 px.
                float offset = -(this.textPaint.ascent() + this.textPaint.descent()) / 2;
                for (AxisValue value : left.getValues()) {
                    canvas.drawText(this.label(left, value), view.plotLeft() - view.dp(4), view.toPixelY(value.getValue()) + offset, this.textPaint);
                }
            }
        }
    }
}
