/*
 * Background job that converts one file with the shared office converter and stores the result in
 * the MongoDB GridFS bucket "viewfile" under the given id. It then posts a notice on the queue.
 * The input file and the temporary output are deleted when run ends, whether or not the conversion
 * succeeded, and errors are only printed.
 */
package com.calveza.file;

import com.mongodb.DB;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.document.DocumentFormat;

import java.io.File;
import java.util.concurrent.BlockingQueue;

import javax.servlet.ServletException;

public class DocConvertTask implements Runnable {
	BlockingQueue<String> queue;
	String fileId;
	EFile inputFile;
	String outputExtension = "pdf";

	/**
	 * 
	 * @param queue
	 *            blocking queue
	 * @param uf
	 *            file to convert
	 * @param fileId
	 *            id of the stored converted file
	 * @param outputExtension
	 *            extension of the converted file
	 * 
	 */
	public DocConvertTask(BlockingQueue<String> queue, EFile uf, String fileId, String outputExtension) {
		this.queue = queue;
		this.fileId = fileId;
		this.inputFile = uf;
		this.outputExtension = outputExtension;
	}

	public void run() {
		EFile viewedFile = new EFile(outputExtension);
		try {
			DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
			// The returned format, looked up by the extension "pdf", supplies the stored content
			// type.
			DocumentFormat outputFormat = convertDocxToPDF(inputFile.getFile(), "pdf", viewedFile.getFile());
			GridFS gfsImages = new GridFS(mdb, "viewfile");
			GridFSInputFile gfsFile = gfsImages.createFile(viewedFile.getFile());
			gfsFile.setId(fileId);
			gfsFile.setContentType(outputFormat.getMediaType());
			gfsFile.save();
			// Reached only after the save succeeds; offer does not block, so the message is
			// dropped if the queue is full.
			queue.offer("Converting:" + inputFile.getFile().getName()); // put the message
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			viewedFile.delete();
			inputFile.delete();
		}

	}

	public static DocumentFormat convertDocxToPDF(File inputFile, String outputExtension, File outputFile)
			throws Exception {
		OfficeDocumentConverter converter = KingleSystem.getDocumentConverter();
		DocumentFormat outputFormat = converter.getFormatRegistry().getFormatByExtension(outputExtension);
		try {
			converter.convert(inputFile, outputFile);
			return outputFormat;
		} catch (Exception exception) {
			// Any conversion error is wrapped in a ServletException, which run catches and prints.
			throw new ServletException("conversion failed", exception);
		}
	}

	public static void main(String[] args) throws Exception {
	}
}
