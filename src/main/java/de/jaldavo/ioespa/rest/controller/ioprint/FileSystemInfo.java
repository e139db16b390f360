/*
 * Turns raw byte counts for a file system into gigabyte totals, used space and a whole-number
 * usage percentage for display. Only the constructor that takes byte counts derives these values.
 * The other constructor and the setters store whatever they are given, with no recalculation or
 * consistency check.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

public class FileSystemInfo {

	/**
	 * 1024³ fits in an int (2^30). It is widened to double, so every division by it is
	 * floating-point and keeps fractions of a gigabyte.
	 */
	public static final double BYTE_TO_GB = 1024 * 1024 * 1024;
	public static final int TO_PERCENT = 100;
	private String name;
	private double totalSpace;
	private double usedSpace;
	private int percentage;

	public FileSystemInfo(String name, long totalSpace, long freeSpace) {
		this.name = name;
		this.totalSpace = totalSpace / BYTE_TO_GB;
		// Used space is worked out in bytes before conversion. For example, 100 GiB total with 25
		// GiB free gives 75.0.
		this.usedSpace = (totalSpace - freeSpace) / BYTE_TO_GB;
		// The test uses the long parameter, not the field. A zero-byte total gives 0 instead of
		// NaN. The cast truncates, so 3 of 7 GiB used (42.86%) becomes 42.
		this.percentage = totalSpace != 0 ? (int) ((this.usedSpace / this.totalSpace) * TO_PERCENT) : 0;
	}

	public String getName() {
		return name;
	}

	public double getTotalSpace() {
		return totalSpace;
	}

	public double getUsedSpace() {
		return usedSpace;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setTotalSpace(final double totalSpace) {
		this.totalSpace = totalSpace;
	}

	public void setUsedSpace(final double usedSpace) {
		this.usedSpace = usedSpace;
	}

	public void setPercentage(final int percentage) {
		this.percentage = percentage;
	}

	public FileSystemInfo() {
	}

	public FileSystemInfo(final String name, final double totalSpace, final double usedSpace, final int percentage) {
		this.name = name;
		this.totalSpace = totalSpace;
		this.usedSpace = usedSpace;
		this.percentage = percentage;
	}

	@Override
	public String toString() {
		return "FileSystemInfo(name=" + this.getName() + ", totalSpace=" + this.getTotalSpace() + ", usedSpace=" + this.getUsedSpace() + ", percentage=" + this.getPercentage() + ")";
	}
}
