/*
 * Presents one stack of an inventory item: it copies a StatBlock, adds a count, an id, a display
 * name and an icon sprite, and prebuilds two wrapped descriptions, one showing the buy price and
 * one the sell price. The draw methods paint the name, the count, the icon and a description that
 * scrolls upward and wraps back to the top. drawDesc and drawSellDesc share one scrollOffset, so
 * both advance it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemView extends StatBlock {
	private Sprite sprite;
	private int amount;
	private String itemId;
	private String name;
	private TextPager descPager;
	private TextPager sellDescPager;
	private int spriteType;

	public int scrollOffset = 0;

	/**
	 * The sprite type ends up 105 for every kind. The fields are set before the descriptions are
	 * built because both builders read the name.
	 */
	public ItemView(StatBlock base, int amount, String itemId, String name) {
		super(base);
		if (base.getKind() == 0) {
			this.spriteType = 105;
		}

		this.spriteType = 105;

		this.sprite = new Sprite(Rules.gameEngine, this.spriteType, base.getIconIndex(),
				0, 0);
		this.amount = amount;
		this.itemId = itemId;
		this.name = name;

		buildDesc();
		buildSellDesc();
	}

	public void setSprite(GameWorld world, int type, int animId, int x, int y) {
		this.sprite = new Sprite(world, type, animId, x, y);
	}

	/**
	 * A stat is listed only when its getter does not return -1. Kind 5 gets the permanent-increase
	 * label before its bonuses. Crit and dodge are shown in thousandths, and the text is wrapped
	 * to width 153.
	 */
	public void buildDesc() {
		String str = "";

		str = str + this.name + ":";
		if (getBuyPrice() != -1) {
			str = str + "价值(" + getBuyPrice() + ") ";
		}

		if (getKind() == 5) {
			str = str + "永久增加:";
		}

		if (getHpBonus() != -1) {
			str = str + "血+" + getHpBonus() + " ";
		}

		if (getMpBonus() != -1) {
			str = str + "魔+" + getMpBonus() + " ";
		}

		if (getAtkBonus() != -1) {
			str = str + "攻击+" + getAtkBonus() + " ";
		}

		if (getDefBonus() != -1) {
			str = str + "防御+" + getDefBonus() + " ";
		}
		if (getCritBonus() != -1) {
			str = str + "暴击率+" + getCritBonus() + "/1000 ";
		}

		if (getDodgeBonus() != -1) {
			str = str + "闪避率+" + getDodgeBonus() + "/1000 ";
		}

		this.descPager = new TextPager(str, 153, 50, 1, GameMenuScreen.smallFont);
	}

	/**
	 * Matches buildDesc except that it shows the sell price and wraps to width 156.
	 */
	public void buildSellDesc() {
		String str = "";

		str = str + this.name + ":";
		if (getSellPrice() != -1) {
			str = str + "价值(" + getSellPrice() + ") ";
		}

		if (getKind() == 5) {
			str = str + "永久增加:";
		}

		if (getHpBonus() != -1) {
			str = str + "血+" + getHpBonus() + " ";
		}

		if (getMpBonus() != -1) {
			str = str + "魔+" + getMpBonus() + " ";
		}

		if (getAtkBonus() != -1) {
			str = str + "攻击+" + getAtkBonus() + " ";
		}

		if (getDefBonus() != -1) {
			str = str + "防御+" + getDefBonus() + " ";
		}
		if (getCritBonus() != -1) {
			str = str + "暴击率+" + getCritBonus() + "/1000 ";
		}

		if (getDodgeBonus() != -1) {
			str = str + "闪避率+" + getDodgeBonus() + "/1000 ";
		}

		this.sellDescPager = new TextPager(str, 156, 50, 1,
				GameMenuScreen.smallFont);
	}

	/**
	 * The digit strip in numImages[3] holds ten frames, so the width of one digit is a tenth of
	 * the image width.
	 */
	public void drawAmountDigits(Graphics g, int x, int y) {
		ImageUtil.drawInt(GameMenuScreen.numImages[3], this.amount, x, y,
				GameMenuScreen.numImages[3].getWidth() / 10, 0, 1, 240, 320, g);
	}

	public void paintSprite(Graphics g, int x, int y) {
		this.sprite.setPos(x, y);
		this.sprite.render(g);
	}

	public void drawName(Graphics g, int x, int y) {
		g.setColor(5491943);

		g.drawString(this.name, x, y, 0);
	}

	/**
	 * Each call moves the text up one pixel and jumps back to 0 once the offset passes
	 * (lines-1)*fontHeight+20; with 3 lines and a 16-pixel font that happens after 52. Every line
	 * is drawn black one pixel down and right, then white on top as a shadow. The line pitch is
	 * the font height minus 3.
	 */
	public void drawDesc(Graphics g, int x, int y) {
		String[] lines = this.descPager.lines;

		this.scrollOffset += 1;
		if (this.scrollOffset > (lines.length - 1)
				* (0 + GameMenuScreen.smallFont.getHeight()) + 20) {
			this.scrollOffset = 0;
		}
		for (byte i = 0; i < lines.length; i = (byte) (i + 1)) {
			g.setColor(0);
			g.drawString(
					lines[i],
					x + 1,
					y + 1
							+ i
							* (GameMenuScreen.smallFont.getHeight() - 3 + 0)
							- this.scrollOffset, 0);

			g.setColor(16777215);
			g.drawString(lines[i], x, y + i
					* (GameMenuScreen.smallFont.getHeight() - 3 + 0)
					- this.scrollOffset, 0);
		}
	}

	/**
	 * Uses a line pitch of the font height minus 2 and shares scrollOffset with drawDesc.
	 */
	public void drawSellDesc(Graphics g, int x, int y) {
		String[] lines = this.sellDescPager.lines;

		this.scrollOffset += 1;
		if (this.scrollOffset > (lines.length - 1)
				* (0 + GameMenuScreen.smallFont.getHeight()) + 20) {
			this.scrollOffset = 0;
		}
		for (byte i = 0; i < lines.length; i = (byte) (i + 1)) {
			g.setColor(0);
			g.drawString(
					lines[i],
					x + 1,
					y + 1
							+ i
							* (GameMenuScreen.smallFont.getHeight() - 2 + 0)
							- this.scrollOffset, 0);

			g.setColor(16777215);
			g.drawString(lines[i], x, y + i
					* (GameMenuScreen.smallFont.getHeight() - 2 + 0)
					- this.scrollOffset, 0);
		}
	}

	public void drawAmount(Graphics g, int x, int y, int anchor) {
		g.setColor(5491943);
		g.drawString(new StringBuffer().append(this.amount).toString(), x, y,
				anchor);
	}

	public int getAmount() {
		return this.amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getItemId() {
		return this.itemId;
	}

	public String getName() {
		return this.name;
	}

	public int getSpriteType() {
		return this.spriteType;
	}
}
