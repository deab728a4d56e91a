package dk.melvania.dme.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The swipe (unlock) pattern: a 3x3 grid of dots that the user connects with one stroke. The
 * listener is told when a stroke starts, when a dot is added, when the stroke ends with a pattern
 * and when the pattern is cleared. Passing over the dot between two selected dots adds it too.
 */
public class DmeSwipePattern extends View {

	private static final int SIZE = 3;

	/** One dot of the grid. There is one instance per dot, so patterns compare by reference. */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

		static {
			for (int r = 0; r < SIZE; r++) {
				for (int c = 0; c < SIZE; c++) {
					CELLS[r][c] = new Cell(r, c);
				}
			}
		}

		public final int row;
		public final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			if (row < 0 || row >= SIZE || column < 0 || column >= SIZE)
				throw new IllegalArgumentException("row and column must be 0.." + (SIZE - 1));
			return CELLS[row][column];
		}

		@Override
		public String toString() {
			return "(row=" + row + ",col=" + column + ")";
		}
	}

	/** How the current pattern is drawn */
	public enum DisplayMode {
		/** The pattern drawn by the user, or a correct one */
		Correct,
		/** The pattern was wrong */
		Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener onPatternListener;
	private final ArrayList<Cell> pattern = new ArrayList<Cell>(SIZE * SIZE);
	private final boolean[][] selected = new boolean[SIZE][SIZE];
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inProgress = false;
	private float touchX = -1;
	private float touchY = -1;

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public DmeSwipePattern(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		dotPaint.setColor(Color.LTGRAY);
		dotPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setStyle(Paint.Style.FILL);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.onPatternListener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		this.displayMode = mode;
		invalidate();
	}

	/** Removes the pattern and returns to the Correct display mode */
	public void clearPattern() {
		pattern.clear();
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				selected[r][c] = false;
			}
		}
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	public List<Cell> getPattern() {
		return Collections.unmodifiableList(new ArrayList<Cell>(pattern));
	}

	/**
	 * The pattern as text: the dots numbered 1-9 row by row, in the order they were drawn.
	 */
	public static String patternToString(List<Cell> pattern) {
		if (pattern == null)
			return "";
		StringBuilder sb = new StringBuilder(pattern.size());
		for (Cell cell : pattern) {
			sb.append((char) ('1' + cell.row * SIZE + cell.column));
		}
		return sb.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int side = Math.min(width, height);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			side = height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			side = width;
		setMeasuredDimension(side, side);
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
	}

	private float centerX(int column) {
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
	}

	/** The dot under the point, if the point is inside its hit circle */
	private Cell hitCell(float x, float y) {
		float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				float dx = x - centerX(c);
				float dy = y - centerY(r);
				if (dx * dx + dy * dy <= radius * radius)
					return Cell.of(r, c);
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// A dot lying exactly between the last dot and this one is taken in too.
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.row - last.row;
			int dCol = cell.column - last.column;
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dCol) == 2 || dCol == 0)) {
				Cell middle = Cell.of(last.row + dRow / 2, last.column + dCol / 2);
				if (!selected[middle.row][middle.column]) {
					appendCell(middle);
				}
			}
		}
		appendCell(cell);
	}

	private void appendCell(Cell cell) {
		selected[cell.row][cell.column] = true;
		pattern.add(cell);
		if (onPatternListener != null)
			onPatternListener.onPatternCellAdded(getPattern());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				clearPattern();
				inProgress = true;
				if (onPatternListener != null)
					onPatternListener.onPatternStart();
				Cell cell = hitCell(x, y);
				if (cell != null)
					addCell(cell);
				touchX = x;
				touchY = y;
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				if (!inProgress)
					return true;
				Cell cell = hitCell(x, y);
				if (cell != null && !selected[cell.row][cell.column])
					addCell(cell);
				touchX = x;
				touchY = y;
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_UP: {
				if (!inProgress)
					return true;
				inProgress = false;
				invalidate();
				if (pattern.isEmpty()) {
					if (onPatternListener != null)
						onPatternListener.onPatternCleared();
				} else if (onPatternListener != null) {
					onPatternListener.onPatternDetected(getPattern());
				}
				return true;
			}
			case MotionEvent.ACTION_CANCEL: {
				clearPattern();
				if (onPatternListener != null)
					onPatternListener.onPatternCleared();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = Math.min(cellWidth(), cellHeight()) * 0.12f;
		int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.rgb(0x19, 0x76, 0xD2);
		selectedPaint.setColor(color);
		pathPaint.setColor(color);
		pathPaint.setAlpha(160);
		pathPaint.setStrokeWidth(radius * 0.8f);

		if (!pattern.isEmpty()) {
			path.rewind();
			Cell first = pattern.get(0);
			path.moveTo(centerX(first.column), centerY(first.row));
			for (int i = 1; i < pattern.size(); i++) {
				Cell cell = pattern.get(i);
				path.lineTo(centerX(cell.column), centerY(cell.row));
			}
			if (inProgress && touchX >= 0)
				path.lineTo(touchX, touchY);
			canvas.drawPath(path, pathPaint);
		}

		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				canvas.drawCircle(centerX(c), centerY(r), radius, selected[r][c] ? selectedPaint : dotPaint);
			}
		}
	}
}
