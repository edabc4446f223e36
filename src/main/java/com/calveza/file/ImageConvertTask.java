package com.calveza.file;

import com.mongodb.DB;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;
import com.evdedex.EFile;
import com.evdedex.sql.ConnectionManager;

import java.util.concurrent.BlockingQueue;

import magick.ImageInfo;
import magick.MagickImage;

/**
 * 图像类型转换线程
 * 
 */
public class ImageConvertTask implements Runnable {

	/**
	 * The queue receives a "Converting:" message with the file name once both images are stored.
	 */
	BlockingQueue<String> queue;
	String fileId;
	EFile srcFile;
	
	public ImageConvertTask(BlockingQueue<String> queue, EFile srcFile, String fileId) {
		
		this.queue=queue;
		this.fileId = fileId;
		this.srcFile = srcFile;
	}
	
		
	@Override
	public void run() {
		try {

			// Converts the source to PNG and stores it in the "viewfile" bucket, then an 80 by 60
			// thumbnail in "thumbnail", both under the same fileId.
			DB mdb = ConnectionManager.currentManager().getMongoDB("utils");

			String inputfileName = srcFile.getFile().getAbsolutePath();
			
			String fileName = srcFile.getAttribute("file-name");
			
			System.out.println(inputfileName);
			ImageInfo info = new ImageInfo(inputfileName);
			MagickImage magickImage = new MagickImage(info);

			EFile viewedFile = new EFile("png");
			// The extension after the last dot is dropped; a name without a dot is used whole.
			int dotIndex = fileName.lastIndexOf(".");
			String shortName = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
			viewedFile.setAttribute("file-name", shortName+".png");
			viewedFile.setAttribute("content-type", "image/png");
			
			
			magickImage.setFileName(viewedFile.getFile().getAbsolutePath());
			
			magickImage.writeImage(info);
			
			
			// 保存视图文件

			GridFS gfsImages = new GridFS(mdb, "viewfile");
			
			GridFSInputFile gfsFile = gfsImages.createFile(viewedFile.getFile());
			gfsFile.setId(fileId);
			gfsFile.setContentType("image/png");
			gfsFile.save();
			
			// 保存缩略图
			
			EFile thumbnail = new EFile("png");
			GridFS thumbImages = new GridFS(mdb, "thumbnail");
			thumbnail.setAttribute("file-name", shortName+".png");
			thumbnail.setAttribute("content-type", "image/png");
			
			// Scales from the already converted image, so the thumbnail comes from the same loaded
			// picture.
			MagickImage scaled = magickImage.scaleImage(80,60);
			scaled.setFileName(thumbnail.getFile().getAbsolutePath());
			scaled.writeImage(info);

			GridFSInputFile thumbFile = thumbImages.createFile(thumbnail.getFile());
			thumbFile.setId(fileId);
			thumbFile.setContentType("image/png");
			thumbFile.save();
			

			// Any failure before this line is only printed, so no message is queued for this file.
			// offer, as nothing takes from the queue: once it is full, a put would block the
			// thread for good.
			queue.offer("Converting:"+fileName);


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) throws Exception{
		
		String inputfileName = "f:"+"aaa.bmp";
		ImageInfo info = new ImageInfo(inputfileName);
		MagickImage magickImage = new MagickImage(info);
		String outputfile = "f:"+"jmagick_converted_image.jpg";
		magickImage.setFileName(outputfile);
		magickImage.writeImage(info);
		
	}
}
