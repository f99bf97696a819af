/*
 * Immutable record of one ad network placement, kept in a list per ad type in ConfigManager's pid
 * lists; its values are stored as given.
 */
package unnamed;

/**
 * One placement id of an ad network for an ad type.
 */
public class PidEntry
{
	public final String adNetwork;
	public final int adu;
	public final String pid;
	public final int ecpm;
	public final int bid;

	public PidEntry(String adNetwork, int adu, String pid, int ecpm, int bid)
	{
		this.adNetwork = adNetwork;
		this.adu = adu;
		this.pid = pid;
		this.ecpm = ecpm;
		this.bid = bid;
	}
}
