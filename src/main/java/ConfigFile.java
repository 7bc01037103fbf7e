/*
 * Loads a text resource made of "[name]" headers followed by value lines and keeps each section's
 * lines in a table keyed by name. readResource fetches the raw bytes, readText decodes them as
 * UTF-8 and cuts away everything before the first '[', and parse splits the text into lines and
 * groups them under their header; getValues then returns one section's lines as an array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigFile {

	/**
	 * Maps a section name without brackets to a String[] of its non-blank lines in file order.
	 */
	public Hashtable sections;

	public final void clear()
	{
		sections = null;
		System.gc();
		sections = new Hashtable();
	}

	public ConfigFile() {
		sections = new Hashtable();
	}

	public ConfigFile(String fileName) throws IOException {
		this.sections = new Hashtable();
		parse(fileName);
	}

	/**
	 * Lines before the first header and blank lines are dropped, and a section with no lines is
	 * never stored. A repeated header replaces the earlier section's lines.
	 */
	public final void parse(String fileName) throws IOException {
		String currentSection = null;
		Vector currentSectionLines = new Vector();
		String fileText = readText(fileName);
		int index = 0;
		int offset = 0;
		do {
			String line = "";
			index = fileText.indexOf("\n", index);
			// Ends at each newline; the '\r' of a CRLF line ending is dropped.
			line = fileText.substring(offset, (index != -1) ? index
					: fileText.length());
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			// The final line has no newline after it, so it is added here, before the closing
			// flush, rather than below.
			if ((index == -1) && (currentSection != null) && (line != null)
					&& (line.trim().length() > 0)) {
				currentSectionLines.addElement(line);
			}
			// A new header or the end of the text closes the current section.
			if (((line.startsWith("[") && line.endsWith("]")) || (index == -1))
					&& (currentSection != null)
					&& (currentSectionLines.size() > 0)) {
				String[] a = new String[currentSectionLines.size()];
				currentSectionLines.copyInto(a);
				this.sections.put(currentSection, a);
				currentSectionLines = new Vector();
			}
			if (index == -1) {
				return;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				currentSection = line.substring(1, line.length() - 1);
			} else if ((currentSection != null) && (line != null)
					&& (line.trim().length() > 0)) {
				currentSectionLines.addElement(line);
			}
			// Steps past the newline so the next search and the next line start after it.
			offset = ++index;
		} while (true);
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences by hand; for C3 A9, (0x03 << 6) | 0x29
	 * gives 0xE9. A truncated sequence, a bad continuation byte or any other lead byte abandons
	 * this and returns all the data decoded with the platform default encoding, without the cut
	 * before '['. A missing resource throws IOException.
	 */
	public final String readText(String fileName) throws IOException {
		byte[] data = readResource(fileName);
		if (data == null) {
			throw new IOException("resource not found: " + fileName);
		}
		int length =  data.length;
		int index = 0;
		char[] buf = new char[length];
		int bufPos = 0;

		loop: while (index < length) {
			// The top four bits of the byte decide the sequence length.
			switch ((data[index] & 0x00FF) >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					buf[bufPos++] = (char) (data[index++] & 0x00FF);
					continue loop;
				case 12:
				case 13:
					index += 2;
					if (index > length) {
						return new String(data, 0, length);
					}
					final byte p1;
					if (((p1 = data[index - 1]) & 0x00C0) != 0x0080) {
						return new String(data, 0, length);
					}
					int c = (data[index - 2] & 0x001F) << 6
							| (p1 & 0x003F);
					buf[bufPos++] = (char) (c);
					continue loop;
				case 14:
					index += 3;
					if (index > length) {
						return new String(data, 0, length);
					}
					final byte p2;
					final byte p3;
					if (((p2 = data[index - 2]) & 0x00C0) != 0x0080
							|| ((p3 = data[index - 1]) & 0x00C0) != 0x0080) {
						return new String(data, 0, length);
					}
					c = (data[index - 3] & 0x000F) << 12
							| (p2 & 0x003F) << 6
							| (p3 & 0x003F) << 0;
					buf[bufPos++] = (char) (c);

					continue loop;
				default:
					return new String(data, 0, length);
			}
		} /* loop */
		int i = 0;
		while ((i < bufPos) && (buf[i] != '['))
			i++;
		return new String(buf, i, bufPos - i);
	}

	/**
	 * Returns null when the resource is missing or reading fails; both streams are closed in every
	 * case.
	 */
	public final byte[] readResource(String resPath) {
		InputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] b = null;
		try {
			in = this.getClass().getResourceAsStream(resPath);
			if (in != null) {
				out = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) >= 0)
					out.write(c);
				b = out.toByteArray();
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignored) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception ignored) {
			}
		}
		return b;
	}

	/**
	 * Returns null for a null or unknown key.
	 */
	public final String[] getValues(String key) {
		try {
			if (key == null)
				throw new NullPointerException("key is null");
			if (this.sections.get(key) == null)
				return null;
			else return (String[]) this.sections.get(key);
		} catch (Exception ex) {
			return null;
		}
	}
}
