package com.torlavex.cs.internal.services.types;

import java.io.Serializable;

/**
 * An object source read on a remote server: its temporary file name and its content.
 */
public class FileDownloadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private byte[] binaryFile;

	public FileDownloadInfo(String fileName, byte[] binaryFile) {
		this.fileName = fileName;
		this.binaryFile = binaryFile;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getBinaryFile() {
		return binaryFile;
	}
}
