package unnamed;

public class StatBlock
{
	private byte kind = 0;
	private short hp = 0;
	private short atk = 0;
	private short def = 0;
	private short spd = 0;
	private short mp = 0;
	private short luck = 0;
	private short mag = 0;
	private short res = 0;
	private short mov = 0;
	
	public StatBlock(short[] stats)
	{
		this.kind = (byte)stats[0];
		this.hp = stats[1];
		this.atk = stats[2];
		this.def = stats[3];
		this.spd = stats[4];
		this.mp = stats[5];
		this.luck = stats[6];
		this.mag = stats[7];
		this.res = stats[8];
		this.mov = stats[9];
	}
	
	public StatBlock(StatBlock other)
	{
		this.kind = other.getKind();
		this.hp = other.getHpBonus();
		this.atk = other.getMpBonus();
		this.def = other.getDefBonus();
		this.spd = other.getAtkBonus();
		this.mp = other.getCritBonus();
		this.luck = other.getDodgeBonus();
		this.mag = other.getBuyPrice();
		this.res = other.getRes();
		this.mov = other.getMov();
	}
	
	public short getAtkBonus()
	{
		return this.spd;
	}
	
	public short getCritBonus()
	{
		return this.mp;
	}
	
	public short getDefBonus()
	{
		return this.def;
	}
	
	public short getDodgeBonus()
	{
		return this.luck;
	}
	
	public short getHpBonus()
	{
		return this.hp;
	}
	
	public short getMpBonus()
	{
		return this.atk;
	}

	public short getBuyPrice()
	{
		return this.mag;
	}

	public byte getKind()
	{
		return this.kind;
	}

	public short getRes()
	{
		return this.res;
	}

	public short getMov()
	{
		return this.mov;
	}
}
