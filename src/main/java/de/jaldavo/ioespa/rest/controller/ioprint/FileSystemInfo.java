package de.jaldavo.ioespa.rest.controller.ioprint;

public class FileSystemInfo {

	public static final double BYTE_TO_GB = 1024 * 1024 * 1024;
	public static final int TO_PERCENT = 100;
	private String name;
	private double totalSpase;
	private double usableSpase;
	private int percentage;

	public FileSystemInfo(String name, long totalSpase, long freeSpase) {
		this.name = name;
		this.totalSpase = totalSpase / BYTE_TO_GB;
		this.usableSpase = (totalSpase - freeSpase) / BYTE_TO_GB;
		this.percentage = totalSpase != 0 ? (int) ((this.usableSpase / this.totalSpase) * TO_PERCENT) : 0;
	}

	public String getName() {
		return name;
	}

	public double getTotalSpase() {
		return totalSpase;
	}

	public double getUsableSpase() {
		return usableSpase;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setTotalSpase(final double totalSpase) {
		this.totalSpase = totalSpase;
	}

	public void setUsableSpase(final double usableSpase) {
		this.usableSpase = usableSpase;
	}

	public void setPercentage(final int percentage) {
		this.percentage = percentage;
	}

	public FileSystemInfo() {
	}

	public FileSystemInfo(final String name, final double totalSpase, final double usableSpase, final int percentage) {
		this.name = name;
		this.totalSpase = totalSpase;
		this.usableSpase = usableSpase;
		this.percentage = percentage;
	}

	@Override
	public String toString() {
		return "FileSystemInfo(name=" + this.getName() + ", totalSpase=" + this.getTotalSpase() + ", usableSpase=" + this.getUsableSpase() + ", percentage=" + this.getPercentage() + ")";
	}
}
