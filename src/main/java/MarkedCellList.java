import java.util.Vector;

/**
 * Vector of cells plus a w-by-h grid of marks; marks stays null when the no-argument constructor
 * is used, so addCell then does nothing.
 */
public final class MarkedCellList extends Vector {
	/** 是否由AI控制（仅敌方单位列表为true） */
	public boolean aiControlled = false;

	/** 标记信息 */
	public boolean marks[][];

	/** 默认构造器 */
	public MarkedCellList() {
		super();
	}

	/** 构造器 */
	public MarkedCellList(boolean controlledByAi, int w, int h) {
		this.aiControlled = controlledByAi;

		marks = new boolean[w][h];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				marks[i][j] = false;
			}
		}
	}

	/** 清空标记 */
	public final void clearMarks(int w, int h) {
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				marks[i][j] = false;
			}
		}
	}

	/** 添加 */
	public final void addCell(UnitStats unit) {
		try {
			// Uses row as the x index and column as the y index; an out-of-range pair or null
			// marks throws, is swallowed, and the cell is not added.
			marks[unit.row][unit.column] = true;

			addElement(unit);
		} catch (Exception e) {
		}
	}

	/** 移除 */
	public final void removeElementAt(int index) {
		try {
			super.removeElementAt(index);
		} catch (Exception e) {
		}
	}

	/** 获取 */
	public final Object elementAt(int index) {
		Object element = null;

		try {
			// An out-of-range index yields null instead of an exception.
			element = super.elementAt(index);
		} catch (Exception e) {
		}

		return element;
	}
}
