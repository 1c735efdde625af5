/*
 * A title list entry loaded from a data stream that unlocks once the stage exploration value
 * reaches its price, and lists its post-battle bonuses in its description.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Title entry that grants bonuses after each battle
public final class BattleBonus extends ListItem {
	// Experience bonus after battle, in percent
	public int expBonus = 0;
	public int hpRecovery = 0; 
	public int mpRecovery = 0;

	public BattleBonus() {
		super((byte) 10);
	}

	protected final void readData(DataInputStream inputStream) throws IOException
	{
		// Read order must match the record layout: one unsigned byte (0 to 255), then two signed
		// shorts.
		this.expBonus = GameUtils.toUnsignedInt(inputStream.readByte());
		this.hpRecovery = inputStream.readShort();
		this.mpRecovery = inputStream.readShort();
	}

	public final int applyTo(Combatant actor)
	{
		return 0;
	}

	public final String getDescription()
	{
		String description = super.getDescription();
		if (this.price > 0) {
			// The colour code FEF668 equals 16709224, the same value as the selected-row colour in
			// draw.
			description = new StringBuffer().append(description).
			append("\n\u63a2\u7d22\u7ecf\u9a8c\u8fbe\u5230 #").
			append("FEF668").
			append(this.price).
			append(" #").
			append("\u83b7\u5f97\u6b64\u79f0\u53f7").toString();
		}
		// Each bonus line is added only when its value is non-zero, so negative values are shown
		// too.
		if (this.expBonus != 0) {
			description = new StringBuffer().append(description).
			append("\n\u6218\u6597\u540e\u7ecf\u9a8c\u52a0\u6210:").
			append(this.expBonus).
			append("%").toString();
		}
		if (this.hpRecovery != 0) {
			description = new StringBuffer().append(description).
			append("\n\u6218\u6597\u540e\u6700\u5c11\u751f\u547d\u8005\u6062\u590d\u751f\u547d:").
			append(this.hpRecovery).toString();
		}
		if (this.mpRecovery != 0) {
			description = new StringBuffer().append(description).
			append("\n\u6218\u6597\u540e\u6700\u5c11\u5185\u529b\u8005\u6062\u590d\u5185\u529b:").
			append(this.mpRecovery).toString();
		}
		return description;
	}

	// Highlighted, unlocked (white) or still locked (grey)
	public final void draw(Graphics g2, int x, int y, int width, boolean selected)
	{
		if (selected) {
			g2.setColor(16709224);
		} else if (this.price <= StageScreen.instance.exploration) {
			g2.setColor(16777215);
		} else {
			g2.setColor(6710886);
		}
		// Anchor 17 is TOP|HCENTER, which centres the name in the row width.
		g2.drawString(this.name, x + width / 2, y, 17);
	}
}
