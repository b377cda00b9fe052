/*
 * Interprets compiled event scripts from a resource laid out as a data-size short, that many bytes
 * read into data, a script-count short, a table of two-byte offsets, then the script bodies. All
 * interpreter state is static and shared. load resets it and decodes script 0, startScript picks a
 * script and pc, and run repeats executeStep until stop clears running. executeStep copies an
 * instruction's values into params, dispatches on the command, then calls advance, which also
 * returns from calls through the eight-row call stack. Commands that hand control to DataReader
 * stop the loop until resume and another run.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptRunner {
	public DataReader canvas;

	/**
	 * Byte values that an operand of type 10 indexes in evaluateCondition.
	 */
	public static byte[] data;
	/**
	 * Pool for operand types 13 and 14: instructions store an index into it, and unloadScript
	 * blanks entries so readOperand can reuse those slots.
	 */
	public static Vector strings = new Vector();
	public static short[][][] scripts;
	public static short[] params;

	public static short[][] callStack;
	public static byte stackDepth;
	public static short scriptIndex;
	public static short pc;
	public static boolean running;

	public static String resourceName;
	/**
	 * Ten rows of four params filled by command 3; recordIndex is reset only by load.
	 */
	public static int[][] records;
	public static int recordIndex = 0;

	public ScriptRunner(DataReader canvas) {
		this.canvas = canvas;
	}

	private static void reset() {
		resourceName = null;
		records = null;
		callStack = null;
		params = null;
		scripts = null;
		strings = new Vector();
		data = null;
		stackDepth = 0;
		scriptIndex = 0;
		pc = 0;
		running = false;
	}

	public final void load(String resourceName) {
		try {

			if (scripts != null) {
				reset();
			}

			ScriptRunner.resourceName = resourceName;

			records = new int[10][4];
			callStack = new short[8][2];
			stackDepth = 0;
			recordIndex = 0;
			scriptIndex = 0;
			pc = 0;
			// A non-partial load also reads data and allocates scripts with the file's script
			// count, so script 0 must be loaded this way before any partial load.
			loadScript(scriptIndex, false);
			params = new short[8];
			running = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void readHeader(DataInputStream dis, boolean partial) {
		try {
			int dataSize;
			if (partial) {
				// A partial read skips the data bytes plus the two-byte script count, leaving the
				// stream at the offset table just as a full read does.
				dataSize = dis.readShort();
				dis.skipBytes(dataSize + 2);
			} else {
				data = new byte[dataSize = dis.readShort()];
				for (int i = 0; i < dataSize; i++)
					data[i] = dis.readByte();
				scripts = new short[dataSize = dis.readShort()][][];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void loadScript(int scriptNo, boolean partial) {

		try {
			if (partial && scripts[scriptNo] != null)
				return;
			DataInputStream dis = new DataInputStream(resourceName.getClass()
					.getResourceAsStream(resourceName));

			readHeader(dis, partial);
			// Entry scriptNo of the table is read, and that many bytes are skipped from just past
			// it, so each offset counts from the end of its own entry.
			dis.skipBytes(scriptNo * 2);

			dis.skipBytes(dis.readShort());

			int ins;
			short cmd;
			int argIndex;
			int relop;
			int nargs;
			short scriptLength = dis.readShort();

			scripts[scriptNo] = new short[scriptLength][];
			for (ins = 0; ins < scriptLength; ins++) {
				int arrpos = 0;
				cmd = dis.readShort(); // command
				nargs = dis.readByte();

				if (cmd != -1) {
					// Other instructions are the command, the count, then one type/value pair
					// per argument; conditions (-1) take the layout skipIfFalse reads.
					scripts[scriptNo][ins] = new short[2 + nargs * 2];
				} else {
					// conditions of five slots each plus the jump offset
					scripts[scriptNo][ins] = new short[5 * nargs + 2 + 1];
				}

				scripts[scriptNo][ins][arrpos++] = cmd;
				scripts[scriptNo][ins][arrpos++] = (short) nargs;

				for (argIndex = 0; argIndex < nargs; argIndex++) {
					if (cmd == -1) {
						// A condition stores its left operand, relop and right operand in five
						// slots, with readOperand writing type then value.
						readOperand(dis, scripts[scriptNo][ins], arrpos);
						arrpos += 2;
						relop = dis.readByte();
						scripts[scriptNo][ins][arrpos++] = (short) relop;
					}
					readOperand(dis, scripts[scriptNo][ins], arrpos);

					arrpos += 2;
				}
				// The jump offset goes in the final slot, after the last condition.
				if (cmd == -1) {
					nargs = dis.readShort();
					scripts[scriptNo][ins][arrpos] = (short) nargs;
				}
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void unloadScript(int scriptNo) {
		try {
			if (scripts[scriptNo] == null)
				return;
			// Negative commands, including conditions with their different slot layout, are not
			// scanned for strings.
			for (int ins = 0; ins < scripts[scriptNo].length; ins++)
				if (scripts[scriptNo][ins][0] >= 0) {
					int argCount = scripts[scriptNo][ins][1];
					for (int i = 0; i < argCount; i++) {
						int operandType = scripts[scriptNo][ins][2 + i * 2];
						if (operandType == 13 || operandType == 14) {
							short index = scripts[scriptNo][ins][2 + i * 2
									+ 1];

							ScriptRunner.strings.setElementAt("", index);
						}
					}
				}

			scripts[scriptNo] = null; // unlink
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void readOperand(DataInputStream dis, short[] instruction,
			int pos) {
		try {
			byte type = dis.readByte(); // operand type
			short i = 0;
			short value = 0;
			switch (type) {
			case 13:
			case 14:
				String s = "";
				// A string is a short length followed by that many chars.
				int size = dis.readShort();
				for (i = 0; i < size; i++) {
					s += dis.readChar();
				}
				// reuse a freed string slot if there is one
				int index = -1;
				for (i = 0; (i < strings.size()); i++) {
					String existing = (String) strings.elementAt(i);
					if (existing != null && existing.equals("")) {
						index = i;
						strings.setElementAt(s, i);
						i = (short) index;
						instruction[pos++] = type;
						instruction[pos] = i;
						return;
					}
				}

				strings.addElement(s);
				i = (short) (strings.size() - 1);
				value = i;
				break;

			case 17:
			case 12:
			case 10:
			case 11:
				// Types 10, 11, 12 and 17 carry a short, and 15 and 16 a sign-extended byte. Any
				// other type reads nothing and stores 0.
				value = dis.readShort();
				break;
			case 16:
			case 15:
				value = (short) dis.readByte();
				break;
			default:
				break;
			}
			instruction[pos++] = type;
			instruction[pos] = value;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// jumps forward by the stored offset when a condition fails
	private void skipIfFalse() {
		int i;
		// All n conditions must hold. The first false one adds the last slot's offset to pc, and
		// advance then adds one more, so offset 3 at pc 5 resumes at 9.
		int n = scripts[scriptIndex][pc][1];

		for (i = 0; i < n; i++) {

			if (evaluateCondition(scripts[scriptIndex][pc][0 + 2 + i * 5 + 0],
					scripts[scriptIndex][pc][0 + 2 + i * 5 + 1],
					scripts[scriptIndex][pc][0 + 2 + i * 5 + 2],
					scripts[scriptIndex][pc][0 + 2 + i * 5 + 3],
					scripts[scriptIndex][pc][0 + 2 + i * 5 + 4]) == false) {

				i = (short) (scripts[scriptIndex][pc].length - 1);
				i = scripts[scriptIndex][pc][i];
				pc += i;
				return;
			}
		}
	}

	private static boolean evaluateCondition(int type1, int val1, int relop,
			int type2, int val2) {
		// A type 10 operand indexes data and is replaced by that byte; other types compare their
		// stored value directly.
		if (type1 == 10)
			val1 = data[val1];

		if (type2 == 10)
			val2 = data[val2];

		switch (relop) {
		// An unknown relop counts as false, which makes skipIfFalse jump.
		default:
			return false;
		case 10:
			return val1 == val2;
		case 11:
			return val1 != val2;
		case 12:
			return val1 < val2;
		case 13:
			return val1 > val2;
		case 14:
			return val1 <= val2;
		case 15:
			return val1 >= val2;
		}

	}

	public static void startScript(int scriptNo) {
		// Only sets the position. run must follow, and the script must already be loaded because
		// run reads its length before executeStep.
		running = true;
		scriptIndex = (short) scriptNo;
		pc = 0;
	}

	public final void run() {
		try {

			while (running) {
				// Also ends when pc lies past the end, where jumpToEnd and advance leave it.
				if (pc >= scripts[scriptIndex].length) {
					return;
				}
				executeStep();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void stop() {
		running = false;
		System.gc();
	}

	public static void resume() {
		running = true;
	}

	private void executeStep() {
		try {
			// An unloaded script is reloaded before its length is read.
			if (scripts[scriptIndex] == null)
				loadScript(scriptIndex, true);
			if (pc < 0 || pc >= scripts[scriptIndex].length)
				return;

			int op = scripts[scriptIndex][pc][0];
			if (op != -1) {
				int argCount = scripts[scriptIndex][pc][1];
				// Values sit at slots 3, 5 and so on, after the command, the count and each type.
				// params gets only the values, and at most eight fit.
				int valuePos = 2 + 1;
				for (int i = 0; i < argCount; i++) {
					params[i] = scripts[scriptIndex][pc][valuePos];
					valuePos += 2;
				}

			}

			switch (op) {

			default:
				break;
			case -6:
				unloadScript(params[0]);
				break;
			case -5:
				loadScript(params[0], true);
				break;
			case -4:
				jumpToEnd();
				break;
			case -3: // return from call
				// Moves to the callee's last instruction, so advance ends it and returns past
				// the call site.
				if (stackDepth > 0)
					pc = (short) (scripts[scriptIndex].length - 1);
				else {
					stop();
					return;
				}
				break;
			case -2: // call
				// pushCall saves this call's pc and switches to script params[0] at pc 0.
				// Returning here without advance keeps the callee's first instruction from being
				// skipped.
				pushCall();
				loadScript(scriptIndex, true);
				return;
			case -1:
				skipIfFalse();
				break;
			case 1:
				DataReader.chapterLoading = true;

				DataReader.chapterNumber = (byte) params[0];
				DataReader.crawlActive = ((byte) params[1] == 1);
				DataReader.hasTitleCard = ((byte) params[2] == 1);
				canvas.activeSheet = params[3];

				DataReader.scriptResumePending = true;
				DataReader.inputEnabled = false;

				stop();
				break;
			case 2:
				DataReader.startSpeech((byte) params[0], (byte) params[1]);
				DataReader.inputEnabled = false;
				// With dialogsOff the speech still starts, but the script keeps running.
				if (!DataReader.dialogsOff) {
					stop();
					break;
				}
				break;
			case 3:
				// params[3] names a script that is loaded straight away so it is ready when
				// needed.
				records[recordIndex][0] = params[0];
				records[recordIndex][1] = params[1];
				records[recordIndex][2] = params[2];
				records[recordIndex][3] = params[3];
				switch (params[1]) {
				default:
					break;
				case 2:
				case 3:
					// A record type of 2 or 3 attaches the record to unit params[2], and type 4
					// marks it as the victory record.
					DataReader.attachRecordToUnit(params[2], recordIndex);
					break;
				case 4:
					canvas.victoryRecordIndex = recordIndex;
					break;
				}
				loadScript(records[recordIndex][3], true);
				recordIndex++;
				break;
			case 4:
				unloadScript(params[0]);
				break;
			case 5:
				DataReader.moveUnit((byte) params[0], (byte) params[1],
						(byte) params[2]);
				break;
			case 6:
				// With dialogsOff the unit moves at once and the script continues; otherwise the
				// walk plays and the script stops until resumed.
				if (DataReader.dialogsOff) {
					DataReader.moveUnit((byte) params[0], (byte) params[1],
							(byte) params[2]);
				} else {
					DataReader.startScriptedWalk((byte) params[0], (byte) params[1],
							(byte) params[2]);

					stop();
				}

				break;
			case 7:
				DataReader.showMessageLines((byte) params[0]);
				stop();
				break;

			case 8:
				DataReader.setUnitFlag((byte) params[0], (byte) params[1]);

			// Case 8 falls through to set inputEnabled as well.
			case 9:
				DataReader.inputEnabled = true;
				break;
			case 10:
				DataReader.setTerrain((byte) params[0], (byte) params[1],
						(byte) params[2]);
				break;
			case 11:
				DataReader.removeUnit((byte) params[0]);
				break;
			case 12:
				DataReader.rewardDialogue = true;
				DataReader.startSpeech((byte) params[0], params[1]);
				DataReader.inputEnabled = false;
				stop();
				break;
			}
			// Commands that break, stopping ones included, still advance pc, so a later run
			// continues at the next instruction. After jumpToEnd this leaves pc one past the end.
			advance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void advance() {

		try {
			pc++;
			// A loop because returning may land at the end of the caller's script too; popCall
			// steps pc past the call site, and a caller unloaded meanwhile is reloaded.
			while (pc == scripts[scriptIndex].length) {
				if (stackDepth > 0) {
					popCall();
					loadScript(scriptIndex, true);
				} else {
					stop();
					return;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void pushCall() {
		try {
			// callStack has eight rows, so calls nest at most eight deep.
			callStack[stackDepth][0] = scriptIndex;
			callStack[stackDepth][1] = pc;
			stackDepth++;
			scriptIndex = params[0];
			pc = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void popCall() {
		try {
			stackDepth--;
			scriptIndex = callStack[stackDepth][0];
			pc = callStack[stackDepth][1];
			// The saved pc is the call instruction itself, so stepping one past it resumes the
			// caller after the call.
			pc++;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jumpToEnd() {
		try {
			stackDepth = 0;
			pc = (short) scripts[scriptIndex].length;
			stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
