/*
 * Holds one item's stats: kind, bonuses to hp, mp, defence, attack, crit and dodge, buy and sell
 * price, and icon index. The array constructor unpacks them in that fixed order. The copy
 * constructor duplicates another block through its getters, and no setters exist.
 */
package unnamed;

public class StatBlock
{
	private byte kind = 0;
	private short hpBonus = 0;
	private short mpBonus = 0;
	private short defBonus = 0;
	private short atkBonus = 0;
	private short critBonus = 0;
	private short dodgeBonus = 0;
	private short buyPrice = 0;
	private short sellPrice = 0;
	private short iconIndex = 0;
	
	/**
	 * Needs at least 10 entries, or an ArrayIndexOutOfBoundsException is thrown, and any extra
	 * entries are ignored. Entry 0 is cut to a byte, so 200 becomes -56.
	 */
	public StatBlock(short[] stats)
	{
		this.kind = (byte)stats[0];
		this.hpBonus = stats[1];
		this.mpBonus = stats[2];
		this.defBonus = stats[3];
		this.atkBonus = stats[4];
		this.critBonus = stats[5];
		this.dodgeBonus = stats[6];
		this.buyPrice = stats[7];
		this.sellPrice = stats[8];
		this.iconIndex = stats[9];
	}
	
	public StatBlock(StatBlock other)
	{
		this.kind = other.getKind();
		this.hpBonus = other.getHpBonus();
		this.mpBonus = other.getMpBonus();
		this.defBonus = other.getDefBonus();
		this.atkBonus = other.getAtkBonus();
		this.critBonus = other.getCritBonus();
		this.dodgeBonus = other.getDodgeBonus();
		this.buyPrice = other.getBuyPrice();
		this.sellPrice = other.getSellPrice();
		this.iconIndex = other.getIconIndex();
	}
	
	public short getAtkBonus()
	{
		return this.atkBonus;
	}
	
	public short getCritBonus()
	{
		return this.critBonus;
	}
	
	public short getDefBonus()
	{
		return this.defBonus;
	}
	
	public short getDodgeBonus()
	{
		return this.dodgeBonus;
	}
	
	public short getHpBonus()
	{
		return this.hpBonus;
	}
	
	public short getMpBonus()
	{
		return this.mpBonus;
	}

	public short getBuyPrice()
	{
		return this.buyPrice;
	}

	public byte getKind()
	{
		return this.kind;
	}

	public short getSellPrice()
	{
		return this.sellPrice;
	}

	public short getIconIndex()
	{
		return this.iconIndex;
	}
}
