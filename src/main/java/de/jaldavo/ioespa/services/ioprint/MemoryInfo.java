/*
 * Holds one row of disk usage: filesystem, size, used and available as text, the use percentage as
 * an int, and the mount point; Lombok equality covers all six fields.
 */
package de.jaldavo.ioespa.services.ioprint;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
public class MemoryInfo {

	public MemoryInfo(String[] line) {

		// A row with other than six columns leaves every field at its default, null strings and
		// prozent 0, without an error.
		if (line.length != NUMBER_OF_FIELDS)
			return;

		int index = 0;

		this.filesystem = line[index];
		index++;
		this.size = line[index];
		index++;
		this.used = line[index];
		index++;
		this.avail = line[index];
		index++;
		String prozentString = line[index];
		// A value such as "85%" becomes 85; a non-numeric value makes parseInt throw
		// NumberFormatException out of the constructor.
		prozentString = prozentString.replaceAll("%", "");
		this.prozent = Integer.parseInt(prozentString);
		index++;
		this.mounted = line[index];
	}

	@Getter
	@Setter
	private String filesystem;

	@Getter
	@Setter
	private String size;

	@Getter
	@Setter
	private String used;

	@Getter
	@Setter
	private String avail;

	@Getter
	@Setter
	private int prozent;

	@Getter
	@Setter
	private String mounted;

	private static final int NUMBER_OF_FIELDS = 6;

	public MemoryInfo() {
	}

	public MemoryInfo(final String filesystem, final String size, final String used, final String avail, final int prozent, final String mounted) {
		this.filesystem = filesystem;
		this.size = size;
		this.used = used;
		this.avail = avail;
		this.prozent = prozent;
		this.mounted = mounted;
	}
}
