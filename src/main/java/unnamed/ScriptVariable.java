/*
 * A plain data record. The constructor sets only owner and leaves the other fields for the creator
 * to fill.
 */
package unnamed;

/**
 * GameWorld脚本变量表的一项：变量名、初值、在Sprite.values中的下标和类型(0为int,其他为boolean)。
 */
public class ScriptVariable {

    public GameWorld owner;

    public String name;

    public String initialValue;

    public int index;

    public byte type;

    public ScriptVariable(GameWorld owner) {
        this.owner = owner;
    }
}
