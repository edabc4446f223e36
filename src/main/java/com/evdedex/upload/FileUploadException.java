/*
 * Checked exception that FileUpload.parseRequest throws to reject a request by its size or its
 * unknown length.
 */
package com.evdedex.upload;

public class FileUploadException extends Exception {
	private static final long serialVersionUID = 1;

	public FileUploadException() {
		super();
	}

	public FileUploadException(String message) {
		super(message);
	}
}
