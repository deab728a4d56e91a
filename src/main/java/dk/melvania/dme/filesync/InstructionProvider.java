package dk.melvania.dme.filesync;

import dk.melvania.dme.G;
import dk.melvania.dme.util.FileUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Pending file sync instructions received from the server (one line each, e.g. a file to fetch
 * or delete under [dmestore]). They are kept in the DME folder until they are done, so they
 * survive a restart.
 */
public class InstructionProvider {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String FILE_NAME = "filesync_instructions.txt";

	private final LinkedHashSet<String> instructions = new LinkedHashSet<String>();
	private boolean loaded;

	private File getFile() {
		return new File(G.instance.getDevice().dmePath, FILE_NAME);
	}

	private void ensureLoaded() {
		if (loaded) return;
		loaded = true;
		File file = getFile();
		if (!file.exists()) return;
		String text = new String(FileUtil.getFileData(file), UTF8);
		for (String line : text.split("\n")) {
			if (line.trim().length() > 0) instructions.add(line.trim());
		}
	}

	private void save() {
		StringBuilder sb = new StringBuilder();
		for (String instruction : instructions) sb.append(instruction).append('\n');
		FileUtil.writeToFile(getFile(), sb.toString().getBytes(UTF8), true);
	}

	public synchronized void add(String instruction) {
		ensureLoaded();
		if (instruction == null || instruction.trim().length() == 0) return;
		if (instructions.add(instruction.trim())) save();
	}

	public synchronized List<String> load() {
		ensureLoaded();
		return new ArrayList<String>(instructions);
	}

	public synchronized void remove(String instruction) {
		ensureLoaded();
		if (instructions.remove(instruction)) save();
	}

	public synchronized int getCount() {
		ensureLoaded();
		return instructions.size();
	}

	public synchronized void clear() {
		instructions.clear();
		loaded = true;
		File file = getFile();
		if (file.exists()) file.delete();
	}
}
