/*
 * AWT and ImageIO helpers. They join images into one picture, convert between byte streams and
 * Base64 text, scale images to an exact size or into a bounding box, write JPEG, and detect a
 * file's image format from its content. Joined and resized images are TYPE_INT_RGB, so any
 * transparency is dropped.
 */
package com.drariria.util;

import com.evdedex.upload.FileExtend;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * <p><b>图片处理类</b></p>
 * <p>处理与图片拼接、压缩有关的操作</p>
 *
 */
public final class ImageTools {
	/**
	 * <p>垂直或者水平拼接多张图片( 这个方法只适用于源图片相同或相容的格式( Compatible raster models ))</p>
	 * @param images 要拼接的图片集合
	 * @param down 为 真: 垂直拼接 ; 为 否: 水平拼接
	 * @return 拼接完成的图片实例
	 */
	public final static BufferedImage concat( Image[] images, boolean down ){
		// The first pass sizes the canvas. Stacking sums heights and keeps the widest width; side
		// by side sums widths and keeps the tallest height. 100x50 and 80x70 give 100x120 stacked
		// or 180x70 side by side.
		int width  = 0;
		int height = 0;
		for( int i=0;i<images.length;i++ ){
			if( i == 0 ){
				width  = images[i].getWidth(null);
				height = images[i].getHeight(null);
			}else if( down ){
				width   = Math.max( width,images[i].getWidth(null) );
				height += images[i].getHeight(null);
			}else{
				width  += images[i].getWidth(null);
				height  = Math.max( height,images[i].getHeight(null) );
			}
		}
		
		// A new TYPE_INT_RGB image starts all black, so space beside narrower or shorter images
		// stays black.
		BufferedImage plat = new BufferedImage( width,height,BufferedImage.TYPE_INT_RGB );
		Graphics2D graphic = plat.createGraphics();
		
		width  = 0;
		height = 0;
		// The second pass draws each image at the running offset, aligned to the left edge when
		// stacked or the top edge when side by side.
		for( int i=0;i<images.length;i++ ){
			graphic.drawImage( 
				images[i],
				AffineTransform.getTranslateInstance( width,height ),
				null
			);
			if( down ){
				height += images[i].getHeight(null);
			}else{
				width  += images[i].getWidth(null);
			}	
		}
		return plat;
	}
	
	/**
	 * <p>将输入流中的图片数据转换为base64编码字符串</p>
	 * @return
	 */
	public static String Image2Base64(InputStream in) throws IOException {// 对字节数组Base64编码
		// Buffers the whole stream in memory in 4 KB chunks and leaves the input stream open.
		byte[] data =null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		data = buf.toByteArray();
		//返回Base64编码过的字节数组字符串
		return Base64.getEncoder().encodeToString(data);
	}
	
	public static void base64ToImage(String imgStr,OutputStream img) throws IOException { // 对字节数组字符串进行Base64解码
		if (imgStr == null) {
			throw new NullPointerException();
		}
		// 解码; the MIME decoder skips line breaks and other characters outside the alphabet
		byte[] bytes = Base64.getMimeDecoder().decode(imgStr);
		for (int i = 0; i < bytes.length; ++i) { // 调整异常数据
			if (bytes[i] < 0) {
				bytes[i] += 256;
			}
		}
		// The output stream is flushed but left open for the caller.
		img.write(bytes);
		img.flush();
	}
	
	public static BufferedImage resizeTo(InputStream fin, int width, int height) throws IOException{
		// Stretches to exactly width by height, without keeping the source aspect ratio.
		Image sourceImage = ImageIO.read(fin);

		BufferedImage targetImage = new BufferedImage( width,height,  BufferedImage.TYPE_INT_RGB );

		return resizeTo(sourceImage,targetImage);
	}
	public static BufferedImage resizeTo(Image sourceImage,BufferedImage targetImage) throws IOException{

		Graphics g = targetImage.getGraphics();
		g.drawImage(sourceImage, 0, 0, targetImage.getWidth(), targetImage.getHeight(), new ImageObserver(){
			public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height){return true;}
		});

		return targetImage;
	}
	public static void encodeJpeg(OutputStream fout,BufferedImage targetImage) throws IOException{
		ImageIO.write(targetImage, "jpg", fout);
	}
	
	public static BufferedImage resizeIn(InputStream fin, int width, int height) throws IOException{
		BufferedImage bi=ImageIO.read(fin);
		// computeRet takes height before width and returns {height, width}, hence wh[1] as the new
		// width.
		int [] wh = computeRet(bi.getHeight(), bi.getWidth(), height, width);
		BufferedImage targetImage = new BufferedImage( wh[1],wh[0],  BufferedImage.TYPE_INT_RGB );
		return resizeTo(bi, targetImage);
	}
	/**
	 * 这种缩放的方法是如果图片较大，就缩放到范围内。如果比较小，就不缩放了。
	 * @param imgh
	 * @param imgw
	 * @param canh
	 * @param canw
	 * @return
	 */
	private static int [] computeRet(int imgh,int imgw,int canh,int canw){
		// Only shrinks, never enlarges, and keeps the aspect ratio by fitting the tighter side.
		// For 800x600 into a 400x400 box it compares 800*400 with 400*600. Width limits, giving
		// 400 wide and 600*400/800 = 300 high.
		if (imgh > canh || imgw > canw) {
			// 交叉相乘比较宽高比，避免整数除法截断
			if ((long) imgw * canh >= (long) canw * imgh) {
				imgh = (imgh * canw) / imgw;
				imgw = canw;
			} else {
				imgw = (imgw * canh) / imgh;
				imgh = canh;
			}
		}
		return  new int[]{imgh,imgw};
	}
	
	
	/**
	 * 获取mime类型
	 * @param postfix
	 * @return
	 */
	public static String getMime(String postfix){
		// Lowercases the extension before the lookup, so "JPG" and "jpg" give the same result.
		postfix = postfix.toLowerCase();
		return FileExtend.getContentType(postfix);
	}
	
	/**
	 * 获取图片类型
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static String getImageType(File file) throws IOException {
		// Loads the file into memory and asks ImageIO which registered readers accept the bytes,
		// so the result depends on content, not on the file extension.
		FileInputStream fis = new FileInputStream(file);
		int leng = fis.available();
		BufferedInputStream buff = new BufferedInputStream(fis);
		byte[] imageBytes = new byte[leng];
		buff.read(imageBytes, 0, leng);
		buff.close();

		fis.close();
		String type = "";
		ByteArrayInputStream bais = null;
		MemoryCacheImageInputStream mcis = null;
		try {
			bais = new ByteArrayInputStream(imageBytes);
			mcis = new MemoryCacheImageInputStream(bais);
			Iterator itr = ImageIO.getImageReaders(mcis);
			// When several readers match, the last one's format name wins. Any spelling of "jpeg"
			// becomes "jpg", and "" is returned when no reader recognises the data.
			while (itr.hasNext()) {
				ImageReader reader = (ImageReader) itr.next();
				// The JDK's readers name their formats gif, JPEG, png and bmp.
				String tempType = reader.getFormatName();
				if ("jpeg".equalsIgnoreCase(tempType)) {
					type = "jpg";
				} else if (tempType != null && !tempType.equals("")) {
					type = tempType;
				}
			}
			return type;
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
			if (mcis != null) {
				try {
					mcis.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
