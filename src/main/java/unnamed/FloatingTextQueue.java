/*
 * Holds up to 50 floating labels in parallel slot arrays. add fills the first free slot, and draw
 * paints each active label raised by its offset, stepping the offset 3 px per call until it
 * reaches 100 and the slot frees.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FloatingTextQueue{
	public final byte capacity=50; // 漂浮文本最多数量
    public final byte maxLife=100; // 漂浮文本存在时间
	public final byte offsetThreshold=20; // 位移阈值
	
	public boolean[] active=new boolean[capacity]; // 文本是否生效
	
	public int[] colors=new int[capacity]; // 文本颜色
	public short[] xs=new short[capacity]; // 文本x坐标
	public short[] ys=new short[capacity]; // 文本y坐标
	public short[] offsets=new short[capacity]; // 文本当前位移
	public String[] texts=new String[capacity]; // 漂浮文本内容
	
	/**
	 * When all 50 slots are active, the text is dropped.
	 */
	public void add(String text,short x,short y,int color){
		for(byte i=0;i<capacity;i++){
			if(!active[i]){
				active[i]=true;
				texts[i]=text;
				xs[i]=x;
				ys[i]=y;
				colors[i]=color;
				break;
			}
		}
	}
	
	public void draw(Graphics g){
		for(byte i=0;i<capacity;i++){
			if(!active[i])
				continue;
				
			ImageUtil.drawOutlinedString(
				texts[i],
				g,
				xs[i],
				ys[i]-offsets[i],
				0,
				colors[i],
				0
		    );
		
			// An offset still under 20 ends the whole pass, so later slots are neither drawn nor
			// advanced this call.
			if(!step(i)){
				return;
			}
		}
	}
	
	/**
	 * Returns true once the offset reaches 20, so 3 through 18 give false and 21 gives true. At
	 * 102 the slot is freed and its offset reset to 0.
	 */
	private boolean step(int i){
		offsets[i] += 3;
		if(offsets[i]>=maxLife){active[i]=false;offsets[i]=0;}
		if(offsets[i]>=offsetThreshold){return true;}
		return false;
	}
	
	
	
}
