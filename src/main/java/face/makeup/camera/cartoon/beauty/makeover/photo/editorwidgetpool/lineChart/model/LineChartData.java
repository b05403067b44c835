/*
 * Carries what LineChartView draws: the list of lines and an optional bottom and left axis. The
 * line list is kept without a copy, so lines added to it later show after refreshChart. A null
 * axis is drawn as nothing and takes no room from the plot.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a LineChartView shows: its lines and the bottom and left axes (either may be null).
 */
public class LineChartData {
    /**
     * The lines are drawn in list order, so later lines paint over earlier ones; selection indices
     * refer to positions in this list.
     */
    private final List<Line> lines;
    private Axis axisXBottom;
    private Axis axisYLeft;

    public LineChartData() {
        this(new ArrayList<Line>());
    }

    public LineChartData(List<Line> lines) {
        this.lines = lines == null ? new ArrayList<Line>() : lines;
    }

    public List<Line> getLines() {
        return this.lines;
    }

    public Axis getAxisXBottom() {
        return this.axisXBottom;
    }

    public LineChartData setAxisXBottom(Axis axis) {
        this.axisXBottom = axis;
        return this;
    }

    public Axis getAxisYLeft() {
        return this.axisYLeft;
    }

    public LineChartData setAxisYLeft(Axis axis) {
        this.axisYLeft = axis;
        return this;
    }
}
