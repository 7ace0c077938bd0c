/*
 * Holds the fixed option tables for talk-bubble frames: text-size codes, frame colours as hex
 * strings, and bubble images with their repeat area, text padding and size. Lookups turn stored
 * codes back into enum constants and return null when nothing matches. FramePicEnum.findFrameStyle
 * combines a picture and a colour into a FrameStyle, taking the image path from the static
 * FRAME_INFO map and falling back to the constant's own resource name.
 */
package jp.valnovel.android.hsb;

import android.graphics.Color;

import java.util.HashMap;

import jp.valnovel.android.hsb.dto.talk.FrameStyle;
import jp.valnovel.android.hsb.util.DRect;

public class FrameConfig {
	
	/** 框字体类型   */
	public enum FrameTxtSizeTypeEnum{
		SMALL("S"){
			@Override
			public int getSize(float density) {
				return 12;
			}
		},
		MIDDLE("M"){
			@Override
			public int getSize(float density) {
				return 14;
			}
		},
		LARGE("L"){
			@Override
			public int getSize(float density) {
				return 17;
			}
		};
		
		private String type;
		private FrameTxtSizeTypeEnum(String t){
			this.type=t;
		}
		public String getSizeType(){
			return this.type;
		}
		public abstract int getSize(float density);
		/**
		 * Matches the code case-insensitively, so "m" and "M" both give MIDDLE. An unknown or null
		 * code returns null, which callers must handle.
		 */
		public static final FrameTxtSizeTypeEnum toTxtSizeTypeEnum(String type){
			FrameTxtSizeTypeEnum typeEnum=null;
			for(FrameTxtSizeTypeEnum temp:FrameTxtSizeTypeEnum.values()){
				if(temp.getSizeType().equalsIgnoreCase(type)){
					typeEnum=temp;
					break;
				}
			}
			return typeEnum;
		}
	}
	
	/** 框颜色类型   */
	public static enum FrameColorEnum{
		COLOR_YELLOW("#fcf504","yellow"),
		COLOR_ORANGE("#f7623b","orenge"),
		COLOR_PINK("#fc6694","pink"),
		COLOR_WHITE("#f2262c","white"),
		COLOR_PURPLE("#b84bf7","purple"),
		COLOR_BLUE("#66dbfd","blue"),
		COLOR_BLACK("#71d00e","green"),
		COLOR_GREEN("#21d18a","black"),
		COLOR_BLACK_REL("#232222","realblack"),
		COLOR_WHITE_REL("#ffffff","realwhite");
		private String color;
		
		private String sName;
		
		private FrameColorEnum(String c,String name){
			this.color=c;
			this.sName=name;
		}
		/**
		 * Enum constants are single shared instances, so this setter changes the colour seen by
		 * every user of the constant for the rest of the process.
		 */
		public void setColor(String c){
			this.color=c;
		}
		public void setsName(String sName) {
			this.sName = sName;
		}
		public String getsName() {
			return sName;
		}
		/**
		 * Parses the stored hex string with Color.parseColor, which throws
		 * IllegalArgumentException if a setter stored a value it cannot parse.
		 */
		public int getColor(){
			return Color.parseColor(this.color);
		}
		public String getColor16(){
			return this.color;
		}
		/**
		 * Compares hex strings ignoring case, so "#FFFFFF" finds COLOR_WHITE_REL. Returns null
		 * when no constant has that exact string.
		 */
		public final static FrameColorEnum getEnumByColor(String color){
			FrameColorEnum typeEnum=null;
			for(FrameColorEnum temp:FrameColorEnum.values()){
				if(temp.getColor16().equalsIgnoreCase(color)){
					return temp;
				}
			}
			return typeEnum;
		}
		
	}
		
	/** 框图片类别和预设值 */
	public static enum FramePicEnum{
		/**
		 * The arguments are, in order: type id, fallback asset path, repeatRect, textPadding,
		 * width and height.
		 */
		PIC_1(1	,"talk_bubble/01-ffffff.png",new DRect(0,40,400,90),new DRect(70,30,70,22),400,112),
		PIC_2(2,"talk_bubble/02-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_3(3,"talk_bubble/03-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_4(4,"talk_bubble/04-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_5(5,"talk_bubble/05-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_6(6,"talk_bubble/06-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_7(7,"talk_bubble/07-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_8(8,"talk_bubble/08-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_9(9,"talk_bubble/09-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150),
		PIC_10(10,"talk_bubble/10-ffffff.png",new DRect(0,50,400,100),new DRect(70,40,70,50),400,150);
		
		private int type;
		public String  resName;
		/**
		 * findFrameStyle hands this to FrameStyle as its repeat rect.
		 */
		private DRect repeatRect;
		private DRect textPadding;
		private int width;
		private int height;
		/**图片的宽*/
		public int getWidth() {
			return width;
		}
		/**图片高*/
		public int getHeight() {
			return height;
		}
		FramePicEnum(int type,String resName,DRect repatRect,DRect textPadding,int width,int height){
			this.type=type;
			this.resName=resName;
			this.repeatRect=repatRect;
			this.textPadding=textPadding;
			this.width=width;
			this.height=height;
		}
		public DRect getRepeatRect(){
			return this.repeatRect;
		}
		public int getPicType(){
			return this.type;
		}
		public DRect getTextPadding(){
			return this.textPadding;
		}
		/**
		 * The map key always uses COLOR_WHITE, so for PIC_3 it reads "COLOR_WHITE_PIC_3" and gets
		 * "talk_bubble/03-ffffff.png" whatever colour is passed; the passed colour is only stored
		 * on the style. A null colour returns null before any lookup.
		 */
		public FrameStyle findFrameStyle(FrameColorEnum colorEnum){
			if(colorEnum==null) return null;
			FrameStyle fs=new FrameStyle();
			fs.setRepeatRect(this.repeatRect);
			String FImagePath = FrameConfig.FRAME_INFO.get(FrameColorEnum.COLOR_WHITE.name()+"_"+this.name());
			fs.setImagePath(FImagePath);
			// Falls back to resName when the key is missing from FRAME_INFO, for example if its
			// map entry is removed.
			if(fs.getImagePath()==null){
				fs.setImagePath(this.resName);	
			}
			fs.setColorEnum(colorEnum);
			fs.setPicEnum(this);
			return fs;
		}
		
		/**
		 * Does a linear scan by numeric type: 1 gives PIC_1, while 0 or 11 returns null.
		 */
		public final static FramePicEnum getEnumByType(int type){
			FramePicEnum typeEnum=null;
			for(FramePicEnum temp:FramePicEnum.values()){
				if(temp.getPicType()==type){
					typeEnum=temp;
					break;
				}
			}
			return typeEnum;
		}
	}
	
	
	/**
	 * Filled once in the static block below. Each key is the colour constant name, an underscore,
	 * then the picture constant name. It is a mutable HashMap shared by all callers.
	 */
	public final static HashMap<String,String> FRAME_INFO=new HashMap<String, String>();

	static{
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_1.name()	,"talk_bubble/01-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_2.name()	,"talk_bubble/02-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_3.name()	,"talk_bubble/03-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_4.name()	,"talk_bubble/04-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_5.name()	,"talk_bubble/05-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_6.name()	,"talk_bubble/06-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_7.name()	,"talk_bubble/07-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_8.name()	,"talk_bubble/08-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_9.name()	,"talk_bubble/09-ffffff.png");
		FRAME_INFO.put(  FrameConfig.FrameColorEnum.COLOR_WHITE.name()+"_"+FrameConfig.FramePicEnum.PIC_10.name()	,"talk_bubble/10-ffffff.png");
	}
	

	
}
