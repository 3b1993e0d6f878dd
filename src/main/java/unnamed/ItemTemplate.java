/*
 * Builds item templates per type. For types below 1000, group, level and a script flag are
 * unpacked from one packed int per type. The upper 16 bits of that entry are also a script id,
 * which refresh uses to rewind the action queue and reset session state.
 */
package unnamed;

public final class ItemTemplate {

	/**
	 * One entry per type below 1000, indexed directly by type.
	 */
	private static final int[] packedInfo = {
			2561, 0, 0, 257, 0, 1537, 512, 1966145793, 1966211329, 1966276865, 1966407937, 1966342401, 512, 2561,
			1281, 1966474497, 1966540033, 1966604545, 1966670081, 1966735617, 1280, 1280, 1281, 1281, 1966802177, 1281,
			1966933249, 1966866689, 1966997761, 1967063297, 1967129857, 513, 1793, 1967194369, 1967259905, 1967325441,
			1967390977, 1793, 1967456513, 1967522049, 1967587585, 1967719681, 1967784193, 1967849729, 1967915265, 1967980801};

	public int     type;
	byte    group;
	public boolean visible = true;
	byte    level   = 0;
	public int     index;
	public boolean hasScript = false;

	public int[]    values;
	public String[] labels;
	public Object[] payload;

	int[] extraValues = null;

	public ItemTemplate(int type, int valueLength, int labelLength) {
		this.type = type;
		// Types of 1000 and above skip the table and keep group 0, level 0 and hasScript false.
		if (this.type < 1000) {

			int typeData = packedInfo[type];
			// Bits 8-15 give group, the low 4 bits give level, and any non-zero upper 16 bits set
			// hasScript.
			group = (byte) (typeData >> 8);
			// For example, 0x00020301 gives group 3, level 1 and hasScript true.
			level = (byte) (typeData & 0xf);
			hasScript = (typeData >> 16) != 0;

		}

		// Zero or negative lengths leave the arrays null.
		if (valueLength > 0) {
			values = new int[valueLength];
		}
		if (labelLength > 0) {
			labels = new String[labelLength];
		}

	}

	public final int getScriptId() {
		// Shift without a mask, so it differs from refresh's masked value only when bit 31 of the
		// entry is set.
		return packedInfo[type] >> 16;
	}

	public static void refresh(ItemTemplate itemTemplate) {
		int scriptId;
		// Only types with a non-zero script id rewind that script and reset state.
		if ((scriptId = ((packedInfo[itemTemplate.type] >> 16) & 0xffff)) != 0) {
			// The script is rewound before the session reset, and buffering is then restored to
			// its saved state.
			GameScreen.actionQueue.rewind((short) scriptId, false);
			GameScreen2.resetSession();
			GameScreen.bufferEnabled = GameScreen.bufferWasEnabled;
		}
	}

	public final void setExtraValues(int value0, int value1, int value2, int value3) {
		// Replaces any earlier extra values with a new four-element array.
		extraValues = new int[]{value0, value1, value2, value3};
	}
}
