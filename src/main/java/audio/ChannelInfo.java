package audio;

/**
 * Where and how an iso stream moves: its endpoint and alternate setting, the packets per transfer
 * and their maximum size, the range of transfer slots it uses, and the sample sizes in bits.
 */
public class ChannelInfo {
	private final int endpoint;
	private final int alternateSetting;
	private final int packetsPerTransfer;
	private final int maxPacketSize;
	private final int firstTransfer;
	private final int transferCount;
	private final int sampleBits;
	private final int usedBits;
	private final boolean maxSizeOnly;

	public ChannelInfo(int endpoint, int alternateSetting, int packetsPerTransfer, int maxPacketSize, int firstTransfer,
			int transferCount, int sampleBits, int usedBits, boolean maxSizeOnly) {
		this.endpoint = endpoint;
		this.alternateSetting = alternateSetting;
		this.packetsPerTransfer = packetsPerTransfer;
		this.maxPacketSize = maxPacketSize;
		this.firstTransfer = firstTransfer;
		this.transferCount = transferCount;
		this.sampleBits = sampleBits;
		this.usedBits = usedBits;
		this.maxSizeOnly = maxSizeOnly;
	}

	public int getEndpoint() { return endpoint; }

	public int getAlternateSetting() { return alternateSetting; }

	public int getPacketsPerTransfer() { return packetsPerTransfer; }

	public int getPacketsPerIso() { return packetsPerTransfer; }

	public int getPacketSize() { return maxPacketSize; }

	public int getMaxIsoSize() { return maxPacketSize; }

	public int getFirstTransfer() { return firstTransfer; }

	public int getFirstTransferIndex() { return firstTransfer; }

	public int getTransferCount() { return transferCount; }

	public int getSampleBits() { return sampleBits; }

	public int getUsedBits() { return usedBits; }

	public boolean isMaxSizeOnly() { return maxSizeOnly; }
}
