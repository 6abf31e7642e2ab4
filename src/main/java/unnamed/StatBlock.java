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
		this.hp = other.getHp();
		this.atk = other.getAtk();
		this.def = other.getDefense();
		this.spd = other.getSpeed();
		this.mp = other.getMp();
		this.luck = other.getLuck();
		this.mag = other.getMag();
		this.res = other.getRes();
		this.mov = other.getMov();
	}
	
	public short getSpeed()
	{
		return this.spd;
	}
	
	public short getMp()
	{
		return this.mp;
	}
	
	public short getDefense()
	{
		return this.def;
	}
	
	public short getLuck()
	{
		return this.luck;
	}
	
	public short getHp()
	{
		return this.hp;
	}
	
	public short getAtk()
	{
		return this.atk;
	}

	public short getMag()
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
